/*
 * Sample plugin activity, mapped to the SHOW action filter, that logs the action it was started
 * with. In onCreate it sets RESULT_OK with an answer extra of 42 for its caller.
 */
package com.example.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sohu.android.plugin.app.PluginActivity;

public class SecondActivity extends PluginActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("SamplePlugin", "second onCreate action=" + getIntent().getAction());
		setResult(Activity.RESULT_OK, new Intent().putExtra("answer", "42"));
	}
}
