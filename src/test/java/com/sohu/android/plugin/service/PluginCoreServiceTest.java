/*
 * Starts PluginCoreService under Robolectric with intents whose subAction extra selects the work,
 * then checks what reached the StubServer or the broadcasts. subAction 1 with extra.CHECKNOW sends
 * one upgrade query listing installed plugins with their version and stored id. subAction 2
 * downloads the URL extra and repeats URL and FILEID in its success broadcast.
 */
package com.sohu.android.plugin.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.sohu.android.plugin.StubServerTestCase;
import com.sohu.android.plugin.keyvalue.KVManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PluginCoreServiceTest extends StubServerTestCase {

	private void start(Intent intent) {
		// create followed by startCommand runs onCreate and then onStartCommand with flags 0 and
		// start id 1; setClass aims the intent at the service.
		Robolectric.buildService(PluginCoreService.class, intent.setClass(app, PluginCoreService.class)).create().startCommand(0, 1);
	}

	@Test
	public void checkOfAllPluginsSendsEachPluginWithItsOwnId() throws Exception {
		install(LOG);
		// The value kept under <pluginName>.STeamerId must come back as that plugin's pluginId in
		// the query.
		KVManager.setValueForThisApp(app, LOG + ".STeamerId", "log-id");
		start(new Intent().putExtra("subAction", 1).putExtra("extra.CHECKNOW", true));
		waitFor(() -> server.getUpgradeQueries().size() == 1);

		JSONArray plugins = new JSONArray(server.getUpgradeQueries().get(0).get("plugins"));
		for (int i = 0; i < plugins.length(); i++) {
			JSONObject plugin = plugins.getJSONObject(i);
			if (LOG.equals(plugin.getString("pluginName"))) {
				assertEquals(1, plugin.getInt("pluginVer"));
				assertEquals("log-id", plugin.getString("pluginId"));
				return;
			}
		}
		// Reached only when LOG is absent from the query; the message shows the list that was
		// sent.
		throw new AssertionError(plugins.toString());
	}

	@Test
	public void downloadActionFetchesTheUrlOfItsExtras() throws Exception {
		String url = serve(LOG, 2);
		start(new Intent().putExtra("subAction", 2).putExtra("URL", url).putExtra("FILEID", 7L));
		waitFor(() -> broadcasts("com.sohu.plugin.action.DOWNLOAD_SUCCESS").size() == 1);
		Intent success = broadcasts("com.sohu.plugin.action.DOWNLOAD_SUCCESS").get(0);
		assertEquals(url, success.getStringExtra("extra_download_url"));
		assertEquals(7L, success.getLongExtra("extra_download_fileid", 0));
	}
}
