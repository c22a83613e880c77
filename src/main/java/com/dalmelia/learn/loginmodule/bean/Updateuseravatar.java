/*
 * The avatar update's answer: a status code, a message and a data block with one avatar string.
 */
package com.dalmelia.learn.loginmodule.bean;

public class Updateuseravatar {
    private int code;
    private String msg;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String avatar;

        public String getAvatar() {
            return avatar;
        }
    }
}
