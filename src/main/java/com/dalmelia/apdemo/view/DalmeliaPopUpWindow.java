/*
 * A PopupWindow that dismisses itself after a given delay. The timed showAtLocation shows the
 * window, then posts message 0 to a handler, whose only job is to call dismiss when that message
 * arrives. The constructors pass straight to PopupWindow.
 */
package com.dalmelia.apdemo.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

public class DalmeliaPopUpWindow extends PopupWindow {

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * creates the popup, normally the UI thread, and dismiss runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                dismiss();
            }
        }
    };

    public DalmeliaPopUpWindow(Context context) {
        super(context);
    }

    public DalmeliaPopUpWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DalmeliaPopUpWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DalmeliaPopUpWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public DalmeliaPopUpWindow() {
        super();
    }

    public DalmeliaPopUpWindow(View contentView) {
        super(contentView);
    }

    public DalmeliaPopUpWindow(int width, int height) {
        super(width, height);
    }

    public DalmeliaPopUpWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public DalmeliaPopUpWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }


    /**
     * @param time    显示多久后消失
     */
    public void showAtLocation(View parent, int gravity, int x, int y,long time) {
        super.showAtLocation(parent,gravity,x,y);
        // Clears any pending dismiss first, so showing again restarts the countdown. For example,
        // calling with 3000 and then with 1000 a second later dismisses one second after the
        // second call.
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0,time);
    }
}
