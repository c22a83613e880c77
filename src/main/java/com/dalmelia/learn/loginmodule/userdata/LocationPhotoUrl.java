/*
 * Keeps one string, the hash of the last downloaded avatar URL, in the private "location_photo"
 * preferences, so a caller can compare it with the current URL's hash before downloading again.
 */
package com.dalmelia.learn.loginmodule.userdata;

import android.content.Context;

/**
 * 已下载头像地址的hash，地址没变就不再下载
 */
public class LocationPhotoUrl {
    private static final String PREF_NAME = "location_photo";
    private static final String KEY_PHOTO_URL = "photo_url_string";

    public static class OldPhotoUrlData {
        public String locationPhoto;
    }

    public static OldPhotoUrlData getLocationPhoto(Context context) {
        OldPhotoUrlData data = new OldPhotoUrlData();
        // null until setLocationPhoto has been called.
        data.locationPhoto = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_PHOTO_URL, null);
        return data;
    }

    public static void setLocationPhoto(Context context, String photoUrlHash) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_PHOTO_URL, photoUrlHash).commit();
    }
}
