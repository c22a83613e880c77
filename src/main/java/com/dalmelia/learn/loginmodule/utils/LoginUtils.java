/*
 * Starts the login module's screens and its upload service, and holds a status callback. The two
 * navigation methods put terminalType, regSource and version in a Bundle under the "bundle" extra
 * and open the target screen without animation. uploadRobotInfo normalises the robot type and
 * starts a service. All three then store the host package name in GlobalConfig if it is unset,
 * which FileUtils needs for its FileProvider authority and data path.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalmelia.learn.loginmodule.LoginStatusListener;
import com.dalmelia.learn.loginmodule.TransparentActivity;
import com.dalmelia.learn.loginmodule.center.MyCenterActivity;
import com.dalmelia.learn.loginmodule.service.UploadRobotInfoService;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.res.GlobalConfig;

public class LoginUtils {
    /**
     * These status codes are passed to changeStatus and on to LoginStatusListener.logStatus.
     */
    public static final int VISITOR_LOGIN 	= 1;
    public static final int LOGIN_SUCCESS 	= 2;
    public static final int LOGIN_ERROR 	= 3;
    public static final int LOGIN_OUT 	    = 4;
    public static final int HAS_LOGIN 	    = 5;
    public static final int NO_LOGIN 	    = 6;

    public static final String ACTIVITY_RESULT_KEY = "loginState";
    public static final String LOGIN_RESULT_OK = "1";
    public static final String LOGIN_RESULT_CANCEL = "0";


    //java静态变量的特殊,只要初始化了一个类,整个进程中的额所有变量都是一个
    public static  LoginStatusListener statusListener ;
    /**
     * 进入登录界面
     */
    public static void gotoLoginActivity(Activity activity, String terminalType, String regSource, String version, int requestCode) {
        // Opens TransparentActivity for a result; requestCode comes back in the caller's
        // onActivityResult.
        Intent i = new Intent(activity, TransparentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("terminalType", terminalType);
        bundle.putString("regSource", regSource);
        bundle.putString("version", version);
        i.putExtra("bundle", bundle);
        activity.startActivityForResult(i, requestCode);
        // Passing 0, 0 turns off the enter and exit animations.
        activity.overridePendingTransition(0, 0);
        setAppPackageName(activity);
    }

    public void setLoginBackListener(LoginStatusListener statusListener) {
        LoginUtils.statusListener = statusListener;
    }

    public static void changeStatus(int status) {
        // With no listener set, the status is dropped.
        if(statusListener!=null) {
            statusListener.logStatus(status);
        }

    }

    /**
     * 进入登录中心
     */
    public static void gotoCenterActivity(Activity activity, String terminalType, String regSource, String version){
        // This uses startActivity, so unlike the login screen it returns no result.
        Intent i = new Intent(activity, MyCenterActivity.class);
        Bundle b = new Bundle();
        b.putString("terminalType", terminalType);
        b.putString("regSource", regSource);
        b.putString("version", version);
        i.putExtra("bundle", b);
        activity.startActivity(i);
        activity.overridePendingTransition(0, 0);
        setAppPackageName(activity);
    }

    /**
     * 上传机器人信息
     * @param context 上下文
     * @param robotType String，机器人的类型，十进制数字或以"0X"开头的十六进制串
     * @param sn String，机器人的SN
     */
    public static void uploadRobotInfo(Context context, String robotType, String sn){
        // A null type, or a null or empty SN, returns without starting the service.
        if(robotType == null){
            return;
        }
        if(sn == null || sn.isEmpty()){
            return;
        }
        //处理机器人类型的
        robotType = robotType.trim();
        // A type that starts with "0X" after uppercasing (so "0x" also counts) passes unchanged.
        // Otherwise it is parsed as decimal and formatted with at least two uppercase hex digits:
        // "10" becomes "0X0A" and "300" becomes "0X12C". Non-numeric text throws
        // NumberFormatException. A blank type is sent as "".
        if(!robotType.isEmpty()){
            robotType = robotType.toUpperCase();
            if(robotType.indexOf("0X") != 0){
                int type = Integer.parseInt(robotType);
                robotType = String.format("0X%02X", type);
            }
        }
        Intent serviceIntent = new Intent(context, UploadRobotInfoService.class);
        serviceIntent.putExtra("robot", robotType);
        serviceIntent.putExtra("sn", sn);
        context.startService(serviceIntent);
        setAppPackageName(context);
    }

    private static void setAppPackageName(Context context){
        //获得使用当前包名
        if(GlobalConfig.APP_PACKAGE_NAME == null || GlobalConfig.APP_PACKAGE_NAME.isEmpty()){
            // Only the first package name is stored; later calls keep it.
            GlobalConfig.APP_PACKAGE_NAME = context.getPackageName();
        }
    }

    /**
     * 判断用户是否已经登录
     *
     * @return true:已登录 false:未登录.
     */
    public static boolean isUserLogin(Context context) {
        // The user counts as logged in when the stored token string is non-empty.
        String token = UserData.getLoginData(context).strToken;
        if(token.isEmpty()){
            return false;
        }else{
            return true;
        }
    }

}
