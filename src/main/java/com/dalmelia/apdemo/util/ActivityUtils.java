/*
 * Sends an app-local broadcast for a given action, optionally carrying a Bundle of extras, and
 * delivers it synchronously.
 */
package com.dalmelia.apdemo.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 跳转 传值 类
 */
public class ActivityUtils {

    /**
     * 发送本地广播，可附带参数（同步发送）
     */
    public static void sendBroadCast(Context context, String ACTION, Bundle bundle) {
        Intent intent = new Intent(ACTION);
        LocalBroadcastManager lm = LocalBroadcastManager.getInstance(context);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // sendBroadcastSync runs the matching receivers before it returns, so the caller waits for
        // them.
        lm.sendBroadcastSync(intent);
    }
}
