/*
 * Gathers device and app details into a string map, and offers helpers for the app version, a
 * language tag and the signing certificate fingerprint. getInstance keeps one shared object but
 * replaces it whenever a different Context is passed, so the map reads from the latest context
 * given. The device id is computed once and cached in a static field shared by every instance.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;

public class GetPostObject {
    private Context appContext;
    private static GetPostObject instance;
    private HashMap<String, String> map;
    /**
     * An empty string means the id has not been computed yet; the first getDeviceId call fills it
     * in.
     */
    private static String sDeviceId = "";

    private GetPostObject(Context context) {
        this.appContext = context;
    }

    public static GetPostObject getInstance(Context context) {
        if (GetPostObject.instance == null) {
            GetPostObject.instance = new GetPostObject(context);
        } else if (GetPostObject.instance.appContext != context) {
            GetPostObject.instance = new GetPostObject(context);
        }
        return GetPostObject.instance;
    }

    public HashMap<String, String> getGeneralMap() {
        // A new map is built on each call, so maps returned earlier are not changed by later
        // calls.
        this.map = new HashMap<String, String>();
        this.map.put("brand_name", GetPostObject.getBrand());
        this.map.put("device_type", "android");
        this.map.put("device_id", GetPostObject.getDeviceId(this.appContext));
        this.map.put("os_version", GetPostObject.getVersion());
        this.map.put("app_version", GetPostObject.getVersionName(this.appContext));
        return this.map;
    }

    public static String getDeviceId(Context context) {
        if (sDeviceId.isEmpty()) {
            // From Android 6.0 (API 23) the id is Settings.Secure.ANDROID_ID. On older versions,
            // or when that value is null or empty, the id becomes Build.SERIAL, a hyphen, and the
            // Wi-Fi MAC with colons replaced by underscores: serial ABC and MAC aa:bb:cc:dd:ee:ff
            // give ABC-aa_bb_cc_dd_ee_ff.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sDeviceId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            if (sDeviceId == null || sDeviceId.isEmpty()) {
                sDeviceId = Build.SERIAL + '-' + getMacAddress(context);
            }
        }
        return sDeviceId;
    }

    private static String getMacAddress(Context context) {
        WifiManager wifiManager =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        return info.getMacAddress().replace(':', '_');
    }

    public static String getVersionName(Context context) {
        // getPackageInfo returns null when the lookup fails, and in that case this dereference
        // throws NullPointerException.
        return getPackageInfo(context).versionName;

    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    /**
     * Looks up this app's own PackageInfo; any exception is printed and null is returned.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    public static String getLanguage() {
        String language = Locale.getDefault().getLanguage();
        // Chinese is split by country: zh with CN gives "zh-SC", and zh with any other country,
        // such as TW, gives "zh-TC". Other languages return the bare code, such as "en".
        if (language.equals("zh")) {
            if (Locale.getDefault().getCountry().equals("CN")) {
                return "zh-SC";
            } else {
                return "zh-TC";
            }
        }
        return language;
    }

    /**
     * Hashes the first signing certificate with SHA-1 and formats it as uppercase hex pairs joined
     * by colons, so bytes 0x0A and 0xFF give "0A:FF". Any failure prints the trace and returns
     * null.
     */
    public static String getSHA1(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            byte[] cert = signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(cert);
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < publicKey.length; i++) {
                // Masking with 0xFF maps negative bytes to 0–255 before the hex conversion. A
                // one-digit result gets a leading zero.
                String appendString = Integer.toHexString(0xFF & publicKey[i])
                        .toUpperCase(Locale.US);
                if (appendString.length() == 1)
                    hexString.append("0");
                hexString.append(appendString);
                // Breaking after the last byte stops a trailing colon from being added.
                if(publicKey.length-1 == i) break;
                hexString.append(":");

            }
            return hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getModel() {
        return android.os.Build.MODEL;
    }

    public static String getBrand() {
        return android.os.Build.BRAND;
    }

    public static String getVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

}
