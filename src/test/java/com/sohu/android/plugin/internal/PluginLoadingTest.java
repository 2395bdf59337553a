/*
 * Tests how SHPluginLoader deploys and loads plugins. A built-in plugin is copied from the host's
 * assets, while another plugin is installed from a stream together with its declared dependency.
 * An upgrade installed during a run is staged and applied by the next loader's init, and uninstall
 * removes what was deployed. Other tests cover the plugin context's resources, directories and
 * host ids, class loaders that span several plugins, native library lookup, and redeploying a
 * damaged built-in jar. jarWith makes a copy of a test jar with rewritten deploy properties.
 */
package com.sohu.android.plugin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.sohu.android.plugin.PluginTestCase;
import com.sohu.android.plugin.classloader.PluginClassLoader;
import com.sohu.android.plugin.helper.PluginHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Test;

public class PluginLoadingTest extends PluginTestCase {

	@Test
	public void buildInPluginIsDeployedFromHostAssets() {
		SHPluginLoader loader = manager.loadPlugin(SAMPLE);
		// init deploys the jar from assets to pluginFile.
		loader.init();

		assertTrue(loader.isBuildIn());
		assertTrue(new File(loader.getPluginInfo().pluginFile).isFile());
		assertEquals(SAMPLE, loader.getPluginPackageInfo().packageName);
		// The instance's class comes from the plugin's own loader, which is a PluginClassLoader.
		Object activity = loader.newPluginInstance(SAMPLE + ".MainActivity");
		assertSame(loader.getClassLoader(), activity.getClass().getClassLoader());
		assertTrue(activity.getClass().getClassLoader() instanceof PluginClassLoader);
		// Robolectric's AssetManager.list gives the paths below the folder, a device the folder's children.
		assertTrue(manager.getAllBuildInPlugins().contains(SAMPLE + "/deploy_plugin.properties"));
		// The built-in plugins are included in the full plugin list.
		assertTrue(manager.getAllPlugins().containsAll(manager.getAllBuildInPlugins()));
	}

	@Test
	public void pluginFromStreamLoadsItsDependsUpgradesOnNextInitAndUninstalls() throws Exception {
		// A plugin installed from a stream counts as installed but not as built-in.
		SHPluginLoader log = install(LOG);
		assertTrue(log.isInstalled());
		assertFalse(log.isBuildIn());
		log.init();
		// deploy.plugin.depends=com.example.sample: loaded, inited, and its classes seen from the log plugin.
		SHPluginLoader sample = manager.loadPlugin(SAMPLE);
		assertTrue(sample.isInited());
		// The log plugin resolves the sample's class to the sample's own loader, so both plugins
		// use one copy of that class.
		assertSame(sample.getClassLoader(), log.loadPluginClass(SAMPLE + ".MainActivity").getClassLoader());
		assertTrue(manager.getAllPlugins().contains(LOG));

		// A newer jar installed while the plugin runs waits as upgrade_plugin.jar for the next init.
		InputStream in = new FileInputStream(jarWith(LOG, "deploy.plugin.version=1\ndeploy.plugin.depends=" + SAMPLE + "\ndeploy.plugin.buildTime=2000\n"));
		// Installing while the plugin is loaded stages the new jar instead of replacing the
		// running one.
		manager.installPlugin(LOG, in);
		in.close();
		File upgrade = new File(log.getPluginInfo().deployDir, "upgrade_plugin.jar");
		assertTrue(upgrade.isFile());
		// The running loader still shows buildTime 0 from the original jar.
		assertEquals(0, log.getPluginInfo().buildTime);
		// A new loader for the same plugin applies the staged jar during init: upgrade_plugin.jar
		// is deleted and buildTime becomes 2000.
		SHPluginLoader next = new SHPluginLoader(app, LOG);
		next.init();
		assertFalse(upgrade.exists());
		assertEquals(2000, next.getPluginInfo().buildTime);

		// uninstall removes the whole deploy directory.
		next.uninstall();
		assertFalse(next.isInstalled());
		assertFalse(new File(next.getPluginInfo().deployDir).exists());
	}

