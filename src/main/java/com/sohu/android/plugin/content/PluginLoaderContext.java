/*
 * Gives a loaded plugin its own Context on top of a host base context: classes, assets, resources,
 * theme, package manager and directory paths come from the SHPluginLoader and its PluginInfo,
 * while everything else falls through to ContextWrapper. Activity and service intents are first
 * offered to the loader, which returns a proxy intent for plugin components or null, and plugin
 * services are started, stopped and bound via PluginServiceManager. Bits of the loader's
 * featureFlags switch application info, application context and package name between plugin and
 * host values. Resources, theme, application info and the layout inflater are built lazily and
 * cached, the last two only weakly.
 */
package com.sohu.android.plugin.content;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;

import com.sohu.android.plugin.app.PluginApplication;
import com.sohu.android.plugin.app.PluginBroadcastReceiver;
import com.sohu.android.plugin.app.ProxyBroadcastReceiver;
import com.sohu.android.plugin.internal.PluginServiceManager;
import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;
import com.sohu.android.plugin.utils.ProcessUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 插件化Context实现
 */
public class PluginLoaderContext extends ContextWrapper implements PluginContext {
    /**
     * Supplies every plugin-specific value; set once by the constructor and never replaced.
     */
    private SHPluginLoader pluginLoader;
    private Resources resources;

    /**
     * Weak caches: the inflater and application info may be collected and are then rebuilt on the
     * next call.
     */
    private WeakReference<LayoutInflater> inflaterCache;
    private WeakReference<ApplicationInfo> appInfoCache;

    private Resources.Theme theme;

    private int themeResId;

    public PluginLoaderContext(SHPluginLoader pluginLoader, Context baseContext) {
        super(baseContext);
        this.pluginLoader = pluginLoader;
    }

    @Override
    public ClassLoader getClassLoader() {
        return pluginLoader.getClassLoader();
    }

    @Override
    public Resources getResources() {
        // Built on first use from the plugin's asset manager with the metrics and configuration
        // the host had at that moment; later calls return the same instance.
        if (resources == null) {
            Resources hostResources = SHPluginMananger.mananger.getResources();
            resources = new Resources(getAssets(), hostResources.getDisplayMetrics(), hostResources.getConfiguration());
        }

        return resources;
    }

    @Override
    public AssetManager getAssets() {
        return pluginLoader.getAsset();
    }

    @Override
    public Resources.Theme getTheme() {
        if (theme == null) {
            // The platform translucent, no-title theme is applied to the plugin's resources, not a
            // theme declared by the plugin.
            themeResId = android.R.style.Theme_Translucent_NoTitleBar;
            theme = getResources().newTheme();
            theme.applyStyle(themeResId, true);
        }
        return theme;
    }

