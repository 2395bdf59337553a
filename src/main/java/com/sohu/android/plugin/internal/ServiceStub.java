/*
 * Binder that the proxy service returns from onBind; a ServiceConnectionWrapper calls it to bind a
 * plugin service inside the proxy's process and later to release that bind. startPluginService
 * makes sure the plugin is initialised, then performBind creates the record if needed, binds or
 * rebinds the service, counts the reference and returns the plugin binder through the callback.
 * handleIntent drops one reference and, at zero, unbinds the service and releases it unless it was
 * started.
 */
package com.sohu.android.plugin.internal;

import android.content.Intent;
import android.os.RemoteException;
import android.widget.Toast;

/**
 * 本地化存根
 *
 */
class ServiceStub extends PluginServiceBinder.Stub {
    final PluginServiceManager owner;

    ServiceStub(PluginServiceManager owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void startPluginService(final Intent intent, final PluginServiceBinderCallback callback) throws RemoteException {
        SHPluginLoader loader = SHPluginMananger.sharedInstance(owner.context).loadPlugin(intent.getComponent().getPackageName());

        if (loader.isInited()) {
            performBind(intent, callback);
        } else {
            // An uninitialised plugin is first initialised or upgraded from the server; the bind
            // continues only if that succeeds.
            SHPluginMananger.sharedInstance(owner.context).initOrUpgradePluginFromServer(loader.getPluginInfo().pluginName, new SHPluginMananger.InitFromServerListener() {
                @Override
                public void onStateChanged(int state) {

                }

                @Override
                public void onPluginInited(SHPluginLoader pluginLoader, boolean result) {
                    if (result) {
                        performBind(intent, callback);
                    } else {
                        Toast.makeText(owner.context, "插件加载失败", Toast.LENGTH_SHORT).show();
                        // A null binder tells the client that the bind failed.
                        owner.releaseService(intent.getComponent());
                        notifyFailed(intent, callback);
                    }
                }
            });
        }
    }

    private void performBind(final Intent intent, final PluginServiceBinderCallback callback) {
        try {

            // The first bind calls onBind and keeps its binder; a bind after every client has left
            // calls onRebind; other binds reuse the kept binder.
            PluginServiceManager.PluginServiceRecord record = owner.getOrCreateRecord(intent);
            if (null == record.binder) {
                record.binder = record.service.onBind(intent);
            } else if (record.refCount == 0) {
                record.service.onRebind(intent);
            }
            record.refCount++;
            callback.onServiceConnected(intent.getComponent(), record.binder);
        } catch (Exception e) {
            // Any failure, including creation errors that getOrCreateRecord rethrows, is reported
            // as a null binder.
            notifyFailed(intent, callback);
        }
    }

    private void notifyFailed(Intent intent, PluginServiceBinderCallback callback) {
        try {
            callback.onServiceConnected(intent.getComponent(), null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleIntent(Intent intent) throws RemoteException {
        PluginServiceManager.PluginServiceRecord record = owner.records.get(intent.getComponent());
        if (null == record) {
            return;
        }
        record.refCount--;
        // Clamped to zero so extra releases cannot drive the count negative; a service that was
        // also started stays alive.
        if (record.refCount <= 0) {
            record.refCount = 0;
            record.service.onUnbind(intent);
            if (!record.started) {
                owner.releaseService(intent.getComponent());
            }
        }
    }
}