	@Test
	public void pluginContextGivesPluginResourcesDirsAndHostIds() throws Exception {
		SHPluginLoader loader = manager.loadPlugin(SAMPLE);
		Context context = loader.getPluginBaseContext();
		loader.getApplication(); // SampleApplication's feature flags: all but bit 4.
		Resources res = context.getResources();
		int hello = res.getIdentifier("hello", "string", SAMPLE);
		assertEquals("Hello from the sample plugin", res.getString(hello));
		String dataDir = loader.getPluginInfo().dataDir;
		// Files and databases live under the plugin's dataDir, while its cache is a folder named
		// after the package inside the host's cache dir.
		assertEquals(new File(dataDir, "files"), context.getFilesDir());
		assertEquals(new File(dataDir, "databases/notes.db"), context.getDatabasePath("notes.db"));
		assertEquals(new File(app.getCacheDir(), SAMPLE), context.getCacheDir());
		assertEquals(SAMPLE, context.getPackageName());
		// getApplicationContext returns the plugin's application, not the host's.
		assertSame(loader.getApplication(), context.getApplicationContext());
		int layout = res.getIdentifier("main", "layout", SAMPLE);
		TextView view = (TextView) LayoutInflater.from(context).inflate(layout, null);
		assertEquals("Hello from the sample plugin", view.getText().toString());

		install(LOG);
		// createPackageContext resolves another installed plugin by its name.
		assertEquals(LOG, context.createPackageContext(LOG, 0).getPackageName());

		assertSame(app, PluginHelper.getHostContext(context));
		assertEquals(app.getPackageName(), PluginHelper.getHostPackageName(context));
		// Bit 4 cleared: a plugin resource id maps to the host resource of the same name, if the host has one.
		Class<?> pluginClass = loader.loadPluginClass(SAMPLE + ".MainActivity");
		// The plugin id for "hello" comes back as the host's id for the string of the same name,
		// whose text is "Hello from the host".
		int hostHello = PluginHelper.getHostResourceId(pluginClass, "string", hello);
		assertNotEquals(hello, hostHello);
		assertEquals("Hello from the host", app.getString(hostHello));
		// For the layout, the plugin's id comes back unchanged.
		assertEquals(layout, PluginHelper.getHostLayoutId(pluginClass, layout));
		// A class that is not loaded from a plugin, such as String, gets the id back unchanged.
		assertEquals(hello, PluginHelper.getHostResourceId(String.class, "string", hello));
	}

	@Test
	public void classLoaderOfPluginsLoadsEitherAndNativeLibrariesAreFound() throws Exception {
		SHPluginLoader log = install(LOG);
		SHPluginLoader sample = manager.loadPlugin(SAMPLE);
		// A single loader serves both plugins, yet each class still comes from its own plugin's
		// loader.
		ClassLoader both = manager.getClassLoaderOfPlugins(SAMPLE, LOG);
		assertSame(sample.getClassLoader(), both.loadClass(SAMPLE + ".MainActivity").getClassLoader());
		assertSame(log.getClassLoader(), both.loadClass("com.sohu.news.log.LogManager").getClassLoader());
		// The same set of names, given in another order and with a duplicate, returns the very
		// same loader instance.
		assertSame(both, manager.getClassLoaderOfPlugins(LOG, SAMPLE, LOG));

		// Deploying extracted the native library into libraryDir.
		File so = new File(sample.getPluginInfo().libraryDir, "libsample.so");
		assertTrue(so.isFile());
		assertEquals(so.getPath(), sample.getClassLoader().findLibrary("sample"));
		// The log plugin's loader finds its dependency's library through its parent.
		assertEquals(so.getPath(), log.getClassLoader().findLibrary("sample"));
		// An unknown library name gives null.
		assertNull(log.getClassLoader().findLibrary("none"));
	}

	@Test
	public void damagedBuildInJarIsDeployedAgainWhenItsApplicationFailsToLoad() throws Exception {
		SHPluginLoader loader = manager.loadPlugin(SAMPLE);
		loader.init();
		// The deployed jar is overwritten with junk to make it unreadable.
		Files.write(new File(loader.getPluginInfo().pluginFile).toPath(), "damaged".getBytes());
		try {
			loader.getApplication();
			fail();
		} catch (RuntimeException e) {
			// The first getApplication fails with this message, and this failure is what causes
			// the jar to be redeployed from assets.
			assertEquals(SAMPLE + ".SampleApplication class can not be loaded", e.getMessage());
		}
		// The second call succeeds with the redeployed jar. onCreate is logged once, so the failed
		// attempt never ran the application.
		assertEquals(SAMPLE + ".SampleApplication", loader.getApplication().getClass().getName());
		assertEquals(Arrays.asList("application onCreate"), sampleLog());
	}

	/** A copy of a test plugin jar whose deploy_plugin.properties holds the given lines. */
	private static File jarWith(String name, String properties) throws Exception {
		File jar = File.createTempFile(name, ".jar");
		Files.copy(pluginApk(name).toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The copied jar is opened as a zip file system (a null class loader selects the default
		// zip provider); writing the entry replaces the properties, and closing the file system
		// saves the change into the jar.
		try (FileSystem zip = FileSystems.newFileSystem(jar.toPath(), (ClassLoader) null)) {
			Files.write(zip.getPath("deploy_plugin.properties"), properties.getBytes());
		}
		return jar;
	}
}
