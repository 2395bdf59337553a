package com.sohu.android.plugin.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * A PluginActivity for a plugin fragment that runs inside a plain host Activity, without any
 * BaseProxyActivity. Window and navigation calls go to the host; the intent is kept here because
 * there is no proxy to store it.
 */
public class PluginHostActivity extends PluginActivity {
    private Intent intent;

    public PluginHostActivity(Activity host, Context pluginApplication, int themeResId) {
        super(pluginApplication, themeResId);
        setHostActivity(host);
    }

    @Override
    public Intent getIntent() {
        // Until setIntent is called, the host Activity's intent is returned. Setting null falls
        // back to the host's intent again.
        return intent != null ? intent : hostActivity.getIntent();
    }

    @Override
    public void setIntent(Intent newIntent) {
        this.intent = newIntent;
    }
}
