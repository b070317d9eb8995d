/*
 * Shows an in-app update prompt for an UpdateInfo built from a string map, and runs the APK
 * download and install that the prompt offers. checkUpdate clears any pending tagged background
 * work, drops input that lacks an update type or URL, and hands off to scheduleDialog.
 * scheduleDialog posts a ShowDialogTask, which builds the bundled dialog or, when the host app
 * ships a layout named update_style, hands over to showCustomDialog. In both dialogs, type 1 pairs
 * a download/install button with one that ends the process, while type 2 pairs it with one that
 * only dismisses. The listeners share the manager's downloadManager and the UpdateInfo
 * downloading/downloaded flags, and a button's view tag carries the APK path that a later click
 * installs.
 */
package app.update.ui;

import app.res.ids.AppLayouts;
import app.res.ids.AppStyles;
import app.res.ids.IdRes;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.brilavan.core.common.download.DownloadInfo;
import com.brilavan.core.common.download.Downloader;
import com.brilavan.core.common.singleton.SingletonBase;
import com.brilavan.core.common.toast.DensityUtil;
import com.brilavan.core.common.utils.ApkUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.PrefUtil;
import com.brilavan.core.common.utils.Scheduler;
import com.brilavan.core.kinetic.jni.UmengNative;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the two values that every nested listener reaches through its manager reference: the info
 * from the latest scheduleDialog call and the Downloader used for the current download.
 */
public class UpdateManager extends SingletonBase {
    /**
     * Set by scheduleDialog before the task is posted. ShowDialogTask.run reads the update type
     * and the default dialog's description from here rather than from its own info, so a second
     * scheduleDialog call made before the first task runs changes what the first task shows.
     */
    UpdateInfo updateInfo;
    /**
     * Null until a download is first started. Every download path replaces it with
     * Downloader.getInstance before enqueueing. The cancel buttons null-check it, and a non-null
     * value is one of the three conditions for installing in the type-1 listeners.
     */
    Downloader downloadManager;

    /**
     * Runnable posted by scheduleDialog that builds and shows the update dialog. Its nested
     * listeners reach the activity, the info and the manager through the task reference they are
     * given.
     */
    class ShowDialogTask implements Runnable {
        private final UpdateManager manager;
        final boolean show;
        final Activity activity;
        final UpdateInfo info;

        /**
         * Second pass for a task created with show false: it calls scheduleDialog again with show
         * true, so the dialog appears on that later run.
         */
        class RetryCheckTask implements Runnable {
            final ShowDialogTask task;

            RetryCheckTask(ShowDialogTask showTask) {
                task = showTask;
            }

            @Override
            public void run() {
                manager.scheduleDialog(task.activity, task.info, true);
            }
        }

        /**
         * Type-1 click handler for the bundled dialog's left button. The button's text and tag
         * double as state: a non-null tag is the APK path to install, and the button is disabled
         * while a download runs.
         */
        class UpdateButtonListener implements View.OnClickListener {
            final ShowDialogTask task;
            final ProgressBar bar;
            final TextView button;
            final int type;
            final TextView titleView;


            /**
             * Progress callbacks for the download started by UpdateButtonListener; they write into
             * that listener's button and bar.
             */
            class UpdateDownloadListener implements Downloader.Listener {
                final UpdateButtonListener buttonListener;

                UpdateDownloadListener(UpdateButtonListener updateButtonListener) {
                    buttonListener = updateButtonListener;
                }

                @Override
                public void onStatusChanged(DownloadInfo status) {
                    int state = status.getState();
                    if (state == DownloadInfo.STATE_START) {
                        // Clears any stale APK path, so the tag test in onClick fails until
                        // STATE_DONE stores the new path.
                        buttonListener.button.setTag(null);
                        Map<String, Object> updateMap = new HashMap<>();
                        updateMap.put("flag", buttonListener.type);
                        UmengNative.event("sdk_update_process_start", updateMap);
                        return;
                    }
                    if (state == DownloadInfo.STATE_PROGRESS) {
                        // Zero-progress updates are dropped. Only a positive value moves the bar
                        // and marks the info as downloading, a flag that later clicks and the
                        // cancel buttons read.
                        if (status.getProgress() > 0) {
                            buttonListener.bar.setProgress(status.getProgress());
                            buttonListener.task.info.setDownloading(true);
                            return;
                        }
                        return;
                    }
                    if (state == DownloadInfo.STATE_DONE) {
                        // Re-enables the button and stores the finished file's path in its tag.
                        // The next click installs from that tag, provided the last progress update
                        // filled the bar to 100.
                        buttonListener.button.setText("下载完成");
                        buttonListener.button.setClickable(true);
                        buttonListener.button.setTag(status.getFilePath());
                        Map<String, Object> updateMap2 = new HashMap<>();
                        updateMap2.put("flag", buttonListener.type);
                        UmengNative.event("sdk_update_process_end", updateMap2);
                        return;
                    }
                    // Any state other than START, PROGRESS, DONE or FAILED is ignored.
                    if (state != DownloadInfo.STATE_FAILED) {
                        return;
                    }
                    // On failure the button is re-enabled, so another click enqueues a fresh
                    // download, and the failed entry is cancelled by URL.
                    buttonListener.button.setText("下载失败");
                    buttonListener.button.setClickable(true);
                    buttonListener.task.manager.downloadManager.cancel(buttonListener.task.info.getUrl());
                }
            }

