/*
 * Holds a name together with its pinyin and English forms. The fields are public and the accessors
 * read and write the same values.
 */
package com.dalmelia.learn.loginmodule.bean;

/**
 * 拼音 字符串和 国家名称类
 */

public class Country {

    public String mName;
    public String mPinYin;
    public String mEnglish;

    public Country(String name, String pinYin, String english) {
        this.mName = name;
        this.mPinYin = pinYin;
        this.mEnglish = english;
    }

    public Country() {
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getPinYin() {
        return mPinYin;
    }

    public void setPinYin(String mPinYin) {
        this.mPinYin = mPinYin;
    }

    public String getEnglish() {
        return mEnglish;
    }

    public void setEnglish(String mEnglish) {
        this.mEnglish = mEnglish;
    }

    /**
     * Returns only mName, or null if it was never set, so printing an instance shows just the name
     * and not the pinyin or English forms.
     */
    public String toString() {
        return mName;
    }
}
