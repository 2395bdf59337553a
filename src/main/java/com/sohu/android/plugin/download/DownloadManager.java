/*
 * Manages file downloads for the host app as a single shared instance: requests are keyed by their
 * original URL, stored through DownloadDatabase, and streamed by PluginHttpClient, with each
 * request acting as its own progress, success and error callback. Next to every downloaded file
 * sits a ".downloadinfo" file holding total size, downloaded size and content type; it decides
 * whether a file is complete and where a resumed download continues. requestsByUrl holds every
 * known task, loaded from the database at construction, while activeRequests holds only downloads
 * in flight: startRequest adds to it and the callbacks remove from it. Start, progress, success
 * and failure are announced by broadcasts limited to the app's own package, and optionally by a
 * notification whose id is NOTIFICATION_BEGIN_CODE plus the task id.
 */
package com.sohu.android.plugin.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.sohu.android.plugin.STeamerConfiguration;
import com.sohu.android.plugin.download.DownloadDatabase.DownloadTask;
import com.sohu.android.plugin.helper.PluginHelper;
import com.sohu.android.plugin.internal.NetworkMonitor;
import com.sohu.android.plugin.network.BaseHttpClient;
import com.sohu.android.plugin.network.PluginHttpClient;
import com.sohu.android.plugin.utils.FileUtils;
import com.sohu.android.plugin.utils.IOUtils;
import com.sohu.android.plugin.utils.MD5Utils;
import com.sohu.android.plugin.utils.ProcessUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 实现离线下载的管理，包括添加下载任务、删除下载任务、取消下载任务等功能。
 */
public class DownloadManager {

    /**
     * 使用广播形式下载时的 一个文件下载任务的 url 的Key
     */
    public static final String EXTRA_DOWNLOAD_URL = "extra_download_url";

    /**
     * 保存的本地文件的地址
     */
    public static final String EXTRA_LOCALFILE_URL = "extra_local_file";

    /**
     * 下载任务ID
     */
    public static final String EXTRA_DOWNLOAD_TASKID = "extra_download_taskid";

    /**
     * 使用广播形式下载时的一个文件下载任务的文件ID
     */
    public static final String EXTRA_DOWNLOAD_FILEID = "extra_download_fileid";

    /**
     * 下载的进度 int类型 取值 0-100
     */
    public static final String EXTRA_DOWNLOAD_PROGRESS = "extra_download_progress";

    /**
     * 下载通知的notificationID起始位置
     */
    public static final int NOTIFICATION_BEGIN_CODE = 300000000;

    /**
     * Every known request, keyed by original URL, including those rebuilt from the database;
     * entries leave it only in remove and when they expire in resumeAllTask.
     */
    private Map<String, DownloadRequest> requestsByUrl = new ConcurrentHashMap<String, DownloadRequest>();

    /**
     * Requests currently downloading, keyed by original URL; a URL present here makes startRequest
     * ignore a second start for it.
     */
    private Map<String, DownloadRequest> activeRequests = new HashMap<String, DownloadRequest>();

    private NotificationManager notificationManager = null;

    /**
     * The host application context; all notifications, broadcasts and cache directories go through
     * this one context.
     */
    private Context appContext;

    private ConnectivityManager connectivityManager;

    /**
     * Persistent task storage; database ids and local paths of tasks are kept here across
     * restarts.
     */
    private DownloadDatabase taskStore;

    private static DownloadManager instance;

