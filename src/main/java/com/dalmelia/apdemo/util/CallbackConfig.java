/*
 * Maps message keys to text in three languages and holds numeric callback result codes. strAry is
 * a flat table of rows of four strings: a key followed by three language columns. InitLgDic builds
 * LgDic from it once, and GetLgByKey returns the text for CurrLang, falling back to the key
 * itself. InitLgDic must run before GetLgByKey, since LgDic starts null.
 */
package com.dalmelia.apdemo.util;

import java.util.HashMap;
import java.util.Map;

public class CallbackConfig
{
    //当前语言
    static public int CurrLang = 1;

    static public final int ON_FAILURE_2  = 2;
    static public final int ON_FAILURE_3  = 3;
    static public final int ON_FAILURE_4  = 4;
    static public final int ON_FAILURE_5  = 5;
    static public final int ON_FAILURE_6  = 6;
    static public final int ON_FAILURE_7  = 7;
    static public final int ON_FAILURE_8  = 8;
    static public final int ON_FAILURE_9  = 9;
    static public final int ON_FAILURE_11  = 11;

    static public final int ON_AUTO_RECONNECT_FAILURE  = ON_FAILURE_11;//自动连接失败
    static public final int ON_SUCCESS_0 = 0;
    static public final int ON_FAILURE_1 = 1;
    static public final int ON_FAILURE_10 = 10;

    /**
     * The file failure codes reuse the values of the general codes (ON_FILE_FAILURE_1 to 6 equal
     * ON_FAILURE_1 to 6), so which group a value belongs to depends on the callback that reports
     * it.
     */
    static public final int ON_FILE_FAILURE_1 = 1;
    static public final int ON_FILE_FAILURE_2 = 2;
    static public final int ON_FILE_FAILURE_3 = 3;
    static public final int ON_FILE_FAILURE_4 = 4;
    static public final int ON_FILE_FAILURE_5 = 5;
    static public final int ON_FILE_FAILURE_6 = 6;
    static public final int ON_FILE_FAILURE_2_1 = 21;
    static public final int ON_FILE_TYPE_INVALID = 7;
    static public final int ON_FILE_FAILURE_RESPONSE_DATA_ERROR = 8;


    /**
     * ON_FILE_TYPE_TIME_OUT and ON_FILE_FAILURE_RESPONSE_DATA_ERROR share the value 8, so a switch
     * on the code can have only one case for it.
     */
    static public final int ON_FILE_TYPE_TIME_OUT = 8;
    static public final int ON_FILE_TYPE_SEND_FILE_TIME_OUT = 9;

    /**
     * Its length must stay a multiple of four, because InitLgDic reads i+1 to i+3 for each row.
     * The keys are strings such as "ON_FAILURE_2", not the int constants.
     */
    static public final String[] strAry = 
    {   "ON_FAILURE_2",         "链接超时",                             "Link timeout",                         "連結超時",
        "ON_FAILURE_4",         "WIFI连接失败,请重新操作",              "WIFI connection failed, please re - operate","WIFI連接失敗，請重新操作",
        "ON_FAILURE_5",         "没有找到对应热点，请检查机器人热点是否开启", "Did not find the corresponding hot spot, please check the hot spot is open","沒有找到對應熱點，請檢查熱點是否開啟",
        "ON_FAILURE_6",         "二维码错误，请重新生成",               "Two-dimensional code error, please re generate","二維碼錯誤，請重新生成",
        "ON_FAILURE_8",         "已有设备连接，请先断开连接",           "The existing equipment is connected, please disconnect the connection","已有設備連接，請先斷開連接",
        "ON_FAILURE_9",         "机器人类型不匹配",                     "Robot type not match","機器人類型不匹配",
        "ON_FAILURE_11",         "连接中断",                     "Connection interrupted","連接中斷",
        "tips",                 "提示",                                 "Tips",                               "提示",
        "ok",                   "确定",                                 "OK",                                  "確定",
        "downloading",          "正在下载",                             "Downloading",                        "正在下載"
    };

    static public Map<String,String[]> LgDic = null;
    static public void InitLgDic()
    {
        // Returns if the map is already built, so edits to strAry after the first call are not
        // picked up.
        if(LgDic != null)return;

        LgDic = new HashMap<String,String[]>();
        for(int i = 0; i < strAry.length; i+= 4)
        {
            String[] vAry = new String[3];
            vAry[0] = strAry[i+1];
            vAry[1] = strAry[i+2];
            vAry[2] = strAry[i+3];

            // If a key appears twice, the later row replaces the earlier one.
            LgDic.put(strAry[i],vAry);
        }
    }

    static public String GetLgByKey(String key)
    {
        // Throws NullPointerException if InitLgDic was never called. Example: with CurrLang 1,
        // "ok" gives "OK", and an unknown key such as "abc" comes back as "abc".
        if(LgDic.containsKey(key))
        {
            String[] vAry = LgDic.get(key);
            if(CurrLang < vAry.length)return vAry[CurrLang];
        }
        return key;
    }
}
