/*
 * Playback states a robot player can be in, from playing to idle.
 */
package com.dalmelia.apdemo.enums;

/**
 * 播放器状态
 */
public enum RobotPlayerStateEnum {
    STATE_PLAY,
    STATE_PAUSE,
    STATE_STOP,
    STSTE_IDLE
}
