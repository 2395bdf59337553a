/*
 * Runs the manager's server check, download, install and init of the LOG plugin against the
 * StubServer of StubServerTestCase. It asserts the states each listener receives, the installed
 * version, the files and preferences left behind, and the broadcasts sent. serve offers a version
 * of a plugin on the server. initFromServer starts a check and then waits until the listener holds
 * an init result or one of the ending states. Results arrive asynchronously and are polled from
 * the test thread, hence the copy-on-write list and the volatile field in Listener.
 */
package com.sohu.android.plugin.internal;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sohu.android.plugin.STeamerConfiguration;
import com.sohu.android.plugin.StubServerTestCase;
import com.sohu.android.plugin.helper.PluginPreferences;
import com.sohu.android.plugin.network.BaseHttpClient;
import com.sohu.android.plugin.network.PluginHttpClient;
import com.sohu.android.plugin.widget.DialogFactory;
import com.sohu.android.plugin.widget.DialogResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class PluginUpdateTest extends StubServerTestCase {

	/** Records the states and the init result that reach a host's listener. */
	static class Listener implements SHPluginMananger.InitFromServerListener {
		/**
		 * May be appended to on another thread while waitFor iterates it, which a
		 * CopyOnWriteArrayList allows without a ConcurrentModificationException.
		 */
		final List<Integer> states = new CopyOnWriteArrayList<Integer>();
		/**
		 * Null means no init result yet; initFromServer and the tests wait for it to turn
		 * non-null.
		 */
		volatile Boolean inited;

		public void onStateChanged(int state) {
			states.add(state);
		}

		public void onPluginInited(SHPluginLoader loader, boolean success) {
			inited = success;
		}
	}

	private Listener initFromServer() throws Exception {
		final Listener listener = new Listener();
		manager.initOrUpgradePluginFromServer(LOG, listener);
		// 3, 5, 7 and 8 end a check without initialising the plugin.
		waitFor(() -> listener.inited != null || !Collections.disjoint(listener.states, asList(3, 5, 7, 8)));
		return listener;
	}

	/** The states in order, with state 1 first: checkUpgrades may send it after the answer's state. */
	private static List<Integer> withStartFirst(List<Integer> states) {
		// Works on a copy, so the listener's list is left untouched. Integer.valueOf makes
		// remove(Object) drop the first 1, not remove(int) drop the element at index 1. For
		// example, [2, 1, 4, 6] becomes [2, 4, 6] and then [1, 2, 4, 6].
		List<Integer> result = new ArrayList<Integer>(states);
		if (result.remove(Integer.valueOf(1))) {
			result.add(0, 1);
		}
		return result;
	}

	/**
	 * Only the server has LOG, so one check must download, install and init version 2 and create
	 * the plugin's LogManager. It must also broadcast UPDATE_SUCCESS with the plugin name and
	 * leave no upgrading dependencies in the preferences.
	 */
	@Test
	public void pluginOnlyOnServerIsDownloadedInstalledAndInited() throws Exception {
		serve(LOG, 2);
		Listener listener = initFromServer();

		assertEquals(asList(1, 2, 4, 6), withStartFirst(listener.states));
		assertTrue(listener.inited);
		SHPluginLoader loader = manager.loadPlugin(LOG);
		assertTrue(loader.isInstalled());
		assertEquals(2, loader.getInstalledVersion());
		assertNotNull(loader.newPluginInstance(LOG + ".LogManager"));
		Intent success = broadcasts("com.sohu.steamer.action.UPDATE_SUCCESS").get(0);
		assertEquals(LOG, success.getStringExtra("pluginName"));
		assertTrue(PluginPreferences.getInstance(app).getUpgradingDepends(LOG).isEmpty());
	}

	@Test
	public void newerVersionOfInitedPluginWaitsAsUpgradeJarAndRollbackUninstalls() throws Exception {
		SHPluginLoader loader = install(LOG);
		loader.init();
		serve(LOG, 2);
		Listener listener = new Listener();
		// checkUpgradeNow takes no listener, so the states are observed through a callback on the
		// loader.
		loader.addPluginInitFromServerCallback(listener);
		PluginUpdateManager.getInstance(app).checkUpgradeNow(LOG);
		waitFor(() -> listener.states.contains(6));
		assertTrue(new File(loader.getPluginInfo().deployDir, "upgrade_plugin.jar").isFile());
		assertEquals(2, loader.getInstalledVersion());

		// From here on the server answers rollback for LOG, whatever versions are asked.
		server.setRollback(LOG, true);
		PluginUpdateManager.getInstance(app).checkUpgradeNow(LOG);
		// The rollback ends with its state 6 and the success broadcast.
		waitFor(() -> !loader.isInstalled() && broadcasts("com.sohu.steamer.action.UPDATE_SUCCESS").size() == 2);
	}

	@Test
	public void failedCheckGivesState3AndRedirectIsFollowed() throws Exception {
		// A 500 answer and a cut-off JSON body are both failed checks that end in state 3; an
		// override of 0 turns the status back off.
		server.setStatusOverride(500);
		assertTrue(initFromServer().states.contains(3));
		server.setStatusOverride(0);
		server.setRawBody("[{\"pluginName\":");
		assertTrue(initFromServer().states.contains(3));
		server.setRawBody(null);
		server.setRedirect(true);
		// Nothing is served yet, so the redirected answer is an empty list, which ends in 8. The
		// two earlier checks sent one query each, which makes 4 in total.
		assertEquals(asList(1, 8), withStartFirst(initFromServer().states));
		// The 301 and the request to its Location.
		assertEquals(4, server.getUpgradeQueries().size());

		serve(LOG, 2);
		// With no network the check ends with state 3 alone and sends nothing, so the query count
		// stays 4 although a newer LOG is served.
		network(-1);
		assertEquals(asList(3), initFromServer().states);
		assertEquals(4, server.getUpgradeQueries().size());
		// With the server stopped, the request itself fails even with wifi back, which also gives
		// 3 and installs nothing.
		server.stop();
		network(ConnectivityManager.TYPE_WIFI);
		assertTrue(initFromServer().states.contains(3));
		assertFalse(manager.loadPlugin(LOG).isInstalled());
	}

	@Test
	public void dateChangeChecksAllPlugins() throws Exception {
		// Creates the update manager first, so that it exists when the date change broadcast is
		// sent.
		PluginUpdateManager.getInstance(app);
		app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
		waitFor(() -> server.getUpgradeQueries().size() == 1);
		// The single query covers all plugins in one plugins parameter, SAMPLE among them.
		assertTrue(server.getUpgradeQueries().get(0).get("plugins").contains(SAMPLE));
	}

	@Test
	public void requestSendsTheMethodItIsGiven() throws Exception {
		List<Object> answers = new CopyOnWriteArrayList<Object>();
		// The StubServer records a crash report only for a POST to this path, so a report arriving
		// shows the method argument was used. Whichever comes, the answer or the error, is
		// collected.
		PluginHttpClient.defaultClient().REQUEST(server.getBaseUrl() + "/api/crash/v2/upload.go", "POST",
				Collections.singletonMap("crash", "{}"), null, new BaseHttpClient.JSONObjectMapper(),
				(url, json) -> answers.add(json), (url, e) -> answers.add(e));
		waitFor(() -> answers.size() == 1);
		assertEquals("{}", server.getCrashReports().get(0).crashJson());
	}

	@Test
	public void mobileDownloadAsksTheHostDialog() throws Exception {
		final List<DialogResult> asked = new CopyOnWriteArrayList<DialogResult>();
		// The factory shows nothing and keeps each callback, so the test decides the answer.
		STeamerConfiguration.getInstance().setDialogFactory(new DialogFactory() {
			public void showDialog(Context context, CharSequence title, CharSequence msg, CharSequence ok,
					CharSequence cancel, DialogResult callback) {
				asked.add(callback);
			}
		});
		network(ConnectivityManager.TYPE_MOBILE);
		serve(LOG, 2);
		Listener cancelled = new Listener();
		Listener all = new Listener();
		// all is registered on the loader to observe the check's own states, and it is removed
		// again before the accepted run.
		manager.loadPlugin(LOG).addPluginInitFromServerCallback(all);
		manager.initOrUpgradePluginFromServer(LOG, cancelled, true, true);
		waitFor(() -> asked.size() == 1);
		asked.get(0).cancel();
		// The refused download's state 5 may come before the check's state 2.
		waitFor(() -> cancelled.states.contains(5) && all.states.contains(2));
		manager.loadPlugin(LOG).removePluginInitFromServerCallback(all);
		assertFalse(manager.loadPlugin(LOG).isInstalled());

		Listener accepted = new Listener();
		manager.initOrUpgradePluginFromServer(LOG, accepted, true, true);
		waitFor(() -> asked.size() == 2);
		asked.get(1).ok();
		waitFor(() -> accepted.inited != null);
		// Once accepted, the full path arrives in order, without the reordering of withStartFirst.
		assertEquals(asList(1, 2, 4, 6), accepted.states);
	}
}
