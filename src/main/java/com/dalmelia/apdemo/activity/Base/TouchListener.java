/*
 * Package-level touch callback, the type of BaseFragment's default listener.
 */
package com.dalmelia.apdemo.activity.Base;

import android.view.MotionEvent;

public interface TouchListener {
    public void onTouchEvent(MotionEvent event);
}
