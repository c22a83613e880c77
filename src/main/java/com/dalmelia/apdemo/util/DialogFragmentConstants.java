/*
 * Bundle key names and integer action codes passed to the dialog activity to choose the screen it
 * shows; the seven codes 0 to 6 are distinct, though not declared in numeric order.
 */
package com.dalmelia.apdemo.util;

public class DialogFragmentConstants {
    public static final String DIALOG_FRAGMENT_ACTION = "dialog_fragment_action";
    public static final String DIALOG_FRAGMENT_DATA = "dialog_fragment_data";

    public static int FRAGMENT_WIFI_SETING = 0;            //还没连接热点，连接wifi界面
    public static int FRAGMENT_WIFI_SETING_F12 = 2;    //已连接热点，取消连接界面，输入wifi密码界面；右上角取消连接
    public static int FRAGMENT_SYNC_VOICE = 1;   //机器人同步声音
    public static int FRAGMENT_SYNC_DEFAULT_VOICE = 4;   //机器人同步默认声音
    public static int FRAGMENT_APP_UPDATE = 3;   //应用更新弹框
    public static int FRAGMENT_STM8_UPDATE = 5;   //stm8更新
    public static int FRAGMENT_STM32_UPDATE = 6;   //stm32更新


}
