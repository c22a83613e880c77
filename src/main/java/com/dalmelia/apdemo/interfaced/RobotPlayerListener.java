/*
 * Callbacks a robot player reports through: playback from start (with total time) through
 * progress, pause, continue, stop and end, plus errors and file-transfer events.
 */
package com.dalmelia.apdemo.interfaced;

/**
 * 机器人播放器监听 (RobotMediaPlayer, RobotLivePlayer, UdpRobotLivePlayer)
 */
public interface RobotPlayerListener {
    void onStart(int totalTime);

    void onProgress(int currentTime);

    void onPause();

    void onContinue();

    void onStop();

    void onEnd();

    void onError(int errorType, String message);

    /** 文件开始上传 */
    void onTransforStart();

    /** 文件上传成功 */
    void onTransforSuccess();

    /** 机器人上没有该文件 */
    void onFileNotExist();
}
