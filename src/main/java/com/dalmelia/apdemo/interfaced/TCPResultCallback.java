package com.dalmelia.apdemo.interfaced;

/**
 * TCP数据回调
 */
public interface TCPResultCallback {
    /** A frame received from the robot. */
    void onSuccess(byte[] data);

    void onFailure(String error);
}
