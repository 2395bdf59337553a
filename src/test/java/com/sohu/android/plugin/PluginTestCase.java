package com.sohu.android.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sohu.android.plugin.internal.PluginHandlerThread;
import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host side of the tests: a host application with the library manifest, the sample plugin
 * built in under its assets, and the plugin APKs that target/plugins holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestCase {
	protected static final String SAMPLE = "com.example.sample";
	protected static final String LOG = "com.sohu.news.log";

	protected Application app;
	protected SHPluginMananger manager;

	@Before
	public void setUpHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A device always has it; the manager takes the CPU architecture from its name.
		app.getApplicationInfo().nativeLibraryDir = new File(app.getFilesDir().getParentFile(), "lib/arm64").getPath();
		// Singletons outlive one test inside a Robolectric sandbox.
		reset("com.sohu.android.plugin.internal.SHPluginMananger", "mananger");
		reset("com.sohu.android.plugin.internal.PluginServiceManager", "sInstance");
		reset("com.sohu.android.plugin.internal.PluginUpdateManager", "instance");
		reset("com.sohu.android.plugin.internal.NetworkMonitor", "instance");
		reset("com.sohu.android.plugin.download.DownloadManager", "instance");
		reset("com.sohu.android.plugin.download.DownloadDatabase", "instance");
		reset("com.sohu.android.plugin.helper.PluginPreferences", "instance");
		reset("com.sohu.android.plugin.keyvalue.PrefsStore", "instance");
		reset("com.sohu.android.plugin.log.collector.api.LogInstance", "instance");
		reset("com.sohu.android.plugin.internal.PluginHandlerThread", "handlerThread");
		reset("com.sohu.android.plugin.internal.PluginHandlerThread", "defaultHandler");
		reset("com.sohu.android.plugin.internal.PluginHandlerThread", "mainHandler");
		((Map<?, ?>) field("com.sohu.android.plugin.internal.PluginActivityStackRegistry", "stacks").get(null)).clear();
		manager = SHPluginMananger.sharedInstance(app);
	}

	/** Runs what the test left queued and ends the framework's thread, so none of it reaches the next test. */
	@After
	public void stopFrameworkThread() throws Exception {
		idle();
		PluginHandlerThread.handlerThread().quit();
	}

	private static Field field(String className, String name) throws Exception {
		Field field = Class.forName(className).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static void reset(String className, String name) throws Exception {
		field(className, name).set(null, null);
	}

	protected static File pluginApk(String name) {
		return new File("target/plugins/" + name + ".apk");
	}

	/** Installs a test plugin from a stream, as a host does with a downloaded jar. */
	protected SHPluginLoader install(String name) throws Exception {
		InputStream in = new FileInputStream(pluginApk(name));
		try {
			manager.installPlugin(name, in);
		} finally {
			in.close();
		}
		return manager.loadPlugin(name);
	}

	/** What the test plugins logged under the tag, in order. */
	protected static List<String> logged(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	protected static List<String> sampleLog() {
		return logged("SamplePlugin");
	}

	/** Runs what the framework's background thread and the main looper have queued. */
	protected static void idle() throws InterruptedException {
		for (int i = 0; i < 3; i++) {
			final CountDownLatch latch = new CountDownLatch(1);
			PluginHandlerThread.defaultHandler().post(new Runnable() {
				public void run() {
					latch.countDown();
				}
			});
			latch.await(10, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
