package com.brilavan.core.common.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.brilavan.core.common.thread.Task;
import com.brilavan.core.common.thread.TaskExecutor;
import com.brilavan.core.common.utils.ApkUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.PrefUtil;
import com.brilavan.core.common.utils.Scheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a URL to a file on a TaskExecutor thread with okhttp. Listeners hear the states of
 * DownloadInfo on the main thread; a finished file is remembered in prefs apk/&lt;url&gt;.
 * Optionally shows a system notification and opens the package installer when done.
 */
public class Downloader {
    private static final String TAG = "Downloader";
    private static final String CHANNEL_ID = "vigame_download";
    private static Downloader instance;

    private Context context;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Seeded with the current time so ids differ across process starts; the first id is that time
     * plus 1.
     */
    private final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());
    /**
     * Listeners stay until a done or failed status is delivered, or the download is cancelled.
     */
    private final Map<Long, List<Listener>> listeners = new ConcurrentHashMap<Long, List<Listener>>();
    /**
     * Keyed by URL: a second download of the same URL replaces the first call here, and cancel
     * reaches only that later one.
     */
    private final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();

    public interface Listener {
        void onStatusChanged(DownloadInfo info);
    }

    public static class Request {
        final String url;
        String fileName;
        String description;
        String title;
        String version;
        boolean overwrite;
        boolean showNotification;
        boolean autoInstall;

        public Request(String url) {
            this.url = url;
        }

        public Request setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Request setDescription(String description) {
            this.description = description;
            return this;
        }

        public Request setTitle(String title) {
            this.title = title;
            return this;
        }

        public Request setVersion(String version) {
            this.version = version;
            return this;
        }

        public Request setOverwrite(boolean overwrite) {
            this.overwrite = overwrite;
            return this;
        }

        public Request setShowNotification(boolean showNotification) {
            this.showNotification = showNotification;
            return this;
        }

        public Request setAutoInstall(boolean autoInstall) {
            this.autoInstall = autoInstall;
            return this;
        }
    }

    private Downloader(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The one downloader follows the latest application context it is given.
     */
    public static synchronized Downloader getInstance(Context context) {
        if (instance == null) {
            instance = new Downloader(context);
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Returns at once; the work runs later on a TaskExecutor thread.
     */
    public long enqueue(final Request request) {
        final long id = nextId.incrementAndGet();
        TaskExecutor.getInstance().execute(new Task() {
            @Override
            public void doWork() {
                download(id, request);
            }
        });
        return id;
    }

    /**
     * Listeners are looked up when each posted status runs, so one added right after enqueue still
     * hears later statuses.
     */
    public void addListener(long id, Listener listener) {
        List<Listener> list = listeners.get(id);
        if (list == null) {
            list = new CopyOnWriteArrayList<Listener>();
            listeners.put(id, list);
        }
        list.add(listener);
    }

    /**
     * Stops the running download of this URL; its listeners hear nothing more.
     */
    public void cancel(String url) {
        Call call = url == null ? null : calls.remove(url);
        if (call != null) {
            call.cancel();
        }
    }

    private void download(long id, Request request) {
        // Null when shared storage is unavailable; then the app's internal files directory is
        // used.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "download");
        }
        dir.mkdirs();
        // The file name is the request's, else the URL's last path segment, else
        // download_<id>.apk.
        String name = request.fileName;
        if (TextUtils.isEmpty(name)) {
            name = Uri.parse(request.url).getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = "download_" + id + ".apk";
        }
        File file = new File(dir, name);
        notifyStatus(id, DownloadInfo.STATE_START, 0, null);
        // A non-empty file already there counts as done without any network call: listeners hear
        // start then done.
        if (!request.overwrite && file.length() > 0) {
            finish(id, request, file);
            return;
        }
        // Keeps the low 32 bits of the id, which also serves as the PendingIntent request code.
        int notificationId = (int) id;
        // Data goes to name.tmp and is renamed only when complete, so the final path never holds a
        // partial file and the length check above never accepts one.
        File tmp = new File(dir, name + ".tmp");
        Call call = client.newCall(new okhttp3.Request.Builder().url(request.url).build());
        // Registered before execute so cancel(url) can stop the transfer while it runs.
        calls.put(request.url, call);
        showNotification(request, notificationId, 0, null);
        try {
            Response response = call.execute();
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                // A non-2xx status or missing body is handled as a failed download.
                throw new java.io.IOException("http " + response.code());
            }
            long total = body.contentLength();
            long done = 0;
            int lastProgress = 0;
            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    // Computed in long so done * 100 cannot overflow; e.g. 4 MB of 8 MB gives 50.
                    // An unknown length of -1 keeps it at 0.
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    // Listeners and the notification are told only when the whole percent changes,
                    // at most about 100 times.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        notifyStatus(id, DownloadInfo.STATE_PROGRESS, progress, null);
                        showNotification(request, notificationId, progress, null);
                    }
                }
            } finally {
                // Runs on success, failure and cancel alike, closing the file and the connection.
                out.close();
                response.close();
            }
            // File.renameTo need not replace an existing file, so the old one is removed first.
            if (file.exists()) {
                file.delete();
            }
            if (!tmp.renameTo(file)) {
                throw new java.io.IOException("rename failed " + file);
            }
        } catch (Exception e) {
            // The partial tmp file is always dropped, whether failed or cancelled.
            tmp.delete();
            // A cancelled download delivers no status: its listeners are dropped and its
            // notification cleared. cancel already removed the call entry.
            if (call.isCanceled()) {
                LogUtil.d(TAG, "cancelled " + request.url);
                cancelNotification(notificationId);
                listeners.remove(id);
                return;
            }
            LogUtil.e(TAG, "download failed " + request.url, e);
            calls.remove(request.url);
            // -1 switches the notification to the failure text.
            showNotification(request, notificationId, -1, null);
            // The failed status also drops this id's listeners.
            notifyStatus(id, DownloadInfo.STATE_FAILED, 0, null);
            return;
        }
        // Removed only after the file is in place, so cancel(url) can reach the call until then.
        calls.remove(request.url);
        finish(id, request, file);
    }

    private void finish(long id, Request request, File file) {
        String path = file.getAbsolutePath();
        // Remembers the file under prefs apk, keyed by URL.
        PrefUtil.putString("apk", request.url, path);
        showNotification(request, (int) id, 100, file);
        notifyStatus(id, DownloadInfo.STATE_DONE, 100, path);
        // The done status is already delivered, so a failed install launch is only logged.
        if (request.autoInstall) {
            try {
                // Works from the application context because installIntent adds
                // FLAG_ACTIVITY_NEW_TASK.
                context.startActivity(ApkUtil.installIntent(context, file));
            } catch (Exception e) {
                LogUtil.e(TAG, "install failed " + path, e);
            }
        }
    }

    private void notifyStatus(final long id, int state, int progress, String path) {
        final DownloadInfo info = new DownloadInfo(state, progress, path);
        // Done and failed are final: the posted delivery removes the listeners, so nothing later
        // reaches them.
        final boolean last = state == DownloadInfo.STATE_DONE || state == DownloadInfo.STATE_FAILED;
        Scheduler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                List<Listener> list = last ? listeners.remove(id) : listeners.get(id);
                if (list != null) {
                    for (Listener l : list) {
                        l.onStatusChanged(info);
                    }
                }
            }
        });
    }

    /**
     * progress -1 shows the failure; a file marks it done, and a tap on it installs the file.
     */
    private void showNotification(Request request, int notificationId, int progress, File file) {
        if (!request.showNotification) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists does nothing, so this is safe to repeat on
            // every update. Low importance posts without sound.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Download", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Falls back to the URL's last path segment; a version is appended after a space.
        String title = TextUtils.isEmpty(request.title) ? Uri.parse(request.url).getLastPathSegment() : request.title;
        if (!TextUtils.isEmpty(request.version)) {
            title = title + " " + request.version;
        }
        // Alerts only on the first post, so progress updates do not sound again.
        builder.setContentTitle(title).setOnlyAlertOnce(true);
        if (file != null) {
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentText("100%")
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, notificationId, ApkUtil.installIntent(context, file),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else if (progress < 0) {
            builder.setSmallIcon(android.R.drawable.stat_notify_error).setContentText("下载失败").setAutoCancel(true);
        } else {
            // Ongoing while downloading, so the user cannot swipe it away; the description
            // replaces the percent text when set.
            builder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentText(TextUtils.isEmpty(request.description) ? progress + "%" : request.description)
                    .setProgress(100, progress, false)
                    .setOngoing(true);
        }
        nm.notify(notificationId, builder.build());
    }

    private void cancelNotification(int notificationId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(notificationId);
        }
    }
}
