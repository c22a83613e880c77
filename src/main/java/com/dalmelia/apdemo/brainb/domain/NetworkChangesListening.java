package com.dalmelia.apdemo.brainb.domain;

/**
 * These are network state callbacks. The hotspot fragment registers one through DalmeliaService.
 */
public interface NetworkChangesListening {
    //连接到了网络
    void connectNetwork();
    //断网了
    void offNetwork();
}
