/*
 * Reacts to system broadcasts for the locale change, screen on, screen off and device unlock. A
 * locale change is handled whether or not the app is in the foreground: it updates the JSON file
 * name for the connected robot and, with a network, asks the server for update info. The screen
 * events only act while the app is in the foreground. They set the shared GlobalConfig flags
 * IS_SCREEN_OFF and IS_CARRY_OUT_OFF, and either start an offline reconnect through
 * ScanQRAsyncTask or close the dialog activity and the QR scan.
 */
package com.dalmelia.apdemo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.DownLoadPath;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.ServiceCtrl;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.ServiceUtils;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.util.WIFIUtil;

public class ScreenBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: 前后台广播接收器");
        String action = intent.getAction();
        // The locale check runs before the foreground test, so a language change is applied even
        // while the app is in the background.
        if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
            changeLang(context);
        }
        // Every remaining action is ignored unless the app is in the foreground.
        if (!Utils.isAppOnForeground(context)) {
            return;
        }

        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            LogMgr.d("开屏");
            // Screen on and unlock both set IS_SCREEN_OFF to true, and screen off sets it to
            // false. Code that reads the flag depends on this exact mapping.
            GlobalConfig.IS_SCREEN_OFF = true;
            reconnect(context);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            LogMgr.d("锁屏");
            GlobalConfig.IS_SCREEN_OFF = false;
            // Clearing IS_CARRY_OUT_OFF here lets the next screen-on or unlock get past the early
            // return in reconnect and call offLineConnect.
            GlobalConfig.IS_CARRY_OUT_OFF = false;
            ActivityUtils.sendBroadCast(context, ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY, null);
            ScanQRAsyncTask.getAsyncTask().closeScan();
            LogMgr.d("GlobalConfig.IS_SCREEN_OFF:"+GlobalConfig.IS_SCREEN_OFF);
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            LogMgr.d("解锁");
            GlobalConfig.IS_SCREEN_OFF = true;
            reconnect(context);
        }
    }

    private void reconnect(Context context) {
        // While IS_CARRY_OUT_OFF is true, no reconnect is attempted and IS_SCREEN_OFF is left
        // unchanged.
        if (GlobalConfig.IS_CARRY_OUT_OFF) {
            LogMgr.d("GlobalConfig.IS_CARRY_OUT_OFF:"+GlobalConfig.IS_CARRY_OUT_OFF);
            return;
        } else {
            GlobalConfig.IS_SCREEN_OFF = true;
        }
        ScanQRAsyncTask.getAsyncTask().offLineConnect(context);
    }


    /**
     * 切换语言
     * @param context
     */
    private void changeLang(final Context context) {
        // The language is read once, before the network check, and the asynchronous callback
        // reuses that value.
        final String lang = ServiceCtrl.getLang(context);
        LogMgr.d("切换语言"+lang);
        // The network result comes back through the Comparable argument of compareTo. Its return
        // value is always 0 and carries no meaning.
        WIFIUtil.isNetWorkAvailableOfGet(new Comparable<Boolean>() {
            @Override
            public int compareTo(@NonNull Boolean aBoolean) {
                Boolean isNetWorkAvailable = aBoolean;
                int ConnectRobotType = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
                // Only robots that isBranDRobot accepts get a file name. For any other robot type
                // the callback does nothing.
                if (RobotClass.isBranDRobot(ConnectRobotType)) {
                    String  robotType = RobotEnum.getRobotType(ConnectRobotType).getName();
                    String  brainDmediaVersion = ScanQRAsyncTask.getAsyncTask().getBrainDMediaVersion(context);
                    if (!isNetWorkAvailable) {
                        //无网络
                        if (!TextUtils.isEmpty(brainDmediaVersion)) {
                            // A version of "0" becomes "1" in both branches. parseInt throws
                            // NumberFormatException on non-numeric text. Without network, a null
                            // or empty version leaves the file name unset.
                            if (Integer.parseInt(brainDmediaVersion) == 0) {
                                brainDmediaVersion = "1";
                            }
                            // Robot type and language are lowercased first. For example, version
                            // "0" produces the call setJsonFileName(context, type, lang, "1").
                            DownLoadPath.setJsonFileName(context, robotType.toLowerCase(), lang.toLowerCase(), brainDmediaVersion);
                        }
                    } else {
                        //有网络
                        if (TextUtils.isEmpty(brainDmediaVersion) || Integer.parseInt(brainDmediaVersion) == 0) {
                            brainDmediaVersion = "1";
                        }
                        DownLoadPath.setJsonFileName(context, robotType.toLowerCase(), lang.toLowerCase(), brainDmediaVersion);
                        // Update info is requested only after the file name has been set, and only
                        // when the network is available.
                        ServiceUtils.getServiceUpdateInfo(context, null);
                    }
                    return 0;
                }
                return 0;
            }
        });
    }
}
