/*
 * Watches an activity's window for layout changes and reports the estimated soft-keyboard height
 * through threeExtensionContext.Instance().NotifyFlash with the tag "SoftKey". The height is the
 * decor view's height minus the height of the visible display frame. It is sent only when it
 * differs from the last value seen.
 */
package com.dalmelia.apdemo.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dalmelia.ane.threeExtensionContext;

public class SoftKeyboardUtil {

    public static boolean bSoftKeyInited = false;

    public static void observeSoftKeyboard(final Activity activity) {
        final View decorView = activity.getWindow().getDecorView();
        if (decorView == null) {
            threeExtensionContext.Instance().NotifyFlash("SoftKey","decorView is null");
            return;
        }

        // Each call adds another layout listener, and this flag is not checked, so calling twice
        // reports every change twice.
        bSoftKeyInited = true;

        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starting at -1 makes the first layout report a value.
            int previousKeyboardHeight = -1;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);

                int displayHeight = r.bottom - r.top;
                int height = decorView.getHeight();
                // Example: a decor height of 1920 with a visible frame from 0 to 1200 reports 720.
                // With no keyboard but a frame from 63 to 1920, the result is 63, not 0.
                int keyboardHeight = height - displayHeight;
                if (previousKeyboardHeight != keyboardHeight) {
                    double displayHeightPercentage = (double) displayHeight / height;
                    boolean hide = true; // 隐藏键盘
                    if (displayHeightPercentage > 0.80) {
                        hide = false; // 显示键盘
                    } else if (displayHeightPercentage == 0.80) {
                        hide = true; // 隐藏键盘
                    }else{
                        hide = true;
                    }

                    // 将键盘高度通知出去
                    threeExtensionContext.Instance().NotifyFlash("SoftKey","" + keyboardHeight);
                }
                previousKeyboardHeight = keyboardHeight;
            }
        });

    }
}
