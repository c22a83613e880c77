/*
 * Holds shared constants and mutable static flags: a type key with four numeric result codes,
 * string keys for dialog actions, local broadcast action names and Bundle extra keys. Every member
 * is a public static with no accessors, so other classes read and write them directly.
 */
package com.dalmelia.apdemo.util;

/**
 * 跳转界面所需数据
 */
public class ActivityConfigs
{
    /**
     * Key under which one of the *_TYPE codes below is stored.
     */
    public static final String TYPE = "type";

    /**
     * The four type codes are the distinct values 1 to 4, so a receiver can switch on them.
     */
    public static final int ERROR_TYPE = 0x01;
    public static final int REPEAT_TYPE = 0x02;
    public static final int SUCCESS_TYPE = 0x03;
    public static final int RECONNECT_TYPE = 0x04;
    public static final String SHOW_WIFI_DIALOG ="show_wifi_dialog";
    public static final String SHOW_WIFI_LOADING_DIALOG ="show_wifi_loading_dialog";
    public static final String SET_ROBOT_JSON_VERSION = "set_robot_json_version";
    public static final String FORMAT_ROBOT = "format_robot";
    public static final String CLOSE_DIALOG = "close_dialog";
    /**
     * The update flags start true; as non-final statics any class can change them, and a change
     * lasts for the life of the process.
     */
    public static Boolean isUpdateSyncFile = true;
    public static Boolean isUpdateStm32 = true;
    public static Boolean isUpdateStm8 = true;
    public static boolean isNext = false;
    public static boolean isCancel = true;

    /**
     * The broadcast action names are non-final fields; ActivityUtils.sendBroadCast takes such a
     * string as its Intent action, and receivers must register for the same string.
     */
    public static String BROADCAST_EVENT_KILL_DIALOGACTIVITY = "dalmelia_event_kill_DialogActivity";
    public static String BROADCAST_EVENT_KILL_SCANC0ACTIVITY = "dalmelia_event_kill_ScanC0Activity";
    public static String BROADCAST_EVENT_KILL_SCAN_ACTIVITY = "dalmelia_event_kill_Scan_Activity";
    public static String BROADCAST_EVENT_ANEW_SCAN_ACTIVITY = "dalmelia_event_anew_Scan_Activity";
    public static String BROADCAST_EVENT_SHOW_LOADINGACTIVITY = "dalmelia_event_show_LoadingActivity";
    public static String BROADCAST_EVENT_SHOW_CONNECT_SUCCESS = "dalmelia_event_show_connect_success";
    public static String BROADCAST_EVENT_SHOW_CONNECT_FAILED = "dalmelia_event_show_connect_failed";
    public static String BROADCAST_EVENT_ROBOT_UPGRAGE_SUCCESS = "dalmelia_event_robot_upgrage_success";
    public static String BROADCAST_EVENT_ROBOT_UPGRAGE_FAILED = "dalmelia_event_robot_upgrage_failed";

    // Bundle 键
    public static String BUNDLE_KEY_APP_TYPE = "key_app_type";
    /**
     * These keys name Intent extras, so the sender and the receiver must use the same constant.
     */
    public static String BUNDLE_KEY_APP_VERSION = "key_app_version";
    public static String BUNDLE_KEY_MESSAGE = "key_app_message";
    public static String BUNDLE_KEY_ROBOT_IP = "key_robot_ip";

    public static String BUNDLE_KEY_NOT_ROBOT_IP = "key_not_robot_ip";


}