            UpdateButtonListener(ShowDialogTask showTask, TextView buttonView, ProgressBar progressBar, int mode, TextView title) {
                task = showTask;
                button = buttonView;
                bar = progressBar;
                type = mode;
                titleView = title;
            }

            @Override
            public void onClick(View view) {
                // Re-derives the button state on every click, because an APK saved for this URL
                // (read from prefs under "apk") may now exist. Example: a stored path whose file
                // exists sets downloaded, the tag and a full bar, so the check below installs at
                // once.
                String apkPath = PrefUtil.getString("apk", task.info.getUrl(), "");
                if (!TextUtils.isEmpty(apkPath) && new File(apkPath).exists()) {
                    task.info.setDownloaded(true);
                    button.setText("安装");
                    button.setTag(apkPath);
                    bar.setProgress(100);
                } else if (task.info.isDownloading()) {
                    task.info.setDownloaded(false);
                    button.setText("下载中...");
                } else {
                    task.info.setDownloaded(false);
                    button.setText("更新");
                    Map<String, Object> updateMap1 = new HashMap<>();
                    updateMap1.put("flag", type);
                    UmengNative.event("sdk_update_dialog_click_update", updateMap1);
                }
                // Installs when the info is marked downloaded, or when the bar is at 100, a
                // Downloader exists and the tag holds a path. After STATE_DONE only the second
                // form applies, and only if the last progress update reached 100.
                if ((bar.getProgress() == 100 && task.manager.downloadManager != null && button.getTag() != null) || task.info.isDownloaded()) {
                    Map<String, Object> installMap = new HashMap<>();
                    installMap.put("flag", type);
                    UmengNative.event("sdk_update_dialog_click_install", installMap);
                    // The tag must hold a String path here. Both routes that reach this line
                    // guarantee one: downloaded is set only together with a tag, and the other
                    // route tests the tag for null.
                    ApkUtil.install(task.activity, new File((String) button.getTag()));
                    return;
                }
                // Otherwise a download starts. The title is hidden and the button disabled, so
                // repeated taps cannot enqueue more downloads until DONE or FAILED re-enables it.
                titleView.setVisibility(View.GONE);
                button.setText("下载中...");
                button.setClickable(false);
                bar.setProgress(0);
                bar.setVisibility(View.VISIBLE);
                if (task.info != null) {
                    // Stores the Downloader on the manager so the cancel buttons and the failure
                    // callback can cancel by URL.
                    task.manager.downloadManager = Downloader.getInstance(task.activity);
                    Downloader.Request request = new Downloader.Request(task.info.getUrl());
                    request.setFileName(task.info.getFileName());
                    request.setDescription(task.info.getDescription());
                    request.setOverwrite(true);
                    // The notification is off here because this dialog stays open with its own
                    // bar. The type-2 paths, which close their dialog, turn it on.
                    request.setShowNotification(false);
                    long downloadId = task.manager.downloadManager.enqueue(request);
                    task.info.setDownloadId(downloadId);
                    // The listener is keyed by the returned id, which is also saved on the info.
                    task.manager.downloadManager.addListener(downloadId, new UpdateDownloadListener(this));
                }
            }
        }

        /**
         * Type-1 right button. Because the dialog cannot be cancelled, this is the only way out
         * besides updating, and it ends the process.
         */
        class CancelClickListener implements View.OnClickListener {
            final ShowDialogTask task;
            final int type;

            CancelClickListener(ShowDialogTask showTask, int mode) {
                task = showTask;
                type = mode;
            }

            @Override
            public void onClick(View view) {
                // The event name depends on whether a download has reported progress. This
                // separates an aborted download from a prompt that was simply dismissed.
                if (task.info.isDownloading()) {
                    Map<String, Object> updateMap = new HashMap<>();
                    updateMap.put("flag", type);
                    UmengNative.event("sdk_update_process_cancle", updateMap);
                } else {
                    Map<String, Object> updateMap1 = new HashMap<>();
                    updateMap1.put("flag", type);
                    UmengNative.event("sdk_update_dialog_click_cancle", updateMap1);
                }
                // Cancels only if a download was ever started; downloadManager is null before
                // that.
                Downloader manager = task.manager.downloadManager;
                if (manager != null) {
                    manager.cancel(task.info.getUrl());
                }
                // Finishes the activity, then terminates the whole process with System.exit(0).
                task.activity.finish();
                System.exit(0);
            }
        }

        /**
         * Type-2 left button for the bundled dialog. It closes the dialog first, then installs a
         * saved APK or starts a download that requests a notification, since the bar it updates is
         * no longer on screen.
         */
        class InstallClickListener implements View.OnClickListener {
            final ShowDialogTask task;
            final Dialog dialog;
            final ProgressBar bar;
            final TextView button;
            final int type;

