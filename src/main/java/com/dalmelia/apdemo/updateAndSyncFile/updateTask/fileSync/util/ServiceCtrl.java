/*
 * Holds the robots that may sync with the server, their minimum board versions and the language
 * codes, and starts the sync dialogs. robotArray and robotVersionArray are matched by index, and
 * the code chosen by getLang feeds both the server request and the JSON file name built in
 * DownLoadPath.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util;

import android.content.Context;
import android.os.Bundle;

import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.CallbackConfig;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.DialogFragmentUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.example.mylibrary.utils.JsonUtil;

import java.util.List;

public class ServiceCtrl {

    //M0，M1 ,M2 ,C0 项目需要接入服务器
   public  final static String[] robotArray = {
           RobotEnum.M0.getName(),
           RobotEnum.M1_1.getName(),
           RobotEnum.M2_1.getName(),
           RobotEnum.C0.getName()
   };


    //和robotArray一一对应
    //只有版本号不低于数组中version的固件，才能进行同步
    public  final static String[] robotVersionArray = {
            "01.12.01.01",//M0
            "01.76.00.18",//M1
            "01.76.00.18",//M2
            "03.08.01.03"//C0
    };

    /**
     * Only indexes 0, 1 and 2 are read here, and getLang returns cn for a device language of zh
     * and en for any other.
     */
    public  static String[] lang = {"cn","en","cn", "tr","tr","sp"} ;

    public static String getLang(Context mContext){

       if (Utils.getLanguage(mContext).equals("zh")){
           return lang[0] ;
       }else {
           return lang[1] ;
       }
    }

    //获取json 语言的信息
    public static String getJsonFileLang(Context mContext){
        Utils.SetCurrLang(mContext);
        String language;
        // CallbackConfig.CurrLang is refreshed by SetCurrLang just above; values 0 and 2 both give
        // cn, because lang[0] and lang[2] are equal, and any other value gives en.
        if (CallbackConfig.CurrLang == 0){
            language = lang[0];
        }else if (CallbackConfig.CurrLang == 2){
            language = lang[2];
        }else {
            language = lang[1];
        }
        return language ;
    }

    public static String getJsonVersion(Context mContext,String fileName) {
        if (fileName != null){
            String lang = getLang(mContext);
            String[] split = fileName.split("_");
            // A string made only of underscores splits into no parts and falls through to the null
            // return. Example: 3_5 gives 3 for cn and 5 for en, and a single part is returned
            // whatever the language.
            if (split.length > 0){
                if (lang.equals(ServiceCtrl.lang[0])  || split.length == 1){
                    return split[0];
                }else {
                    return split[1];
                }
            }
        }
      LogMgr.d("获取当前语言对应的json版本号 文件失败");
        return null ;
    }

      //M0 M1 M2 C0
    public static boolean isSupportRotbot(String robotName){
         for (int a = 0 ; a < robotArray.length;a++){
             if (robotArray[a].equals(robotName)){
                 return true ;
             }
         }
        return false ;
    }

    /**
     * 判断是否需要将服务器数据更新到本地 (机器人固件版本过低无法升级)
     *
     * @param robotName
     * @param version
     * @return true:可以升级；false:不可升级
     */
    public static boolean isNeedGetService(String robotName,String version) {
        try {
            // The loop runs over robotVersionArray but indexes robotArray, which relies on both
            // having the same length; a robot that is not listed, or an exception such as one from
            // a null name, leads to true.
            for (int a = 0; a < robotVersionArray.length; a++) {
                if (robotName.equals(robotArray[a])) {
                    //true:可以升级；false:不可升级
                    return Utils.compareVersion(version, robotVersionArray[a]) >= 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }



    //弹出窗口
    public static void showSyncFragment(Context mContext, List<String> list) {

        // Both dialogs start only while the app is in the foreground; otherwise the call logs and
        // returns without starting anything.
        boolean appOnForeground = Utils.isAppOnForeground(mContext);
        if (!appOnForeground){
            //app 在前台时才弹出 dialog
            LogMgr.d("同步--后台运行暂不同步不提示");
            return;
        }
        Bundle mBundle = new Bundle();
        mBundle.putInt(
                "dialog_fragment_action",
                DialogFragmentConstants.FRAGMENT_SYNC_VOICE);
        // The list reaches the dialog as a JSON string under dialog_fragment_data, and the
        // default-voice dialog below puts the media version under the same key.
        mBundle.putString("dialog_fragment_data", JsonUtil.toJson(list));
        DialogFragmentUtils.startActivityToSyncFile(mBundle, mContext);
    }


    //弹出没有声音的时候  是否使用默认的
    public static void showDefaultSyncFragment(Context mContext, String mediaVersion) {
        boolean appOnForeground = Utils.isAppOnForeground(mContext);
        if (!appOnForeground){
            //app 在前台时才弹出 dialog
            LogMgr.d("同步--后台运行暂不同步不提示");
            return;
        }
        Bundle mBundle = new Bundle();
        mBundle.putInt(
                "dialog_fragment_action",
                DialogFragmentConstants.FRAGMENT_SYNC_DEFAULT_VOICE);
        mBundle.putString("dialog_fragment_data", mediaVersion);
        DialogFragmentUtils.startActivityToSyncFile(mBundle, mContext);
    }


}
