/*
 * Runs plugin services inside one host proxy service: it acts as the proxy's ServiceDelegate,
 * keeps one record per plugin component in records, and routes start, rebind and unbind intents to
 * the plugin's own service object. Incoming intents go through dispatchIntent, which works out the
 * plugin name and asks the plugin manager to initialise that plugin in the background. Its
 * callback then creates or reuses the record through getOrCreateRecord. Client binds are wrapped
 * by ServiceConnectionWrapper, which asks the proxy binder (ServiceStub) to bind the plugin
 * service and passes the plugin binder on to the caller. A record is dropped through
 * releaseService once it is neither started nor bound, and the proxy is stopped when no records
 * remain.
 */
package com.sohu.android.plugin.internal;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sohu.android.plugin.app.PluginService;
import com.sohu.android.plugin.app.ProxyService;
import com.sohu.android.plugin.app.ServiceDelegate;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * ManagerService Manager 严格执行接口，如果要兼容，请继承PluginService
 *
 */
public final class PluginServiceManager implements ServiceDelegate {
    // 这边写全局单例
    private static PluginServiceManager sInstance;

    /**
     * Lazily creates the single instance; only the first caller's context is used, and only its
     * application context is kept.
     */
    public static PluginServiceManager getInstance(Context context) {
        if (null == sInstance) {
            synchronized (PluginServiceManager.class) {
                if (null == sInstance) {
                    sInstance = new PluginServiceManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Application context taken from the first caller; used to start, stop and bind the proxy
     * service and to reach the plugin manager.
     */
    Context context;
    /**
     * True when the host targets an SDK below ECLAIR; onStartCommand then defaults to
     * START_STICKY_COMPATIBILITY instead of START_STICKY.
     */
    boolean isLegacyTarget;

    /**
     * Service表项
     */
    class PluginServiceRecord {
        /**
         * Per-component state: the plugin service object, the binder from its first onBind,
         * whether a start command reached it, and the count of live binds kept by ServiceStub. A
         * record with started false and refCount zero is removed by releaseService.
         */
        PluginService service;
        IBinder binder;
        boolean started;
        int refCount;

        private PluginServiceRecord() {
        }
    }

    ;

    private PluginServiceManager(Context context) {
        this.context = context.getApplicationContext();
        this.isLegacyTarget = this.context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.ECLAIR;
    }

    /**
     * Set by setProxy and cleared in onDestroy when no records remain; plugin services receive it,
     * and its class names the service that releaseService and onDestroy stop or restart.
     */
    private ProxyService proxyService;

    /**
     * Maps each caller's connection to the wrapper that was actually registered with the system,
     * so unbindPluginService can undo the right bind; weak keys let entries for dropped
     * connections be collected.
     */
    private Map<ServiceConnection, ServiceConnectionWrapper> connections = new WeakHashMap<ServiceConnection, ServiceConnectionWrapper>();
    /**
     * One record per plugin component name, filled by getOrCreateRecord and emptied by
     * releaseService.
     */
    Map<ComponentName, PluginServiceRecord> records = new HashMap<ComponentName, PluginServiceRecord>();

    public void setProxy(ProxyService proxyService) {
        this.proxyService = proxyService;
    }

    /**
     * Both steps are posted to the main handler and run later, so the return value only says
     * whether a record existed at call time. The first task marks the record stopped, and removes
     * and destroys it only when no bind holds it; otherwise it stays until handleIntent drops the
     * last reference. The second task stops the proxy once records is empty, and it is posted even
     * when no record was found.
     */
    public boolean releaseService(final ComponentName name) {
        final PluginServiceRecord record = records.get(name);

        if (null != record) {
            PluginHandlerThread.mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Looks the record up again because it may have been removed or replaced
                    // between the post and the run.
                    PluginServiceRecord current = records.get(name);
                    if (null != current) {
                        current.started = false;
                        if (current.refCount <= 0) {
                            records.remove(name);
                            current.service.onDestroy();
                        }
                    }
                }
            });
        }

        PluginHandlerThread.mainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (records.isEmpty() && null != getProxy()) {
                    context.stopService(new Intent(context, getProxy().getClass()));
                }
            }
        });

        return null != record;
    }

    @Override
    public void onCreate() {
        // hand the current proxy to all running services
        for (PluginServiceRecord serviceRecord : records.values()) {
            serviceRecord.service.setProxy(getProxy());
        }
    }

    /**
     * Creates the plugin service on first use: it is stored before onCreate runs, gets the proxy
     * and the plugin's base context first, and any failure drops the record and is rethrown
     * unchecked.
     */
    PluginServiceRecord getOrCreateRecord(Intent intent) {
        ComponentName name = intent.getComponent();
        if (records.containsKey(name)) {
            return records.get(name);
        }
        PluginServiceRecord record = new PluginServiceRecord();
        SHPluginLoader plugin = SHPluginMananger.sharedInstance(context).loadPlugin(name.getPackageName());
        try {
            record.service = plugin.newComponent(name.getClassName());
            records.put(name, record);
            record.service.setProxy(getProxy());
            record.service.attachBaseContext(plugin.getPluginBaseContext());
            record.service.onCreate();
            return record;
        } catch (Exception e) {
            records.remove(name);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        // Forwards with flags 0, so the old start entry point shares the onStartCommand path.
        onStartCommand(intent, 0, startId);
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        // The holder lets the callback write the plugin's own result; if the plugin manager runs
        // the callback after this method has returned, the system receives the default sticky
        // value.
        final Holder<Integer> holder = new Holder<Integer>();
        holder.value = isLegacyTarget ? Service.START_STICKY_COMPATIBILITY : Service.START_STICKY;
        // A null intent, as the system passes when restarting a sticky service, gets the default
        // value and no plugin is touched.
        if (null == intent) {
            return holder.value;
        }
        dispatchIntent(intent, new IntentCallback() {
            @Override
            public void apply(Intent intent, PluginServiceRecord record) {
                // Marks the record started so handleIntent will not release it when its last bind
                // goes away.
                record.started = true;
                holder.value = record.service.onStartCommand(intent, flags, startId);
            }
        });
        return holder.value;
    }

    /**
     * Work to run on a plugin's record once dispatchIntent has resolved the plugin and its target
     * component.
     */
    private interface IntentCallback {
        void apply(Intent intent, PluginServiceRecord record);
    }

    /**
     * Chooses the plugin name from the pluginName extra, else from the package of the wrapped
     * pluginIntent's component, else from the proxy's default for this intent.
     */
    private void dispatchIntent(final Intent intent, final IntentCallback callback) {
        String pluginName = "";
        // Reading extras can throw when they cannot be unparcelled; the name then stays empty and
        // the fallbacks decide.
        try {
            pluginName = intent.getStringExtra("pluginName");
        } catch (Exception ex) {
        }
        // 从携带的外部Intent中取出插件信息，进行处理
        final Intent pluginIntent = intent.getParcelableExtra("pluginIntent");
        if (TextUtils.isEmpty(pluginName)) {
            ComponentName name;
            if (null != pluginIntent && null != (name = pluginIntent.getComponent())) {
                pluginName = name.getPackageName();
            } else {
                pluginName = getProxy().getDefaultPluginName(intent);
            }
        }

        /**
         * 异步回调，如果初始化成功，就通过回调进行callback处理，如果未初始化，需要在后台线程进行初始化
         */
        SHPluginMananger.sharedInstance(context).initPluginInBackground(pluginName, new SHPluginMananger.InitPluginFeatureResult() {
            @Override
            public void onPluginLoaded(SHPluginLoader loader) {
                // Without a wrapped intent, a copy of the outer intent with its component cleared
                // is passed to loader.getPluginServiceInfo; the code then reads its component and
                // drops the intent without any callback if it is still null.
                Intent intentForStartingPlugin = pluginIntent;
                if (null == intentForStartingPlugin) {
                    intentForStartingPlugin = new Intent(intent);
                    intentForStartingPlugin.setComponent(null);
                    loader.getPluginServiceInfo(intentForStartingPlugin);
                }
                if (null == intentForStartingPlugin.getComponent()) {
                    return;
                }
                // Extras are read with the plugin's class loader so Parcelable classes from the
                // plugin can be resolved.
                intentForStartingPlugin.setExtrasClassLoader(loader.getClassLoader());
                PluginServiceRecord record = getOrCreateRecord(intentForStartingPlugin);
                callback.apply(intentForStartingPlugin, record);
            }
        });
    }

    /**
     * Mutable box so anonymous callbacks can hand a value back to the enclosing method.
     */
    private static class Holder<T> {
        T value;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // notify all
        for (PluginServiceRecord serviceRecord : records.values()) {
            serviceRecord.service.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onDestroy() {
        // If plugin services still have records, the proxy is started again at once so they keep a
        // host; only with no records is the proxy reference dropped.
        if (!records.isEmpty()) {
            context.startService(new Intent(context, getProxy().getClass()));
        } else {
            proxyService = null;
        }
    }

    @Override
    public void onLowMemory() {
        // notify all
        for (PluginServiceRecord serviceRecord : records.values()) {
            serviceRecord.service.onLowMemory();
        }
    }

    /**
     * The system binds to the proxy service named by intent, while the wrapper keeps the plugin
     * intent from the pluginIntent extra. The caller's connection hears of the plugin binder only
     * after the proxy binder arrives and ServiceStub has bound the plugin service. A second bind
     * with the same connection replaces the stored wrapper.
     */
    public boolean bindPluginService(Intent intent, ServiceConnection conn, int flags) {
        ServiceConnectionWrapper connectionWrapper = new ServiceConnectionWrapper(conn, intent.<Intent>getParcelableExtra("pluginIntent"));
        connections.put(conn, connectionWrapper);
        return context.bindService(intent, connectionWrapper, flags);
    }

    /**
     * With a wrapper, the system bind is undone and the proxy is told to drop its plugin
     * reference; a connection never wrapped here is passed to the system unchanged.
     */
    public void unbindPluginService(ServiceConnection conn) {
        ServiceConnectionWrapper connectionWrapper = connections.remove(conn);
        if (null != connectionWrapper) {
            context.unbindService(connectionWrapper);
            connectionWrapper.disconnect();
        } else {
            context.unbindService(conn);
        }
    }

    /**
     * Stands between the system and the caller's connection, so the caller sees the plugin
     * component and the plugin's binder instead of the proxy's.
     */
    private class ServiceConnectionWrapper implements ServiceConnection {
        private ServiceConnection connection;
        private PluginServiceBinder remote;
        private Intent intent;

        public ServiceConnectionWrapper(ServiceConnection connection, Intent intent) {
            this.connection = connection;
            this.intent = intent;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Reports the plugin component rather than the proxy's, matching the name given in
            // onServiceConnected.
            connection.onServiceDisconnected(intent.getComponent());
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                this.remote = PluginServiceBinder.Stub.asInterface(service);
                this.remote.startPluginService(intent, new PluginServiceBinderCallback.Stub() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service)
                            throws RemoteException {
                        // A null binder is how ServiceStub signals failure; the caller is then
                        // unbound instead of notified.
                        if (null != service) {
                            connection.onServiceConnected(intent.getComponent(), service);
                        } else {
                            // failed in connecting
                            unbindPluginService(connection);
                        }
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
                // If the proxy binder call fails, the caller is unbound and never gets
                // onServiceConnected.
                unbindPluginService(connection);
            }
        }

        /**
         * Tells the proxy to drop one reference. Before the proxy binder is received no reference
         * was taken, so there is nothing to drop.
         */
        public void disconnect() {
            if (null != remote) {
                try {
                    remote.handleIntent(intent);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind to the proxy gets a new ServiceStub over this manager; plugin binders are
        // handed out through its startPluginService, not from here.
        return new ServiceStub(this);
    }

    @Override
    public void onRebind(Intent intent) {
        if (null == intent || null == intent.getComponent()) {
            return;
        }

        dispatchIntent(intent, new IntentCallback() {
            @Override
            public void apply(Intent intent, PluginServiceRecord record) {
                record.service.onRebind(intent);
            }
        });
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        for (PluginServiceRecord serviceRecord : records.values()) {
            serviceRecord.service.onTaskRemoved(intent);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        for (PluginServiceRecord serviceRecord : records.values()) {
            serviceRecord.service.onTrimMemory(level);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        final Holder<Boolean> unbind = new Holder<Boolean>();
        unbind.value = false;
        // Returns false unless the plugin's onUnbind ran before dispatchIntent returned; as in
        // onStartCommand, a later callback cannot change the result.
        if (null == intent || null == intent.getComponent()) {
            return unbind.value;
        }
        dispatchIntent(intent, new IntentCallback() {
            @Override
            public void apply(Intent intent, PluginServiceRecord record) {
                unbind.value = record.service.onUnbind(intent);
            }
        });
        return unbind.value;
    }

    /**
     * Null before setProxy runs and after onDestroy finds no records.
     */
    public ProxyService getProxy() {
        return proxyService;
    }
}
