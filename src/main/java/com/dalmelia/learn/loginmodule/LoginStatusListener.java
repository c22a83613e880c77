package com.dalmelia.learn.loginmodule;

/**
 * 登录接口
 */
public interface LoginStatusListener {
    //登录状态回调
    void logStatus(int i);
}
