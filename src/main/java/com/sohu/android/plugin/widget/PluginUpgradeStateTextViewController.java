/*
 * Maps plugin upgrade states to status text on a TextView and remembers the last state as a view
 * tag, so isStateFailed can later tell whether that view shows a failure. refreshText must run on
 * a view before isStateFailed reads it, since the check relies on the stored tag.
 */
package com.sohu.android.plugin.widget;

import android.widget.TextView;

import com.sohu.android.plugin.constants.PluginConstants;

/**
 * 插件升级更新状态时界面需要进行提示，统一使用此类进行控制。
 */
public class PluginUpgradeStateTextViewController {

    /**
     * 在界面中TextView上记录错误状态的Tag值
     */
    private static final int KEY_PLUGIN_UPGRADE_STATE_ERROR_TAG = 311981652;

    /**
     * 判断是否错误状态
     */
    public static boolean isStateFailed(TextView pluginUpgradeStateTv) {

        // Precondition: refreshText has already tagged this view; on an untagged view getTag
        // yields null, and unboxing it throws NullPointerException.
        int upgradeState = (Integer) pluginUpgradeStateTv.getTag(KEY_PLUGIN_UPGRADE_STATE_ERROR_TAG);

        // The five states counted as failures are exactly the ones refreshText shows the
        // tap-to-retry message for.
        return (upgradeState == PluginConstants.PLUGIN_UPGRADED_STATE_UPGRAD_FAILURE
                || upgradeState == PluginConstants.PLUGIN_UPGRADED_STATE_DOWNLOADED_FAILURE || upgradeState == PluginConstants.PLUGIN_UPGRADED_STATE_UPGRAD_CHECK_ERROR
                || upgradeState == PluginConstants.PLUGIN_UPGRADED_STATE_NO_UPGRAD_INFO || upgradeState == PluginConstants.PLUGIN_UPGRADED_STATE_INSTALL_ERROR);
    }

    /**
     * 刷新View中状态文字
     */
    public static void refreshText(TextView pluginUpgradeStateTv, int upgradeState) {
        // A null view is ignored, so no tag is stored for it.
        if (pluginUpgradeStateTv == null) {
            return;
        }

        // 将现在所处的状态记录到textView上
        pluginUpgradeStateTv.setTag(KEY_PLUGIN_UPGRADE_STATE_ERROR_TAG, upgradeState);

        // Checking, downloading and upgrading share one syncing message and success shows a
        // starting message; any other state value keeps the previous text although its tag is
        // still updated.
        switch (upgradeState) {
            case PluginConstants.PLUGIN_UPGRADED_STATE_UPGRAD_CHECKING:
                pluginUpgradeStateTv.setText("正在同步数据...");
                break;
            case PluginConstants.PLUGIN_UPGRADED_STATE_UPGRAD_DOWNLOADING:
                pluginUpgradeStateTv.setText("正在同步数据...");
                break;
            case PluginConstants.PLUGIN_UPGRADED_STATE_UPGRAD_CHECK_ERROR:
                pluginUpgradeStateTv.setText("网络不给力，点击屏幕重试");
                break;
            case PluginConstants.PLUGIN_UPGRADED_STATE_UPGRADING:
                pluginUpgradeStateTv.setText("正在同步数据...");
                break;
            case PluginConstants.PLUGIN_UPGRADED_STATE_DOWNLOADED_FAILURE:
                pluginUpgradeStateTv.setText("网络不给力，点击屏幕重试");
                break;
            case PluginConstants.PLUGIN_UPGRADED_STATE_UPGRAD_SUCCESS:
                pluginUpgradeStateTv.setText("正在启动...");
                break;
            case PluginConstants.PLUGIN_UPGRADED_STATE_UPGRAD_FAILURE:
                pluginUpgradeStateTv.setText("网络不给力，点击屏幕重试");
                break;
            case PluginConstants.PLUGIN_UPGRADED_STATE_NO_UPGRAD_INFO:
                pluginUpgradeStateTv.setText("网络不给力，点击屏幕重试");
                break;
            case PluginConstants.PLUGIN_UPGRADED_STATE_INSTALL_ERROR:
                pluginUpgradeStateTv.setText("网络不给力，点击屏幕重试");
                break;
        }
    }

}
