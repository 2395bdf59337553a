/*
 * Plugin fragment that inflates the plugin's main layout without attaching it to the container. It
 * logs the plugin's hello string and the extra of each new intent to the SamplePlugin tag.
 */
package com.example.sample;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.PluginHostFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SampleFragment extends PluginHostFragment {
	@Override
	public View onPluginCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("SamplePlugin", "fragment view " + getPluginString(R.string.hello));
		return inflater.inflate(R.layout.main, container, false);
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.i("SamplePlugin", "fragment onNewIntent extra=" + intent.getStringExtra("extra"));
	}
}
