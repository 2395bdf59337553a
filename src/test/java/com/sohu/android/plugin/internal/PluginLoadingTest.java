package com.sohu.android.plugin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sohu.android.plugin.PluginTestCase;
import com.sohu.android.plugin.classloader.PluginClassLoader;

import java.io.File;

import org.junit.Test;

public class PluginLoadingTest extends PluginTestCase {

	@Test
	public void buildInPluginIsDeployedFromHostAssets() {
		SHPluginLoader loader = manager.loadPlugin(SAMPLE);
		loader.init();

		assertTrue(loader.isBuildIn());
		assertTrue(new File(loader.getPluginInfo().pluginFile).isFile());
		assertEquals(SAMPLE, loader.getPluginPackageInfo().packageName);
		Object activity = loader.newPluginInstance(SAMPLE + ".MainActivity");
		assertSame(loader.getClassLoader(), activity.getClass().getClassLoader());
		assertTrue(activity.getClass().getClassLoader() instanceof PluginClassLoader);
		// Robolectric's AssetManager.list gives the paths below the folder, a device the folder's children.
		assertTrue(manager.getAllBuildInPlugins().contains(SAMPLE + "/deploy_plugin.properties"));
		assertTrue(manager.getAllPlugins().containsAll(manager.getAllBuildInPlugins()));
	}
}
