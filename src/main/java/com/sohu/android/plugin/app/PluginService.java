package com.sohu.android.plugin.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.sohu.android.plugin.content.PluginDelegateContext;

/**
 * What a plugin's services extend. The system never attaches it: a {@link ProxyService} makes it
 * and calls its callbacks, which default to those of {@link Service}.
 */
public class PluginService extends PluginDelegateContext implements ServiceDelegate {

	private ProxyService proxy;

	public PluginService() {
		// Built with a null context, so context calls need attachBaseContext to have run first.
		super(null);
	}

	public void setProxy(ProxyService proxy) {
		this.proxy = proxy;
	}

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null means the plugin service can not be bound unless a subclass overrides this.
		return null;
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// False asks for no onRebind on later binds.
		return false;
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Calling onStart lets subclasses that override only onStart still receive start requests.
		// START_STICKY goes back to the proxy.
		onStart(intent, startId);
		return Service.START_STICKY;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onLowMemory() {
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
	}

	@Override
	public void onTrimMemory(int level) {
	}
}
