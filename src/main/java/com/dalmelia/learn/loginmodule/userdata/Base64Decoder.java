/*
 * Decodes Base64 to UTF-8 text: null or empty input gives "", and input that is not valid Base64
 * is returned unchanged.
 */
package com.dalmelia.learn.loginmodule.userdata;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * 服务器返回的Base64用户信息解码成UTF-8文本
 */
public class Base64Decoder {
    public static String decode(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        try {
            return new String(Base64.decode(str, Base64.DEFAULT), Charset.forName("UTF-8"));
        } catch (IllegalArgumentException e) {
            return str;
        }
    }
}
