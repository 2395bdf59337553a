/*
 * Declares what plugin-aware contexts offer beyond a plain Context: access to the plugin's
 * SHPluginLoader, registration and unregistration of PluginBroadcastReceiver objects (optionally
 * with a permission and handler), and the host's package name.
 */
package com.sohu.android.plugin.content;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.sohu.android.plugin.app.PluginBroadcastReceiver;
import com.sohu.android.plugin.internal.SHPluginLoader;

/**
 * 插件化Context接口
 */
public interface PluginContext {

    public SHPluginLoader getPluginLoader();

    Intent registerReceiver(PluginBroadcastReceiver receiver, IntentFilter filter);

    Intent registerReceiver(PluginBroadcastReceiver receiver, IntentFilter filter,
                            String broadcastPermission, Handler scheduler);
    void unregisterReceiver(PluginBroadcastReceiver receiver);

    String getHostPackageName();
}
