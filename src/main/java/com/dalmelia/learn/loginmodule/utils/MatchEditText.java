/*
 * Regex checks for login input: an 11-digit mobile number, a loose digits-only number, an email
 * address and a password. Each test* wrapper creates the static instance on first use and then
 * calls the matching check* method. All checks go through regexMatch, which needs the whole string
 * to match.
 */
package com.dalmelia.learn.loginmodule.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchEditText {
	private static MatchEditText mMatchEditText = null;
	
	public static boolean testPassward(String one){
	    if (mMatchEditText==null) {
	        mMatchEditText=new MatchEditText();
	    }
	    return checkPassword(one);
	}

	public static boolean testPhoneNumber(String one){
	    if (mMatchEditText==null) {
	        mMatchEditText=new MatchEditText();
	    }
	    return checkMobile(one);
	}
	
	public static boolean testEmailFormat(String one){
	    if (mMatchEditText==null) {
	        mMatchEditText=new MatchEditText();
	    }
	    return checkEmail(one);
	}
	
	public static boolean testPhoneNumBer_en(String one){
	    if (mMatchEditText==null) {
	        mMatchEditText=new MatchEditText();
	    }
	    return checkMobile_En(one);
	}
	
	/**验证手机格式*/
	public static boolean checkMobile(String phoneNumBer) {
	    // Requires exactly 11 digits starting with 1: 13800000000 passes and 23800000000 fails.
	    String regex = "^1[0-9]{10}$";
	    return regexMatch(phoneNumBer, regex);
	}
	/**验证手机格式*/
	public static boolean checkMobile_En(String phoneNumBer) {
	    // Allows 0 to 20 digits. Because the whole string must match, the empty string passes and
	    // any non-digit fails.
	    String regex = "[0-9]{0,20}$";
	    return regexMatch(phoneNumBer, regex);
	}
	/**验证邮箱*/
	public static boolean checkEmail(String email) {
	    if(	  email.indexOf('@') != -1
	    			&&
	          email.indexOf('.') != -1 ){
	        String check = "^[a-z0-9A-Z](?:[-|_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
	        return regexMatch(email, check);
	    }
	    return false;
	}
	
	
	/**验证密码格式*/
	public static boolean checkPassword(String password) {
	    // Requires 6 to 15 letters and digits, not all digits and not all letters: "abc123"
	    // passes, "123456" and "abcdef" fail, and "abc12" is too short.
	    String regex = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,15}$";
	    return regexMatch(password, regex);
	}

	/**
	 * Any exception, such as a null input reaching matcher, gives false.
	 */
	private static boolean regexMatch(String input, String regex) {
	    boolean flag = false;
	    try {
	        Pattern p = Pattern.compile(regex);
	        Matcher matcher = p.matcher(input);
	        flag = matcher.matches();
	    } catch (Exception e) {
	        flag = false;
	    }
	    return flag;
	}
}
