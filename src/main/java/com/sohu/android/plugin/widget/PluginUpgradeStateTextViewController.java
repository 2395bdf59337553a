package com.sohu.android.plugin.widget;

import android.widget.TextView;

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

        // Throws if refreshText has never set this tag, because a null Integer cannot be unboxed;
        // the view must not be null here either.
        int upgradeState = (Integer) pluginUpgradeStateTv.getTag(KEY_PLUGIN_UPGRADE_STATE_ERROR_TAG);

        // These are exactly the states that refreshText shows as the network retry message.
        return (upgradeState == 7
                || upgradeState == 5 || upgradeState == 3
                || upgradeState == 8 || upgradeState == 9);
    }

    /**
     * 刷新View中状态文字
     */
    public static void refreshText(TextView pluginUpgradeStateTv, int upgradeState) {
        // A null view is ignored, but isStateFailed has no such check.
        if (pluginUpgradeStateTv == null) {
            return;
        }

        // 将现在所处的状态记录到textView上
        pluginUpgradeStateTv.setTag(KEY_PLUGIN_UPGRADE_STATE_ERROR_TAG, upgradeState);

        // States 1, 2 and 4 show syncing and 6 shows starting; any other value keeps the old text
        // but is still stored as the tag.
        switch (upgradeState) {
            case 1:
                pluginUpgradeStateTv.setText("正在同步数据...");
                break;
            case 2:
                pluginUpgradeStateTv.setText("正在同步数据...");
                break;
            case 3:
                pluginUpgradeStateTv.setText("网络不给力，点击屏幕重试");
                break;
            case 4:
                pluginUpgradeStateTv.setText("正在同步数据...");
                break;
            case 5:
                pluginUpgradeStateTv.setText("网络不给力，点击屏幕重试");
                break;
            case 6:
                pluginUpgradeStateTv.setText("正在启动...");
                break;
            case 7:
                pluginUpgradeStateTv.setText("网络不给力，点击屏幕重试");
                break;
            case 8:
                pluginUpgradeStateTv.setText("网络不给力，点击屏幕重试");
                break;
            case 9:
                pluginUpgradeStateTv.setText("网络不给力，点击屏幕重试");
                break;
        }
    }

}
