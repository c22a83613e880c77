package com.dalmelia.apdemo.interfaced;

/**
 * TCP连接状态监听 (TCPAsyncTask.setTCPConnectState): gets the connect progress messages as text.
 */
public interface MessageUpdateTest {
    void updateData(String msg);
}
