/*
 * Installs itself as the process-wide default uncaught-exception handler; when a thread dies it
 * writes a JSON crash report to a "crash" folder under the app's private files directory, then
 * kills the process. createCrashInfo builds each report from two parts: a crashInfo object (stack
 * text, its MD5, process and thread names, a java or jni type) and a crashContext object (app
 * version, device, display, memory, storage, network, channel and installed plugins). The same
 * builder serves native crashes: the caller passes a null Throwable plus stack text and a time
 * read from a "jnicrash" file. In such a file the first line holds the time and the remaining
 * lines hold the stack. locateCrashLogFiles and the static readers let a sender find .stacktrace
 * files, read them back and delete them after upload.
 */
package com.sohu.android.plugin.crash;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.sohu.android.plugin.STeamerConfiguration;
import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;
import com.sohu.android.plugin.utils.Base64;
import com.sohu.android.plugin.utils.MD5Utils;
import com.sohu.android.plugin.utils.NetWorkUtils;
import com.sohu.android.plugin.utils.ProcessUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收集异常信息, 建立异常日志目录
 *
 * @ClassName: CrashCollector
 */
public class CrashCollector implements Thread.UncaughtExceptionHandler {

    /**
     * Used for the files directory, the package manager and every system service lookup;
     * CrashReporter passes the application context here.
     */
    private Context context;

    /**
     * 是否复制到粘贴板
     */
    private boolean copyToClipboard;

