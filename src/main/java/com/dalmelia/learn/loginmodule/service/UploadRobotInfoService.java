/*
 * On each start, records the robot type and SN passed as the "robot" and "sn" extras against the
 * logged-in user in a local SQLite store, adding a row only if that user, type and SN are not
 * already there, then stops itself for that start.
 */
package com.dalmelia.learn.loginmodule.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.MySqliteUtils;

/**
 * 记录登录用户连接过的机器人（类型和SN），同一用户的同一机器人只记录一次
 */
public class UploadRobotInfoService extends Service {
    private static final String TAG = "UploadRobotInfoService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String robotType = intent.getStringExtra("robot");
            String snCode = intent.getStringExtra("sn");
            UserData.LoginData loginData = UserData.getLoginData(this);
            // Nothing is stored when either extra is missing or the saved token is empty.
            if (robotType != null && snCode != null && !loginData.strToken.isEmpty()) {
                MySqliteUtils store = new MySqliteUtils(this);
                if (!store.checkRepeat(snCode, robotType, loginData.strUserId)) {
                    store.add(robotType, snCode, loginData.strUserId);
                    Log.i(TAG, "robot " + robotType + " " + snCode + " recorded for user " + loginData.strUserId);
                }
                store.close();
            }
        }
        // Reached for every start, including ignored ones; stopSelf(startId) only stops the
        // service if no newer start has arrived, and START_NOT_STICKY keeps the system from
        // restarting it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
