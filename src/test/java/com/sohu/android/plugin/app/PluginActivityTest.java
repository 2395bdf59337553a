package com.sohu.android.plugin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sohu.android.plugin.PluginTestCase;
import com.sohu.android.plugin.helper.PluginHostHelper;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class PluginActivityTest extends PluginTestCase {

	private static Intent pluginIntent(Context context, String activity) {
		return new Intent().setClassName(context, SAMPLE + "." + activity);
	}

	/** Android creates the proxy named by the intent a context started. */
	private static BaseProxyActivity launch(Intent started) throws Exception {
		Class<? extends BaseProxyActivity> proxy = Class.forName(started.getComponent().getClassName()).asSubclass(BaseProxyActivity.class);
		return Robolectric.buildActivity(proxy, started).setup().get();
	}

	private BaseProxyActivity startFromHost(Intent pluginIntent) throws Exception {
		PluginHostHelper.startPluginActivity(app, SAMPLE, pluginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return launch(shadowOf(app).getNextStartedActivity());
	}

	private static String title(Activity activity) {
		return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	@Test
	public void hostActivityShowsPluginActivityThroughProxy() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		PluginHostHelper.startPluginActivity(host, SAMPLE, new Intent().setClassName(SAMPLE, SAMPLE + ".MainActivity").putExtra("extra", "x"));
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(ProxyActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<ProxyActivity> controller = Robolectric.buildActivity(ProxyActivity.class, started).setup();
		ProxyActivity proxy = controller.get();
		PluginActivity plugin = proxy.getPluginActivity();
		assertEquals(SAMPLE + ".MainActivity", plugin.getClass().getName());
		assertEquals("x", plugin.getIntent().getStringExtra("extra"));
		assertEquals("Hello from the sample plugin", title(proxy));
		proxy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		controller.pause().stop().destroy();
		// Robolectric's window asks for the options menu once the activity resumed.
		assertEquals(Arrays.asList("application onCreate", "main onCreate extra=x", "main onStart", "main onResume",
				"main onCreateOptionsMenu", "main onKeyDown 4", "main onPause", "main onStop", "main onDestroy"), sampleLog());
	}

	@Test
	public void supportFragmentStartsPluginActivityForResult() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Fragment fragment = new Fragment();
		host.getSupportFragmentManager().beginTransaction().add(fragment, "f").commit();
		host.getSupportFragmentManager().executePendingTransactions();

		PluginHostHelper.startPluginActivityForResult(fragment, SAMPLE, new Intent().setClassName(SAMPLE, SAMPLE + ".MainActivity"), 3);
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(ProxyActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(SAMPLE, started.intent.getStringExtra("pluginName"));
	}

	@Test
	public void pluginActivityStartsAnotherForResult() throws Exception {
		BaseProxyActivity first = startFromHost(new Intent().setClassName(SAMPLE, SAMPLE + ".MainActivity"));
		PluginActivity main = first.getPluginActivity();

		main.startActivityForResult(pluginIntent(main, "SecondActivity"), 7);
		ShadowActivity.IntentForResult request = shadowOf(first).getNextStartedActivityForResult();
		// SecondActivity has meta-data TRANSPARENT=true.
		assertEquals(ProxyTransparentActivity.class.getName(), request.intent.getComponent().getClassName());
		BaseProxyActivity second = launch(request.intent);
		second.getPluginActivity().finish();
		assertTrue(second.isFinishing());
		shadowOf(first).receiveResult(request.intent, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
		assertTrue(sampleLog().contains("main onActivityResult 7 -1 answer=42"));

		// An implicit intent that only the plugin manifest declares.
		main.startActivity(new Intent("com.example.sample.action.SHOW"));
		Intent implicit = shadowOf(first).getNextStartedActivity();
		assertEquals(ProxyTransparentActivity.class.getName(), implicit.getComponent().getClassName());
		assertEquals(SAMPLE + ".SecondActivity", launch(implicit).getPluginActivity().getClass().getName());
		assertTrue(sampleLog().contains("second onCreate action=com.example.sample.action.SHOW"));
	}

	@Test
	public void launchFlagsReuseStackedPluginActivities() throws Exception {
		BaseProxyActivity first = startFromHost(new Intent().setClassName(SAMPLE, SAMPLE + ".MainActivity"));
		PluginActivity main = first.getPluginActivity();

		main.startActivity(pluginIntent(main, "MainActivity").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("extra", "top"));
		BaseProxyActivity top = launch(shadowOf(first).getNextStartedActivity());
		assertSame(main, top.getPluginActivity());
		assertTrue(first.isFinishing());
		assertEquals("Hello from the sample plugin", title(top));
		assertTrue(sampleLog().contains("main onNewIntent extra=top"));

		main.startActivity(pluginIntent(main, "SecondActivity"));
		BaseProxyActivity above = launch(shadowOf(top).getNextStartedActivity());
		PluginActivity second = above.getPluginActivity();
		second.startActivity(pluginIntent(second, "MainActivity").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("extra", "clear"));
		BaseProxyActivity cleared = launch(shadowOf(above).getNextStartedActivity());
		assertSame(main, cleared.getPluginActivity());
		assertTrue(above.isFinishing());
		assertTrue(top.isFinishing());
		assertTrue(sampleLog().contains("main onNewIntent extra=clear"));
	}

	@Test
	public void proxyFinishesWhenThePluginCannotShowTheActivity() throws Exception {
		assertTrue(startFromHost(new Intent().setClassName(SAMPLE, SAMPLE + ".Missing")).isFinishing());

		// Neither built in nor installed: a loading view while the update check runs; without a
		// network the check fails (state 3, delivered while Robolectric sets the proxy up) and the
		// proxy gives up.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		PluginHostHelper.startPluginActivity(app, LOG, new Intent().setClassName(LOG, LOG + ".LogActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		BaseProxyActivity waiting = launch(shadowOf(app).getNextStartedActivity());
		assertNull(waiting.getPluginActivity());
		assertTrue(((ViewGroup) waiting.findViewById(android.R.id.content)).getChildAt(0) instanceof ProgressBar);
		assertTrue(waiting.isFinishing());
	}
}
