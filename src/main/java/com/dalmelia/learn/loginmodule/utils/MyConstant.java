/*
 * Shared values for the login module: key strings for extras and preferences, integer codes for
 * moving between the centre, login, register and other screens, feature switches, and server base
 * addresses. Renaming a key string means data saved under the old key no longer matches.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.os.Environment;

import java.io.File;

public class MyConstant {
	/**
	 * Computed once when the class loads: the external storage root path plus a trailing
	 * separator.
	 */
	public static final String BITMAP_URL = Environment.getExternalStorageDirectory()+File.separator;
	public static final String IS_CENTER_TO_LOGIN = "iscenterskiptologin";

    public static final String ISFOREIGN_TO_LOCAL = "isOUTtoINtf";
    public static final String ISLOCAL_TO_FOREIGN = "isINtoOUTtf";
    public static final String FOREIGN_LOGIN_SHOW_SKIP_BTN = "foreignlogin_show_skip_btn";

    public static final String REG_SOURCE = "regSource";



	
	/**
	 * Has the same text as LoginUtils.ACTIVITY_RESULT_KEY, and TOKEN_EXPIRED below repeats it, so
	 * all three name the same key.
	 */
	public static final String ACTIVITY_RESULT_KEY = "loginState";

    /**
     * Base address for requests; it ends with a slash.
     */
    public static final String INTERNET_TITLE_URL = "http://api.vendor.example:81/v1/";

	public static final String CENTRE_TO_WHICH = "iamcentre";
	
	public static final int SKIP_LOGIN_BUTTON 			= 102;

	
//=====================================================================		CENTRE 切换界面的代号
	
	public static final int MYCENTER_TO_CHANGE_USER_MSG = 91;
	/**
	 * The screen codes run from 91 to 101 and SKIP_LOGIN_BUTTON is 102, so no two codes collide.
	 */
	public static final int MYCENTER_TO_CHANGE_PWD 		= 92;
	public static final int MYCENTER_TO_LOGIN 			= 93;
	
//=====================================================================		LOGIN 切换界面的代号
	public static final int CHANGE_USER_MSG_TO_LOGIN 	= 94;
	public static final int CHANGE_PWD_TO_LOGIN			= 95;
	public static final int OUTLOGIN_TO_INLOGIN 		= 96;
	public static final int INLOGIN_TO_OUTLOGIN 		= 97;
	public static final int OUTLOGIN_TO_REGISTER 		= 98;
	public static final int INLOGIN_TO_REGISTER 		= 99;
	public static final int INLOGIN_TO_SELECTMESSAGE	= 100;
	public static final int OUTLOGIN_TO_SELECTMESSAGE	= 101;
	

//=====================================================================
	
	public static final String PREFUSER = "LAST_USER";
	
	/**
	 * Name of the preferences text file.
	 */
	public static final String PREFTXT = "prefone.txt";
//===============================================================================
	public static final String PHOTO_URL = "photo_url_string";
	
	/**
	 * These are compile-time constants, so any branch on them is fixed when the app is built.
	 */
	public static final boolean SUPPORT_FOREIGN = true;
	public static final boolean SUPPORT_MULTI_LANGUAGE = true;
//=============================================================================
	public static final String ORIENTATION = "orientation";

	public static final String TOKEN_EXPIRED = "loginState";

//============================================================================
	public static final String LAST_LOGIN = "last_login_where";
	public static final String CHECK_BOX_STATE_NORMAL = "normal";
	/**
	 * The stored value for the checked state is the literal "checkedds", so saved data must use
	 * that exact spelling.
	 */
	public static final String CHECK_BOX_STATE_CHECKED = "checkedds";
	public static final String HIDE = "hide";

	//问题反馈url
	public static final String PHP_URL = "http://h5.vendor.example:81/question.html";
}
