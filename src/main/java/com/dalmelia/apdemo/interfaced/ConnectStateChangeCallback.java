package com.dalmelia.apdemo.interfaced;

import com.dalmelia.apdemo.util.LogMgr;

/**
 * 机器人连接状态回调
 */
public interface ConnectStateChangeCallback {
    /** 开始连接 */
    void onStartConnect();

    /** 连接成功 */
    void onSuccess(int code, String msg);

    /** 连接失败 (CallbackConfig.ON_FAILURE_*) */
    void onFailure(int code, String msg);

    /** 心跳数据 (payload of the robot's heartbeat reply) */
    void onKeepLive(byte[] data);

    /** 连接中断; a listener that does not care only logs it. */
    default void onDiscontinue(int reason) {
        LogMgr.d("ConnectStateChangeCallback onDiscontinue " + reason);
    }
}
