/*
 * Holds string keys and int codes shared between screens: fragment action codes, keys for passing
 * Wi-Fi data, and setting codes. Some codes share a value. FRAGMENT_ACTION_BRAIN_D_HOTSPOT_CONNECT
 * and BRAIN_B_SETTING_WIFI are both 1014, and BRAIN_B_SETTING_HOTSPOT and
 * FRAGMENT_ACTION_UDP_UPDATING are both 1015. Any code comparing these values alone treats each
 * pair as one.
 */
package com.dalmelia.apdemo.braind;

public class C0Constants {
    public static final String TAG = "tag";
    public static final String START_COLLOCATE_2 = "start_collocate_2";
    public static final String START_COLLOCATE_3 = "start_collocate_3";


    /**
     * The action codes are not contiguous. LOADING is 1009, between ADD_ROBOT 1004 and UPDATING
     * 1011.
     */
    public static final int FRAGMENT_ACTION_SCAN_RESOULT = 1003;
    public static final int FRAGMENT_ACTION_ADD_ROBOT = 1004;
    public static final int FRAGMENT_ACTION_INPUT_WIFI_INFO = 1005;
    public static final int FRAGMENT_ACTION_BRAIN_D_HOTSPOT_CONNECT = 1014;
    public static final int FRAGMENT_ACTION_LOADING = 1009;

    public static final int FRAGMENT_ACTION_UPDATING = 1011;
    public static final int FRAGMENT_ACTION_UPDATING_SUCCESS = 1012;
    public static final int FRAGMENT_ACTION_UPDATING_FAILED = 1013;



    /**
     * String keys like this one pair with the Wi-Fi keys below for data passed between screens.
     */
    public static final String KEY_ROBOT_IP_LIST = "key_robot_ip_list";





    public static final String KEY_WIFI_SSID = "key_wifi_ssid";
    public static final String KEY_WIFI_PASSWORD = "key_wifi_password";

    public static final String KEY_WIFI_BSSID = "key_wifi_bssid";

    //要执行的动作 医具体跳转Ac
    public static final String ACTIVITY_ACTION = "activity_action";
    public static final String SETTING_WIFI_1 = "setting_wifi_1";

    public static final int BRAIN_B_SETTING_WIFI = 1014;
    public static final int BRAIN_B_SETTING_HOTSPOT = 1015;
    public static final int FRAGMENT_ACTION_UDP_UPDATING = 1015;


}
