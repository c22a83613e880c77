package com.dalmelia.learn.loginmodule.bean;

public class Signup_en {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
