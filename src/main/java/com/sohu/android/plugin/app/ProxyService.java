/*
 * Stands in as an Android service and forwards each lifecycle callback to a ServiceDelegate. The
 * delegate is a service class created from a plugin when getPluginComponentName returns a
 * component, and otherwise the shared PluginServiceManager. The state field moves from none to
 * inited once the delegate exists, then to started once the delegate's onCreate has run. When the
 * plugin loader is not yet initialised, the delegate is created later in onPluginInited, and
 * callbacks that arrive before the state they need are deferred through runWhenReady. onBind and
 * onRebind instead create and start the delegate at once.
 */
package com.sohu.android.plugin.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.sohu.android.plugin.constants.PluginConstants;
import com.sohu.android.plugin.internal.PluginHandlerThread;
import com.sohu.android.plugin.internal.PluginServiceManager;
import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;

public class ProxyService extends Service implements SHPluginLoader.PluginInitCallback {

    /**
     * Compared with < and >= against the STATE_ constants, so their order NONE < INITED < STARTED
     * matters.
     */
    private int state = STATE_NONE;
    private boolean legacyMode = false;

    private ServiceDelegate delegate;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        if (getPluginComponentName() != null) {
            SHPluginLoader loader = SHPluginMananger.sharedInstance(getBaseContext()).loadPlugin(getPluginComponentName()
                    .getPackageName());
            if (loader.isInited()) {
                initPluginService();
            } else {
                // Initialisation continues in onPluginInited once the loader reports back.
                loader.initInBackground(this);
            }
        } else {
            // The local variable shadows the field. No plugin load is needed, so the state is
            // inited straight away.
            PluginServiceManager delegate = PluginServiceManager.getInstance(this);
            delegate.setProxy(this);
            this.delegate = delegate;
            state = STATE_INITED;
        }
    }

    @Override
    public void onPluginInited(SHPluginLoader loader, boolean success) {
        if (success) {
            initPluginService();
        } else {
            Toast.makeText(this, "插件加载失败", Toast.LENGTH_SHORT).show();
            // Stops the service, and any deferred callback still queued then finds the state below
            // its minimum and is skipped.
            stopSelf();
        }
    }

    private void initPluginService() {
        // The guard makes this a no-op after the first success, since it can be reached from
        // attachBaseContext, onPluginInited, onBind and onRebind.
        if (state < STATE_INITED) {
            ComponentName cn = getPluginComponentName();
            SHPluginLoader loader = SHPluginMananger.sharedInstance(getBaseContext()).loadPlugin(cn.getPackageName());
            PluginService delegate;
            try {
                delegate = loader.newComponent(cn.getClassName());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            delegate.setProxy(this);
            // Gives the delegate the plugin's base context rather than the host's.
            delegate.attachBaseContext(loader.getPluginBaseContext());
            this.delegate = delegate;
            state = STATE_INITED;
        }
    }

    private void startDelegate() {
        // Ensures the delegate's onCreate runs once, whether it is reached from onCreate, onBind
        // or onRebind.
        if (state < STATE_STARTED) {
            delegate.onCreate();

            state = STATE_STARTED;
        }
    }

    /**
     * Runs the task now if the state has reached minState. Otherwise it posts the task to the
     * plugin handler thread, which posts it on to the main handler, and the task runs there only
     * if the state has reached minState by then. A task that is still not ready at that point is
     * dropped, not retried.
     */
    private void runWhenReady(final int minState, final Runnable runnable) {
        if (state >= minState) {
            runnable.run();
        } else {
            PluginHandlerThread.defaultHandler().post(new Runnable() {
                @Override
                public void run() {
                    PluginHandlerThread.mainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The plugin may have failed to initialise in the meantime.
                            if (state >= minState) {
                                runnable.run();
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onCreate() {
        // ECLAIR is API level 5, and older targets get the compatibility variant of the sticky
        // start result.
        legacyMode = getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.ECLAIR;
        runWhenReady(STATE_INITED, new Runnable() {
            @Override
            public void run() {
                startDelegate();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Unlike the deferred callbacks, binding creates and starts the delegate synchronously so
        // that a binder can be returned.
        initPluginService();
        startDelegate();
        return delegate.onBind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        initPluginService();
        startDelegate();
        delegate.onRebind(prepareIntent(intent));
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Called without any readiness check, so it expects the delegate to exist.
        return delegate.onUnbind(prepareIntent(intent));
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        runWhenReady(STATE_STARTED, new Runnable() {
            @Override
            public void run() {
                delegate.onStart(prepareIntent(intent), startId);
            }
        });
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        runWhenReady(STATE_STARTED, new Runnable() {
            @Override
            public void run() {
                delegate.onStartCommand(prepareIntent(intent), flags, startId);
            }
        });
        // Returned at once, whether or not the deferred delegate call has run, and the delegate's
        // own return value is not used.
        return legacyMode ? Service.START_STICKY_COMPATIBILITY : Service.START_STICKY;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        runWhenReady(STATE_STARTED, new Runnable() {
            @Override
            public void run() {
                delegate.onConfigurationChanged(newConfig);
            }
        });
    }

    @Override
    public void onDestroy() {
        runWhenReady(STATE_STARTED, new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onDestroy();
                }
            }
        });
    }

    @Override
    public void onLowMemory() {
        runWhenReady(STATE_STARTED, new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onLowMemory();
                }
            }
        });
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        runWhenReady(STATE_STARTED, new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onTaskRemoved(prepareIntent(rootIntent));
                }
            }
        });
    }

    @Override
    public void onTrimMemory(final int level) {
        runWhenReady(STATE_STARTED, new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onTrimMemory(level);
                }
            }
        });
    }

    /**
     * Subclasses override this method to tell which plugin service
     * should be started.
     * <p/>
     * If null is returned, the shared plugin service manager handles the calls.
     *
     * @return the component of the service inside the plugin
     */
    public ComponentName getPluginComponentName() {
        return null;
    }

    public String getDefaultPluginName() {
        return PluginConstants.DEFAULT_PLUGIN;
    }

    public String getDefaultPluginName(Intent intent) {
        return getDefaultPluginName();
    }

    /**
     * Sets the delegate's class loader on the intent so that extras holding plugin classes can be
     * unmarshalled. A null intent is returned as is, and before a delegate exists the intent's
     * loader is left unchanged.
     */
    Intent prepareIntent(Intent intent) {
        if (intent == null) {
            return null;
        }

        if (delegate != null) {
            intent.setExtrasClassLoader(delegate.getClass().getClassLoader());
        }
        return intent;
    }

    private static final int STATE_NONE = 0;
    private static final int STATE_INITED = STATE_NONE + 1;
    private static final int STATE_STARTED = STATE_INITED + 1;

}
