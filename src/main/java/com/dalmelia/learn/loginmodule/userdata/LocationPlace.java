/*
 * Holds two login settings: the last login type, derived each time from the user name saved by
 * UserData rather than stored, and a check-box state kept as a string in the private
 * "location_place" preferences, where "normal" is the default.
 */
package com.dalmelia.learn.loginmodule.userdata;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalmelia.learn.loginmodule.utils.MatchEditText;

/**
 * 登录方式（国内 / 海外）和“不再显示登录”勾选状态
 */
public class LocationPlace {
    private static final String PREF_NAME = "location_place";
    private static final String KEY_CHECK_BOX_STATE = "check_box_state";

    public static class LocationData {
        // null：还没有登录过，"1"：国内（手机）登录，"2"：海外（邮箱）登录
        public String locationWhere;
    }

    public static class CheckBoxData {
        public String mCheckBoxState = "normal";
    }

    /**
     * 上次的登录方式，由保存的用户名得出：邮箱为海外，手机号为国内
     */
    public static LocationData getLocation(Context context) {
        LocationData data = new LocationData();
        String userName = UserData.getLoginData(context).strUserName;
        // The e-mail check runs first: an e-mail name gives "2", any other non-empty name gives
        // "1", and an empty name leaves locationWhere null, the same as before any login.
        if (MatchEditText.testEmailFormat(userName)) {
            data.locationWhere = "2";
        } else if (!userName.isEmpty()) {
            data.locationWhere = "1";
        }
        return data;
    }

    public static CheckBoxData getCheckBoxState(Context context) {
        CheckBoxData data = new CheckBoxData();
        // Gives "normal" both before any save and after clearCheckBoxState has removed the key.
        data.mCheckBoxState = getPreferences(context).getString(KEY_CHECK_BOX_STATE, "normal");
        return data;
    }

    public static void setCheckBoxState(Context context, String state) {
        // commit blocks until the value is written to disk.
        getPreferences(context).edit().putString(KEY_CHECK_BOX_STATE, state).commit();
    }

    public static void clearCheckBoxState(Context context) {
        getPreferences(context).edit().remove(KEY_CHECK_BOX_STATE).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
