/*
 * Schedules and runs plugin upgrade checks, queues downloads of newer plugin packages and their
 * dependencies, and installs them once downloaded. A check sends the current versions of its
 * target plugins to the update server; collectUpdates and collectUpdate queue downloads for newer
 * versions, uninstall plugins marked for rollback, and store the download id, target version and
 * dependency list in preferences. UpdateReceiver then calls finishDownload on a successful
 * download or reportFailure on a failed one. Next-check times live in preferences, and a handler
 * on the plugin handler thread runs delayed checks. Each stage reports its state to the affected
 * plugin loaders through notifyUpdateState.
 */
package com.sohu.android.plugin.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.sohu.android.plugin.FrameworkBuild;
import com.sohu.android.plugin.STeamerConfiguration;
import com.sohu.android.plugin.constants.PluginConstants;
import com.sohu.android.plugin.content.PluginInfo;
import com.sohu.android.plugin.download.DownloadManager;
import com.sohu.android.plugin.helper.PluginPreferences;
import com.sohu.android.plugin.keyvalue.KVManager;
import com.sohu.android.plugin.network.BaseHttpClient;
import com.sohu.android.plugin.network.PluginHttpClient;
import com.sohu.android.plugin.utils.DownloadDialogUtils;
import com.sohu.android.plugin.utils.LogUploadHelper;
import com.sohu.android.plugin.utils.NetWorkUtils;
import com.sohu.android.plugin.widget.DialogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginUpdateManager {

    /**
     * Holds next-check times, download ids, target versions and each pending upgrade's dependency
     * list; UpdateReceiver reads it directly.
     */
    PluginPreferences preferences;
    /**
     * Registered in the constructor for download results and date changes.
     */
    private BroadcastReceiver receiver = new UpdateReceiver(this);
    // 管理自己的单例吧
    private static PluginUpdateManager instance;
    // 持有一个context，防止内存泄露
    private Context context;
    private SHPluginMananger pluginManager;

    /**
     * Delivers MSG_CHECK_UPGRADE on the looper of PluginHandlerThread.handlerThread(); each
     * message's obj is a plugin name, or null for all plugins.
     */
    private Handler handler;

    /**
     * Lazily creates the single instance; the first caller's context is used and only its
     * application context is kept.
     */
    public static PluginUpdateManager getInstance(Context context) {
        if (null == instance) {
            synchronized (PluginUpdateManager.class) {
                if (null == instance) {
                    instance = new PluginUpdateManager(context);
                }
            }
        }
        return instance;
    }

    private PluginUpdateManager(Context context) {
        this.context = context.getApplicationContext();
        pluginManager = SHPluginMananger.sharedInstance(context);
        preferences = PluginPreferences.getInstance(context);
        handler = new UpgradeCheckHandler(PluginHandlerThread.handlerThread().getLooper());

        IntentFilter intentFilter = new IntentFilter("com.sohu.plugin.action.DOWNLOAD_SUCCESS");
        intentFilter.addAction("com.sohu.plugin.action.DOWNLOAD_FAILED");
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        // Only intents whose data uses the pluginupgrade scheme match; the receiver takes the
        // plugin name from that URI. The date change has no data, so it has a filter of its own.
        intentFilter.addDataScheme("pluginupgrade");
        IntentFilter dateFilter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
        // From API 33 the exported flag can be passed; both receivers are registered as not
        // exported, so other apps cannot deliver these actions to them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            this.context.registerReceiver(receiver, dateFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, intentFilter);
            this.context.registerReceiver(receiver, dateFilter);
        }
    }

    private static final int MSG_CHECK_UPGRADE = 1;

    /**
     * Stores now plus delay as the next check time, shared by all plugins when the name is empty
     * and per plugin otherwise, then schedules a check. Because scheduleUpgradeCheck waits until
     * that stored time, a one-day delay holds the next check for a day, not 5 seconds.
     */
    private void saveUpgradeTime(long delay, String pluginName) {
        if (TextUtils.isEmpty(pluginName)) {
            preferences.edit().putUpdateTime(System.currentTimeMillis() + delay).apply();
        } else {
            preferences.edit().putUpdateTimeFor(pluginName, System.currentTimeMillis() + delay).apply();
        }

        // 操作完之后，保存好数据之后，安排一个更新
        checkUpgradeDelayed(pluginName);
    }

    public void checkAllUpgrades() {
        checkUpgradeDelayed(null);
    }

    public void checkAllUpgradesDelayed(long delay) {
        scheduleUpgradeCheck(null, delay);
    }

    public void checkUpgradeDelayed(String pluginName) {
        scheduleUpgradeCheck(pluginName, 5000L);
    }

    /**
     * Leaves at most one pending check per key. handler.removeMessages with a null object matches
     * every message of this what, so a null name clears all pending checks; a named one matches
     * only the identical String object.
     */
    public void scheduleUpgradeCheck(String pluginName, long delay) {

        // A name that is one of the known plugins is turned into null, so the check covers all
        // plugins and uses the shared time.
        if (!TextUtils.isEmpty(pluginName) && pluginManager.getAllPlugins().contains(pluginName)) {
            pluginName = null;
        }

        handler.removeMessages(MSG_CHECK_UPGRADE, pluginName);

        long nextCheckTime = TextUtils.isEmpty(pluginName) ? preferences.getUpdateTime() : preferences.getUpdateTimeFor(pluginName);


        // Waits for the later of the stored next-check time and the requested delay: with the
        // stored time an hour away and delay 5000 ms it waits an hour; with a past stored time it
        // waits 5 s.
        long waitMillis = Math.max(nextCheckTime - System.currentTimeMillis(), delay);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK_UPGRADE, pluginName), waitMillis);
    }

    public void checkAllUpgradesNow() {
        checkUpgradeNow(null);
    }


    public void checkUpgradeNow(String pluginName) {
        checkUpgrades(pluginName, false, false);
    }

    /**
     * showDialog and allowDialog are passed through to collectUpdate, where both must be true for
     * the size prompt. When automatic checks are off in the configuration, no request is made and
     * only a new check is scheduled.
     */
    public void checkUpgrades(String pluginName, boolean showDialog, boolean allowDialog) {
        if (!STeamerConfiguration.getInstance().isCheckUpgradeAuto()) {
            checkUpgradeDelayed(pluginName);
            return;
        }

        final Collection<String> targets;
        if (!TextUtils.isEmpty(pluginName)) {
            targets = new ArrayList<String>();
            targets.add(pluginName);
        } else {
            targets = pluginManager.getAllPlugins();
        }

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int netType = NetWorkUtils.getNetWorkType(connManager);
        // Without a network, targets are told the check failed and the method returns before
        // saving a new check time.
        if (netType <= 0) {
            notifyUpdateState(targets, PluginConstants.PLUGIN_UPGRADED_STATE_UPGRAD_CHECK_ERROR);
            return;
        }

        // 一天后再次检查
        saveUpgradeTime(DateUtils.DAY_IN_MILLIS, pluginName);

        JSONArray jsonArray = new JSONArray();
        for (String target : targets) {
            if (!TextUtils.isEmpty(target)) {
                JSONObject jsonObject = new JSONObject();
                try {
                    SHPluginLoader loader = pluginManager.loadPlugin(target);
                    jsonObject.put("pluginName", target);
                    // Sends the higher of running and installed version, so the server compares
                    // against whichever is newer.
                    jsonObject.put("pluginVer", Math.max(loader.getCurrentVersion(), loader.getInstalledVersion()));
                    // 默认读log的公用变量
                    Object id = KVManager.getValueFromThisApp(context, target + ".STeamerId");
                    jsonObject.put("pluginId", id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
            }
        }

        PluginHttpClient.defaultClient().getAllPluginUpdateInfo(context, jsonArray, FrameworkBuild.FRAMEWORK_VERSION, new BaseHttpClient.HttpSuccessCallBack<PluginHttpClient.PluginUpdateInfo[]>() {
            @Override
            public void onResponse(URL url, PluginHttpClient.PluginUpdateInfo[] pluginUpdateInfos) {
                try {
                    List<String> updateTargets = collectUpdates(pluginUpdateInfos, false, showDialog, allowDialog);
                    // Only a single named plugin with a queued update reports downloading; a check
                    // of all plugins reports no upgrade info to every target.
                    if (TextUtils.isEmpty(pluginName) || !updateTargets.contains(pluginName)) { // current plugin not available.
                        notifyUpdateState(targets, PluginConstants.PLUGIN_UPGRADED_STATE_NO_UPGRAD_INFO);
                    } else {
                        notifyUpdateState(updateTargets, PluginConstants.PLUGIN_UPGRADED_STATE_UPGRAD_DOWNLOADING);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("SHPlugin", "update error");
                    // 半天后重试
                    saveUpgradeTime(43200000L, pluginName);
                    notifyUpdateState(targets, PluginConstants.PLUGIN_UPGRADED_STATE_UPGRAD_CHECK_ERROR);
                }
            }
        }, new BaseHttpClient.HttpErrorCallBack() {
            @Override
            public void onException(URL url, Exception e) {
                saveUpgradeTime(43200000L, pluginName);
                notifyUpdateState(targets, PluginConstants.PLUGIN_UPGRADED_STATE_UPGRAD_CHECK_ERROR);
            }
        });
        notifyUpdateState(targets, PluginConstants.PLUGIN_UPGRADED_STATE_UPGRAD_CHECKING);
    }

    /**
     * Synchronized, so two success broadcasts cannot install at the same time. Installs each entry
     * of the stored dependency list (from collectUpdate: the dependencies, then the plugin) whose
     * stored version is above both its running and installed versions, then logs the update and
     * marks the plugin successful. Any failure marks the whole list failed and reports it.
     */
    final synchronized void finishDownload(String pluginName) {
        Collection<String> depends = preferences.getUpgradingDepends(pluginName);
        try {
            notifyUpdateState(depends, PluginConstants.PLUGIN_UPGRADED_STATE_UPGRADING);
            DownloadManager downloadManager = DownloadManager.getDownloadManager(context);
            for (String target : depends) {
                int version = preferences.getPluginVersion(target);
                SHPluginLoader loader = pluginManager.loadPlugin(target);
                if (version > Math.max(loader.getCurrentVersion(), loader.getInstalledVersion())) {
                    long downloadId = preferences.getDownloadId(target);
                    // A zero id is treated as no stored download for this plugin.
                    if (downloadId == 0) {
                        throw new FileNotFoundException("download file id null of plugin:" + target);
                    }
                    Uri localFile = downloadManager.getUriForDownloadedFile(downloadId);
                    if (null == localFile) {
                        throw new FileNotFoundException("file local url null of plugin:" + target);
                    }

                    File file = new File(localFile.getPath());

                    FileInputStream fin = new FileInputStream(file);
                    try {
                        pluginManager.installPlugin(target, fin);
                        loader.setInstalledVersion(version);
                    } catch (Exception e) {
                        throw e;
                    } finally {
                        // The stream is closed whether or not the install succeeds.
                        fin.close();
                    }
                }
            }

            int version = preferences.getPluginVersion(pluginName);
            SHPluginLoader loader = pluginManager.loadPlugin(pluginName);
            int oldVer = Math.max(loader.getCurrentVersion(), loader.getInstalledVersion());
            LogUploadHelper.uploadPluginUpdateLog(context, pluginName, oldVer, version);
            loader.notifyUpdateStateChanged(PluginConstants.PLUGIN_UPGRADED_STATE_UPGRAD_SUCCESS);
        } catch (Exception e) {
            e.printStackTrace();
            notifyUpdateState(depends, PluginConstants.PLUGIN_UPGRADED_STATE_UPGRAD_FAILURE);
            reportFailure(pluginName);
        }
    }

    /**
     * A null collection, as when no dependency list is stored, is ignored; each name is loaded
     * through the plugin manager to reach its loader.
     */
    void notifyUpdateState(Collection<String> depends, int state) {
        if (null == depends) {
            return;
        }

        for (String target : depends) {
            pluginManager.loadPlugin(target).notifyUpdateStateChanged(state);
        }
    }

    /**
     * Drops the stored dependency list; UpdateReceiver calls this right after finishDownload,
     * whether the install succeeded or failed.
     */
    final void clearPending(String pluginName) {
        preferences.edit().putUpgradingDepends(pluginName, null).apply();
    }

    /**
     * Entries with rollback 0 are upgrade candidates; any other value uninstalls a known plugin
     * whose running version differs from its built-in one. If nothing was queued but something was
     * rolled back, the rolled-back plugins are reported as successfully upgraded. Returns the
     * names queued for download, each plugin's dependencies before it.
     */
    private List<String> collectUpdates(PluginHttpClient.PluginUpdateInfo[] list, boolean isDepend, boolean showDialog, boolean allowDialog) throws Exception {
        List<String> result = new LinkedList<String>();
        List<String> rolledBack = new LinkedList<String>();

        for (PluginHttpClient.PluginUpdateInfo updateInfo : list) {
            if (updateInfo.rollback == 0) {
                result.addAll(collectUpdate(updateInfo, isDepend, showDialog, allowDialog));
            } else if (pluginManager.getAllPlugins().contains(updateInfo.pluginName)) {
                SHPluginLoader loader = pluginManager.loadPlugin(updateInfo.pluginName);
                if (loader.getCurrentVersion() != loader.getPluginInfo().buildInVersion) {
                    pluginManager.loadPlugin(updateInfo.pluginName).uninstall();
                    rolledBack.add(updateInfo.pluginName);
                }
            }
        }

        if (0 == result.size() && rolledBack.size() > 0) {
            notifyUpdateState(rolledBack, PluginConstants.PLUGIN_UPGRADED_STATE_UPGRAD_SUCCESS);
        }
        return result;
    }

    /**
     * Queues a download only when the server version is above both installed and built-in
     * versions: with installed 5 and built-in 3, server 6 queues and server 5 does not.
     */
    private List<String> collectUpdate(PluginHttpClient.PluginUpdateInfo updateInfo, boolean isDepend, boolean showDialog, boolean allowDialog) throws Exception {
        List<String> result = new LinkedList<String>();

        // 获取插件信息
        SHPluginLoader loader = pluginManager.loadPlugin(updateInfo.pluginName);
        PluginInfo info = loader.getPluginInfo();
        DownloadManager downloadManager = DownloadManager.getDownloadManager(context);
        // 现在这部分分为前后台的差异，
        // 后台不弹框（wifi或者夜间），部分环境的上下文是可以弹框的，让客户端传参数说明
        int installedVersion = loader.isInstalled() ? loader.getPluginPackageInfo().versionCode : 0;

        // 判断是安装状态，还是编译内的最新
        if (updateInfo.versionCode > Math.max(installedVersion, info.buildInVersion)) {
            // 这里就是下载了
            if (!isDepend) {
                // Estimates the bytes still to fetch: the plugin's size minus what an existing
                // request has already downloaded, plus for each dependency its remaining bytes
                // when its request knows a total, else its full size.
                long fileSize = updateInfo.fileSize;
                DownloadManager.DownloadRequest request = downloadManager.getDownloadRequestOfUrl(updateInfo.url);
                if (null != request) {
                    fileSize -= request.getProgressInfo().downloadedSize;
                }
                if (null != updateInfo.depends) {
                    for (PluginHttpClient.PluginUpdateInfo depend : updateInfo.depends) {
                        DownloadManager.DownloadRequest dependRequest = downloadManager.getDownloadRequestOfUrl(depend.url);
                        if (null != dependRequest) {
                            DownloadManager.DownloadProgressInfo dependInfo = dependRequest.getProgressInfo();
                            if (dependInfo.totalSize > 0) {
                                fileSize += dependInfo.totalSize - dependInfo.downloadedSize;
                                continue;
                            }
                        }
                        fileSize += depend.fileSize;
                    }
                }

                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                int netType = NetWorkUtils.getNetWorkType(connManager);
                // WIFI 下面所有提示都成了多余的。
                // 只要不是wifi都弹框
                DialogFactory factory = STeamerConfiguration.getInstance().getDialogFactory();

                // The size prompt appears only when both flags are set, the network type is not 1
                // and a dialog factory is configured; a remaining size of zero or less counts as
                // consent.
                if (showDialog && allowDialog && netType != 1 && null != factory) {
                    boolean answer = (fileSize <= 0L) || DownloadDialogUtils.showDialogAlert(context, fileSize, factory);
                    // Consent allows mobile data for the download; refusal limits it to wifi.
                    updateInfo.netType = answer ? DownloadManager.DownloadRequest.NETWORK_MOBILE : DownloadManager.DownloadRequest.NETWORK_WIFI;

                    if (null != updateInfo.depends) {
                        for (PluginHttpClient.PluginUpdateInfo depend : updateInfo.depends) {
                            depend.netType += updateInfo.netType;
                        }
                    }
                }

            }

            // depend
            if (null != updateInfo.depends) {
                // Dependencies are collected with isDepend true, so they skip the prompt and get
                // no tag or dependency list of their own; they are added to result before the
                // plugin.
                result.addAll(collectUpdates(updateInfo.depends, true, showDialog, allowDialog));
            }

            result.add(updateInfo.pluginName);

            // initialize
            DownloadManager.DownloadRequest request = new DownloadManager.DownloadRequest(updateInfo.url)
                    .setAllowedNetType(updateInfo.netType).setMd5(updateInfo.md5)
                    .setExpTime(259200000L).setFileSize(updateInfo.fileSize);

            PluginPreferences.PrefsEditor editor = preferences.edit();

            if (!isDepend) {
                // Only the top-level request is tagged, using the same pluginupgrade scheme the
                // constructor's filter requires; its stored dependency list is result, the
                // dependencies then the plugin.
                request.setTag("pluginupgrade:" + updateInfo.pluginName);
                editor.putUpgradingDepends(updateInfo.pluginName, result);
            }

            long downloadId = downloadManager.enqueue(request);

            // Every queued plugin, dependencies included, stores its download id and target
            // version, which finishDownload reads back.
            editor.putDownloadId(updateInfo.pluginName, downloadId).putPluginVersion(updateInfo.pluginName, updateInfo.versionCode).apply();
        }
        return result;
    }

    /**
     * Logs the failed upgrade from the higher of built-in and installed version to the stored
     * target version.
     */
    final void reportFailure(String pluginName) {
        // 获取插件信息
        SHPluginLoader loader = pluginManager.loadPlugin(pluginName);
        PluginInfo info = loader.getPluginInfo();
        int installedVersion = loader.isInstalled() ? loader.getPluginPackageInfo().versionCode : 0;
        int oldVer = Math.max(info.buildInVersion, installedVersion);
        int newVer = preferences.getPluginVersion(pluginName);
        LogUploadHelper.uploadPluginUpdateFailedInfo(context, pluginName, oldVer, newVer);
    }

    /**
     * Runs a due check for the plugin in msg.obj, or for all plugins when it is null; checks that
     * reach the network save and schedule the next one through saveUpgradeTime.
     */
    private class UpgradeCheckHandler extends Handler {
        public UpgradeCheckHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_UPGRADE:
                    if (null != msg.obj) {
                        checkUpgradeNow((String) msg.obj);
                    } else {
                        checkUpgradeNow(null);
                    }
                    break;
            }
        }
    }
}
