package com.dalmelia.apdemo.interfaced;

/**
 * 下载事件回调 (DownLoadTask)
 */
public interface DownloadEventCallback {
    void onStart();

    /** percent 0–100 */
    void onProgress(int progress);

    /** 4401 exception, 4402 CRC mismatch */
    void onError(int code);

    void onSuccess(String path);
}
