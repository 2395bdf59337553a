/*
 * Sample plugin application that enables every one of the low 16 feature bits except the bit of
 * value 4, giving 65531, and only logs onCreate.
 */
package com.example.sample;

import android.util.Log;

import com.sohu.android.plugin.app.PluginApplication;

public class SampleApplication extends PluginApplication {
	@Override
	public int pluginFeatureFlags() {
		return 65535 & ~4;
	}

	@Override
	public void onCreate() {
		Log.i("SamplePlugin", "application onCreate");
	}
}
