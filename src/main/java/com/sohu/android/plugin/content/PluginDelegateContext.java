/*
 * Wraps a Context and forwards the plugin calls to it when it implements PluginContext, while the
 * ContextWrapper superclass serves every other Context call from the same base. The delegate is
 * taken in the constructor and replaced by attachBaseContext whenever a PluginContext base is
 * attached later.
 */
package com.sohu.android.plugin.content;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.sohu.android.plugin.app.PluginBroadcastReceiver;
import com.sohu.android.plugin.internal.SHPluginLoader;

/**
 * 插件化Context委托类
 */
public class PluginDelegateContext extends ContextWrapper implements PluginContext {

    private PluginContext delegate;

    public PluginDelegateContext(Context base) {
        super(base);
        // A null or non-plugin base leaves delegate null.
        delegate = (base!=null&&base instanceof PluginContext)?((PluginContext) base):null;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // A base that is not a PluginContext keeps whatever delegate was set before.
        if(newBase instanceof PluginContext) {
            delegate = (PluginContext)newBase;
        }
    }

    @Override
    public SHPluginLoader getPluginLoader() {
        // Only this method tolerates a missing delegate, returning null; the four methods below
        // forward without a null check, so they need a PluginContext base.
        return delegate == null?null:delegate.getPluginLoader();
    }

    @Override
    public Intent registerReceiver(com.sohu.android.plugin.app.PluginBroadcastReceiver receiver, IntentFilter filter) {
        return delegate.registerReceiver(receiver, filter);
    }

    @Override
    public Intent registerReceiver(com.sohu.android.plugin.app.PluginBroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        return delegate.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }

    @Override
    public void unregisterReceiver(com.sohu.android.plugin.app.PluginBroadcastReceiver receiver) {
        delegate.unregisterReceiver(receiver);
    }

    public String getHostPackageName() {return delegate.getHostPackageName();}
}
