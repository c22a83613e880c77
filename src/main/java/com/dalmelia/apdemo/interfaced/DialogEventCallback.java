package com.dalmelia.apdemo.interfaced;

/**
 * 对话框事件回调
 */
public interface DialogEventCallback {
    /** The user declined to reconnect the robot. */
    void onCancelReconnect();
}
