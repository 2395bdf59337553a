/*
 * Checks that PluginToast shows a string taken from the sample plugin's own resources. It also
 * checks that PluginUpgradeStateTextViewController sets, for each upgrade state 1 to 9, the text
 * and the failed flag that the view reports.
 */
package com.sohu.android.plugin.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.android.plugin.PluginTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WidgetTest extends PluginTestCase {

	@Test
	public void toastShowsAPluginString() {
		Context plugin = manager.loadPlugin(SAMPLE).getPluginBaseContext();
		int hello = plugin.getResources().getIdentifier("hello", "string", SAMPLE);
		PluginToast.makeText(plugin, hello, Toast.LENGTH_SHORT).show();
		assertEquals("Hello from the sample plugin", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upgradeStateTextFollowsEachState() {
		TextView view = new TextView(app);
		for (int state = 1; state <= 9; state++) {
			PluginUpgradeStateTextViewController.refreshText(view, state);
			// The expression marks 3, 5, 7, 8 and 9 as failed. State 6 has its own text, and 1, 2
			// and 4 share the third text.
			boolean failed = state == 3 || state >= 5 && state != 6;
			assertEquals(failed, PluginUpgradeStateTextViewController.isStateFailed(view));
			assertEquals(failed ? "网络不给力，点击屏幕重试" : state == 6 ? "正在启动..." : "正在同步数据...", view.getText().toString());
		}
	}
}