    /**
     * 获取实例
     *
     * @param context 上下文
     * @return DownloadManager 其实例对象
     */
    public static DownloadManager getDownloadManager(Context context) {
        // The context of the first caller builds the instance; contexts passed on later calls are
        // ignored.
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(context);
                }
            }
        }
        return instance;
    }

    private DownloadManager(Context context) {
        // Takes the application context of the host context returned by PluginHelper rather than
        // the given context.
        appContext = PluginHelper.getHostContext(context).getApplicationContext();
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        taskStore = DownloadDatabase.getInstance(appContext);

        IntentFilter connFilter = new IntentFilter();
        connFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Rebuilds a request for each stored task so already known URLs are found again after a
        // restart; these requests keep the default STORAGE_AUTO and have no notification until
        // initNotification runs.
        List<DownloadTask> tasks = taskStore.getAllTasks();
        for (int i = 0, len = tasks.size(); i < len; i++) {
            DownloadTask taskInfo = tasks.get(i);
            DownloadRequest request = new DownloadRequest(taskInfo);
            request.bindManager(this);
            requestsByUrl.put(request.getUrl(), request);
        }

        ProcessUtils.init(context);
        // Only the main process resumes downloads, so other processes that create the manager do
        // not start the same tasks again.
        if (ProcessUtils.isMainProcess()) {
            resumeAllTask();
        }
    }

    /**
     * 下载请求队列中添加一个下载请求
     *
     * @param request 下载任务请求
     * @return long 下载ID
     */
    public long enqueue(DownloadRequest request) {
        String url = request.getUrl();
        // Enqueueing a URL that is already known reuses its request: the new task info takes over
        // the stored id, local path and resolved URL, so the database row and any partial file are
        // kept and the download resumes rather than starting over.
        DownloadRequest existRequest = requestsByUrl.get(url);
        if (existRequest != null) {
            request.taskInfo.localPath = existRequest.taskInfo.localPath;
            request.taskInfo.id = existRequest.taskInfo.id;
            request.taskInfo.realUrl = existRequest.taskInfo.realUrl;
            existRequest.taskInfo = request.taskInfo;
            existRequest.storageType = request.storageType;
            // Does nothing if this request already has a notification builder.
            existRequest.initNotification();
            taskStore.replaceTask(existRequest.taskInfo);
            // If this URL is already downloading, startRequest returns at once, so a repeat
            // enqueue only updates the task's settings.
            startRequest(existRequest);
            return existRequest.taskInfo.id;
        }
        // The id returned below is whatever taskInfo.id holds after insertTask.
        taskStore.insertTask(request.taskInfo);
        // Binding must come before initNotification, which reads the manager's context and
        // notification manager.
        request.bindManager(this);
        request.initNotification();
        requestsByUrl.put(request.getUrl(), request);
        startRequest(request);
        return request.taskInfo.id;
    }

    /**
     * 根据下载的 URL 获取下载请求
     *
     * @param url 文件下载的网址
     * @return 下载请求
     */
    public DownloadRequest getDownloadRequestOfUrl(String url) {
        return requestsByUrl.get(url);
    }

    /**
     * 删除某个下载任务
     *
     * @param id 任务ID
     */
    public void remove(long id) {
        // Looks the task up by database id; an unknown id does nothing.
        DownloadTask taskInfo = taskStore.getTaskById(id);
        if (taskInfo != null) {
            requestsByUrl.remove(taskInfo.url);
            taskStore.deleteTask(taskInfo);
            // Deletes both the data file and its progress sidecar.
            if (!TextUtils.isEmpty(taskInfo.localPath)) {
                new File(taskInfo.localPath).delete();
                new File(taskInfo.localPath + ".downloadinfo").delete();
            }
            // A download still in flight is dropped from the active set and its connection is
            // disconnected.
            DownloadRequest request = activeRequests.remove(taskInfo.url);
            if (request != null && request.connection != null) {
                request.connection.disconnect();
            }
        }
    }

    /**
     * 直接调用 enqueue 封装
     *
     * @param request 下载请求
     */
    public void download(DownloadRequest request) {
        enqueue(request);
    }

    /**
     * Get the Uri to a downloaded file,
     * returns null if the file is missing or the download wasn't successful yet.
     *
     * @param id the related download request id
     * @return the Uri: android.net.Uri
     */
    public Uri getUriForDownloadedFile(long id) {
        // An id of 0 is treated as no task.
        if (id == 0L) {
            return null;
        }
        DownloadTask taskInfo = taskStore.getTaskById(id);
        if (taskInfo != null && !TextUtils.isEmpty(taskInfo.localPath)) {
            File localFile = new File(taskInfo.localPath);
            // A file with no sidecar reads as totals of 0 and so never counts as complete.
            DownloadProgressInfo progressInfo = getFileDownloadProgress(localFile);
            if (progressInfo.isComplete()) {
                return Uri.fromFile(localFile);
            }
        }
        return null;
    }

    /**
     * Get the MIME content type of a downloaded file,
     * returns null if the file is missing or the download wasn't complete yet.
     *
     * @param id the related download request id
     * @return the MimeType: java.lang.String
     */
    public String getMimeTypeForDownloadedFile(long id) {
        if (id == 0L) {
            return null;
        }
        DownloadTask taskInfo = taskStore.getTaskById(id);
        if (taskInfo != null && !TextUtils.isEmpty(taskInfo.localPath)) {
            File localFile = new File(taskInfo.localPath);
            DownloadProgressInfo progressInfo = getFileDownloadProgress(localFile);
            if (progressInfo.isComplete()) {
                return progressInfo.contentType;
            }
        }
        return null;
    }

    /**
     * 取消所有正在进行的下载任务
     */
    public void cancelAllTask() {
        // abort only disconnects the connection; it does not itself remove entries from
        // activeRequests.
        for (DownloadRequest downloadRequest : activeRequests.values()) {
            downloadRequest.abort();
        }
    }

    /**
     * 恢复所有未完成的下载，并清理已过期的任务
     */
    public void resumeAllTask() {
        // The configuration switch turns off both resuming and the expiry cleanup.
        if (!STeamerConfiguration.getInstance().isAllowAutoResumeDownload()) {
            return;
        }

        boolean needDeleteExpiredTasks = false;
        for (Iterator<Map.Entry<String, DownloadRequest>> it = requestsByUrl.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, DownloadRequest> entry = it.next();
            DownloadRequest request = entry.getValue();
            // An expTime of 0 or less never expires; otherwise it is an absolute time in
            // milliseconds, set by setExpTime.
            if (request.taskInfo.expTime > 0 && request.taskInfo.expTime < System.currentTimeMillis()) {
                needDeleteExpiredTasks = true;
                // Removes the request from memory through the iterator; the database rows are
                // cleared in one call after the loop.
                it.remove();
                if (!TextUtils.isEmpty(request.taskInfo.localPath)) {
                    new File(request.taskInfo.localPath).delete();
                }
                continue;
            } else if (!TextUtils.isEmpty(request.taskInfo.localPath)) {
                DownloadProgressInfo progressInfo = getFileDownloadProgress(new File(request.taskInfo.localPath));
                // Files already complete are skipped; tasks with no local path yet are always
                // started.
                if (progressInfo.isComplete()) {
                    continue;
                }
            }
            startRequest(request);
        }

        if (needDeleteExpiredTasks) {
            taskStore.deleteExpiredTasks();
        }
    }

    /**
     * Streams the resolved URL into a file under the storage directory, passing the request as
     * progress, success and error callback.
     */
    private void startDownload(final DownloadRequest request, final String url) {
        try {
            URL realURL = request.getRealURL();
            PluginHttpClient.defaultClient().STREAM(realURL, "GET", new BaseHttpClient.FileHttpMapper(request.getStorageDir(), request) {
                @Override
                public File beforeRequest(URL url) {
                    // Reloads progress from the sidecar on every start so the resume offset
                    // matches the file on disk; returning null lets the request go ahead.
                    DownloadProgressInfo progressInfo = request.resetProgressInfo();
                    if (progressInfo.isComplete()) { //如果完成，那么直接响应返回
                        return new File(request.getStorageFilePath());
                    }
                    return null;
                }

                @Override
                public void beforeConnect(HttpURLConnection connection) {
                    // Kept so abort and remove can disconnect this download.
                    request.connection = connection;
                    if (request.progressInfo.downloadedSize > 0) {
                        String oldFilePath = request.taskInfo.localPath;
                        // If the connection's URL now maps to a different path than the stored
                        // one, the old partial file and sidecar are deleted and no Range header is
                        // sent, so the download restarts at zero; otherwise it resumes, e.g. 4096
                        // bytes already written sends "bytes=4096-".
                        File newFile = new File(buildFilePath(connection.getURL()));

                        if (!TextUtils.isEmpty(oldFilePath) && !newFile.getAbsolutePath().equals(oldFilePath)) {
                            new File(oldFilePath).delete();
                            new File(oldFilePath + ".downloadinfo").delete();
                        } else { // 选择断点续传
                            connection.addRequestProperty("RANGE", "bytes=" + request.progressInfo.downloadedSize + "-");
                        }
                    }
                }
            }, request, request);
        } catch (final Exception e) {
            // Errors starting the stream take the same failure path as HTTP errors, with a null
            // URL.
            request.onException(null, e);
        }
    }

    /**
     * Synchronized so two callers cannot both pass the containsKey check for the same URL.
     */
    private synchronized void startRequest(DownloadRequest request) {
        String url = request.getUrl();
        if (activeRequests.containsKey(url)) {
            return;
        }
        // A type of 0 or less counts as no network; type 1 may always download, other positive
        // types only if the allowed mask has NETWORK_MOBILE, e.g. allowedNet NETWORK_WIFI (2)
        // gives 2 & 1 = 0, so only type 1 proceeds.
        int networkType = NetworkMonitor.getInstance(appContext).getNetworkType();
        int allowedNetType = request.getAllowedNetType();
        if (networkType <= 0) {
            // A refused start is reported through onException with both arguments null, which
            // sends the failed broadcast.
            request.onException(null, null);
        } else if ((allowedNetType & DownloadRequest.NETWORK_MOBILE) != 0 || networkType == 1) {
            activeRequests.put(url, request);
            startDownload(request, url);
        } else {
            request.onException(null, null);
        }
    }

    /**
     * 文件下载的进度信息
     */
    public static class DownloadProgressInfo {

        /**
         * 存储的 ContentType
         */
        public String contentType;

        /**
         * 总文件大小
         */
        public long totalSize;

        /**
         * 已下载文件大小
         */
        public long downloadedSize;

        /**
         * 文件大小大于0而且文件下载完全
         *
         * @return boolean 是否完全下载
         */
        public boolean isComplete() {
            // e.g. 1000 of 1000 bytes is complete, while 0 of 0 is not.
            return 0 != totalSize && totalSize == downloadedSize;
        }
    }

    /**
     * 文件下载的信息
     *
     * @param file 下载的文件实例
     * @return DownloadProgressInfo 下载的进度信息
     */
    public static DownloadProgressInfo getFileDownloadProgress(File file) {
        // Returns all-zero info when the file or its sidecar is missing or unreadable; when the
        // data file is gone, a leftover sidecar is deleted as well.
        DownloadProgressInfo progressInfo = new DownloadProgressInfo();
        DataInputStream dis = null;
        try {
            File fileDownloadInfo = new File(file.getAbsolutePath() + ".downloadinfo");
            if (!file.exists()) { // 文件不存在
                fileDownloadInfo.delete();
                return progressInfo;
            }
            if (fileDownloadInfo.exists()) {
                dis = new DataInputStream(new FileInputStream(fileDownloadInfo));
                // Sidecar layout is two longs then a modified UTF-8 string, the same order
                // setFileDownloadProgress writes.
                progressInfo.totalSize = dis.readLong();
                progressInfo.downloadedSize = dis.readLong();
                progressInfo.contentType = dis.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(dis);
        }
        return progressInfo;
    }

    /**
     * Overwrites the sidecar next to localPath; it does nothing for an empty path (no local file
     * known yet) or null info, and write errors are ignored.
     */
    public static void setFileDownloadProgress(String localPath, DownloadProgressInfo progressInfo) {
        if (TextUtils.isEmpty(localPath) || progressInfo == null) {
            return;
        }
        File fileDownloadInfo = new File(localPath + ".downloadinfo");
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(new FileOutputStream(fileDownloadInfo));
            dos.writeLong(progressInfo.totalSize);
            dos.writeLong(progressInfo.downloadedSize);
            dos.writeUTF(progressInfo.contentType);
        } catch (Exception ignored) {
        } finally {
            IOUtils.closeQuietly(dos);
        }
    }

    /**
     * 接收文件下载成功的信息
     */
    public interface DownloadListener {

        /**
         * 下载成功
         */
        void onDownloadSuccess(DownloadManager manager, File file);
    }

    /**
     * 下载请求
     */
    public static class DownloadRequest implements
            BaseHttpClient.HttpErrorCallBack,
            BaseHttpClient.HttpProgressCallBack, BaseHttpClient.HttpSuccessCallBack<File> {

        /**
         * 使用移动网络
         */
        public static final int NETWORK_MOBILE = 1;

        /**
         * 使用WIFI
         */
        public static final int NETWORK_WIFI = 2;

        /**
         * 外部存储
         */
        public static final int STORAGE_EXTERNAL = 1;

        /**
         * 内部存储
         */
        public static final int STORAGE_INTERNAL = 2;

        /**
         * 自动存储设备
         */
        public static final int STORAGE_AUTO = 3;

        /**
         * Persisted part of the request; enqueue replaces it wholesale when the same URL is
         * enqueued again.
         */
        private DownloadTask taskInfo;

        /**
         * Name of the file on disk, set by onBegin and onResponse and used as the notification
         * title.
         */
        private String fileName;

        /**
         * True from onBegin until a failure or response; picks the layout initNotification builds.
         */
        private boolean downloading;

        /**
         * Bit flags: STORAGE_AUTO (3) contains the STORAGE_EXTERNAL bit, so both prefer external
         * storage, and only STORAGE_INTERNAL (2) forces the app cache directory.
         */
        private int storageType = STORAGE_AUTO;

        /**
         * Loaded from the sidecar, updated by onProgress and written back on progress, failure and
         * success.
         */
        private DownloadProgressInfo progressInfo; // 一个相对全面的下载状态信息

        private DownloadManager manager;

        private Notification.Builder notificationBuilder = null;

        /**
         * 当前下载所使用的HttpURLConnection
         */
          private HttpURLConnection connection;

        /**
         * Counts progress callbacks so the sidecar is rewritten only on every tenth one.
         */
        private int progressCounter;

        /**
         * Held only in memory; it is not part of taskInfo and is not stored in the database.
         */
        private long fileSize;

        public DownloadRequest(String url) {
            this.taskInfo = new DownloadTask();
            this.taskInfo.url = url;
            this.taskInfo.createTime = System.currentTimeMillis();
        }

        /**
         * Used when rebuilding tasks from the database; storageType stays STORAGE_AUTO.
         */
        private DownloadRequest(DownloadTask taskInfo) {
            this.taskInfo = taskInfo;
        }

        public DownloadRequest(Bundle bundle) {
            taskInfo = new DownloadTask(bundle);
            // A missing key reads as 0, which falls back to STORAGE_AUTO.
            storageType = bundle.getInt("STORAGE_TYPE");
            if (storageType == 0) {
                storageType = STORAGE_AUTO;
            }
        }

        /**
         * Unlike getProgressInfo, always re-reads the sidecar instead of reusing the loaded value.
         */
        public DownloadProgressInfo resetProgressInfo() {
            progressInfo = getFileDownloadProgress(new File(getStorageFilePath()));
            return progressInfo;
        }

        public DownloadProgressInfo getProgressInfo() {
            if (progressInfo == null) {
                progressInfo = getFileDownloadProgress(new File(getStorageFilePath()));
            }
            return progressInfo;
        }

        /**
         * Must run before initNotification, getStorageDir or any callback, all of which use
         * manager; enqueue binds requests built by callers.
         */
        DownloadRequest bindManager(DownloadManager downloadManager) {
            this.manager = downloadManager;
            return this;
        }

        /**
         * Mask of NETWORK_MOBILE and NETWORK_WIFI; startRequest checks only the NETWORK_MOBILE
         * bit.
         */
        public DownloadRequest setAllowedNetType(int allowedNetType) {
            this.taskInfo.allowedNet = allowedNetType;
            return this;
        }

        public DownloadRequest setShowInNotification(boolean needShow) {
            taskInfo.showProcess = needShow ? 1 : 0;
            return this;
        }

        /**
         * Runs once per builder: after a builder exists later calls return, until
         * sendSuccessBroadcast clears it.
         */
        public void initNotification() {
            if (notificationBuilder != null) {
                return;
            }

            if (shouldShowInNotification()) {
                notificationBuilder = new Notification.Builder(manager.appContext);
                // Shows the host of the resolved URL as the text line.
                notificationBuilder.setContentText(getRealURL().getHost());
                if (downloading) {
                    notificationBuilder.setContentTitle(fileName);
                    // Percent of bytes done, e.g. 250 of 1000 bytes gives 25.
                    notificationBuilder.setProgress(100,
                            (int) (progressInfo.downloadedSize * 1.0 / progressInfo.totalSize * 100), false);
                    notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
                } else {
                    notificationBuilder.setContentTitle("准备下载");
                    notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                }

                // Click broadcast; its TASKID extra carries fileId, not the database id.
                Intent intent = new Intent("com.sohu.plugin.action.DOWNLOAD_CLICK");
                intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_URL, taskInfo.url);
                intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_TASKID, taskInfo.fileId);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(manager.appContext,
                        (int) (NOTIFICATION_BEGIN_CODE + taskInfo.id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pendingIntent);

                // Later updates post under the same notificationId(), so they replace this
                // notification.
                manager.notificationManager.notify(notificationId(), notificationBuilder.getNotification());
            }
        }

        public DownloadRequest setStorageType(int storageType) {
            this.storageType = storageType;
            return this;
        }

        /**
         * Sets fileId, the caller's own id sent in broadcasts as EXTRA_DOWNLOAD_FILEID; it differs
         * from the database id returned by getTaskId.
         */
        public DownloadRequest setTaskId(long id) {
            taskInfo.fileId = id;
            return this;
        }

        public DownloadRequest setExpTime(long expTime) {
            // Turns a duration in milliseconds into an absolute time; 0 or less gives 30 days,
            // 30*24*3600*1000 = 2,592,000,000 ms, computed as long because it exceeds the int
            // range.
            taskInfo.expTime = System.currentTimeMillis() + (expTime > 0 ? expTime : 30 * 24 * 3600 * 1000L);
            return this;
        }

        /**
         * Compared case-insensitively with the downloaded file's MD5 in onResponse; an empty value
         * skips the check.
         */
        public DownloadRequest setMd5(String md5) {
            taskInfo.md5 = md5;
            return this;
        }

        /**
         * A non-empty tag is also set as the data URI of every broadcast for this task.
         */
        public DownloadRequest setTag(String tag) {
            taskInfo.tag = tag;
            return this;
        }

        public DownloadRequest setFileSize(long fileSize){
            this.fileSize = fileSize;
            return this;
        }
        public long getFileSize(){
            return this.fileSize;
        }

        public int getStorageType() {
            return storageType;
        }

        // 是否显示在通知里面
        public boolean isShowingNotification() {
            return notificationBuilder != null;
        }

        // 是否需要显示在通知里面
        public boolean shouldShowInNotification() {
            return taskInfo.showProcess != 0;
        }

        // 返回在数据库的任务ID
        public long getTaskId() {
            return taskInfo.id;
        }

        /**
         * 返回文件的ContentType
         *
         * @return String 返回文件的ContentType
         */
        public String getContentType() {
            // Null until progress has been loaded from the sidecar.
            return progressInfo == null ? null : progressInfo.contentType;
        }

        public int getAllowedNetType() {
            return taskInfo.allowedNet;
        }

        public String getMd5() {
            return taskInfo.md5;
        }

        public String getTag() {
            return taskInfo.tag;
        }

        public DownloadRequest setUrl(final String url) {
            taskInfo.url = url;
            return this;
        }

        /**
         * Leaves connection and activeRequests as they are.
         */
        public void abort() {
            if (connection != null)
                connection.disconnect();
        }

        /**
         * localFile may be null when no file was produced.
         */
        void sendFailedBroadcast(DownloadManager manager, String localFile) {
            Intent notify = new Intent("com.sohu.plugin.action.DOWNLOAD_FAILED");
            notify.putExtra(EXTRA_LOCALFILE_URL, localFile);
            notify.putExtra(EXTRA_DOWNLOAD_URL, taskInfo.url);
            notify.putExtra(EXTRA_DOWNLOAD_TASKID, taskInfo.id);
            notify.putExtra(EXTRA_DOWNLOAD_FILEID, taskInfo.fileId);
            // setPackage limits delivery to receivers inside this app's package.
            notify.setPackage(manager.appContext.getPackageName());
            if (!TextUtils.isEmpty(taskInfo.tag)) {
                notify.setData(Uri.parse(taskInfo.tag));
            }
            // 这里只在本程序发送和接收
            manager.appContext.sendBroadcast(notify);
        }

        void sendSuccessBroadcast(DownloadManager manager, File file) {
            Intent notify = new Intent("com.sohu.plugin.action.DOWNLOAD_SUCCESS");
            // The key literal equals EXTRA_LOCALFILE_URL.
            notify.putExtra("extra_local_file", file.getAbsolutePath());
            notify.putExtra(EXTRA_DOWNLOAD_URL, taskInfo.url);
            notify.putExtra(EXTRA_DOWNLOAD_TASKID, taskInfo.id);
            notify.putExtra(EXTRA_DOWNLOAD_FILEID, taskInfo.fileId);
            notify.setPackage(manager.appContext.getPackageName());
            if (!TextUtils.isEmpty(taskInfo.tag)) {
                notify.setData(Uri.parse(taskInfo.tag));
            }
            // 这里只在本程序发送和接收
            manager.appContext.sendBroadcast(notify);

            // 如果正在显示下载通知，那么显示下载成功的通知
            if (isShowingNotification()) {
                // The finished notification opens the file; a missing or generic octet-stream
                // content type falls back to the APK type for names ending in .apk and to a
                // wildcard type otherwise.
                Intent open = new Intent(Intent.ACTION_VIEW);
                open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (TextUtils.isEmpty(progressInfo.contentType) || progressInfo.contentType.equalsIgnoreCase("application/octet-stream")) {
                    if (file.getAbsolutePath().endsWith(".apk")) {
                        open.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    } else {
                        open.setDataAndType(Uri.fromFile(file), "*/*");
                    }
                } else {
                    open.setDataAndType(Uri.fromFile(file), progressInfo.contentType);
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(manager.appContext, 0, open, 0);
                notificationBuilder.setContentTitle(file.getName());
                notificationBuilder.setContentText("下载已完成");
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                manager.notificationManager.notify(notificationId(), notificationBuilder.getNotification());
                // Cleared so isShowingNotification turns false and a later initNotification builds
                // a fresh notification.
                notificationBuilder = null;
            }

            // 从活动的请求中删除这个已完成的下载
            manager.activeRequests.remove(getUrl());
        }

        /**
         * Database id offset by NOTIFICATION_BEGIN_CODE and cast to int, e.g. id 5 gives
         * 300000005.
         */
        private int notificationId() {
            return (int) (NOTIFICATION_BEGIN_CODE + taskInfo.id);
        }

        /**
         * Prefers realUrl, which onBegin records from the URL the client reports, and falls back
         * to the original url; returns null if the string is malformed.
         */
        public URL getRealURL() {
            try {
                return new URL(TextUtils.isEmpty(taskInfo.realUrl) ? taskInfo.url : taskInfo.realUrl);
            } catch (MalformedURLException e) {
                return null;
            }
        }

        /*
         * 返回原始的下载 url
         */
        public String getUrl() {
            return taskInfo.url;
        }

        /*
         * 获取文件存储的本地目录
         */
        public String getStorageDir() {
            // External storage is used only when the STORAGE_EXTERNAL bit is set, the medium is
            // mounted and free space is above zero; otherwise the app cache directory.
            if ((storageType & STORAGE_EXTERNAL) != 0 && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    && FileUtils.getExternalAvailableSpace() > 0) {
                // A hidden folder at the root of external storage.
                return Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator
                        + ".SohuPluginCache";
            }
            return manager.appContext.getCacheDir().getAbsolutePath() + File.separator + ".SohuPluginCache";
        }

        /*
         * 根据 url 获取对应存储路径的的文件名称
         */
        public String getStorageFilePath() {
            URL url = getRealURL();
            return getStorageDir() + File.separator + url.getHost() + File.separator + url.getPath();
        }

        /*
         * 返回缓存过期时间
         */
        public long getExpTime() {
            return taskInfo.expTime;
        }

        /*
         * 以 url 计算哈希值
         */
        @Override
        public int hashCode() {
            // Hash and equality use the original URL, matching the keys of requestsByUrl and
            // activeRequests.
            return taskInfo.url.hashCode();
        }

        /*
         * 按 url 判断是否是同一个下载请求
         */
        @Override
        public boolean equals(Object o) {
            if (o == null || (!(o instanceof DownloadRequest))) {
                return false;
            }

            return taskInfo.url.equals(((DownloadRequest) o).getUrl());
        }

        @Override
        public void onException(URL url, Exception e) {
            if (e != null) {
                e.printStackTrace();
            }

            // HTTP status errors discard the partial file and sidecar so the next attempt starts
            // from zero; other errors keep them for resuming.
            if (e instanceof BaseHttpClient.HttpCodeException) {
                String localPath = taskInfo.localPath;
                if (!TextUtils.isEmpty(localPath)) {
                    new File(localPath).delete();
                    new File(localPath + ".downloadinfo").delete();
                }
            }
            connection = null;
            downloading = false;  // false就是下载已经中断了的意思
            if (isShowingNotification()) { // 如果当前显示在通知中显示下载进度，那么直接显示下载暂停中...
                notificationBuilder.setContentText("下载已暂停");
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                manager.notificationManager.notify(notificationId(), notificationBuilder.getNotification());
            }
            // Saves the latest progress for resuming; skipped while no local path is known.
            DownloadManager.setFileDownloadProgress(taskInfo.localPath, progressInfo);
            manager.activeRequests.remove(getUrl());
            sendFailedBroadcast(manager, taskInfo.localPath);
        }

        @Override
        public void onResponse(URL url, File file) {
            connection = null;
            downloading = false;
            // With no file, only the active entry is removed and a failed broadcast is sent; the
            // sidecar is not touched.
            if (file == null) {
                manager.activeRequests.remove(getUrl());
                sendFailedBroadcast(manager, null);
                return;
            }
            if (!TextUtils.isEmpty(taskInfo.md5)) {
                String md5 = null;
                try {
                    md5 = MD5Utils.MD5File(file);
                } catch (Exception ignored) {
                }
                // A mismatch, including a null md5 when hashing failed, sends failure, zeroes the
                // sidecar and deletes the file, so the next start downloads it in full.
                if (!taskInfo.md5.equalsIgnoreCase(md5)) {
                    sendFailedBroadcast(manager, file.getAbsolutePath());
                    progressInfo.downloadedSize = 0;
                    progressInfo.totalSize = 0;
                    progressInfo.contentType = "";
                    DownloadManager.setFileDownloadProgress(taskInfo.localPath, progressInfo);
                    manager.activeRequests.remove(getUrl());
                    file.delete();
                    return;
                }
            }
            // Covers a finish with no earlier onBegin, so the local path is still stored.
            if (TextUtils.isEmpty(taskInfo.localPath)) {
                taskInfo.localPath = file.getAbsolutePath();
                manager.taskStore.replaceTask(taskInfo);
            }
            fileName = file.getName();

            // With the final sizes saved, getUriForDownloadedFile and resumeAllTask see the file
            // as complete.
            DownloadManager.setFileDownloadProgress(taskInfo.localPath, progressInfo); // 文件下载完成后记录下载进度
            sendSuccessBroadcast(manager, file); // 下载结束的 event 回调
        }

        @Override
        public void onBegin(URL url, File file, String contentType) {
            // progressInfo was loaded by resetProgressInfo in beforeRequest.
            progressInfo.contentType = contentType;
            downloading = true;
            String filePath = file.getAbsolutePath();
            String urlString = url.toString();
            // Records the actual file path and the URL the client reports, writing to the database
            // only when either changed.
            if (!filePath.equals(taskInfo.localPath) || !urlString.equals(taskInfo.realUrl)) {
                taskInfo.localPath = filePath;
                taskInfo.realUrl = urlString;
                manager.taskStore.replaceTask(taskInfo);
            }
            fileName = file.getName();
            // 如果当前需要显示进度到通知中,那么更新通知显示(下载请求开始执行,显示下载进度为0)
            if (isShowingNotification()) {
                notificationBuilder.setContentTitle(fileName);
                notificationBuilder.setContentText(url.getHost());
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);

                // Notification.Builder.setProgress exists only from API 14 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    notificationBuilder.setProgress(100, 0, false);
                }
                manager.notificationManager.notify(notificationId(), notificationBuilder.getNotification());
            }
            Intent notify = new Intent("com.sohu.plugin.action.DOWNLOAD_START");
            notify.putExtra(EXTRA_DOWNLOAD_URL, taskInfo.url);
            notify.putExtra(EXTRA_DOWNLOAD_TASKID, taskInfo.id);
            notify.putExtra(EXTRA_DOWNLOAD_FILEID, taskInfo.fileId);
            notify.setPackage(manager.appContext.getPackageName());
            if (!TextUtils.isEmpty(taskInfo.tag)) {
                notify.setData(Uri.parse(taskInfo.tag));
            }
            // 这里只在本程序发送和接收
            manager.appContext.sendBroadcast(notify);

        }

        @Override
        public void onProgress(long totalSize, long downloadedSize) {
            progressInfo.downloadedSize = downloadedSize;
            progressInfo.totalSize = totalSize;
            progressCounter++;

            // Writes the sidecar on callbacks 10, 20, 30 and so on; onException and onResponse
            // save the final value.
            if (progressCounter == 10) {
                progressCounter = 0;
                DownloadManager.setFileDownloadProgress(taskInfo.localPath, progressInfo);
            }
            if (isShowingNotification()) {
                notificationBuilder.setContentTitle(fileName);
                // Percent of bytes done, e.g. 512 of 2048 bytes gives 25.
                notificationBuilder.setProgress(100, (int) (downloadedSize * 1.0 / totalSize * 100), false);
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
                manager.notificationManager.notify(notificationId(), notificationBuilder.getNotification());
            }

            Intent notify = new Intent("com.sohu.plugin.action.DOWNLOAD_PROGRESS");
            notify.putExtra(EXTRA_DOWNLOAD_URL, taskInfo.url);
            // Same 0 to 100 percentage as the notification bar, sent as an int.
            notify.putExtra(EXTRA_DOWNLOAD_PROGRESS, (int) (downloadedSize * 1.0 / totalSize * 100));
            notify.putExtra(EXTRA_DOWNLOAD_TASKID, taskInfo.id);
            notify.putExtra(EXTRA_DOWNLOAD_FILEID, taskInfo.fileId);
            notify.setPackage(manager.appContext.getPackageName());
            if (!TextUtils.isEmpty(taskInfo.tag)) {
                notify.setData(Uri.parse(taskInfo.tag));
            }
            // 这里只在本程序发送和接收
            manager.appContext.sendBroadcast(notify);
        }
    }
}
