package com.sohu.android.plugin.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.sohu.android.plugin.content.PluginContext;
import com.sohu.android.plugin.internal.SHPluginLoader;

/**
 * The application of a plugin; its base context is the plugin's {@link PluginContext}.
 */
public class PluginApplication extends Application implements PluginContext {

	public PluginApplication() {
		super();
	}

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	/**
	 * The plugin's feature flags, read by its loader: bit 1 reports the plugin name as package
	 * name, bit 2 gives the plugin its own application, bit 4 keeps plugin resource ids.
	 */
	public int pluginFeatureFlags() {
		// 65535 is 0xFFFF, so bits 1, 2 and 4 are all set, along with every other low bit.
		return 65535;
	}

	private PluginContext pluginContext() {
		// This cast holds only while the attached base context is a PluginContext. With any other
		// base context, every method below throws ClassCastException.
		return (PluginContext) getBaseContext();
	}

	@Override
	public SHPluginLoader getPluginLoader() {
		return pluginContext().getPluginLoader();
	}

	@Override
	public Intent registerReceiver(PluginBroadcastReceiver receiver, IntentFilter filter) {
		return pluginContext().registerReceiver(receiver, filter);
	}

	@Override
	public Intent registerReceiver(PluginBroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
		return pluginContext().registerReceiver(receiver, filter, broadcastPermission, scheduler);
	}

	@Override
	public void unregisterReceiver(PluginBroadcastReceiver receiver) {
		pluginContext().unregisterReceiver(receiver);
	}

	@Override
	public String getHostPackageName() {
		return pluginContext().getHostPackageName();
	}
}
