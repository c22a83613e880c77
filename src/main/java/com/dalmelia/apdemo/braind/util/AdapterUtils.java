/*
 * Strips the first character from an id string to get a type string, returning an empty string for
 * null, empty or one-character input.
 */
package com.dalmelia.apdemo.braind.util;

import android.text.TextUtils;

/**
 * @Description 匹配机器人type用
 *
 *              去掉upid的首个字符，得到机器人type
 */
public class AdapterUtils {
	
	public AdapterUtils(){};
	
	public static String getRobotType(String upid){
		if(TextUtils.isEmpty(upid)||upid.length()<2) return "";
		else return upid.substring(1, upid.length());
	}


}
