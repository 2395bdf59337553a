/*
 * Sample plugin service that logs each lifecycle call under the SamplePlugin tag. onBind returns a
 * plain Binder that carries only the com.example.sample.ISample descriptor and a null owner, so a
 * client can check which binder it got. onUnbind returns false.
 */
package com.example.sample;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.sohu.android.plugin.app.PluginService;

public class SampleService extends PluginService {
	private void log(String event) {
		Log.i("SamplePlugin", "service " + event);
	}

	@Override
	public void onCreate() { log("onCreate"); }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log("onStartCommand extra=" + intent.getStringExtra("extra"));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		log("onBind");
		Binder binder = new Binder();
		binder.attachInterface(null, "com.example.sample.ISample");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		log("onUnbind");
		return false;
	}

	@Override
	public void onDestroy() { log("onDestroy"); }
}
