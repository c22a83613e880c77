package com.dalmelia.learn.loginmodule.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.R;

/**
 * 自定义吐司
 */

public class Utils {

    /**
     * 显示一个短时间的Toast.
     *
     * @param context Context
     * @param message Toast中显示的信息
     */
    public static void showToast(Context context, String message) {
        // Uses the short duration, which cancels the toast after 1 second.
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * 显示一个Toast.
     *
     * @param context  Context
     * @param message  Toast中显示的信息
     * @param duration 时间限制只能是Toast.LENGTH_SHORT 或 Toast.LENGTH_LONG
     */
    public static void showToast(Context context, String message, int duration) {
        // Off the main thread, the call is posted to the main thread so that the Handler and
        // Toast below are created there.
        boolean handlerUsed = false;
        String threadName = Thread.currentThread().getName();
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    showToast(context, message, duration);
                }
            });
            return;
        }
        Handler handler = new Handler();
        // The toast uses the custom lm_toast layout, which must contain a TextView with id
        // tv_message.
        View contentView = LayoutInflater.from(context).inflate(R.layout.lm_toast, null);
        TextView tvMsg = (TextView) contentView.findViewById(R.id.tv_message);
        tvMsg.setText(message);
        Toast toast = new Toast(context);
        toast.setView(contentView);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        if (handlerUsed) {
            Looper.loop();
        }
        // The toast is cancelled after 1 s for LENGTH_SHORT and after 2 s for any other duration.
        long delay = 1000L;
        if (duration != Toast.LENGTH_SHORT) {
            delay = 2000L;
        }
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                toast.cancel();
            }
        }, delay);
    }
}
