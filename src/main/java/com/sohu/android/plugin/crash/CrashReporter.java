/*
 * Static entry point that sets up crash collection and uploads reports left over from earlier
 * runs. init must run first: it stores the application context and app id, creates the
 * CrashCollector that becomes the default handler, and optionally hands a native crash log path to
 * NativeCrashInit. In the main process it then starts a background thread that posts stored Java
 * reports and then native ones. Each report becomes a crash= form body, POSTed to an upload URL
 * whose query carries the Base64 channel id, a device-derived gid, the app id and the protocol
 * version. A batch of files is deleted only when every report posted from it got HTTP 200.
 */
package com.sohu.android.plugin.crash;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.sohu.android.plugin.utils.Base64;
import com.sohu.android.plugin.utils.MD5Utils;
import com.sohu.android.plugin.utils.ProcessUtils;
import com.sohu.newsclient.crash.report.NativeCrashInit;

import java.io.File;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

public class CrashReporter {

    /**
     * Sent as the apiVersion query parameter on every upload.
     */
    public static final String PROTOCOL_VERSION = "29";

    /**
     * Static state filled by init; until then appContext and crashCollector are null, and only
     * saveError guards against that.
     */
    private static Context appContext;

    private static String appId;

    private static CrashCollector crashCollector = null;

    /**
     * 渠道id,--来自sdk中转后的接口参数
     */
    static String cid;

    public CrashCollector getCrashCollector() {
        return this.crashCollector;
    }

    /**
     * CrashReporter.java
     * <p>
     * <p>Description: 异常采集器初始化
     *
     * @param context     上下文环境
     * @param appId       产品id
     * @param enableNative 是否启动native or jni error collector
     * @param copyToClipboard 是否复制到粘贴板
     */
    public static void init(Context context, String appId, boolean enableNative, boolean copyToClipboard) {
        // Keeping the application context rather than the caller's avoids a static field holding a
        // shorter-lived context.
        CrashReporter.appContext = context.getApplicationContext();
        // Each init call builds a new collector, which also becomes the new default handler.
        CrashReporter.crashCollector = new CrashCollector(CrashReporter.appContext, copyToClipboard);
        CrashReporter.appId = appId;
        if (enableNative) {
            // 注册JNI异常
            File logDir = CrashReporter.crashCollector.getJNICrashLogDir();
            // The path is fixed at init as jnicrash/<epoch millis>.stacktrace, so each launch
            // names a distinct file that a later launch can find by its suffix.
            String logFile = logDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".stacktrace";
            NativeCrashInit.registerForNativeCrash(CrashReporter.appContext, logFile);
        }
        // ProcessUtils must be initialised before isMainProcess and before createCrashInfo asks it
        // for the process name. Uploading only from the main process keeps other processes of the
        // app from posting and deleting the same files.
        ProcessUtils.init(CrashReporter.appContext);
        if (ProcessUtils.isMainProcess()) {
            sendPendingCrashLogs();
        }
    }

    /**
     * @param enableNative 是否启动native or jni error collector
     * @param appId
     * @param context
     * @Title: init
     * @Description: 异常采集器初始化
     * @return: void
     */
    public static void init(Context context, String appId, boolean enableNative) {
        // Defaults to not copying reports to the clipboard.
        init(context, appId, enableNative, false);
    }

    /**
     * @param appId
     * @param context
     * @Title: init
     * @Description: 异常采集器初始化
     * @return: void
     */
    public static void init(Context context, String appId) {
        // Defaults to native collection on and clipboard copy off.
        init(context, appId, true, false);
    }

    /**
     * 设置渠道id
     */
    public static void setCid(String cid) {
        // May be called before or after init; the value is read each time a report is built or
        // posted.
        CrashReporter.cid = cid;
    }

