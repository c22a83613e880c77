/*
 * Shows one floating prompt window over other apps through the WindowManager, using a single
 * shared instance. openWindow inflates the prompt layout, picks a window type from the overlay
 * permission and adds the view; updateLocation moves it and swaps its text; closeWindow removes
 * it. The isShown flag, view, params and window manager are shared by all three, so closeWindow
 * and updateLocation act only after openWindow has added a view. Texts are passed as resource
 * names and resolved through Utils.getResourceIdByName.
 */
package com.dalmelia.apdemo.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.dalmelia.apdemo.util.Utils;

public class ConnectWindowUtils {

    private WindowManager mWindowManager;
    private LayoutParams params;
    private Context mContext;
    private TextView message;
    /**
     * True between a successful addView and removeView; it blocks a second addView of the prompt
     * view.
     */
    boolean isShown;
    private int[] windowInfo;
    private View view;
    static ConnectWindowUtils connectWindowUtils;

    /**
     * Created lazily on the first call; every caller after that gets the same instance and its
     * window state.
     */
    public static ConnectWindowUtils getInstance() {
        if (connectWindowUtils == null) {
            connectWindowUtils = new ConnectWindowUtils();
        }
        return connectWindowUtils;
    }

    /**
     * messageId is a resource name such as "R.string.x", not a numeric id. A call while the window
     * is already shown returns without changing the position or text.
     */
    public void openWindow(Context context, String messageId, int gravity, int x,
                           int y) {
        windowInfo = Utils.getWindowInfo(context);
        String newMessage = messageId;
        if (isShown) {
            return;
        }
        isShown = true;
        view = LayoutInflater.from(context).inflate(Utils.getResourceIdByName("R.layout.scan_6_prompt_view"), null);
        this.message = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_window_message"));
        // The application context is kept so the stored window manager does not hold on to the
        // caller's context.
        mContext = context.getApplicationContext();
        mWindowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);

        // With SYSTEM_ALERT_WINDOW granted a phone-level window is used; otherwise a toast window
        // type is used.
        PackageManager pkgMgr = context.getPackageManager();
        boolean sysAlertPermission = pkgMgr.checkPermission(
                "android.permission.SYSTEM_ALERT_WINDOW",
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        params = new LayoutParams();
        if (sysAlertPermission) {
            params.type = LayoutParams.TYPE_PHONE;
        } else {
            params.type = LayoutParams.TYPE_TOAST;
        }

        // Not focusable and not touch-modal, so key input stays with the app underneath and
        // touches outside the prompt pass through to it.
        params.flags = LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.WRAP_CONTENT;
        // When x and y are both 0 the params keep their default offsets, so only gravity places
        // the window.
        if (x != 0 || y != 0) {
            params.x = x;
            params.y = y;
        }
        params.format = PixelFormat.RGBA_8888;
        params.gravity = gravity;

        mWindowManager.addView(view, params);
        // The text is set after addView; the layout's own text shows when the lookup finds no
        // message view.
        if (message != null) {
            message.setText(Utils.getResourceIdByName(newMessage));
        }

    }

    /**
     * Sets the phone window type only on newly created params; otherwise the type openWindow chose
     * is kept. Relayout happens only while a view is shown and a window manager exists; a null
     * message keeps the current text.
     */
    public void updateLocation(String message,int gravity,int x,int y) {
        if (params == null) {
            params = new LayoutParams();
            params.type = LayoutParams.TYPE_PHONE;
        }
        params.flags = LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.RGBA_8888;
        params.x = x;
        params.y = y;
        params.gravity = gravity;

        if (view != null && mWindowManager != null && isShown) {
            mWindowManager.updateViewLayout(view, params);
        }
        if (message != null && this.message != null) {
            this.message.setText(Utils.getResourceIdByName(message));
        }
    }
    /**
     * 關閉悬浮窗
     */
    public void closeWindow() {
        // If no window manager exists, isShown stays true and nothing is removed. The params are
        // kept, so a later updateLocation reuses the window type.
        if (this.view != null && isShown) {
            if (this.mWindowManager != null) {
                mWindowManager.removeView(this.view);
                isShown = false;
            }
        }
    }

}
