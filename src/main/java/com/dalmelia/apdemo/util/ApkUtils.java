/*
 * Opens the system package installer on an APK file, or only logs when the file is null or
 * missing.
 */
package com.dalmelia.apdemo.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 安装APK
 */
public class ApkUtils {

    /** Opens the system installer on the apk; from Android 7 through the app's file provider "<package>.fileprovider". */
    public static void installAPk(Context context, File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            LogMgr.e("installAPk: no file " + apkFile);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the context may be a non-activity one, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // configured for that provider.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
            // Without this grant the installer cannot read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
