/*
 * Lists the Service lifecycle callbacks that ProxyService forwards, implemented by plugin services
 * and by the shared plugin service manager. ProxyService calls onCreate once before forwarding the
 * start, configuration and teardown callbacks.
 */
package com.sohu.android.plugin.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

public interface ServiceDelegate {

    IBinder onBind(final Intent intent);

    void onRebind(final Intent intent);

    boolean onUnbind(final Intent intent);

    void onStart(final Intent intent, final int startId);

    int onStartCommand(final Intent intent, final int flags, final int startId);

    void onConfigurationChanged(final Configuration newConfig);

    void onCreate();

    void onDestroy();

    void onLowMemory();

    void onTaskRemoved(final Intent rootIntent);

    void onTrimMemory(final int level);

}
