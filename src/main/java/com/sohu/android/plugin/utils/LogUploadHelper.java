/*
 * Builds and sends plugin event logs. Every upload goes through uploadLog, which puts the common
 * device and app fields from buildCommonParams in front of the caller's key=value string. It hands
 * the joined text to the log collector with addLogAndPostNow. The two upgrade helpers differ only
 * in statType: "upgrade" for success, "upgrade-f" for failure.
 */
package com.sohu.android.plugin.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.sohu.android.plugin.FrameworkBuild;
import com.sohu.android.plugin.STeamerConfiguration;
import com.sohu.android.plugin.constants.PluginConstants;
import com.sohu.android.plugin.helper.PluginPreferences;
import com.sohu.android.plugin.keyvalue.KVManager;
import com.sohu.android.plugin.log.collector.api.LogInstance;

/**
 * 日志采集的API封装
 *
 */
public class LogUploadHelper {

    /**
     * 插件升级成功后上报日志
     *
     * @param pluginName 上报日志的插件
     * @param oldVersion 升级前的版本
     * @param newVersion 升级后的版本
     */
    @SuppressLint("DefaultLocale")
    public static void uploadPluginUpdateLog(Context context, String pluginName, int oldVersion,
                                             int newVersion) {
        // For example, plugin "video" going from 3 to 4 gives
        // "Type=steamer&statType=upgrade&objType=video&old-v=3&new-v=4". The values are inserted
        // as they are, without URL encoding.
        String recordParam = String.format(
                "Type=steamer&statType=upgrade&objType=%s&old-v=%d&new-v=%d",
                pluginName, oldVersion, newVersion);

        uploadLog(context, pluginName, PluginConstants.LOGTYPE_BehaviorLog, recordParam);
    }

    /**
     * 插件升级出现异常,上报插件异常.
     */
    public static void uploadPluginUpdateFailedInfo(Context context, String apkName, int oldversionCode, int lastversionCode) {
        String recordParam = String.format("Type=steamer&statType=upgrade-f&objType=%s&old-v=%d&new-v=%d",
                apkName, oldversionCode, lastversionCode);
        uploadLog(context, apkName, PluginConstants.LOGTYPE_BehaviorLog, recordParam);
    }



    /**
     * 上报日志采集系统
     *
     * @param pluginName 插件名称
     * @param logType    日志类型
     * @param param      日志参数
     */
    public static void uploadLog(Context context, String pluginName, int logType, String param) {

        // The body is the common fields, then '&', then param, as in
        // "c=...&p=a&...&net=wifi&Type=steamer&...". The leading "" + turns the StringBuffer into
        // a String.
        LogInstance.getLogInstance(context).getLogCollect().addLogAndPostNow(
                logType, ""+ buildCommonParams(context, pluginName).append("&").append(param)
        );

    }

    /**
     * 构建日志公共参数：
     * 参数名                       说明
     * c                   设备号
     * p                   客户端系统
     * id                  设备id
     * sdk-v               框架版本
     * v                   app版本
     * channel             渠道号
     * net                 网络类型                         wifi|2g|3g|4g
     * u                   用户pid
     */
    private static StringBuffer buildCommonParams(Context context, String pluginName) {
        StringBuffer commonParams = new StringBuffer();
        // The "c" value is stored per plugin, under the plugin name plus a fixed suffix. The "id"
        // value on the next lines comes from PluginPreferences instead.
        commonParams.append("c=").append(KVManager.getValueFromThisApp(context, pluginName + ".STeamerId"));
        commonParams.append("&p=").append("a");
        commonParams.append("&id=").append(PluginPreferences.getInstance(context).getSteamerId());
        commonParams.append("&sdk-v=").append(FrameworkBuild.FRAMEWORK_VERSION);
        commonParams.append("&v=").append(getAppVersionName(context));
        commonParams.append("&channel=").append(STeamerConfiguration.getInstance().getChannelID());
        // Network codes 1 to 4 map to wifi, 2g, 3g and 4g. Any other code leaves "net" out
        // entirely.
        int nwType = NetWorkUtils.getNetWorkType((ConnectivityManager) context.getSystemService
                (Context.CONNECTIVITY_SERVICE));
        if (nwType == 1) {
            commonParams.append("&net=wifi");
        } else if (nwType == 2) {
            commonParams.append("&net=2g");
        } else if (nwType == 3) {
            commonParams.append("&net=3g");
        } else if (nwType == 4) {
            commonParams.append("&net=4g");
        }
        // The pid is read twice. "u" is added only when it is not 0, which is also the value
        // getPushPid returns on any failure.
        if (getPushPid(context) != 0) {
            commonParams.append("&u=").append(getPushPid(context));
        }

        return commonParams;
    }

    /**
     * 获取app版本信息
     */
    private static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName can be null when the manifest sets none. StringBuffer then appends the
            // text "null".
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取push pid信息
     */
    private static int getPushPid(Context context) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                // Bundle.getInt returns 0 when the key is missing or not an int, the same value as
                // a failed lookup.
                return appInfo.metaData.getInt("SOHUPUSH_PID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;

    }
}
