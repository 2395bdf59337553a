package com.sohu.android.plugin.app;

import android.content.Context;
import android.content.Intent;

/**
 * What a plugin's broadcast receivers extend; a {@link ProxyBroadcastReceiver} registered in the
 * host hands the broadcasts on to it.
 */
public abstract class PluginBroadcastReceiver {

	/**
	 * Set only by the ProxyBroadcastReceiver constructor that wraps this receiver, so it stays
	 * null until the receiver is wrapped.
	 */
	ProxyBroadcastReceiver proxyReceiver;

	public abstract void onReceive(Context context, Intent intent);

	public ProxyBroadcastReceiver getProxyReceiver() {
		return proxyReceiver;
	}
}
