/*
 * Process-wide singleton that lazily loads the "com.sohu.news.log" plugin and hands out its log
 * collector. It falls back to a shared no-op collector while the plugin is neither built in nor
 * initialised.
 */
package com.sohu.android.plugin.log.collector.api;

import android.content.Context;

import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;

public class LogInstance {
    private Context context;
    private ILogCollect logCollect;
    private final static ILogCollect EMPTY_COLLECT = new LogCollectEmpty();
    /**
     * Volatile for the double-checked lock in getLogInstance.
     */
    private static volatile LogInstance instance;

    public static LogInstance getLogInstance(Context context) {
        if (null == instance) {
            synchronized (LogInstance.class) {
                if (null == instance) {
                    instance = new LogInstance(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    private LogInstance(final Context context) {
        this.context = context.getApplicationContext();
    }

    public ILogCollect getLogCollect() {
        // Only a real collector is cached; the fallback is not, so later calls retry the plugin
        // load.
        if (null != logCollect) {
            return logCollect;
        }

        SHPluginLoader pluginLoader = SHPluginMananger
                .sharedInstance(context).loadPlugin(
                        "com.sohu.news.log");
        try {
            // Any failure here, including a null loader or a bad cast, falls back to the empty
            // collector.
            if (pluginLoader.isBuildIn() || pluginLoader.isInited()) {
                logCollect = (ILogCollect) pluginLoader.newComponent(
                        "com.sohu.news.log.LogManager");
                return logCollect;
            }
        } catch (Throwable e) { }

        return EMPTY_COLLECT;
    }
}