    /**
     * Registering inside the constructor means every new instance replaces whatever default
     * handler was installed before, from the moment it is built.
     */
    public CrashCollector(Context context, boolean copyToClipboard) {
        this.context = context;
        this.copyToClipboard = copyToClipboard;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * @return
     * @Title: getCrashLogDir
     * @Description: 获取java异常日志目录
     * @return: File
     */
    public File getCrashLogDir() {
        // mkdirs runs on every call and its result is ignored, so an existing folder is simply
        // reused and the same path is always returned.
        File dir = new File(this.context.getFilesDir(), "crash");
        dir.mkdirs();
        return dir;
    }

    /**
     * @return
     * @Title: getJNICrashLogDir
     * @Description: 获取jni异常日志目录
     * @return: File
     */
    public File getJNICrashLogDir() {
        File dir = new File(this.context.getFilesDir(), "jnicrash");
        dir.mkdirs();
        return dir;
    }

    /**
     *
     * CrashCollector.java
     * <p>
     * <p>Description: 发生未捕获异常时, 保存异常报告并结束进程
     *
     * @param thread
     * @param ex
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The trace goes to stderr first, so it is still visible if building or writing the report
        // fails silently.
        ex.printStackTrace(System.err);
        saveErrorReportAsFile(ex, thread);
        try {
            // Waits three seconds before the kill; an interrupt only cuts the wait short, and the
            // kill still follows.
            Thread.sleep(3000L);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        // 结束当前进程
        android.os.Process.killProcess(android.os.Process.myPid());
        // Reached only if killProcess on the own pid returns.
        System.exit(0);
    }

    /**
     * 获取rom容量
     * <p>
     * <p>@Title: getRomSize
     *
     * @return
     * <p><p>@return: long
     */
    private long getRomSize() {
        File dataPath = Environment.getDataDirectory();
        StatFs statFs = new StatFs(dataPath.getPath());
        // blockSize is widened to long before the multiply, so large partitions don't overflow:
        // 4096-byte blocks times 6,000,000 blocks gives 24,576,000,000 bytes, well past the int
        // range. This is total capacity of the data partition, not free space.
        long blockSize = statFs.getBlockSize();
        long totalBlocks = statFs.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * @param e
     * @param thread
     * @param stackInfo
     * @param ctime
     * @Title: createCrashInfo
     * @Description: 构造json格式化信息
     * @return: String
     */
    public String createCrashInfo(Throwable e, Thread thread, String stackInfo, String ctime) {
        try {
            JSONObject crashInfo = new JSONObject();

            //异常信息
            String stack = null;
            // A Throwable takes precedence over stackInfo; when both are absent, stack stays null
            // and no type key is written.
            if (e != null) {
                //java异常
                stack = getStackTraceString(e);
                crashInfo.put("type", "java");
            } else if (!TextUtils.isEmpty(stackInfo)) {
                //jni异常
                stack = stackInfo;
                crashInfo.put("type", "jni");
            }
            crashInfo.put("stack", stack);
            // The hash gives identical stacks the same fingerprint, so reports of one crash can be
            // grouped.
            crashInfo.put("stackMd5", MD5Utils.MD5(stack));
            crashInfo.put("processName", ProcessUtils.getProcessName());
            if (thread != null) {
                crashInfo.put("threadName", thread.getName());
            }

            //crash context, "Base64_uid, uid, platform, version, build, machineId, ram, rom, ctime, net, "
            JSONObject crashContext = new JSONObject();
            // p1 is the UTF-8 channel id, Base64-encoded and then URL-encoded, or an empty string
            // before setCid has been called.
            if (CrashReporter.cid != null) {
                crashContext.put("p1", URLEncoder.encode(new String(Base64.encode(CrashReporter.cid.getBytes("utf-8"))), "utf-8"));
            } else {
                crashContext.put("p1", "");
            }
            crashContext.put("uid", 5);
            crashContext.put("platform", "Android");
            PackageManager pm = this.context.getPackageManager();
            // A missing package throws here, and the outer catch then makes the whole method
            // return null.
            PackageInfo pi = pm.getPackageInfo(this.context.getPackageName(), 0);
            crashContext.put("version", pi.versionName);
            crashContext.put("build", pi.versionCode);
            crashContext.put("machineId", Build.MODEL.replace(" ", ""));
            crashContext.put("platformVersion", Build.VERSION.RELEASE);
            DisplayMetrics dm = new DisplayMetrics();
            Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(dm);
            // Width and height in density-independent units; density is a float, so e.g. 1080 px
            // at density 3.0 and 1920 px tall give "360.0*640.0".
            crashContext.put("ssize", String.format("%s*%s", String.valueOf(dm.widthPixels / dm.density), String.valueOf(dm.heightPixels / dm.density)));
            // Raw pixel size of the default display, e.g. "1080x1920".
            crashContext.put("screenResolutio", display.getWidth() + "x" + display.getHeight());
            android.app.ActivityManager.MemoryInfo memoryInfo = new android.app.ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memoryInfo);
            // Currently available memory in bytes, not the device total.
            crashContext.put("ram", memoryInfo.availMem);
            crashContext.put("rom", getRomSize());
            crashContext.put("cpu", android.os.Build.CPU_ABI);
            // Native reports pass the time string read from the file's first line; Java reports
            // get the current epoch milliseconds as a number, so the type of ctime differs between
            // the two paths.
            if (!TextUtils.isEmpty(ctime)) {
                crashContext.put("ctime", ctime);
            } else {
                crashContext.put("ctime", System.currentTimeMillis());
            }
            // Isolated in its own try, so a failed network lookup only leaves "net" out; types
            // other than 1 to 4 also leave it out.
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                int netType = NetWorkUtils.getNetWorkType(connectivityManager);
                // 1: wifi; 2, 3, 4: 移动网络
                if (netType == 1) {
                    crashContext.put("net", "wifi");
                } else if (netType == 2 || netType == 3 || netType == 4) {
                    crashContext.put("net", "mobile");
                }
            } catch (Exception e1) {

            }
            crashContext.put("ui", Build.HOST);

            crashContext.put("packageName", pi.packageName);

            //jcontext的扩展信息
            //安装的所有插件信息
            SHPluginMananger pluginMananger = SHPluginMananger.sharedInstance(this.context);
            List<String> allInstalledPlugins = pluginMananger.getAllInstalledPlugins();
            JSONArray pluginArray = new JSONArray();
            for (int i = 0; i < allInstalledPlugins.size(); i++) {
                JSONObject pluginJson = new JSONObject();
                try {
                    SHPluginLoader pluginLoader = pluginMananger.loadPlugin(allInstalledPlugins.get(i));
                    pluginJson.put("pluginName", allInstalledPlugins.get(i));
                    pluginJson.put("pluginVer", pluginLoader.getCurrentVersion());
                } catch (JSONException e1) {
                    e.printStackTrace();
                }
                pluginArray.put(pluginJson);
            }
            String channelID = STeamerConfiguration.getInstance().getChannelID();
            JSONObject ext = new JSONObject();
            ext.put("installedPluigns", pluginArray);
            ext.put("channel", channelID);
            crashContext.put("ext", ext);

            // Final shape is {"crashInfo":{...},"crashContext":{...}}.
            JSONObject report = new JSONObject();
            report.put("crashInfo", crashInfo);
            report.put("crashContext", crashContext);
            return report.toString();
        } catch (JSONException e2) {
            e2.printStackTrace();
        } catch (Exception e2) {
            return null;
        }
        return null;
    }

