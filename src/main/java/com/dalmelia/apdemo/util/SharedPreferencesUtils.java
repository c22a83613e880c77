/*
 * Provides typed put and get helpers over Android SharedPreferences for String, int, boolean,
 * float and long values. Each overload either names a preferences file or falls back to a file
 * named after the app package, then hands the value to setParam or getParam. Those two methods
 * pick the matching SharedPreferences call from the runtime class of the boxed value. Each put
 * commits on its own. The string constants are the keys under which entries are stored.
 */
package com.dalmelia.apdemo.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences存取数据, 类似Properties的操作
 */
public class SharedPreferencesUtils {

	/**
	 * The key strings are what gets persisted. Changing one leaves values saved under the old
	 * string unreachable through the new key.
	 */
	public static final String KEY_VERSION = "version";
	public static final String KEY_TYPE = "type";
	//app 版本
	public static final String KEY_APP_VERSION = "app_version";
	//app 类型
	public static final String KEY_APP_TYPE = "app_type";
	// 自动重连
	public static final String KEY_IS_AUTO_RECONNECT ="key_is_auto_reconnect";
	// 是否第一次打开app
	public static final String KEY_IS_FIRST_USE ="is_first_use";
	//保存当前的机器人类型
	public static final String KEY_CURRENT_ROBOT_TYPE ="key_current_robot_type";
	//是否已经连接过WiFi
	public static final String IS_CONNECT_WIFI ="is_connect_wifi";
	//是否已经连接过热点
	public static final String IS_CONNECT_HOTSPOT ="is_connect_hotspot";
	//扫描到热点信号保存下
	public static final String HOT_SPOT_SSID ="hot_spot_ssid";
	//是否已经显示过WiFi 指导
	public static final String IS_SHOW_WIFI_GUIDE ="is_show_wifi_guide";
	//是否已经显示过热点 指导
	public static final String IS_SHOW_HOTSPOT_GUIDE ="is_show_hotspot_guide";
    //BrainD 版本
    public static final String KEY_CONN_BRAIN_D_VERSION ="key_conn_bain_d_version";
	public static final String KEY_IPNAME = "ipName";

	/**
	 * Overloads without prefName use the file named context.getPackageName(), which is separate
	 * from any file written with an explicit prefName.
	 */
	public static void putString(Context context, String key, String value){
		setParam(context, context.getPackageName(), key, value);
	}

	public static void putString(Context context, String prefName, String key, String value){
		setParam(context, prefName, key, value);
	}

	public static void putInt(Context context, String key, int value){
		setParam(context, context.getPackageName(), key, value);
	}

	public static void putInt(Context context, String prefName, String key, int value){
		setParam(context, prefName, key, value);
	}

	public static void putBoolean(Context context, String key, boolean value){
		setParam(context, context.getPackageName(), key, value);
	}

	public static void putBoolean(Context context, String prefName, String key, boolean value){
		setParam(context, prefName, key, value);
	}

	public static void putFloat(Context context, String key, float value){
		setParam(context, context.getPackageName(), key, value);
	}

	public static void putFloat(Context context, String prefName, String key, float value){
		setParam(context, prefName, key, value);
	}

	public static void putLong(Context context, String key, long value){
		setParam(context, context.getPackageName(), key, value);
	}

	public static void putLong(Context context, String prefName, String key, long value){
		setParam(context, prefName, key, value);
	}

	/**
	 * defValue must not be null: getParam calls getClass() on it, which throws
	 * NullPointerException. The same holds for the value passed to putString.
	 */
	public static String getString(Context context, String key, String defValue){
		return (String)getParam(context, context.getPackageName(), key, defValue);
	}

	public static String getString(Context context, String prefName, String key, String defValue){
		return (String) getParam(context, prefName, key, defValue);
	}

	public static int getInt(Context context, String key, int defValue){
		// If the key already holds a value of another type, SharedPreferences.getInt throws
		// ClassCastException rather than returning the default. The other typed getters behave the
		// same way.
		return (Integer)getParam(context, context.getPackageName(), key, defValue);
	}

	public static int getInt(Context context, String prefName, String key, int defValue){
		return (Integer) getParam(context, prefName, key, defValue);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue){
		return (boolean)getParam(context, context.getPackageName(), key, defValue);
	}

	public static boolean getBoolean(Context context, String prefName, String key, boolean defValue){
		return (boolean) getParam(context, prefName, key, defValue);
	}

	public static float getFloat(Context context, String key, float defValue){
		return (Float)getParam(context, context.getPackageName(), key, defValue);
	}

	public static float getFloat(Context context, String prefName, String key, float defValue){
		return  (Float) getParam(context, prefName, key, defValue);
	}

	public static long getLong(Context context, String key, long defValue){
		return (Long)getParam(context, context.getPackageName(), key, defValue);
	}

	public static long getLong(Context context, String prefName, String key, long defValue){
		return (Long) getParam(context, prefName, key, defValue);
	}

	/**
	 * Chooses the editor call from the boxed class's simple name. For example, an int passed by
	 * putInt arrives as Integer and goes to putInt. Any other type writes nothing, but commit
	 * still runs.
	 */
	private static void setParam(Context context, String name, String key, Object object){
		String objectType = object.getClass().getSimpleName();
		SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if ("String".equals(objectType)) {
			editor.putString(key, (String) object);
		} else if ("Integer".equals(objectType)) {
			editor.putInt(key, (Integer) object);
		} else if ("Boolean".equals(objectType)) {
			editor.putBoolean(key, (Boolean) object);
		} else if ("Float".equals(objectType)) {
			editor.putFloat(key, (Float) object);
		} else if ("Long".equals(objectType)) {
			editor.putLong(key, (Long) object);
		}
		// commit writes synchronously, so the value is stored by the time this returns. Its
		// boolean success result is ignored.
		editor.commit();
	}

	/**
	 * The default value decides both which getter is used and the result type. Each public getter
	 * then casts the result back to that type.
	 */
	private static Object getParam(Context context, String name, String key, Object object){
		String objectType = object.getClass().getSimpleName();
		SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		if ("String".equals(objectType)) {
			return prefs.getString(key, (String)object);
		} else if ("Integer".equals(objectType)) {
			return prefs.getInt(key, (Integer)object);
		} else if ("Boolean".equals(objectType)) {
			return prefs.getBoolean(key, (Boolean) object);
		} else if ("Float".equals(objectType)) {
			return prefs.getFloat(key, (Float) object);
		} else if ("Long".equals(objectType)) {
			return prefs.getLong(key, (Long) object);
		}

		// Reached only for default types other than the five handled above. The public getters
		// never pass such types.
		return null;
	}


}