            /**
             * Only moves the bar, marks the info as downloading and reports start and end. It
             * changes no button and ignores failure, so nothing here re-arms the dismissed dialog.
             */
            class InstallDownloadListener implements Downloader.Listener {
                final InstallClickListener installListener;

                InstallDownloadListener(InstallClickListener installClickListener) {
                    installListener = installClickListener;
                }

                @Override
                public void onStatusChanged(DownloadInfo status) {
                    int state = status.getState();
                    if (state == DownloadInfo.STATE_START) {
                        Map<String, Object> updateMap1 = new HashMap<>();
                        updateMap1.put("flag", installListener.type);
                        UmengNative.event("sdk_update_process_start", updateMap1);
                        return;
                    }
                    if (state == DownloadInfo.STATE_PROGRESS) {
                        if (status.getProgress() > 0) {
                            installListener.bar.setProgress(status.getProgress());
                            installListener.task.info.setDownloading(true);
                            return;
                        }
                        return;
                    }
                    if (state != DownloadInfo.STATE_DONE) {
                        return;
                    }
                    Map<String, Object> updateMap2 = new HashMap<>();
                    updateMap2.put("flag", installListener.type);
                    UmengNative.event("sdk_update_process_end", updateMap2);
                }
            }

            InstallClickListener(ShowDialogTask showTask, Dialog updateDialog, ProgressBar progressBar, TextView buttonView, int mode) {
                task = showTask;
                dialog = updateDialog;
                bar = progressBar;
                button = buttonView;
                type = mode;
            }

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                String apkPath = PrefUtil.getString("apk", task.info.getUrl(), "");
                if (!TextUtils.isEmpty(apkPath) && new File(apkPath).exists()) {
                    bar.setProgress(100);
                    button.setText("安装");
                    task.info.setDownloaded(true);
                    button.setTag(apkPath);
                } else if (task.info.isDownloading()) {
                    button.setText("下载中...");
                    task.info.setDownloaded(false);
                } else {
                    button.setText("更新");
                    task.info.setDownloaded(false);
                    Map<String, Object> updateMap1 = new HashMap<>();
                    updateMap1.put("flag", type);
                    UmengNative.event("sdk_update_dialog_click_update", updateMap1);
                }
                // Installs only on the downloaded flag, which is set just above when a saved APK
                // for the URL exists. Unlike the type-1 handler, bar and tag state alone never
                // trigger an install.
                UpdateInfo appInfo = task.info;
                if (appInfo == null) {
                    return;
                }
                if (appInfo.isDownloaded()) {
                    Map<String, Object> updateMap2 = new HashMap<>();
                    updateMap2.put("flag", type);
                    UmengNative.event("sdk_update_dialog_click_install", updateMap2);
                    ApkUtil.install(task.activity, new File((String) button.getTag()));
                    return;
                }
                Downloader.Request request = new Downloader.Request(task.info.getUrl());
                request.setOverwrite(true);
                request.setShowNotification(true);
                request.setTitle(task.info.getTitle());
                request.setVersion(task.info.getVersion());
                request.setDescription(task.info.getDescription());
                request.setFileName(task.info.getFileName());
                // Replaces the shared Downloader and enqueues. As in the custom dialog's type-2
                // path, the title and version go along with the notification request.
                task.manager.downloadManager = Downloader.getInstance(task.activity);
                long downloadId = task.manager.downloadManager.enqueue(request);
                task.info.setDownloadId(downloadId);
                task.manager.downloadManager.addListener(downloadId, new InstallDownloadListener(this));
            }
        }

        /**
         * Type-2 right button. It reports the dismissal, cancels any started download by URL and
         * closes the dialog, leaving the activity running.
         */
        class LaterClickListener implements View.OnClickListener {
            final ShowDialogTask task;
            final int type;
            final Dialog dialog;

            LaterClickListener(ShowDialogTask showTask, int mode, Dialog updateDialog) {
                task = showTask;
                type = mode;
                dialog = updateDialog;
            }

            @Override
            public void onClick(View view) {
                if (task.info.isDownloading()) {
                    Map<String, Object> updateMap1 = new HashMap<>();
                    updateMap1.put("flag", type);
                    UmengNative.event("sdk_update_process_cancle", updateMap1);
                } else {
                    Map<String, Object> updateMap2 = new HashMap<>();
                    updateMap2.put("flag", type);
                    UmengNative.event("sdk_update_dialog_click_cancle", updateMap2);
                }
                Downloader manager = task.manager.downloadManager;
                if (manager != null) {
                    manager.cancel(task.info.getUrl());
                }
                dialog.dismiss();
            }
        }

        ShowDialogTask(UpdateManager updateManager, boolean show, Activity activity, UpdateInfo info) {
            manager = updateManager;
            this.show = show;
            this.activity = activity;
            this.info = info;
        }

