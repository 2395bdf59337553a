package com.sohu.android.plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sohu.android.plugin.stub.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A host on wifi whose update and crash servers are a {@link StubServer} on the loopback. */
public abstract class StubServerTestCase extends PluginTestCase {
	protected StubServer server;
	protected File served;

	@Before
	public void startServer() throws Exception {
		served = Files.createTempDirectory("served").toFile();
		server = new StubServer(served);
		server.start();
		System.setProperty("plugin.update.url", server.getBaseUrl() + "/api/client/sdkupgrade.go");
		System.setProperty("plugin.crash.url", server.getBaseUrl() + "/api/crash/v2/upload.go?");
		network(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("plugin.update.url");
		System.clearProperty("plugin.crash.url");
		STeamerConfiguration.getInstance().setDialogFactory(null);
	}

	/** Puts a test plugin on the server as the given version; returns its download address. */
	protected String serve(String plugin, int version) throws Exception {
		String name = plugin + "-" + version + ".jar";
		Files.copy(pluginApk(plugin).toPath(), new File(served, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return server.getBaseUrl() + "/files/" + name;
	}

	/** Sets the active network: a ConnectivityManager type, or -1 for none. */
	protected void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 13 /* LTE */, true, NetworkInfo.State.CONNECTED));
	}

	protected List<Intent> broadcasts(String action) {
		List<Intent> result = new ArrayList<Intent>();
		for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
			if (action.equals(intent.getAction())) {
				result.add(intent);
			}
		}
		return result;
	}

	/** Runs the queued work until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}
}
