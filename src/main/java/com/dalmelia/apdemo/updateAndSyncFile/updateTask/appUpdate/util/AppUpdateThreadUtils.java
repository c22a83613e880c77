/*
 * Thread that downloads the update APK named by an UpdateInfo with FileDownloader, shows progress
 * in a notification and installs the file when it is done. The constructor registers the status
 * listener and takes the file name from the last path segment of the APK URL. run then checks the
 * downloader's earlier record for that URL. A status 8 record is deleted and the download
 * restarted, a status 5 record goes straight to installation on the main thread, and anything else
 * starts or resumes a download. The listener ignores other URLs, drives the notification and
 * unregisters itself on completion or failure.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.domain.UpdateInfo;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;
import org.wlf.filedownloader.listener.OnDetectBigUrlFileListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.simple.OnSimpleFileDownloadStatusListener;

public class AppUpdateThreadUtils extends Thread {

    UpdateInfo updateInfo;
    String appName;
    Context context = null;
    /**
     * Static so cancelNotification works without an instance. It and notifyCode refer to the
     * notification of the most recently prepared download.
     */
    static NotificationManager mNotificationManager;
    Notification.Builder mBuilder;
    /**
     * Id of the current notification, taken from the clock in initNotification.
     */
    static int notifyCode;
    /**
     * Name of the APK inside the upgrade directory, e.g. a URL ending in /files/app-2.apk gives
     * app-2.apk.
     */
    String appfilename;

    /**
     * Posts onto the main looper so installing and finishing the activity run on the UI thread,
     * while update runs on this worker thread. The context must be an Activity for the cast to
     * hold.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                UpdateAppDownLoadUtils.installApk(context, appfilename);
                ((Activity) context).finish();
            }
        }
    };

    public AppUpdateThreadUtils(Context context, UpdateInfo updateInfo) {
        //注册下载状态监听
        FileDownloader.registerDownloadStatusListener(mOnFileDownloadStatusListener);
        this.updateInfo = updateInfo;
        this.context = context;

        try {
            String packageName = context.getPackageName();
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(packageName, 0);

            // 从string.xml中获取应用程序名称
            Resources resources = context.getResources();
            String url = updateInfo.getApk_url();
            LogMgr.d(">>>> update url = " + url);

            appfilename = url.substring(url.lastIndexOf("/") + 1);

            LogMgr.d(">>>> update appfilename = " + appfilename);
            // If the package is not found, appName stays null. Any other exception sets it to an
            // empty string, and the notification title uses that value.
            appName = resources.getString(pinfo.applicationInfo.labelRes);
            LogMgr.d(">>>> update appName = " + appName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            appName = "";
            e.printStackTrace();
        }

    }

    @Override
    public void run() {
        super.run();
        update();
    }

    private void update() {
        // Downloads go into the upgrade directory of the shared async task's context, the same
        // directory installApk later reads from.
        String mSavePath = PathUtils.getAppUpgradeDir(ScanQRAsyncTask.getAsyncTask().mContext);
        LogMgr.d("----下载路径---" + updateInfo.getApk_url());
        final String loadPath = updateInfo.getApk_url();
        // Looks up any earlier record for this URL to choose between restarting, installing and a
        // fresh download.
        DownloadFileInfo downloadFileInfo = FileDownloader.getDownloadFile(loadPath);

        // The download restarts only after the old record is deleted successfully. If the deletion
        // fails, nothing is started.
        if (downloadFileInfo != null && downloadFileInfo.getStatus() == 8) {
            LogMgr.d("----下载路径--1-" + downloadFileInfo.toString());
            FileDownloader.delete(loadPath, false, new OnDeleteDownloadFileListener() {
                @Override
                public void onDeleteDownloadFilePrepared(DownloadFileInfo downloadFileInfo) {
                }

                @Override
                public void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileInfo) {
                    // 删除旧记录后重新下载
                    startDownLoad(loadPath, mSavePath);
                }

                @Override
                public void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo, DeleteDownloadFileFailReason failReason) {
                }

            });
        } else if (downloadFileInfo != null && downloadFileInfo.getStatus() == 5) {
            // The existing file is installed from the main thread instead of being downloaded
            // again.
            handler.sendEmptyMessage(1);
            LogMgr.d("----下载路径--2-" + downloadFileInfo.getStatus());
        } else {
            // Reached when there is no record, or the record has any other status.
            startDownLoad(loadPath, mSavePath);
        }

    }

    private void startDownLoad(final String loadPath, final String mSavePath) {
        // Detection separates a new file, which is created and started in the save directory, from
        // an existing record, which is resumed.
        FileDownloader.detect(loadPath, new OnDetectBigUrlFileListener() {
            @Override
            public void onDetectNewDownloadFile(String url, String fileName, String saveDir, long fileSize) {
                FileDownloader.createAndStart(loadPath, mSavePath, null);
            }

            //继续上次的下载
            @Override
            public void onDetectUrlFileExist(String url) {
                FileDownloader.start(url);
            }

            @Override
            public void onDetectUrlFileFailed(String url, DetectBigUrlFileFailReason failReason) {
                // A detection failure only unregisters the listener; the task is not ended on this
                // path.
                FileDownloader.unregisterDownloadStatusListener(mOnFileDownloadStatusListener);
            }
        });
    }


    /**
     * 监听下载状态
     */
    private OnFileDownloadStatusListener mOnFileDownloadStatusListener = new OnSimpleFileDownloadStatusListener() {
        @Override
        public void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo) {
            LogMgr.d("down-Url-0->" + downloadFileInfo.getUrl() + "-->" + downloadFileInfo.getStatus());
        }

        @Override
        public void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo) {
            LogMgr.d("down-Url-1->" + downloadFileInfo.getUrl() + "-->" + downloadFileInfo.getStatus());
        }

        @Override
        public void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo) {
            // The listener is registered with FileDownloader itself, so events for other URLs
            // return early.
            if (!updateInfo.getApk_url().equals(downloadFileInfo.getUrl())) return; // another url's download
            // The notification is built once the download is prepared, and initNotification also
            // finishes the activity.
            initNotification();
            LogMgr.d("down-Url-2->" + downloadFileInfo.getUrl() + "-->" + downloadFileInfo.getStatus());
        }

        @Override
        public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed, long remainingTime) {
            if (!updateInfo.getApk_url().equals(downloadFileInfo.getUrl())) return; // another url's download
            int progress = getDownLoadProgress(downloadFileInfo);
            setProgress(progress);
            LogMgr.d("down-Url-3->" + progress + "-->" + downloadFileInfo.getStatus());
        }

        @Override
        public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
            // Completion clears the notification and detaches the listener, then installs
            // appfilename from the upgrade directory.
            if (!updateInfo.getApk_url().equals(downloadFileInfo.getUrl())) return; // another url's download

            cancelNotification();

            //注销下载状态监听
            FileDownloader.unregisterDownloadStatusListener(mOnFileDownloadStatusListener);
            UpdateAppDownLoadUtils.installApk(context, appfilename);

        }

        @Override
        public void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo, FileDownloadStatusFailReason failReason) {
            super.onFileDownloadStatusFailed(url, downloadFileInfo, failReason);
            // Failure events carry the URL as their own argument, which is compared here instead
            // of downloadFileInfo's URL.
            if (!updateInfo.getApk_url().equals(url)) return;
            cancelNotification();
            FileDownloader.unregisterDownloadStatusListener(mOnFileDownloadStatusListener);
            // Unlike completion, a failed download ends the task here.
            TaskManager.getTaskManager().endTask();
        }

    };


    /**
     * Cancels any previous notification, picks a new id and builds the progress notification. The
     * notification is first posted by setProgress, not here.
     */
    private void initNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(notifyCode);
        }
        // The millisecond clock cast to int gives the id. The same id goes into the delete intent
        // so the receiver can read it.
        notifyCode = (int) System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setClass(context, NotificationReceiver.class);
        intent.putExtra("id", notifyCode);
        intent.setAction("del_action");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the receiver sees the latest id.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder = new Notification.Builder(context);
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels apply from Android O on, so the builder gets a fixed channel id
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "com.dalmelia.notifacation";

            mBuilder.setChannelId(id);
        }

        mBuilder.setContentTitle(appName)//标题
                .setContentText(context.getResources().getString(Utils.getResourceIdByName("R.string.text_update_lib_down_ing")))//文本内容
                .setWhen(System.currentTimeMillis())//系统时间
                .setOngoing(true)//常驻通知
                .setProgress(100, 0, false)//显示进度条
                .setDeleteIntent(deletePendingIntent)//设置通知的删除监听事件
                .setSmallIcon(Utils.getResourceIdByName("R.drawable.update_lib_ic_launcher"));
        ((Activity) context).finish();
    }

    public static void cancelNotification() {
        // Clearing the manager makes a repeated call do nothing.
        if (mNotificationManager != null) {
            mNotificationManager.cancel(notifyCode);
            mNotificationManager = null;
        }
    }

    /**
     * 不断设置进度条
     */
    private void setProgress(int progress) {
        // mBuilder is only set once the download is prepared, so progress reported before that is
        // logged instead of shown.
        if (mBuilder != null) {
            mBuilder.setProgress(100, progress, false);
            mBuilder.setContentText(context.getResources().getString(Utils.getResourceIdByName("R.string.text_update_lib_down_ing")) + progress + "%");
            mNotificationManager.notify(notifyCode, mBuilder.build());
        } else {
            LogMgr.d("app 升级出现异常->");
        }
    }

    public static int getDownLoadProgress(DownloadFileInfo downloadFileInfo) {
        // Both sizes are converted to megabytes, so the units cancel. For example, 5 MB of 20 MB
        // gives 0.25 × 100 = 25, and the int cast truncates, so 99.9 shows as 99.
        double downloadedSize = downloadFileInfo.getDownloadedSizeLong() / 1024f / 1024;
        double fileSize = downloadFileInfo.getFileSizeLong() / 1024f / 1024;
        //返回下载的百分比进度
        return (int) (downloadedSize / fileSize * 100);
    }
}