    /**
     * 根据错误信息, 获取异常堆栈信息
     * <p>
     * <p>@Title: getStackTraceString
     *
     * @param tr
     * @return
     * <p><p>@return: String
     */
    private String getStackTraceString(Throwable tr) {
        // Prints the full trace, then the direct cause's trace again under a "Root Cause" header;
        // only one level of cause is repeated.
        StringBuilder sb = new StringBuilder();
        sb.append("==== Stack Trace ====\n");
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        sb.append(sw.toString());
        sb.append('\n');
        Throwable cause = tr.getCause();
        if (cause != null) {
            // Clearing the shared buffer keeps the first trace from being copied into the cause
            // section a second time.
            sw.getBuffer().setLength(0);
            cause.printStackTrace(pw);
            sb.append("==== Root Cause ====\n");
            sb.append(sw.toString());
            sb.append('\n');
        }
        pw.close();
        return sb.toString();
    }

    /**
     * @param ex
     * @param thread
     * @Title: saveErrorReportAsFile
     * @Description: 保存异常信息至文件中
     * @return: void
     */
    public void saveErrorReportAsFile(Throwable ex, Thread thread) {
        FileOutputStream fos = null;
        try {
            // The name is the current epoch milliseconds plus ".stacktrace"; postCrashLogs sorts
            // by name to get newest first.
            String fileName = System.currentTimeMillis() + ".stacktrace";
            File report = new File(getCrashLogDir(), fileName);
            // The file exists from here on, so if anything later throws, an empty file is left
            // behind.
            fos = new FileOutputStream(report);
            String content = createCrashInfo(ex, thread, null, null);

            // A null report makes getBytes throw; the catch swallows it and the empty file
            // remains, which postCrashLogs skips because of its zero length.
            fos.write(content.getBytes("utf-8"));

        /*
         * 复制到剪切板
         */
            if (copyToClipboard) {
                // Runs after the file is written, so a failure here (for example a Toast on a
                // thread without a Looper) cannot lose the saved report.
                ClipboardManager clipboard = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(content);
                Toast.makeText(this.context, "发生崩溃,已复制到粘贴板", Toast.LENGTH_LONG).show();
            }
        } catch (Exception exception) {

        } finally {
            // Closed in finally so the stream is released on both the normal and the exception
            // path.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex2) {
                }
            }
        }
    }

    /**
     * Delete results are ignored; a null array would throw, so callers check for null first.
     */
    public void deleteFiles(File[] files) {
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * 查找该目录下的所有.stacktrace文件
     *
     * @param dir
     * @return
     */
    public File[] locateCrashLogFiles(File dir) {
        // Matches by suffix only; listFiles returns null when the path is not a readable
        // directory.
        return dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {
                return filename.endsWith(".stacktrace");
            }
        });
    }

    /**
     * Reads the whole file line by line and appends '\n' after each line, so the result ends with
     * a newline. On a read error it returns whatever was read so far, possibly "".
     */
    public static String readFileAsString(File file) {
        StringBuilder result = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line = null;
            while ((line = br.readLine()) != null) {
                result.append(line).append('\n');
            }
        } catch (Exception e) {
            //Ignore
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return result.toString();
    }

    /**
     * Returns only the first line, which in a native crash file is the crash time; null for an
     * empty or unreadable file.
     */
    public static String readJniCrashTime(File file) {
        String result = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            result = br.readLine();
        } catch (Exception e) {
            //Ignore
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Skips the first line (the time) and joins the rest; a file with a single line yields "".
     */
    public static String readJniCrashContent(File file) {
        StringBuilder result = new StringBuilder();
        String line = null;
        BufferedReader br = null;
        int lineCount = 0;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

            while ((line = br.readLine()) != null) {
                lineCount++;
                if (lineCount == 1) {
                    continue;
                }
                result.append(line).append('\n');
            }
        } catch (Exception e) {
            //Ignore
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return result.toString();
    }
}
