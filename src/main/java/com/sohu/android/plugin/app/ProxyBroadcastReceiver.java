package com.sohu.android.plugin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sohu.android.plugin.constants.PluginConstants;
import com.sohu.android.plugin.internal.SHPluginMananger;

/**
 * The host's receiver for plugin receivers: one wraps a registered plugin receiver; the one
 * declared in the host manifest takes broadcasts made by SHPluginLoader.getProxyBroadcastIntent.
 */
public class ProxyBroadcastReceiver extends BroadcastReceiver {

	private PluginBroadcastReceiver pluginReceiver;

	public ProxyBroadcastReceiver() {
	}

	public ProxyBroadcastReceiver(PluginBroadcastReceiver pluginReceiver) {
		this.pluginReceiver = pluginReceiver;
		// The back-link lets the plugin receiver's getProxyReceiver return this wrapper. A null
		// plugin receiver throws here.
		pluginReceiver.proxyReceiver = this;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (pluginReceiver != null) {
			// Extras may hold Parcelables of plugin classes that the host's class loader can not
			// find, so they are unparcelled with the plugin receiver's loader.
			intent.setExtrasClassLoader(pluginReceiver.getClass().getClassLoader());
			pluginReceiver.onReceive(context, intent);
			return;
		}
		// Only the no-argument instance gets here. A broadcast missing either extra is dropped.
		String pluginName = intent.getStringExtra(PluginConstants.PLUGIN_NAME);
		Intent pluginIntent = intent.getParcelableExtra(PluginConstants.PLUGIN_INTENT_NAME);
		if (pluginName != null && pluginIntent != null) {
			SHPluginMananger.sharedInstance(context).loadPlugin(pluginName).handleBroadcastPendingIntent(pluginIntent);
		}
	}
}
