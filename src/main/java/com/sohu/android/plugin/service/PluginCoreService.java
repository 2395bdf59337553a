/*
 * Runs plugin background work on the IntentService worker thread, one intent at a time. The int
 * extra "subAction" chooses the work: an upgrade check through PluginUpdateManager, or a download
 * through DownloadManager. For the check, a boolean extra decides whether it runs now or after a
 * delay. For a download, the request is built from the intent's extras, and any other sub-action
 * value is ignored.
 */
package com.sohu.android.plugin.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.sohu.android.plugin.constants.PluginConstants;
import com.sohu.android.plugin.download.DownloadManager;
import com.sohu.android.plugin.internal.NetworkMonitor;
import com.sohu.android.plugin.internal.PluginUpdateManager;

/**
 * STeamer核心任务处理服务，处理插件的升级检查以及下载任务。
 */
public final class PluginCoreService extends IntentService {

    public PluginCoreService() {
        super("PluginCoreService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This runs before the null check, so the network monitor is obtained on every delivery,
        // including a null intent.
        NetworkMonitor.getInstance(PluginCoreService.this);
        if (intent == null) {
            return;
        }
        int action = intent.getIntExtra("subAction", 0);
        switch (action) {
            // 检查插件升级
            case PluginConstants.SUB_ACTION_CHECKUPDATE:
                final PluginUpdateManager upgradeManager = PluginUpdateManager
                        .getInstance(PluginCoreService.this);
                boolean checkNow = intent.getBooleanExtra("extra.CHECKNOW", false);

                if (checkNow) {
                    upgradeManager.checkAllUpgradesNow();
                } else {
                    // Without "extra.CHECKNOW" set to true, the check is scheduled 5000 ms later
                    // instead of running at once.
                    upgradeManager.checkAllUpgradesDelayed(5000L);
                }
                // 唤醒下载服务
                DownloadManager.getDownloadManager(getApplicationContext());
                break;
            // 下载插件
            case PluginConstants.SUB_ACTION_DOWNLOAD:
                final DownloadManager downloadManager = DownloadManager
                        .getDownloadManager(getApplicationContext());
                Bundle bundle = intent.getExtras();

                // The request is built from the whole extras bundle, which also contains the
                // "subAction" value itself.
                DownloadManager.DownloadRequest downloadItem = new DownloadManager.DownloadRequest(
                        bundle);
                downloadManager.download(downloadItem);
                break;
            default:
                break;
        }
    }



}
