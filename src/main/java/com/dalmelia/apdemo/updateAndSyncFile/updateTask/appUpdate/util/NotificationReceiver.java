/*
 * Receiver for the download notification's delete intent. It reads the id extra, which defaults to
 * -1, and only logs whether an id was present.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
    public NotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("dbglog","进入监听");
        int id = intent.getIntExtra("id",-1);
        if(id != -1){
            Log.e("dbglog","进入关闭事件");
        }
    }
}
