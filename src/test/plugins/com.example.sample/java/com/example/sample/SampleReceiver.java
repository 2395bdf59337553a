/*
 * Sample plugin receiver that logs the action, data and extra of each broadcast it gets under the
 * SamplePlugin tag.
 */
package com.example.sample;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sohu.android.plugin.app.PluginBroadcastReceiver;

public class SampleReceiver extends PluginBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("SamplePlugin", "receiver " + intent.getAction() + " data=" + intent.getData() + " extra=" + intent.getStringExtra("extra"));
	}
}
