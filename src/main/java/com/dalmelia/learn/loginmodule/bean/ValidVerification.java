/*
 * An answer with a status code and a data block holding one int, is_expire.
 */
package com.dalmelia.learn.loginmodule.bean;

public class ValidVerification {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int is_expire;

        public int getIs_expire() {
            return is_expire;
        }
    }
}
