/*
 * Encodes bytes to Base64 on a single line, without the line breaks the DEFAULT flag adds.
 */
package com.dalmelia.learn.loginmodule.userdata;

import android.util.Base64;

/**
 * 用户信息文本的Base64编码
 */
public class Base64Encoder {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
