/*
 * Plugin activity of the sample plugin that writes each lifecycle call, key press, new intent and
 * activity result to the SamplePlugin log tag, together with any extra or answer. Host tests can
 * then read which calls reached it. Its menu and layout come from the plugin's own resources.
 */
package com.example.sample;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;

import com.sohu.android.plugin.app.PluginActivity;

public class MainActivity extends PluginActivity {
	private void log(String event) {
		Log.i("SamplePlugin", "main " + event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		log("onCreate extra=" + getIntent().getStringExtra("extra"));
	}

	@Override
	protected void onStart() { super.onStart(); log("onStart"); }

	@Override
	protected void onResume() { super.onResume(); log("onResume"); }

	/**
	 * Here the log line comes before super, unlike onStart and onResume, where it follows.
	 */
	@Override
	protected void onPause() { log("onPause"); super.onPause(); }

	@Override
	protected void onStop() { log("onStop"); super.onStop(); }

	@Override
	protected void onDestroy() { log("onDestroy"); super.onDestroy(); }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		log("onNewIntent extra=" + intent.getStringExtra("extra"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super is not called. data is null when the other activity set no result, and then the
		// line logs answer=null.
		log("onActivityResult " + requestCode + " " + resultCode + " answer=" + (data == null ? null : data.getStringExtra("answer")));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		log("onKeyDown " + keyCode);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds one item titled with the plugin's hello string, which must resolve through the
		// plugin's resources.
		menu.add(getResources().getString(R.string.hello));
		log("onCreateOptionsMenu");
		return true;
	}
}
