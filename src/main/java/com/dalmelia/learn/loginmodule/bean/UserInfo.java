/*
 * User profile answer: a status code and a data block of profile fields. DataBean must also be
 * Serializable, because serializing a UserInfo whose data is set writes the DataBean too.
 */
package com.dalmelia.learn.loginmodule.bean;

import java.io.Serializable;

public class UserInfo implements Serializable {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    /**
     * Setters exist for the true name, nickname, e-mail, second mobile, sex and birthday. Mobile
     * and avatar can only be read. sex is an int and stays 0 unless it is set.
     */
    public static class DataBean implements Serializable {
        private String true_name;
        private String nickname;
        private String email;
        private String mobile;
        private String mobile_2;
        private int sex;
        private String birthday;
        private String avatar;

        public String getTrue_name() {
            return true_name;
        }

        public void setTrue_name(String true_name) {
            this.true_name = true_name;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getMobile() {
            return mobile;
        }

        public String getMobile_2() {
            return mobile_2;
        }

        public void setMobile_2(String mobile_2) {
            this.mobile_2 = mobile_2;
        }

        public int getSex() {
            return sex;
        }

        public void setSex(int sex) {
            this.sex = sex;
        }

        public String getBirthday() {
            return birthday;
        }

        public void setBirthday(String birthday) {
            this.birthday = birthday;
        }

        public String getAvatar() {
            return avatar;
        }
    }
}
