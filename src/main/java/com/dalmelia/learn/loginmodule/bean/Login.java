/*
 * The login answer: a status code and message, the user's id and token, and a data block that
 * holds the nickname. These classes have getters only and set nothing themselves.
 */
package com.dalmelia.learn.loginmodule.bean;

public class Login {
    private int code;
    private String msg;
    private int user_id;
    private String token;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public int getUser_id() {
        return user_id;
    }

    public String getToken() {
        return token;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String nick_name;

        public String getNick_name() {
            return nick_name;
        }
    }
}