    private static void sendPendingCrashLogs() {
        // Network I/O runs off the calling thread; Java logs go first, then native logs, and the
        // flag picks how each file is read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                /*
                 * locate and send pending crash logs
                 */

                //先发送java端的异常信息收集
                postJavaCrashLogs(crashCollector.locateCrashLogFiles(crashCollector.getCrashLogDir()), false);
                //再发送JNI异常信息收集
                postJniCrashLogs(crashCollector.locateCrashLogFiles(crashCollector.getJNICrashLogDir()), true);
            }

            /**
             * @Title: postJniCrashLogs
             * @Description: 发送jni异常日志
             * @param files
             * @return: void
             */
            private void postJniCrashLogs(File[] files, boolean isJni) {
                // Deletion needs a non-empty list and full success, so a single failed post keeps
                // the whole batch, and reports already accepted are sent again next launch.
                if (null != files && files.length > 0 && postCrashLogs(files, isJni)) {
                    crashCollector.deleteFiles(files);
                }
            }

            /**
             * @Title: postJavaCrashLogs
             * @Description:发送java异常日志
             * @param files
             * @return: void
             */
            private void postJavaCrashLogs(File[] files, boolean isJni) {
                if (null != files && files.length > 0 && postCrashLogs(files, isJni)) {
                    crashCollector.deleteFiles(files);
                }
            }
        }).start();
    }

    /**
     * @param e
     * @Title: saveError
     * @Description: 保存异常信息
     * @return: void
     */
    public static void saveError(Throwable e) {
        // A no-op before init; records a handled exception under the current thread's name without
        // killing the process.
        if (null != crashCollector) {
            crashCollector.saveErrorReportAsFile(e, Thread.currentThread());
        }
    }

    //==== utils ====

    /**
     * @return
     * @Title: getSubscriberId
     * @Description: SIM卡序列号（又称 Subscriber Identity或是Subscription ID）
     * @return: String
     */
    private static String getSubscriberId() {
        // Returns null when the lookup fails, for example without permission.
        try {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return
     * @Title: getDeviceId
     * @Description: 设备唯一标识
     * @return: String
     */
    private static String getDeviceId() {
        try {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * @return
     * @Title: getMacAddress
     * @Description: 获取mac地址
     * @return: String
     */
    private static String getMacAddress() {
        // Any failure, such as no Wi-Fi service, is printed and yields null.
        try {
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo.getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获得手机系统的UUID值
     *
     * @return
     */
    private static String getDeviceUuid() {
        // The "" + prefix turns a null id or serial into the text "null". The UUID's high half is
        // the android id hash, and its low half combines the device id and SIM serial hashes.
        final TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice = "", tmSerial = "";
        final String androidId;
        try {
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
        } catch (SecurityException e) {
            // without the phone-state permission the uuid rests on the android id alone
        }
        androidId = "" + android.provider.Settings.Secure.getString(appContext.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // UUID.toString is never empty, so the fourth flag built in buildGid is always 1.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    /**
     * 生成gid
     * 第1~2位：模块标识 02
     * 第3~6位：平台标识, Android → ffff
     * 第7~10位：SDK版本标识 1106
     * 第11~14位：硬件标识 imei-imsi-mac-uuid, 存在为1否则为0
     * 其后：MD5Utils.hexdigest32(imei+imsi+mac), 三者皆为空时用 uuid
     */
    private static String buildGid() {
        //模块标识
        String gidMd = "02";
        //平台
        String gidPlatform = "ffff";
        //sdkVersion
        String gidSdkVersion = "1106";
        //硬件标示
        String gidResourceId;

        String imei = getDeviceId();
        String imsi = getSubscriberId();
        String mac = getMacAddress();
        String uuid = getDeviceUuid();

        // 0000
        StringBuffer bs = new StringBuffer();
        // One flag per source: e.g. imei present, imsi missing, mac present gives "1011".
        bs.append(TextUtils.isEmpty(imei) ? "0" : "1");
        bs.append(TextUtils.isEmpty(imsi) ? "0" : "1");
        bs.append(TextUtils.isEmpty(mac) ? "0" : "1");
        bs.append(TextUtils.isEmpty(uuid) ? "0" : "1");
        gidResourceId = bs.toString();

        String hashSource;
        // String concatenation turns a null part into "null", so imei "A", no imsi and mac "B"
        // hash the text "AnullB".
        if (!TextUtils.isEmpty(imei) || !TextUtils.isEmpty(imsi) || !TextUtils.isEmpty(mac)) {
            hashSource = imei + imsi + mac;
        } else {
            hashSource = uuid;
        }
        // The fixed prefix is 2+4+4+4 = 14 characters, followed by the digest.
        String gidPart2 = MD5Utils.hexdigest32(hashSource);

        bs = new StringBuffer();
        bs.append(gidMd);
        bs.append(gidPlatform);
        bs.append(gidSdkVersion);
        bs.append(gidResourceId);
        bs.append(gidPart2);

        return bs.toString();
    }

    /**
     * @return whether every non-empty report was accepted by the server
     */
    private static boolean postCrashLogs(File[] files, final boolean isJni) {
        Log.d("CrashDemos", "postCrashLog");
        // 按文件名倒序
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return -(left.getName().compareTo(right.getName()));
            }
        });
        boolean sent = true;
        for (File file : files) {
            // Zero-length files are skipped without affecting the result, yet they are still
            // deleted along with a successful batch.
            if (file.length() > 0) {
                String crashLog = null;
                if (isJni) {
                    // A native file needs both a time line and stack lines; if either is empty,
                    // crashLog stays null and the file is not posted.
                    String ctime = CrashCollector.readJniCrashTime(file);
                    String stackInfo = CrashCollector.readJniCrashContent(file);
                    if (!TextUtils.isEmpty(stackInfo) && !TextUtils.isEmpty(ctime)) {
                        crashLog = crashCollector.createCrashInfo(null, null, stackInfo, ctime);
                    }
                } else {
                    // Java files already hold the finished JSON written by saveErrorReportAsFile,
                    // so they are sent as stored.
                    crashLog = CrashCollector.readFileAsString(file);
                }
                try {
                    if (!TextUtils.isEmpty(crashLog)) {
                        String crashInfo = URLEncoder.encode(crashLog, "utf-8");
                        crashInfo = "crash=" + crashInfo;
                        // Posting continues after a failure, but &= keeps the result false once
                        // any post has failed.
                        sent &= postErrorInfoToRemoteServer(crashInfo);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return sent;
    }

    /**
     * CrashReporter.java
     * <p>
     * <p>Description: 上报异常信息
     *
     * @param errorInfo
     * @return
     */
    public static boolean postErrorInfoToRemoteServer(String errorInfo) {
        try {
            Log.d("CrashDemos", "postErrorInfoToRemoteServer");
            //对外输出
            String uploadUrlPrefix = System.getProperty("plugin.crash.url", "http://api.newsclient.example/api/crash/v2/upload.go?");
            //内网测试
            String url2 = "http://203.0.113.90:7070/api/crash/v2/upload.go?";

            String channelId = null;
            //渠道id,--来自sdk中转后的接口参数
            channelId = cid;
            if (channelId == null) {
                channelId = "0";
            }
            // Without a channel id, "0" is sent; the Base64 text is URL-encoded because Base64 can
            // contain +, / and =.
            String p1 = URLEncoder.encode(new String(Base64.encode(channelId.getBytes("utf-8"))), "utf-8");

            // The gid is rebuilt from device identifiers on every post.
            String gid = buildGid();

            URL uploadUrl = new URL(uploadUrlPrefix + "p1=" + p1 + "&gid=" + gid + "&pid=" + appId + "&apiVersion=" + PROTOCOL_VERSION);
            HttpURLConnection connection = (HttpURLConnection) uploadUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();
            OutputStream out = connection.getOutputStream();
            // The body is already URL-encoded ASCII, so the default charset used by getBytes does
            // not change its bytes.
            out.write(errorInfo.getBytes());
            out.close();
            // Only 200 counts as accepted; any other status, including other 2xx codes, returns
            // false.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any failure, from URL building to reading the response code, ends in false.
            e.printStackTrace();
        }
        return false;
    }
}
