package com.dalmelia.stm32.callbacks;

/**
 * UDP文件传输监听 (UdpFileTransfor)
 */
public interface IFileTransforListener {
    void onStart();

    /** percent 0–100 */
    void onProgress(int percent);

    /** 1006 check failed, 1007 robot silent */
    void onError(int code, String msg);

    void onSuccess();
}
