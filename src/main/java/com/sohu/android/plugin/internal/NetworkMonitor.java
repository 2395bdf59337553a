/*
 * Keeps a cached network type for the process and re-reads it on each connectivity broadcast. When
 * the type changes to a positive value, it asks the plugin update manager to check all upgrades
 * and the download manager to resume every task. The single instance is built lazily with
 * double-checked locking around the application context. It reads the initial type, then registers
 * its receiver so broadcasts arrive on the plugin handler thread.
 */
package com.sohu.android.plugin.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.sohu.android.plugin.download.DownloadManager;
import com.sohu.android.plugin.utils.NetWorkUtils;

/**
 * 用来检测当前网络是否可用 用户切换网络类型的消息 1，监听插件升级 2，监听下载任务
 */
public class NetworkMonitor {
	private static NetworkMonitor instance;
	private Context context;
	private BroadcastReceiver receiver;
	private ConnectivityManager connectivityManager;
	private int networkType;

	public static NetworkMonitor getInstance(Context context) {
		if (instance == null) {
			synchronized (NetworkMonitor.class) {
				if (instance == null) {
					// Uses the application context because the static instance outlives any single
					// caller.
					instance = new NetworkMonitor(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	private NetworkMonitor(Context context) {
		this.context = context;
		this.connectivityManager = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The old value is captured before refreshNetworkType overwrites the shared field.
				// For example, 0 then 1 triggers both actions, while 1 then 1 or 1 then 0 does
				// not.
				int previousType = networkType;
				refreshNetworkType();
				if (previousType != networkType && networkType > 0) {
					PluginUpdateManager.getInstance(
							NetworkMonitor.this.context).checkAllUpgrades();
					DownloadManager
							.getDownloadManager(NetworkMonitor.this.context)
							.resumeAllTask();
				}
			}
		};

		// This is set before registering, so the first broadcast compares against a real previous
		// value.
		networkType = NetWorkUtils.getNetWorkType(connectivityManager);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(this.receiver, filter, null,
				PluginHandlerThread.defaultHandler());
	}

	public int getNetworkType() {
		return networkType;
	}

	public int refreshNetworkType() {
		networkType = NetWorkUtils.getNetWorkType(connectivityManager);
		return networkType;
	}
}
