/*
 * Reacts to the broadcasts PluginUpdateManager registers for: a failed download is logged and its
 * pending plugins are told, a successful one is installed and its pending list cleared, and a date
 * change starts a check of all plugins.
 */
package com.sohu.android.plugin.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sohu.android.plugin.constants.PluginConstants;

import java.util.Collection;

/**
 * 处理插件升级下载结果以及日期变化的广播
 */
class UpdateReceiver extends BroadcastReceiver {

    final PluginUpdateManager owner;

    UpdateReceiver(PluginUpdateManager owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The download broadcasts carry a pluginupgrade data URI with the plugin name; the date
        // change carries none.
        String action = intent.getAction();
        final String pluginName = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
        if ("com.sohu.plugin.action.DOWNLOAD_FAILED".equals(action)) {
            owner.reportFailure(pluginName);

            // After a failure the dependency list stays stored; only the success path clears it.
            Collection<String> depends = owner.preferences.getUpgradingDepends(pluginName);
            owner.notifyUpdateState(depends, PluginConstants.PLUGIN_UPGRADED_STATE_DOWNLOADED_FAILURE);
        } else if ("com.sohu.plugin.action.DOWNLOAD_SUCCESS".equals(action)) {
            // Installing runs on the plugin default handler, not in onReceive, and clearPending
            // follows finishDownload so the dependency list is still stored while it installs.
            PluginHandlerThread
                    .defaultHandler()
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            owner.finishDownload(pluginName);
                            owner.clearPending(pluginName);
                        }
                    });
        } else if (Intent.ACTION_DATE_CHANGED.equals(action)) {
            owner.checkAllUpgradesNow();
        }
    }
}
