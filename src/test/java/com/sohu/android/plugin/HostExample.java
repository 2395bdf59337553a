package com.sohu.android.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sohu.android.plugin.app.ProxyActivity;
import com.sohu.android.plugin.helper.PluginHostHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README example: what a host does to show an activity of the built-in sample plugin. Android
 * runs under Robolectric here, so the test creates the activities Android would create.
 */
public class HostExample extends PluginTestCase {

	@Test
	public void showPluginActivity() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();

		// The host names the plugin and its activity; the library starts ProxyActivity for it.
		Intent intent = new Intent().setClassName("com.example.sample", "com.example.sample.MainActivity");
		PluginHostHelper.startPluginActivity(host, "com.example.sample", intent);

		// Android creates the started ProxyActivity, which loads the plugin and runs MainActivity.
		Intent started = shadowOf(host).getNextStartedActivity();
		ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, started).setup().get();

		ViewGroup content = (ViewGroup) proxy.findViewById(android.R.id.content);
		System.out.println("The plugin activity shows: " + ((TextView) content.getChildAt(0)).getText());
	}
}
