/*
 * Checks ProxyFragment, the host-side fragment that shows a plugin fragment once the plugin has
 * been inited. add() builds a new HostActivity and commits the proxy into its content view, so
 * host refers to the activity of the latest add. Until idle() runs, the proxy shows a status view.
 * After a successful init it holds the plugin fragment: intents that fragment sends to the host
 * arrive at HostActivity.onNewPluginIntent, and its activity starts go through ProxyActivity. A
 * failed init leaves an error text in the status view and no plugin fragment.
 */
package com.sohu.android.plugin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.IHostFragmentActivity;
import android.support.v4.app.PluginHostFragment;
import android.support.v4.app.ProxyFragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sohu.android.plugin.PluginTestCase;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProxyFragmentTest extends PluginTestCase {
	private static final String HELLO = "Hello from the sample plugin";

	/** A host activity that takes the intents its plugin fragments send. */
	public static class HostActivity extends Activity implements IHostFragmentActivity {
		/**
		 * The last intent a plugin fragment sent to this activity; it is null until one arrives.
		 */
		Intent received;

		public void onNewPluginIntent(PluginHostFragment fragment, Intent intent) {
			received = intent;
		}
	}

	/** A proxy whose subclass gives no loading view. */
	public static class NoLoadingViewFragment extends ProxyFragment {
		public NoLoadingViewFragment() {
			super(SAMPLE, SAMPLE + ".SampleFragment", null, 0);
		}

		@Override
		public View onCreateLoadingView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return null;
		}
	}

	private HostActivity host;

	private ProxyFragment add(ProxyFragment proxy) {
		host = Robolectric.buildActivity(HostActivity.class).setup().get();
		// commitNow attaches the fragment synchronously, so its view exists when add returns,
		// while the plugin's init still waits for idle().
		host.getFragmentManager().beginTransaction().add(android.R.id.content, proxy).commitNow();
		return proxy;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void proxyFragmentShowsPluginFragment() throws Exception {
		// The plugin is inited beforehand, so the proxy can show the plugin fragment as soon as
		// idle() runs.
		manager.loadPlugin(SAMPLE).init();
		ProxyFragment proxy = new ProxyFragment(SAMPLE, SAMPLE + ".SampleFragment", null, 0);
		// This intent is sent before the proxy is attached. It is held and delivered once the
		// plugin fragment exists, which is why the log shows "early" before "late".
		proxy.sendIntent(new Intent().putExtra("extra", "early"));
		add(proxy);
		idle();

		PluginHostFragment plugin = proxy.getPluginFragment();
		assertEquals(SAMPLE + ".SampleFragment", plugin.getClass().getName());
		// The plugin fragment reports the host activity as its activity.
		assertSame(host, plugin.getActivity());
		// The plugin's view is placed inside a parent that carries this fixed id.
		assertEquals(2131230721, ((View) plugin.getView().getParent()).getId());
		assertEquals(HELLO, text(plugin.getView()));
		// Now that the plugin fragment exists, the intent reaches it at once.
		proxy.sendIntent(new Intent().putExtra("extra", "late"));
		assertEquals(Arrays.asList("application onCreate", "fragment view " + HELLO,
				"fragment onNewIntent extra=early", "fragment onNewIntent extra=late"), sampleLog());

		Intent toHost = new Intent("toHost");
		plugin.sendIntentToHost(toHost);
		assertSame(toHost, host.received);
		// A start aimed at a plugin activity class is rewritten to target ProxyActivity, with the
		// plugin's name in the "pluginName" extra.
		plugin.startActivity(new Intent().setClassName(plugin.getPluginContext(), SAMPLE + ".MainActivity"));
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(ProxyActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(SAMPLE, started.getStringExtra("pluginName"));
	}

	@Test
	public void loadingViewShowsUntilThePluginIsInited() throws Exception {
		ProxyFragment proxy = add(new ProxyFragment(SAMPLE, SAMPLE + ".SampleFragment", null, 0));
		// Before idle() the plugin is not inited, so child 0 of the proxy's view is the loading
		// text.
		ViewGroup container = (ViewGroup) proxy.getView();
		assertEquals("正在同步数据...", text(container.getChildAt(0)));
		assertNull(proxy.getPluginFragment());

		idle();
		// After init the loading view has been removed, leaving exactly one child.
		assertEquals(1, container.getChildCount());
		assertEquals(HELLO, text(proxy.getPluginFragment().getView()));
	}

	@Test
	public void proxyWithoutLoadingViewShowsTheStatusAndThePlugin() throws Exception {
		ProxyFragment proxy = add(new NoLoadingViewFragment());
		// Even though onCreateLoadingView returns null, the same status text appears at child 0.
		assertEquals("正在同步数据...", text(((ViewGroup) proxy.getView()).getChildAt(0)));
		idle();
		assertEquals(HELLO, text(proxy.getPluginFragment().getView()));
	}

	@Test
	public void proxyFragmentFromHostLayoutTag() throws Exception {
		manager.loadPlugin(SAMPLE).init();
		// The attributes of <fragment class="...ProxyFragment" android:name="plugin/.Frag"/> in a host
		// layout. Android's FragmentManager reads class= and calls onInflate; Robolectric's attribute
		// builder puts class= under an empty namespace FragmentManager does not read, so the test
		// does those two steps.
		AttributeSet tag = Robolectric.buildAttributeSet().setClassAttribute(ProxyFragment.class.getName())
				.addAttribute(android.R.attr.name, SAMPLE + "/.SampleFragment").build();
		// instantiate builds the proxy from the class attribute. onInflate then reads android:name
		// in the form plugin/.Class, where the leading dot makes the class name relative to the
		// plugin package.
		ProxyFragment proxy = ProxyFragment.instantiate(app, tag.getAttributeValue("", "class"));
		proxy.onInflate(Robolectric.buildActivity(Activity.class).get(), tag, null);
		add(proxy);
		idle();

		assertEquals(SAMPLE + ".SampleFragment", proxy.getPluginFragment().getClass().getName());
		assertEquals(HELLO, text(proxy.getPluginFragment().getView()));
	}

	@Test
	public void failedInitShowsInstallError() throws Exception {
		// The deploy path is taken by a folder, so the built-in plugin cannot be written there.
		new File(manager.loadPlugin(SAMPLE).getPluginInfo().pluginFile, "blocked").mkdirs();
		ProxyFragment proxy = add(new ProxyFragment(SAMPLE, SAMPLE + ".SampleFragment", null, 0));
		idle();

		// After idle() the status view shows the install-error text in place of the plugin.
		assertEquals("网络不给力，点击屏幕重试", text(((ViewGroup) proxy.getView()).getChildAt(0)));
		assertNull(proxy.getPluginFragment());
	}
}
