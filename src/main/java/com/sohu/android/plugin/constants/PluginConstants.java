/*
 * Holds the fixed strings and numbers that the plugin framework shares. These are file and
 * directory names, deploy property keys, intent and URI parameter names, broadcast actions and
 * extras, upgrade state codes, the default plugin name and log type codes. All are compile-time
 * constants, so code that uses them copies the value in when it is compiled and must be rebuilt
 * when one changes.
 */
package com.sohu.android.plugin.constants;

public class PluginConstants {
    public final static String PLUGIN_JAR = "deploy_plugin.jet";
    public final static String DEPLOY_JAR = "deploy_plugin.jar";
    public final static String DEPLOY_DEX = "deploy_plugin.dex";
    public final static String DEPLOY_OK = "deploy_plugin.ok";
    public final static String DEPLOY_CONF = "deploy_plugin.properties";
    public final static String UPGRADE_JAR = "upgrade_plugin.jar";
    public final static String UPGRADE_OK = "upgrade_plugin.ok";
    public final static String ASSET_PLUGIN_PATH = "SHPlugins";
    public final static String CACHE_PATH = ".SohuPluginCache";
    /**
     * Marked deprecated, so each use gets a compiler deprecation warning, while DEPLOY_NEW_PATH is
     * a separate name with its own value.
     */
    @Deprecated
    public final static String DEPLOY_PATH = ".SohuPluginDeploy";
    public final static String DEPLOY_NEW_PATH = "steamer";
    public final static String DEFAULT_WORKING_PATH = ".SohuPushSDK";
    /* 提供给SDK开发者的keys*/
    public final static String DEPLOY_KEY_VERSION = "deploy.plugin.version";
    public final static String DEPLOY_KEY_CLASS = "deploy.plugin.class";
    public final static String DEPLOY_KEY_SPLIT = "deploy.plugin.split";
    public final static String DEPLOY_KEY_BUILDTIME = "deploy.plugin.buildTime";
    public final static String DEPLOY_KEY_IS_LIBRARY = "deploy.plugin.library";
    public final static String DEPLOY_KEY_MIN_STEAMER_VERSION = "deploy.plugin.minSTeamerVersion";
    public final static String DEPLOY_KEY_DEPENDS = "deploy.plugin.depends";

    /**
     * The query parameter that ProxyContentProvider reads to pick the plugin, while the target URI
     * travels in the separate "pluginUri" parameter.
     */
    public final static String PLUGIN_NAME = "pluginName";
    public final static String PLUGIN_INTENT_NAME = "pluginIntent";
    public final static String PLUGIN_TASK_AFFINITY = "pluginTaskAffinity";
    /**
     * Has the same text as MATE_ACTIVITY_TRANSPARENT below but is a separate constant, so the two
     * can change independently.
     */
    public final static String PLUGIN_ACTIVITY_TRANSPARENT = "TRANSPARENT";
    /* 包信息xml文件中的key */
    public final static String MATE_ACTIVITY_TRANSPARENT = "TRANSPARENT";
    public final static String MATE_MIN_STEAMER_VERSION = "minSTeamerVersion";


    /**
     * The upgrade state codes run from 1 to 9 and are all distinct, so a receiver can switch on
     * them, and 0 is not used as a state.
     */
    public final static int PLUGIN_UPGRADED_STATE_UPGRAD_CHECKING = 1; //升级检查中
    public final static int PLUGIN_UPGRADED_STATE_UPGRAD_DOWNLOADING = 2;//已经开始下载
    public final static int PLUGIN_UPGRADED_STATE_UPGRAD_CHECK_ERROR = 3;//检查更新失败
    public final static int PLUGIN_UPGRADED_STATE_UPGRADING = 4; // 开始下载进程中
    public final static int PLUGIN_UPGRADED_STATE_DOWNLOADED_FAILURE = 5; // 下载失败
    public final static int PLUGIN_UPGRADED_STATE_UPGRAD_SUCCESS = 6; // 已经下载完毕
    public final static int PLUGIN_UPGRADED_STATE_UPGRAD_FAILURE = 7; //升级失败
    public final static int PLUGIN_UPGRADED_STATE_NO_UPGRAD_INFO = 8; //无需升级
    public final static int PLUGIN_UPGRADED_STATE_INSTALL_ERROR = 9; //插件安装错误


    /* 插件下载时候的广播消息*/
    public static final String ACTION_DOWNLOAD_SUCCESS = "com.sohu.plugin.action.DOWNLOAD_SUCCESS";
    public static final String ACTION_DOWNLOAD_FAILED = "com.sohu.plugin.action.DOWNLOAD_FAILED";
    public static final String ACTION_DOWNLOAD_PROGRESS = "com.sohu.plugin.action.DOWNLOAD_PROGRESS";
    public static final String ACTION_DOWNLOAD_START = "com.sohu.plugin.action.DOWNLOAD_START";
    public static final String ACTION_DOWNLOAD_CLICK = "com.sohu.plugin.action.DOWNLOAD_CLICK";
    /* 插件升级的Service*/
    public static final String ACTION_CORE_SERVICE = "com.sohu.plugin.action.CORE_SERVICE";

    public static final String EXTRA_PLUGINS = "plugins";
    public static final String EXTRA_SUB_ACTION = "subAction";

    public static final int SUB_ACTION_CHECKUPDATE = 1;
    public static final int SUB_ACTION_DOWNLOAD = 2;
    public static final String EXTRA_CHECKNOW = "extra.CHECKNOW";

    /**
     * Returned by ProxyService.getDefaultPluginName unless a subclass overrides it.
     */
    public static final String DEFAULT_PLUGIN = "com.sohu.newsclient.lite";

    public static final String AESKey = "YOUR_AES_KEY_16B";

    /**
     * Log type codes 1 to 3, each distinct from the others.
     */
    public static final int LOGTYPE_BehaviorLog = 1;
    public static final int LOGTYPE_ADLog = 2;
    public static final int LOGTYPE_TJLog = 3;
}
