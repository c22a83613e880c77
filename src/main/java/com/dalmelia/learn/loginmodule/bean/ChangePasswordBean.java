package com.dalmelia.learn.loginmodule.bean;

/** A server answer: its code and message. */
public class ChangePasswordBean {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
