/*
 * Static helpers that build the robot's RTSP URL, send one-byte camera commands over UDP, and open
 * the floating player window. playRtsp is the entry point. It throttles calls, checks the
 * connection state and sends the open-camera command, then calls openRtspWindow. That method
 * checks overlay permission and shows the player with the URL from setUrl. lastTime is static
 * state shared by every call.
 */
package com.tordevia.vlc.util;

import android.content.Context;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.tordevia.vlc.VLCApplication;
import com.tordevia.vlc.doMain.VlcCallBack;
import com.tordevia.vlc.util.permission.rom.RomUtils;
import com.tordevia.vlc.view.WindowUtils;

public class VlcUtils {
    public static String TEST_KEY = "rtspPath";
    public static String TEST_PORT = "12554";
    public static String IS_SHOW_DELETE_IMAGE = "isShowDeleteImage";
    public static String CLOSE_VLC = "close_vlc";
    public static long lastTime;

    public static String setUrl(String ip) {
        String RTSPURL = "rtsp://" + ip + ":" + TEST_PORT;
        RobotEnum robotEnum = RobotEnum.getRobotType(ScanQRAsyncTask.getAsyncTask().getConnectedRobotType());
        if (!RobotClass.M_CLASS_2.contains(robotEnum)) {
            RTSPURL += "?h264=200-30-352-288";
        } else {
            RTSPURL += "?h264=200-30-640-480";
        }
        return RTSPURL;
    }

    /**
     * All four command methods differ only in the single payload byte. Each sends it to the robot
     * IP held by ScanQRAsyncTask with the same ports and arguments.
     */
    public static void opneCamera() {
        byte[] data = new byte[]{1};
        UDPAsyncTask.getAsyncTask().sendMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(),
                9999, 7777, data,
                ScanQRAsyncTask.getAsyncTask().getType(), 32, 5);
    }

    public static void closeCamera() {
        byte[] data = new byte[]{0};
        UDPAsyncTask.getAsyncTask().sendMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(),
                9999, 7777, data,
                ScanQRAsyncTask.getAsyncTask().getType(), 32, 5);
    }

    public static void photoGraph() {
        byte[] data = new byte[]{2};
        UDPAsyncTask.getAsyncTask().sendMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(),
                9999, 7777, data,
                ScanQRAsyncTask.getAsyncTask().getType(), 32, 5);
    }

    public static void photoGraphTitleReply() {
        byte[] data = new byte[]{3};
        UDPAsyncTask.getAsyncTask().sendMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(),
                9999, 7777, data,
                ScanQRAsyncTask.getAsyncTask().getType(), 32, 5);
    }
    /**
     * The context is stored in VLCApplication before the permission check. Without permission, the
     * method only requests it and shows nothing, so the caller must open the window again once
     * permission is granted.
     */
    public static void openRtspWindow(Context context,String ip,boolean isShow,boolean isDrag,VlcCallBack vlcCallBack,int... intArray) {
        VLCApplication.context = context;
            if (RomUtils.checkPermission(context)) {
                WindowUtils.getInstance().ShowPlayView(context,VlcUtils.setUrl(ip),isShow,isDrag,vlcCallBack, intArray);
            } else {
                //申请悬浮窗权限
                RomUtils.applyPermission(context);
            }
    }

//        播放rtsp视频-入口
    public static boolean playRtsp(Context context,boolean isShow,boolean isDrag, VlcCallBack vlcCallBack, int... intArray) {
        // A null callback returns false before lastTime is touched, so it does not count toward
        // the throttle.
        if(vlcCallBack == null ){
            return false;
        }
        long cur = System.currentTimeMillis();
        // A call within 1000 ms of the last accepted one fails. Example: lastTime 5000 and cur
        // 5600 give 600 < 1000, so the call is rejected and lastTime stays 5000.
        if (cur - lastTime < 1000) {
            if (vlcCallBack != null) {
                vlcCallBack.failure("VlcCtrl--请勿频繁操作");
            }
            LogMgr.d("VlcCtrl--- failure");
            return false;
        }
        // lastTime is updated before the connection checks, so a call that then fails still blocks
        // the next second.
        lastTime = cur ;
            String robotIp = ScanQRAsyncTask.getAsyncTask().getRobotIP();
            Boolean isLive = TCPAsyncTask.getAsyncTask().getKeepLiveConnetState();
            LogMgr.d("VlcCtrlrobotIp-->"+robotIp + "isLive-->"+isLive);
            if(context == null ||  robotIp == null || !isLive){
                vlcCallBack.failure("打开失败");
                return false;
            }
            // The open-camera command is sent before the window opens, even when permission turns
            // out to be missing.
            VlcUtils.opneCamera();
            VlcUtils.openRtspWindow(context,robotIp,isShow,isDrag,vlcCallBack,intArray);
        return true;
    }
}
