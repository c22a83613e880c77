/*
 * Installs a downloaded update APK, found by file name in the app upgrade directory, by handing it
 * to ApkUtils.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.util;

import android.content.Context;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.domain.UpdateInfo;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.util.ApkUtils;
import com.dalmelia.apdemo.util.LogMgr;

import java.io.File;

/**
 * 安装下载好的更新apk
 */
public class UpdateAppDownLoadUtils {
    public static final String TAG = "UpdateAppDownLoadUtils";
    private File apkFile;
    private UpdateInfo updateInfo;
    private String appName;
    private String apkName;
    private boolean installApk;
    boolean isFinished;
    Context context;

    /**
     * 安装app,
     */
    public static void installApk(Context context,String fileName) {
        // The directory comes from the shared async task's context rather than the passed one,
        // which matches where AppUpdateThreadUtils saves downloads.
        String appDownLoadPath = PathUtils.getAppUpgradeDir(ScanQRAsyncTask.getAsyncTask().mContext);
        File apkFile = new File(appDownLoadPath,fileName);
        // A missing file returns silently, with nothing installed or reported.
        if (!apkFile.exists()) {
            return;
        }
        LogMgr.d(" fileprovider = " + ScanQRAsyncTask.getAsyncTask().mContext.getPackageName() +
                ".fileprovider apkfile = " + apkFile.getAbsolutePath());
        ApkUtils.installAPk(context,  apkFile);

    }
}
