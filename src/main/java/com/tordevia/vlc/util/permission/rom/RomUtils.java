package com.tordevia.vlc.util.permission.rom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.dalmelia.apdemo.util.LogMgr;
import com.tordevia.vlc.R;

/**
 * Floating-window (overlay) permission: the check, and the request through the system settings page.
 */
public class RomUtils {

    /**
     * True when the app may show a floating window. Before Android 6 the permission is granted at install.
     */
    public static boolean checkPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * Asks the user to allow the floating window; "go to open" opens the system page where it is allowed.
     * Without an activity to show the question on, the page is opened at once.
     */
    public static void applyPermission(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (!(context instanceof Activity)) {
            openPermissionSettings(context);
            return;
        }
        new AlertDialog.Builder(context, R.style.DialogStyle)
                .setMessage(R.string.video_please_permission)
                .setCancelable(false)
                .setPositiveButton(R.string.video_go_to_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openPermissionSettings(context);
                    }
                })
                .setNegativeButton(R.string.video_not_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private static void openPermissionSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LogMgr.d("RomUtils cannot open the overlay permission page: " + e);
        }
    }
}
