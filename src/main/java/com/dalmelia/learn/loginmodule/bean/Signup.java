package com.dalmelia.learn.loginmodule.bean;

public class Signup {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