    @Override
    @TargetApi(17)
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        // Rewrapping keeps the plugin's loader, resources and redirected paths on the derived
        // context; returning the base result alone would fall back to host behavior.
        Context baseConfigContext = super.createConfigurationContext(overrideConfiguration);
        return new PluginLoaderContext(pluginLoader, baseConfigContext);
    }

    @Override
    @TargetApi(17)
    public Context createDisplayContext(Display display) {
        Context baseDisplayContext = super.createDisplayContext(display);
        return new PluginLoaderContext(pluginLoader, baseDisplayContext);
    }

    @Override
    public Context createPackageContext(String packageName, int flags) throws PackageManager.NameNotFoundException {
        // Only packages the manager lists as plugins get a plugin context, loaded on demand and
        // wrapped in a PluginDelegateContext, with flags ignored; any other name gets the host's
        // normal package context.
        if (SHPluginMananger.mananger.getAllPlugins().contains(packageName)) {
            return new PluginDelegateContext(SHPluginMananger.mananger.loadPlugin(packageName).getPluginBaseContext());
        }
        return super.createPackageContext(packageName, flags);
    }

    @Override
    public ApplicationInfo getApplicationInfo() {

        // A still-reachable cached object is returned as is; once collected it is rebuilt below.
        if (appInfoCache != null && appInfoCache.get() != null) {
            return appInfoCache.get();
        }

        // Bit value 2 set: report the plugin's package info, or a minimal one naming
        // PluginApplication and the plugin package when that is absent, with its paths overwritten
        // by the plugin's deployment values. Bit cleared: the host's application info, which is
        // not cached.
        if ((pluginLoader.featureFlags & 2) != 0) {
            ApplicationInfo applicationInfo = pluginLoader.getPluginPackageInfo().applicationInfo;
            PluginInfo pluginInfo = pluginLoader.getPluginInfo();
            if (applicationInfo == null) {
                applicationInfo = new ApplicationInfo();
                applicationInfo.className = PluginApplication.class.getName();
                applicationInfo.packageName = pluginInfo.pluginName;
                applicationInfo.taskAffinity = applicationInfo.packageName;
            }
            applicationInfo.publicSourceDir = pluginInfo.pluginFile;
            applicationInfo.dataDir = pluginInfo.dataDir;
            applicationInfo.sourceDir = pluginInfo.pluginFile;
            applicationInfo.processName = ProcessUtils.getProcessName();

            // nativeLibraryDir exists from API 9 (Gingerbread), so on older devices no library
            // path is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                applicationInfo.nativeLibraryDir = pluginInfo.libraryDir;
            }

            appInfoCache = new WeakReference<ApplicationInfo>(applicationInfo);
            return applicationInfo;

        }

        return super.getApplicationInfo();
    }

    public String getPackageResourcePath() {
        return pluginLoader.getPluginInfo().pluginFile;
    }

    public SHPluginLoader getPluginLoader() {
        return pluginLoader;
    }

    // Application Context methods

    @Override
    public Context getApplicationContext() {
        // Same bit value 2 as getApplicationInfo: the plugin's own Application object replaces the
        // host's.
        if ((pluginLoader.featureFlags & 2) != 0) {
            return pluginLoader.getApplication();
        }
        return super.getApplicationContext();
    }

    @Override
    public PackageManager getPackageManager() {
        return pluginLoader.getPluginPackageManager();
    }

    @Override
    public String getPackageName() {
        // Bit value 1 decides whether the plugin's name or the host's is reported;
        // getHostPackageName always gives the host's.
        if ((pluginLoader.featureFlags & 1) != 0) {
            return pluginLoader.getPluginInfo().pluginName;
        }
        return super.getPackageName();
    }

    public String getHostPackageName() {
        return super.getPackageName();
    }

    // Provide a translation layer for starting new activities
    @Override
    public void startActivity(Intent intent) {
        // The loader returns a proxy intent for plugin activities; null means the intent is
        // launched unchanged.
        Intent targetIntent = pluginLoader.getProxyActivityIntent(intent);
        if (targetIntent != null) {
            super.startActivity(targetIntent);
        } else {
            super.startActivity(intent);
        }

    }

    @TargetApi(16)
    @Override
    public void startActivity(Intent intent, Bundle options) {
        Intent targetIntent = pluginLoader.getProxyActivityIntent(intent);
        if (targetIntent != null) {
            super.startActivity(targetIntent, options);
        } else {
            super.startActivity(intent, options);
        }
    }

    // Provide a translation layer for launching services
    @Override
    public ComponentName startService(Intent service) {
        Intent targetService = pluginLoader.getProxyServiceIntent(service);
        if (targetService != null) {
            super.startService(targetService);
            // Callers get back the component they asked for, not the proxy's; the result of the
            // underlying start is discarded.
            return service.getComponent();
        }
        return super.startService(service);
    }

    @Override
    public boolean stopService(Intent service) {
        // The proxy intent only serves as a test here: a plugin service is released by its
        // component in PluginServiceManager, whose result is returned, instead of stopping
        // anything through the host.
        if (pluginLoader.getProxyServiceIntent(service) != null) {
            return PluginServiceManager.getInstance(getBaseContext())
                    .releaseService(service.getComponent());
        }
        return super.stopService(service);
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        Intent proxyIntent = pluginLoader.getProxyServiceIntent(service);
        if (proxyIntent != null) {
            // The proxy intent, not the original, is handed to the plugin service manager with the
            // caller's connection and flags.
            return PluginServiceManager.getInstance(pluginLoader.getHostApplicationContext())
                    .bindPluginService(proxyIntent, conn, flags);
        }
        return super.bindService(service, conn, flags);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // Every connection goes to the plugin service manager; super.unbindService is never called
        // here.
        PluginServiceManager.getInstance(pluginLoader.getHostApplicationContext())
                .unbindPluginService(conn);
    }

    // Override directory interfaces
    private File getDataSubDir(String subDir) {
        // Resolves under the plugin's own data dir, e.g. dataDir /d/p with subDir files gives
        // /d/p/files; mkdirs also creates missing parents, and its result is not checked.
        String subDirPath = pluginLoader.getPluginInfo().dataDir + File.separator + subDir;
        File result = new File(subDirPath);
        if (!result.isDirectory()) {
            result.mkdirs();
        }
        return result;
    }

    private File applyFilePermissions(File file, int mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // The second argument means owner only, so mode 0 leaves the file readable and
            // writable by its owner alone, while MODE_WORLD_READABLE opens reading to all; below
            // API 9 the mode is ignored.
            file.setReadable(true, (mode & MODE_WORLD_READABLE) == 0);
            file.setWritable(true, (mode & MODE_WORLD_WRITEABLE) == 0);
        }
        return file;
    }

    @Override
    public File getFilesDir() {
        return getDataSubDir("files");
    }

    @Override
    public File getDir(String name, int mode) {
        // Follows the platform naming, so name cache becomes dataDir/app_cache, with mode turned
        // into file permissions.
        return applyFilePermissions(getDataSubDir("app_" + name), mode);
    }

    @Override
    public File getCacheDir() {
        // A subfolder named after the plugin inside the host cache dir, so plugins sharing the
        // host's cache stay apart.
        File file = new File(super.getCacheDir(), pluginLoader.getPluginInfo().pluginName);
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        return file;
    }

    public File getDatabasePath(String name) {
        // Only the databases directory is created; the returned file may not exist yet.
        File dbDir = getDataSubDir("databases");
        return new File(dbDir, name);
    }

    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // mode only sets permissions on the path; the database opens at the plugin path rather
        // than in the host's database dir.
        File dbFile = applyFilePermissions(getDatabasePath(name), mode);
        return SQLiteDatabase.openOrCreateDatabase(dbFile, factory);
    }

    @TargetApi(11)
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        File dbFile = applyFilePermissions(getDatabasePath(name), mode);
        return SQLiteDatabase.openOrCreateDatabase(dbFile.getAbsolutePath(), factory, errorHandler);
    }

    public File getCodeCacheDir() {
        return new File(pluginLoader.getPluginInfo().dataDir);
    }

    public String getPackageCodePath() {
        return pluginLoader.getPluginInfo().pluginFile;
    }

    private LayoutInflater getLayoutInflater() {
        LayoutInflater inflater;
        // Rebuilt when never made or when the weak reference was cleared.
        if (inflaterCache == null || (inflater = inflaterCache.get()) == null) {
            // super avoids recursing into the override below; cloneInContext binds inflated views
            // to the plugin application.
            inflater = ((LayoutInflater)super.getSystemService(LAYOUT_INFLATER_SERVICE))
                    .cloneInContext(pluginLoader.getApplication());
            inflaterCache = new WeakReference<LayoutInflater>(inflater);
        }
        return inflater;
    }

    public Object getSystemService(String name) {
        // Only the layout inflater is redirected; every other service comes from the host context.
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            return getLayoutInflater();
        }
        return super.getSystemService(name);
    }

    //重写广播接收方式，作特殊处理
    private ProxyBroadcastReceiver wrapReceiver(PluginBroadcastReceiver receiver) {
        // Reuses a proxy already attached to the plugin receiver, so registering it again hands
        // the host the same object.
        ProxyBroadcastReceiver pbr = receiver.getProxyReceiver();
        if (pbr == null) {
            pbr = new ProxyBroadcastReceiver(receiver);
        }
        return pbr;
    }

    @Override
    public Intent registerReceiver(PluginBroadcastReceiver receiver, IntentFilter filter) {
        return super.registerReceiver(wrapReceiver(receiver), filter);
    }

    @Override
    public Intent registerReceiver(PluginBroadcastReceiver receiver, IntentFilter filter,
                                   String broadcastPermission, Handler scheduler) {
        return super.registerReceiver(wrapReceiver(receiver), filter, broadcastPermission, scheduler);
    }

    @Override
    public void unregisterReceiver(PluginBroadcastReceiver receiver) {
        // Unregisters the receiver's getProxyReceiver() value, which matches what registration
        // gave the host when that proxy was already set.
        super.unregisterReceiver(receiver.getProxyReceiver());
    }

    @Override
    public void sendBroadcast(Intent intent) {
        super.sendBroadcast(intent);
    }

}