        @Override
        public void run() {
            // With show false nothing is built now; the RetryCheckTask below reposts through
            // scheduleDialog with show true. Timing example: 1000 ms from the first
            // scheduleDialog, then 2000 ms here, then another 1000 ms, so the dialog appears about
            // 4 s after the first call.
            if (show) {
                UpdateInfo updateInfo = manager.updateInfo;
                if (updateInfo != null && updateInfo.getUpdateType() != null) {
                    // The type string must be an integer; parseInt throws NumberFormatException on
                    // anything else. Type 0 shows nothing, and 1 and 2 select the dialog variants
                    // below. Any other value shows nothing in the bundled dialog but is passed on
                    // unchanged to showCustomDialog.
                    int updateType = Integer.parseInt(manager.updateInfo.getUpdateType());
                    LinearLayout dialogView;
                    if (updateType == 0) {
                        return;
                    }
                    // getIdentifier returns 0 when the host package has no layout named
                    // update_style. Only then is the bundled layout inflated; otherwise the custom
                    // dialog takes over and this method ends.
                    int identifier = activity.getResources().getIdentifier("update_style", "layout", activity.getPackageName());
                    if (identifier <= 0) {
                        dialogView = (LinearLayout) LayoutInflater.from(activity).inflate(AppLayouts.dialog_vigame_update, null);
                    } else {
                        manager.showCustomDialog(activity, identifier, info, updateType);
                        return;
                    }
                    ImageView iconView = (ImageView) dialogView.findViewById(IdRes.img_appIcon);
                    TextView titleView = (TextView) dialogView.findViewById(IdRes.tv_tittle);
                    TextView descView = (TextView) dialogView.findViewById(IdRes.tv_desc);
                    TextView leftButton = (TextView) dialogView.findViewById(IdRes.tv_left_btn);
                    TextView rightButton = (TextView) dialogView.findViewById(IdRes.tv_right_btn);
                    ProgressBar progressBar = (ProgressBar) dialogView.findViewById(IdRes.tv_bar);
                    // Built with the bundled dialog style and no title bar. setCancelable(false)
                    // means Back and outside taps do not close it, which leaves the two buttons as
                    // the only exits.
                    final Dialog dialog = new Dialog(activity, AppStyles.dialogStyle);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    // The target width is 300 dp in pixels, cut to 90% of the screen width when it
                    // is wider than the screen. Example: 900 px on a 720 px screen becomes
                    // 720*9/10 = 648 px. With no window, the 300 dp width is kept.
                    int dialogWidth = DensityUtil.dip2px(activity, 300.0f);
                    if (dialog.getWindow() != null) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int widthPixels = displayMetrics.widthPixels;
                        if (dialogWidth > widthPixels) {
                            dialogWidth = (widthPixels * 9) / 10;
                        }
                    }
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER;
                    dialog.setContentView(dialogView, layoutParams);
                    // The icon is the host application's own icon, and the description comes from
                    // manager.updateInfo.
                    iconView.setImageDrawable(activity.getPackageManager().getApplicationIcon(activity.getApplicationInfo()));
                    titleView.setText("检测到新版本");
                    descView.setText(manager.updateInfo.getDescription());
                    if (updateType == 1) {
                        // Same three-way check as in the listeners: first a saved APK for this URL
                        // that still exists, then an ongoing download, otherwise a fresh update.
                        // The label and tag set here are the state the first click starts from.
                        String apkPath = PrefUtil.getString("apk", info.getUrl(), "");
                        if (!TextUtils.isEmpty(apkPath) && new File(apkPath).exists()) {
                            info.setDownloaded(true);
                            leftButton.setText("安装");
                            leftButton.setTag(apkPath);
                            progressBar.setProgress(100);
                        } else if (info.isDownloading()) {
                            info.setDownloaded(false);
                            leftButton.setText("下载中...");
                        } else {
                            info.setDownloaded(false);
                            leftButton.setText("更新");
                        }
                        // Type 1: the left button downloads or installs in place, and the right
                        // button exits the app.
                        leftButton.setOnClickListener(new UpdateButtonListener(this, leftButton, progressBar, updateType, titleView));
                        rightButton.setText("退出");
                        rightButton.setOnClickListener(new CancelClickListener(this, updateType));
                    } else if (updateType == 2) {
                        String apkPath = PrefUtil.getString("apk", info.getUrl(), "");
                        if (!TextUtils.isEmpty(apkPath) && new File(apkPath).exists()) {
                            progressBar.setProgress(100);
                            leftButton.setText("安装");
                            info.setDownloaded(true);
                            leftButton.setTag(apkPath);
                        } else {
                            if (info.isDownloading()) {
                                leftButton.setText("下载中...");
                            } else {
                                leftButton.setText("更新");
                            }
                            info.setDownloaded(false);
                        }
                        // Type 2: the left button closes the dialog and then downloads or
                        // installs, and the right button only closes it.
                        leftButton.setOnClickListener(new InstallClickListener(this, dialog, progressBar, leftButton, updateType));
                        rightButton.setText("以后再说");
                        rightButton.setOnClickListener(new LaterClickListener(this, updateType, dialog));
                    } else {
                        return;
                    }
                    // Reached only for types 1 and 2. The pop event is sent just before the dialog
                    // is shown.
                    Map<String, Object> updateMap = new HashMap<>();
                    updateMap.put("flag", updateType);
                    UmengNative.event("sdk_update_dialog_pop", updateMap);
                    dialog.show();
                    return;
                }
                return;
            }
            Scheduler.postDelayed(new RetryCheckTask(this), 2000L);
        }
    }

    /**
     * Returns the instance kept by SingletonBase for this class, cast to UpdateManager.
     */
    public static UpdateManager getManager() {
        return (UpdateManager) SingletonBase.getInstance(UpdateManager.class);
    }

    /**
     * Type-1 download button for the custom layout. It mirrors UpdateButtonListener but shows its
     * state through drawables looked up by name in the host package, plus a percentage text view.
     */
    class DownloadClickListener implements View.OnClickListener {
        private final UpdateManager manager;
        final TextView progressHit;
        final UpdateInfo info;
        final ProgressBar bar;
        final Activity activity;
        final ImageView downButton;
        final int mode;

        class ButtonDownloadListener implements Downloader.Listener {
            final DownloadClickListener clickListener;

            ButtonDownloadListener(DownloadClickListener downloadClickListener) {
                clickListener = downloadClickListener;
            }

            @Override
            public void onStatusChanged(DownloadInfo status) {
                int state = status.getState();
                if (state == DownloadInfo.STATE_START) {
                    // Clearing the tag keeps the install test in onClick false while the download
                    // runs.
                    clickListener.downButton.setTag(null);
                    Map<String, Object> updateMap = new HashMap<>();
                    updateMap.put("flag", clickListener.mode);
                    UmengNative.event("sdk_update_process_start", updateMap);
                    return;
                }
                if (state == DownloadInfo.STATE_PROGRESS) {
                    if (status.getProgress() > 0) {
                        // Example: a progress of 42 shows the hint as "42%" and sets the bar to
                        // 42.
                        clickListener.progressHit.setVisibility(View.VISIBLE);
                        clickListener.progressHit.setText(status.getProgress() + "%");
                        clickListener.bar.setProgress(status.getProgress());
                        clickListener.info.setDownloading(true);
                        return;
                    }
                    return;
                }
                if (state == DownloadInfo.STATE_DONE) {
                    Map<String, Object> updateMap2 = new HashMap<>();
                    updateMap2.put("flag", clickListener.mode);
                    UmengNative.event("sdk_update_process_end", updateMap2);
                    // The drawable is looked up by name each time; getIdentifier yields 0 when the
                    // host app lacks it.
                    int identifier = clickListener.activity.getResources().getIdentifier("update_style_btn_downfinish", "drawable", clickListener.activity.getPackageName());
                    clickListener.downButton.setImageResource(identifier);
                    clickListener.downButton.setClickable(true);
                    clickListener.downButton.setTag(status.getFilePath());
                    return;
                }
                if (state != DownloadInfo.STATE_FAILED) {
                    return;
                }
                // On failure the hint stays visible with its last percentage, and the button
                // switches to the redownload drawable and is re-enabled. The entry is then
                // cancelled by URL.
                clickListener.progressHit.setVisibility(View.VISIBLE);
                int identifier = clickListener.activity.getResources().getIdentifier("update_style_btn_redown", "drawable", clickListener.activity.getPackageName());
                clickListener.downButton.setImageResource(identifier);
                clickListener.downButton.setClickable(true);
                clickListener.manager.downloadManager.cancel(clickListener.info.getUrl());
            }
        }

        DownloadClickListener(UpdateManager updateManager, TextView hintView, UpdateInfo updateInfo, ProgressBar progressBar, Activity ownerActivity, ImageView button, int type) {
            manager = updateManager;
            progressHit = hintView;
            info = updateInfo;
            bar = progressBar;
            activity = ownerActivity;
            downButton = button;
            mode = type;
        }

        @Override
        public void onClick(View view) {
            // A 300 ms alpha fade from 0 to 1 on the tapped view gives visual feedback for the
            // press.
            ObjectAnimator.ofFloat(view, View.ALPHA, 0.0f, 1.0f).setDuration(300L).start();
            // The percentage hint stays hidden until the first positive progress update.
            progressHit.setVisibility(View.GONE);
            String apkPath = PrefUtil.getString("apk", info.getUrl(), "");
            if (!TextUtils.isEmpty(apkPath) && new File(apkPath).exists()) {
                info.setDownloaded(true);
                bar.setProgress(100);
                int identifier = activity.getResources().getIdentifier("update_style_btn_install", "drawable", activity.getPackageName());
                downButton.setImageResource(identifier);
                downButton.setTag(apkPath);
            } else {
                int identifier;
                if (info.isDownloading()) {
                    info.setDownloaded(false);
                    identifier = activity.getResources().getIdentifier("update_style_btn_downing", "drawable", activity.getPackageName());
                } else {
                    Map<String, Object> updateMap1 = new HashMap<>();
                    updateMap1.put("flag", mode);
                    UmengNative.event("sdk_update_dialog_click_update", updateMap1);
                    info.setDownloaded(false);
                    identifier = activity.getResources().getIdentifier("update_style_btn_down", "drawable", activity.getPackageName());
                }
                downButton.setImageResource(identifier);
            }
            // Same install rule as UpdateButtonListener: the downloaded flag, or a full bar
            // together with a Downloader and a path in the tag.
            if ((bar.getProgress() == 100 && manager.downloadManager != null && downButton.getTag() != null) || info.isDownloaded()) {
                Map<String, Object> installMap = new HashMap<>();
                installMap.put("flag", mode);
                UmengNative.event("sdk_update_dialog_click_install", installMap);
                ApkUtil.install(activity, new File((String) downButton.getTag()));
                return;
            }
            // The button is disabled while downloading; ButtonDownloadListener re-enables it on
            // DONE or FAILED.
            downButton.setClickable(false);
            int identifier = activity.getResources().getIdentifier("update_style_btn_downing", "drawable", activity.getPackageName());
            downButton.setImageResource(identifier);
            bar.setProgress(0);
            bar.setVisibility(View.VISIBLE);
            if (info != null) {
                manager.downloadManager = Downloader.getInstance(activity);
                Downloader.Request request = new Downloader.Request(info.getUrl());
                request.setFileName(info.getFileName());
                request.setDescription(info.getDescription());
                request.setOverwrite(true);
                request.setShowNotification(false);
                long downloadId = manager.downloadManager.enqueue(request);
                info.setDownloadId(downloadId);
                manager.downloadManager.addListener(downloadId, new ButtonDownloadListener(this));
            }
        }
    }

    /**
     * Records info as the manager's current update and posts a ShowDialogTask after 1000 ms.
     * RetryCheckTask calls back here with show true.
     */
    final void scheduleDialog(Activity activity, UpdateInfo info, boolean show) {
        updateInfo = info;
        Scheduler.postDelayed(new ShowDialogTask(this, show, activity, info), 1000L);
    }

    /**
     * Builds the dialog from the host's layoutRes and finds every child by resource name
     * (update_style_content, _title, _txt, _progress, _progress_hit, _btn_down, _btn_cancel). The
     * layout must provide each of them with the cast type, since the calls below use them without
     * null checks.
     */
    final void showCustomDialog(final Activity activity, int layoutRes, final UpdateInfo info, final int mode) {
        RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(activity).inflate(layoutRes, null);
        // Kept as an int because the title image is placed ABOVE this content view by its id.
        int identifier = activity.getResources().getIdentifier("update_style_content", "id", activity.getPackageName());
        final LinearLayout linearLayout = (LinearLayout) relativeLayout.findViewById(identifier);
        ImageView imageView = (ImageView) relativeLayout.findViewById(activity.getResources().getIdentifier("update_style_title", "id", activity.getPackageName()));
        // Only the portrait branch uses this 60 dp title height.
        int titleHeight = DensityUtil.dip2px(activity, 60.0f);
        final Dialog dialog = new Dialog(activity, AppStyles.dialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int widthPixels = displayMetrics.widthPixels;
            int heightPixels = displayMetrics.heightPixels;
            int dialogSize = DensityUtil.dip2px(activity, 300.0f);
            LogUtil.d("UpdateManager", "divide width->" + dialogSize + ",widthPixels->" + widthPixels + ",heightPixels->" + heightPixels);
            // Landscape (wider than tall): the square's side is 300 dp in pixels, clamped to the
            // screen height. Example: 900 px on a 1080 px tall screen stays 900. The title then
            // gets ceil(900/5) = 180 px and the content 900 - 180 = 720 px.
            if (widthPixels > heightPixels) {
                if (dialogSize > heightPixels) {
                    dialogSize = heightPixels;
                }
                int landscapeTitleHeight = (int) Math.ceil(dialogSize / 5.0);
                int contentHeight = dialogSize - landscapeTitleHeight;
                RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(dialogSize, contentHeight);
                // The content is centred with a bottom margin equal to minus the title height,
                // which is -180 px in the example above.
                contentParams.bottomMargin = landscapeTitleHeight * (-1);
                contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                linearLayout.setLayoutParams(contentParams);
                LogUtil.d("UpdateManager", "width->" + dialogSize);
                LogUtil.d("UpdateManager", "th->" + landscapeTitleHeight);
                int titleInset = DensityUtil.dip2px(activity, 40.0f);
                // The title's width is the square's side less 40 dp on each side, and its -26 dp
                // bottom margin pulls it down to overlap the top of the content.
                RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(dialogSize - (titleInset * 2), landscapeTitleHeight);
                titleParams.bottomMargin = DensityUtil.dip2px(activity, -26.0f);
                titleParams.addRule(RelativeLayout.ABOVE, identifier);
                titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                imageView.setLayoutParams(titleParams);
            } else {
                // Portrait: the content spans the width less 20 dp on each side and is 300 dp
                // tall. The title spans the width less 60 dp on each side, is 60 dp tall and
                // overlaps the content by 22 dp.
                int contentMargin = DensityUtil.dip2px(activity, 20.0f);
                RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dialogSize);
                contentParams.rightMargin = contentMargin;
                contentParams.leftMargin = contentMargin;
                contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                linearLayout.setLayoutParams(contentParams);
                int titleMargin = DensityUtil.dip2px(activity, 60.0f);
                RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleHeight);
                titleParams.rightMargin = titleMargin;
                titleParams.leftMargin = titleMargin;
                titleParams.bottomMargin = DensityUtil.dip2px(activity, -22.0f);
                titleParams.addRule(RelativeLayout.ABOVE, identifier);
                titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                imageView.setLayoutParams(titleParams);
            }
        }
        // The root fills the dialog so its RelativeLayout rules centre the content. The window
        // itself is stretched to full screen after show() below.
        FrameLayout.LayoutParams contentViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentViewParams.gravity = Gravity.CENTER;
        dialog.setContentView(relativeLayout, contentViewParams);
        final TextView textView = (TextView) relativeLayout.findViewById(activity.getResources().getIdentifier("update_style_txt", "id", activity.getPackageName()));
        // Scrolling movement lets a long description scroll inside its text view.
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        String description = info.getDescription();
        String text;
        // An empty or null description leaves the layout's own text in place. The text is parsed
        // as HTML, so any markup in the description is rendered.
        if (!TextUtils.isEmpty(description)) {
            // ";" separated entries are shown as left-aligned lines
            if (description.contains(";")) {
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                // Example: "Fixes;Speed" becomes "Fixes<br>Speed", which Html.fromHtml below shows
                // as two lines.
                text = description.replaceAll(";", "<br>");
            } else {
                textView.setGravity(Gravity.CENTER);
                text = description;
            }
            textView.setText(Html.fromHtml(text));
        }
        final ProgressBar progressBar = (ProgressBar) relativeLayout.findViewById(activity.getResources().getIdentifier("update_style_progress", "id", activity.getPackageName()));
        final TextView progressHint = (TextView) relativeLayout.findViewById(activity.getResources().getIdentifier("update_style_progress_hit", "id", activity.getPackageName()));
        final ImageView downButton = (ImageView) relativeLayout.findViewById(activity.getResources().getIdentifier("update_style_btn_down", "id", activity.getPackageName()));
        ImageView cancelButton = (ImageView) relativeLayout.findViewById(activity.getResources().getIdentifier("update_style_btn_cancel", "id", activity.getPackageName()));
        // Sets the initial button state. A saved APK for this URL that still exists shows the
        // install drawable with a full bar and the path in the tag. Otherwise the downloading or
        // download drawable is picked from the info's flag.
        String apkPath = PrefUtil.getString("apk", info.getUrl(), "");
        if (!TextUtils.isEmpty(apkPath) && new File(apkPath).exists()) {
            progressBar.setProgress(100);
            info.setDownloaded(true);
            downButton.setImageResource(activity.getResources().getIdentifier("update_style_btn_install", "drawable", activity.getPackageName()));
            downButton.setTag(apkPath);
        } else {
            downButton.setImageResource(info.isDownloading() ? activity.getResources().getIdentifier("update_style_btn_downing", "drawable", activity.getPackageName()) : activity.getResources().getIdentifier("update_style_btn_down", "drawable", activity.getPackageName()));
            info.setDownloaded(false);
        }
        // Type 1: the bar is visible from the start, and the cancel button ends the process.
        if (mode == 1) {
            progressBar.setVisibility(View.VISIBLE);
            downButton.setOnClickListener(new DownloadClickListener(this, progressHint, info, progressBar, activity, downButton, mode));
            // Same exit path as CancelClickListener, plus the fade feedback.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ObjectAnimator.ofFloat(view, View.ALPHA, 0.0f, 1.0f).setDuration(300L).start();
                    if (info.isDownloading()) {
                        Map<String, Object> updateMap = new HashMap<>();
                        updateMap.put("flag", mode);
                        UmengNative.event("sdk_update_process_cancle", updateMap);
                    } else {
                        Map<String, Object> updateMap1 = new HashMap<>();
                        updateMap1.put("flag", mode);
                        UmengNative.event("sdk_update_dialog_click_cancle", updateMap1);
                    }
                    Downloader manager = UpdateManager.this.downloadManager;
                    if (manager != null) {
                        manager.cancel(info.getUrl());
                    }
                    activity.finish();
                    System.exit(0);
                }
            });
        } else if (mode == 2) {
            // Type 2: the bar and hint are hidden, and the cancel button only dismisses the
            // dialog.
            progressBar.setVisibility(View.GONE);
            progressHint.setVisibility(View.GONE);
            // Type-2 download button. It decides between install and download as
            // InstallClickListener does, then always dismisses the dialog at the end, so a
            // download continues behind the requested notification.
            downButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ObjectAnimator.ofFloat(view, View.ALPHA, 0.0f, 1.0f).setDuration(300L).start();
                    String savedApkPath = PrefUtil.getString("apk", info.getUrl(), "");
                    if (!TextUtils.isEmpty(savedApkPath) && new File(savedApkPath).exists()) {
                        downButton.setImageResource(activity.getResources().getIdentifier("update_style_btn_install", "drawable", activity.getPackageName()));
                        progressBar.setProgress(100);
                        info.setDownloaded(true);
                        downButton.setTag(savedApkPath);
                    } else {
                        // The update-click event is sent only when no download has reported
                        // progress yet.
                        if (!info.isDownloading()) {
                            Map<String, Object> updateMap = new HashMap<>();
                            updateMap.put("flag", mode);
                            UmengNative.event("sdk_update_dialog_click_update", updateMap);
                        }
                        downButton.setImageResource(info.isDownloading() ? activity.getResources().getIdentifier("update_style_btn_downing", "drawable", activity.getPackageName()) : activity.getResources().getIdentifier("update_style_btn_down", "drawable", activity.getPackageName()));
                        info.setDownloaded(false);
                    }
                    if (info != null) {
                        // The install branch relies on the tag set just above, since downloaded is
                        // true only when a saved path was found.
                        if (info.isDownloaded()) {
                            Map<String, Object> updateMap1 = new HashMap<>();
                            updateMap1.put("flag", mode);
                            UmengNative.event("sdk_update_dialog_click_install", updateMap1);
                            ApkUtil.install(activity, new File((String) downButton.getTag()));
                        } else {
                            Downloader.Request request = new Downloader.Request(info.getUrl());
                            request.setOverwrite(true);
                            request.setShowNotification(true);
                            request.setTitle(info.getTitle());
                            request.setVersion(info.getVersion());
                            request.setDescription(info.getDescription());
                            request.setFileName(info.getFileName());
                            UpdateManager.this.downloadManager = Downloader.getInstance(activity);
                            long downloadId = UpdateManager.this.downloadManager.enqueue(request);
                            info.setDownloadId(downloadId);
                            // This listener updates the bar and hint of the dismissed dialog and,
                            // like InstallDownloadListener, ignores failure.
                            UpdateManager.this.downloadManager.addListener(downloadId, new Downloader.Listener() {
                                @Override
                                public void onStatusChanged(DownloadInfo status) {
                                    int state = status.getState();
                                    if (state == DownloadInfo.STATE_START) {
                                        Map<String, Object> updateMap2 = new HashMap<>();
                                        updateMap2.put("flag", mode);
                                        UmengNative.event("sdk_update_process_start", updateMap2);
                                        return;
                                    }
                                    if (state == DownloadInfo.STATE_PROGRESS) {
                                        if (status.getProgress() > 0) {
                                            progressHint.setVisibility(View.VISIBLE);
                                            progressHint.setText(status.getProgress() + "%");
                                            progressBar.setProgress(status.getProgress());
                                            info.setDownloading(true);
                                            return;
                                        }
                                        return;
                                    }
                                    if (state != DownloadInfo.STATE_DONE) {
                                        return;
                                    }
                                    Map<String, Object> updateMap3 = new HashMap<>();
                                    updateMap3.put("flag", mode);
                                    UmengNative.event("sdk_update_process_end", updateMap3);
                                }
                            });
                        }
                    }
                    dialog.dismiss();
                }
            });
            // Type 2 swaps the cancel image for the later drawable. Its handler cancels any
            // started download and closes only the dialog.
            cancelButton.setImageResource(activity.getResources().getIdentifier("update_style_btn_later", "drawable", activity.getPackageName()));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ObjectAnimator.ofFloat(view, View.ALPHA, 0.0f, 1.0f).setDuration(300L).start();
                    if (info.isDownloading()) {
                        Map<String, Object> updateMap = new HashMap<>();
                        updateMap.put("flag", mode);
                        UmengNative.event("sdk_update_process_cancle", updateMap);
                    } else {
                        Map<String, Object> updateMap1 = new HashMap<>();
                        updateMap1.put("flag", mode);
                        UmengNative.event("sdk_update_dialog_click_cancle", updateMap1);
                    }
                    Downloader manager = UpdateManager.this.downloadManager;
                    if (manager != null) {
                        manager.cancel(info.getUrl());
                    }
                    dialog.dismiss();
                }
            });
        }
        // Sent for any mode, including values other than 1 and 2 passed on by ShowDialogTask. For
        // those values the dialog is shown with no click handlers set on its buttons.
        Map<String, Object> updateMap = new HashMap<>();
        updateMap.put("flag", mode);
        UmengNative.event("sdk_update_dialog_pop", updateMap);
        dialog.show();
        // Stretches the window to full screen after show(), so the MATCH_PARENT root covers it and
        // the centring rules apply relative to the whole display.
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(attributes);
    }

    /**
     * Entry point. The map goes to the UpdateInfo constructor, and show chooses display after
     * about 1 s (true) or about 4 s (false).
     */
    public void checkUpdate(HashMap<String, String> map, Activity activity, boolean show) {
        UpdateInfo info = new UpdateInfo(map);
        // A non-empty value stored under prefix_download/downloadId names WorkManager work to
        // cancel. The entry is then reset to empty, so each stored tag is cancelled once.
        String downloadTag = PrefUtil.getString("prefix_download", "downloadId", "");
        if (!TextUtils.isEmpty(downloadTag)) {
            WorkManager.getInstance(activity).cancelAllWorkByTag(downloadTag);
            PrefUtil.putString("prefix_download", "downloadId", "");
        }
        // Both the update type and the URL must be non-empty, or no dialog is scheduled. The
        // type's numeric value is checked later in ShowDialogTask.
        if (TextUtils.isEmpty(info.getUpdateType()) || TextUtils.isEmpty(info.getUrl())) {
            return;
        }
        scheduleDialog(activity, info, show);
    }
}
