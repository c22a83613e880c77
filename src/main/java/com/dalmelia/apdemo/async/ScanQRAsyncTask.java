/*
 * Keeps one process-wide object that runs the app's connection to a robot. It picks a connection
 * screen from the stored robot type and reacts to handshake success, failure, heartbeat loss and
 * heartbeat callbacks from the networking layer. It passes those results to one static
 * ConnectStateChangeCallback. Most state lives in GlobalConfig statics and SharedPreferences keys
 * such as "type", "app_type", "ipName" and "key_current_robot_type", so its setters and getters
 * share that store with the rest of the app. mContext is set only by init, offLineConnect(Context)
 * and reConnect, so other methods need one of these to have run first; closeScan tears down
 * sockets and closeService unbinds the service.
 */
package com.dalmelia.apdemo.async;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmelia.ane.threeExtensionContext;
import com.dalmelia.apdemo.R;
import com.dalmelia.apdemo.activity.BrainBSettingWifiActivity;
import com.dalmelia.apdemo.activity.DialogActivity;
import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.api.RobotLivePlayer;
import com.dalmelia.apdemo.api.RobotMediaPlayer;
import com.dalmelia.apdemo.braind.EspWifiAdminSimple;
import com.dalmelia.apdemo.control.ClientDataProcess;
import com.dalmelia.apdemo.control.SendBroadcastThread;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.interfaced.DialogEventCallback;
import com.dalmelia.apdemo.qt.QTJni;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain.GetJsonFileInterface;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.DownLoadPath;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.SendFileUtils;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.ServiceCtrl;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.ServiceUtils;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.updateAndSyncFile.utils.TaskUtils;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.AssetsCopyer;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.DialogFragmentUtils;
import com.dalmelia.apdemo.util.FileUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.util.WIFIUtil;
import com.dalmelia.apdemo.util.WIFIUtils;
import com.example.mylibrary.DownLoadUtils.DownloadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *  描述: <p>扫码的工具类</p>
 *
 */

public class ScanQRAsyncTask {
    private static final String TAG = "ScanQRAsyncTask";
    /**
     * The single instance, created by the first getAsyncTask call and reused after that.
     */
    private static ScanQRAsyncTask asyncTask;
    public Context mContext;
    /**
     * Request code given to ActivityCompat.requestPermissions, so the Activity's permission result
     * arrives with the value 6.
     */
    public static final int MY_REQUEST_PERMISSIONS_TASK = 6;
    List<String> mPermissionList = new ArrayList<>();
    /**
     * Callback shared by every caller; inside this class it is assigned only through
     * setScanQRCallBack, which ignores null, so a set callback stays until a new non-null one
     * replaces it.
     */
    public static ConnectStateChangeCallback back;
    private EspWifiAdminSimple esp;
    /**
     * True after construction and false after the first init, so init does its setup once per
     * process.
     */
    static boolean isInitAsyncTask;
    private DialogEventCallback mDialogEventCallback;
    /**
     * Set true by onSuccess and false by the first BrainD heartbeat that starts the task manager,
     * so queued tasks start at most once per handshake.
     */
    private boolean isCheckBrainDUpdate = true;
    private RobotMediaPlayer robotMediaPlayer;
    private RobotLivePlayer robotLivePlayer;
    private VersionUpdator versionUpdator;
    private boolean isUpdateJsonFile = true; // 是否更新json文件
    /**
     * Null until setBrainDMediaVersion runs; getBrainDMediaVersion passes it as it is to
     * ServiceCtrl.getJsonVersion.
     */
    private String mMediaVersion = null;
    private TaskManager taskManager;

    /**
     * Writes the static field, so a value set through the instance is seen by every user of
     * getJsonFileInterface.
     */
    public void setGetJsonFileInterface(GetJsonFileInterface getJsonFileInterface) {
        ScanQRAsyncTask.getJsonFileInterface = getJsonFileInterface;
    }

    public GetJsonFileInterface getGetJsonFileInterface() {
        return getJsonFileInterface;
    }

    public static GetJsonFileInterface getJsonFileInterface;

    /**
     * Context used for bindService, kept so closeService unbinds with the same one; it is null
     * before init and after an unbind.
     */
    private Context mBindContext;

    /**
     * Both callbacks only log; the binding exists so that BIND_AUTO_CREATE keeps DalmeliaService
     * created while it is bound.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogMgr.d("onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogMgr.d("onServiceConnected");
        }
    };

    public static ScanQRAsyncTask getAsyncTask() {
        if (asyncTask == null) {
            asyncTask = new ScanQRAsyncTask();
        }
        return asyncTask;
    }

    /**
     * Arms isInitAsyncTask so that the first init call does its setup.
     */
    private ScanQRAsyncTask() {
        isInitAsyncTask = true;
    }

    /**
     * 检查权限
     */
    public void requestPermission(Activity activity, String[] permissions) {
        // Cleared first so permissions from an earlier call are not requested again.
        mPermissionList.clear();
        String[] unGrantedPermission = getUnGrantedPermission(activity, permissions);
        // Repeats the check already made by getUnGrantedPermission, so the list ends as the
        // ungranted subset: from CAMERA and LOCATION with CAMERA granted, only LOCATION is
        // requested.
        for (int i = 0; i < unGrantedPermission.length; i++) {

            if (ContextCompat.checkSelfPermission(activity, unGrantedPermission[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(unGrantedPermission[i]);
            }
        }
        // 如果没有授权，进行申请
        if (!mPermissionList.isEmpty()) {
            ActivityCompat.requestPermissions(activity, mPermissionList.toArray(new String[mPermissionList.size()]), MY_REQUEST_PERMISSIONS_TASK);
        }
    }


    /**
     * Set true by onStartConnect, onFailure and onDiscontinue; onKeepLive uses it to run
     * onFirstHeartBeat once, which sets it back to false.
     */
    public Boolean isFirstHeartBeat = true;

    /**
     * 刚初始化的时候
     *
     * @param context
     */
    public void init(Context context) {
        // Assigned before the guard, so a repeated init still swaps the context even though the
        // setup below is skipped.
        this.mContext = context;
        LogMgr.d(">>>> 正在初始化 init");
        if (isInitAsyncTask != true) {
            LogMgr.d("正在初始化 init --重复初始化");
            return;
        }
        // Cleared before the try block, so an exception in setup still counts as initialized and
        // later calls do not retry.
        isInitAsyncTask = false;

        // An exception here skips the rest of this block only; the heartbeat reset, players, task
        // manager and notification channel below still get set up.
        try {
            // 下载工具类
            DownloadUtil.getInstance(context, PathUtils.PATH, 1);
            versionUpdator = VersionUpdator.getInstance(context);
            GlobalConfig.APP_PACKAGE_NAME = mContext.getPackageName();
            Intent intentService = new Intent(mContext, DalmeliaService.class);
            // mBindContext records the context that holds this binding so closeService can later
            // release it.
            mContext.bindService(intentService, conn, Context.BIND_AUTO_CREATE);
            mBindContext = mContext;
            // 检查版本更新
            versionUpdator.checkF12Update(context);
            esp = new EspWifiAdminSimple(context);
            initCacheDir();
            // The file-sync cache is wiped on each first init, so nothing cached there survives an
            // app restart.
            FileUtils.deleteAll(PathUtils.FILE_SYNC); // 删除文件同步的缓存
        } catch (Exception e) {
            LogMgr.d("正在初始化 报错"+e.toString());
            e.printStackTrace();
        }
        // 初始化时将心跳检测次数置为0
        GlobalConfig.BRAIND_HEARDBEAT_REQEST_TIMES  = 0;
        robotLivePlayer = RobotLivePlayer.getPlayer();
        robotMediaPlayer = RobotMediaPlayer.getPlayer();

        // 升级任务管理
        taskManager = TaskManager.getTaskManager();

        initNotificationChannel();

    }
    @SuppressLint("NewApi")
    private void initNotificationChannel()
    {
        // Notification channels exist only from Android O, so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // setSound(null, null) makes notifications posted to this channel id silent;
            // notifications must use the same id to get that behavior.
            NotificationChannel notificationChannel = new NotificationChannel("com.dalmelia.notifacation", "dalmelia", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null,null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
    /**
     * mkdirs also creates missing parent folders; its result is not checked.
     */
    private void initCacheDir() {
        File file = new File(PathUtils.PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Creates the updator on demand when init never reached its assignment, for example after an
     * exception earlier in the try block.
     */
    public VersionUpdator getVersionUpdator() {
        if (null == versionUpdator) {
            versionUpdator = VersionUpdator.getInstance(mContext);
        }
        return versionUpdator;
    }

    /**
     * Tells the caller a connection attempt began and re-arms the first-heartbeat handling for the
     * next reply.
     */
    public void onStartConnect() {
        if (null != back) {
            back.onStartConnect();
        }
        isFirstHeartBeat = true;
    }

    private void checkNetWorkState() {
        LogMgr.d(">>>> checkNetWorkState start");
        // The Comparable is used as a callback: compareTo receives whether the network is
        // available, and here the result is only logged.
        WIFIUtil.isNetWorkAvailableOfGet(new Comparable<Boolean>() {
            @Override
            public int compareTo(@NonNull Boolean o) {
                LogMgr.d(">>>> checkNetWorkState another = " + o);
                return 0;
            }
        });
    }

    // 握手成功
    public void onSuccess(int actionType, String msg) {
        setCheckBrainDUpdate(true); // 将Brain-D升级设为true

        // 触发获取机器人SN号
        if (GlobalConfig.APP_TYPE != 3) { // 不是上传
            sendGetRobotSNCommd();
        }
        TaskUtils.AddTask(taskManager);
    }

    // 握手失败
    public void onFailure(int actionType, String msg) {
        LogMgr.d(">>>> BRAIND_HEARDBEAT_INDEX = " + GlobalConfig.BRAIND_HEARDBEAT_INDEX
                + "  BRAIND_HEARDBEAT_REQEST_TIMES = " + GlobalConfig.BRAIND_HEARDBEAT_REQEST_TIMES);
        isFirstHeartBeat = true;
        if (null != back) {
            if (RobotClass.isBranDRobot(getType())) {
                back.onFailure(actionType, msg);
            } else {
                back.onFailure(actionType, msg);
            }
        }
        if (null != robotLivePlayer && robotLivePlayer.isStartPlay) {
            robotLivePlayer.stop();
        }

        GlobalConfig.BRAIND_HEARDBEAT_INDEX = 0;
    }

    /**
     * For a BrainD robot the loss is reported only when at least one heartbeat was counted (index
     * above 0); other robot types always report it.
     */
    public void onDiscontinue(int actionType) {
        LogMgr.d(">>>> BRAIND_HEARDBEAT_INDEX = " + GlobalConfig.BRAIND_HEARDBEAT_INDEX
                + "  BRAIND_HEARDBEAT_REQEST_TIMES = " + GlobalConfig.BRAIND_HEARDBEAT_REQEST_TIMES);
        isFirstHeartBeat = true;
        if (null != back) {
            // Uses the type saved at connection time, not the type selected through setType.
            if (RobotClass.isBranDRobot(getConnectedRobotType())) {
                if (GlobalConfig.BRAIND_HEARDBEAT_INDEX > 0) { // BrainD 心跳丢失
                    back.onDiscontinue(actionType);
                }
            } else {
                back.onDiscontinue(actionType);
            }
        }
        // Stops the live player whether or not it is playing, unlike onFailure.
        if (null != robotLivePlayer) {
            robotLivePlayer.stop();
        }
        GlobalConfig.BRAIND_HEARDBEAT_INDEX = 0; // 重置心跳索引值
    }

    // 新心跳回复
    public void onKeepLive(byte[] msg) {

        if (isFirstHeartBeat) {
            onFirstHeartBeat();
        }

        if (null != back) {
            back.onKeepLive(msg);
        }

        boolean isBrainD = RobotClass.isBranDRobot(getConnectedRobotType());
        {         // 判断是否升级
            // Only for BrainD, and only once per onSuccess: the flag is cleared before the tasks
            // start, so later heartbeats do not start them again.
            if (isCheckBrainDUpdate && isBrainD) {
                setCheckBrainDUpdate(false);
                taskManager.startDoTask();
            }
        }
    }

    /**
     * 表示为第一次心跳（条件：为连接成功后，或心跳超时重新连接）
     */
    private void onFirstHeartBeat() {
        // 保存上次连接的信息
        saveConnectRobotInfo();
        closeLoadingDialog();
        if (null != back) {
            back.onSuccess(0, "10086建立连接");
        }
        notifyScratchSuccess(getConnectedRobotType());
        QTJni.SendSignal("result", "connected");
        isFirstHeartBeat = false;
    }

    public void closeLoadingDialog() {
        // Sends the connect-success event by broadcast, so any screen listening for it can close
        // its loading view.
        ActivityUtils.sendBroadCast(mContext, ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_SUCCESS, null);
    }

    /**
     * 通知scratch连接成功
     */
    private void notifyScratchSuccess(int currentRobotType) {
        // Skipped when no robot IP is known; the sent text is the IP, a comma and the type number,
        // such as "<ip>,5" for type 5.
        if (GlobalConfig.ROBOT_IP == null || "".equals(GlobalConfig.ROBOT_IP.trim())){
            return;
        }
        threeExtensionContext.Instance().NotifyFlash("ConnectSucess",GlobalConfig.ROBOT_IP + "," + currentRobotType);
    }

    /**
     * 0 means "not set": a nonzero type is saved under "type", but 0 is not saved, so getType then
     * falls back to the last saved nonzero value.
     */
    public void setType(int type) {
        GlobalConfig.BRAIN_TYPE = type;
        if (type != 0) {
            GlobalConfig.IS_SET_ROBOT_TYPE = true;
            SharedPreferencesUtils.putInt(mContext, "type", GlobalConfig.BRAIN_TYPE);
        } else {
            GlobalConfig.IS_SET_ROBOT_TYPE = false;
        }
        LogMgr.d(">>>> setType type = " + type + " GlobalConfig.IS_SET_ROBOT_TYPE = " + GlobalConfig.IS_SET_ROBOT_TYPE);
    }

    /**
     * 设置机器人类型
     */
    public void setRobotType(int type) {

        // Does nothing when the type is unchanged; otherwise it stops auto reconnect and closes
        // the link before the new type is set, so the close messages still carry the old type.
        if (getType() == type) {
            return;
        }
        setAutoReconnect(false);
        closeScan();
        setType(type);
    }

    /**
     * Saved under "app_type", which saveConnectRobotInfo reads back at the next first heartbeat.
     */
    public void setAppType(int appType) {
        GlobalConfig.APP_TYPE = appType;
        SharedPreferencesUtils.putInt(mContext, "app_type", GlobalConfig.APP_TYPE);
    }

    /**
     * Saves the new app type, drops the current link, then asks the listener for a reconnect
     * through the local broadcast.
     */
    public void switchAppType(int appType) {
        LogMgr.d("switchAppType--->" + appType);
        setAppType(appType);
        closeScan();
        reConnect(mContext);
        LogMgr.d("switchAppType--完成->" + appType);
    }

    public void setOpsFlag(int apOpsState) {
        GlobalConfig.APP_OPS_STATE = apOpsState;
    }

    public void setAppVersion(String appVersion) {
        GlobalConfig.APP_VERSION = appVersion;
        SharedPreferencesUtils.putString(mContext, "app_version", appVersion);
    }

    /**
     * 保存机器人连接时的类型
     *
     * @param type
     */
    public void setConnectedRobotType(int type) {
        // Saved under "key_current_robot_type" and also reported to the native side as
        // "currentRobotType:<type>".
        LogMgr.d("#### setConnectedRobotType type = " + type);
        SharedPreferencesUtils.putInt(mContext, "key_current_robot_type", type);
        QTJni.SendSignal("result", "currentRobotType:" + type);

    }

    /**
     * 获取机器人连接的机器人类型
     */
    public int getConnectedRobotType() {
        // Returns -1 when no connection has saved a type yet.
        return SharedPreferencesUtils.getInt(mContext, "key_current_robot_type", -1);

    }

    /**
     * 保存连接的C0模块的固件版本号
     *
     * @param version
     */
    public void setConnectedBrainDVersion(String version) {

        LogMgr.d("#### setConnectedBrainDVersion tyversionpe = " + version);
        SharedPreferencesUtils.putString(mContext, "key_conn_bain_d_version", version);
    }

    /**
     * 获取连接的C0模块的固件版本号
     *
     * @return
     */
    public String getConnectedBrainDVersion() {
        // Returns an empty string when no version has been saved.
        return SharedPreferencesUtils.getString(mContext, "key_conn_bain_d_version", "");
    }

    public void setBrainDMediaVersion(String version) {
        LogMgr.d("#### setBrainDMediaVersion mMediaVersion = " + version);
        mMediaVersion = version;
    }

    public String getBrainDMediaVersion(Context context) {
        LogMgr.d("#### getBrainDMediaVersion mMediaVersion = " + mMediaVersion);
        return ServiceCtrl.getJsonVersion(context, mMediaVersion);
    }

    /**
     * Runs on its own thread; version must be decimal digits (Integer.parseInt) and language must
     * not be null, or the worker thread throws.
     */
    public static void setRobotAudioVersion(String version, String language) {

        if (version == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {

                int len = 3;
                // A 3-byte payload: the converted version is copied from index 0, then the last
                // index gets the language flag, which replaces any copied byte there.
                byte[] bytes2 = new byte[len];
                byte[] versionBytes = SendFileUtils.intToBytes2(Integer.parseInt(version));
                System.arraycopy(versionBytes, 0, bytes2, 0, versionBytes.length);
                // 最后一个字节标记语言
                if (language.equals(ServiceCtrl.lang[1])) {
                    bytes2[len - 1] = (byte) 0x01;
                } else {
                    bytes2[len - 1] = (byte) 0x00;
                }
                // Sent 5 times, 50 ms apart, to the robot IP on port 9999 with send type 84.
                for (int i = 0; i < 5; i++) {
                    LogMgr.d(">>>> setRobotAudioVersion time = " + i + "version-->" + version + "--language-->" + language);
                    UDPAsyncTask.getAsyncTask().sendOnceBroadcast(GlobalConfig.ROBOT_IP, 9999, 9999, bytes2, ScanQRAsyncTask.getAsyncTask().getType(), 0, 84);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        LogMgr.d(">>>> sendCloseMsg = " + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * 设置是否重连
     *
     * @param isR
     */
    public void setAutoReconnect(boolean isR) {
        // Passing false also sets IS_CANCEL_CONNECT; passing true leaves that flag unchanged.
        LogMgr.d("setAutoReconnect isReconnect =" + isR);
        if (!isR) {
            GlobalConfig.IS_CANCEL_CONNECT = true;
        }
        SharedPreferencesUtils.putBoolean(mContext, "key_is_auto_reconnect", isR);
    }

    /**
     * 获取是否重连
     *
     * @return
     */
    public boolean isAutoReconnect() {

        // Defaults to false when never saved.
        return SharedPreferencesUtils.getBoolean(mContext, "key_is_auto_reconnect", false);

    }

    /**
     * Looks up the type in order: global value, then the saved "type", else 0; with BRAIN_TYPE 0
     * and a saved 7 it returns 7.
     */
    public int getType() {
        if (GlobalConfig.BRAIN_TYPE != 0) {
            return GlobalConfig.BRAIN_TYPE;
        }
        int type = SharedPreferencesUtils.getInt(mContext, "type", GlobalConfig.BRAIN_TYPE);
        if (type != 0) {
            return type;
        }

        return GlobalConfig.BRAIN_TYPE;
    }

    /**
     * 启动扫描
     *
     * @param back 每一个Activity中的状态可能不同,所以通过回调
     */
    @SuppressLint("NewApi")
    public void startScan(int appType, String appVersion, ConnectStateChangeCallback back) {
        // Set before anything else, so an ongoing connect loop sees a cancel even when this method
        // returns early to show the dialog.
        GlobalConfig.IS_CANCEL_CONNECT = true;
        LogMgr.d(">>>> BRAIND_HEARDBEAT_INDEX = " + GlobalConfig.BRAIND_HEARDBEAT_INDEX);
        // 如果已经建立连接，则此处提示用户
        if (TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()) {
            if (!RobotClass.isBranDRobot(getConnectedRobotType())) { // 不是Brain-D机器人
                setScanQRCallBack(back);
                showReconnectDialog(mContext, "R.string.is_break_connect", appType, appVersion);
                return;
            } else {
                if (GlobalConfig.BRAIND_HEARDBEAT_INDEX > 0) {  // BrainD 心跳继续 提示用户
                    setScanQRCallBack(back);
                    showReconnectDialog(mContext, "R.string.is_break_connect", appType, appVersion);
                    return;
                }
            }
        }
        // 非x86设备检查GPS是否打开
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String  abi = android.os.Build.SUPPORTED_ABIS[0];
            if(abi != null && abi.contains("x86")){

            } else{
                WIFIUtils.isGpsOPen(mContext);
            }
        }
        // Every socket and the data timer are closed before a connection screen opens, so no old
        // link survives into the new attempt.
        TCPAsyncTask.getAsyncTask().close();
        UDPAsyncTask.getAsyncTask().closeAllSocket();
        SendBroadcastThread.getBroadcastThread().closeAllSocket();
        ClientDataProcess.getDataProcess().closeTimer();

        LogMgr.d(">>>> getType() = " + getType() + "  isBranDRobot = " + RobotClass.isBranDRobot(getType()));

        // These three types are tested before isBranDRobot, so they take the hotspot path even if
        // they also count as BrainD types.
        if (getType() == RobotEnum.K2_T.getValue() || getType() == RobotEnum.K02_V2.getValue()|| getType() == RobotEnum.K02_KR.getValue()) {//暂时采用C1方式连接
            startBrainDHotPointConnect(appType, appVersion, back);
        } else if (RobotClass.isBranDRobot(getType())) { // 微型机器人
            startScanBrainD(appType, appVersion, back);

        } else if (RobotClass.isFRobot(getType())) { // f1机器人
            // F-series robots only get a log line: no screen opens and the callback is not stored.
            LogMgr.d("暂时不支持F1,F2机器人 ");
        } else { // 普及型机器人
            startScanActivity(appType, appVersion, back);
        }
    }

    /**
     * 将APP_TYPE等信息保存并启动扫描二维码界面
     */
    private void startScanActivity(int appType, String appVersion, ConnectStateChangeCallback back) {
        GlobalConfig.APP_TYPE = appType;
        GlobalConfig.APP_VERSION = appVersion;
        GlobalConfig.IS_CARRY_OUT_OFF = false;
        SharedPreferencesUtils.putString(mContext, "app_version", GlobalConfig.APP_VERSION);
        Intent intent = new Intent();
        intent.setClass(mContext, BrainBSettingWifiActivity.class);
        intent.putExtra("activity_action", 1014);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
        // Unlike the two BrainD paths, the callback is stored only after the screen starts.
        setScanQRCallBack(back);
    }

    /**
     * 进入BrainD扫码连接的界面
     */
    private void startScanBrainD(int appType, String appVersion, ConnectStateChangeCallback back) {
        GlobalConfig.APP_TYPE = appType;
        GlobalConfig.APP_VERSION = appVersion;
        GlobalConfig.IS_CARRY_OUT_OFF = false;
        SharedPreferencesUtils.putString(mContext, "app_version", GlobalConfig.APP_VERSION);
        Intent intent = new Intent(mContext, ScanC0Activity.class);
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        // The BrainD path opens ScanC0Activity with action 1003; the hotspot path uses 1014 on the
        // same screen.
        bundle.putInt("activity_action", 1003);
        intent.putExtras(bundle);
        setScanQRCallBack(back);
        mContext.startActivity(intent);
    }

    /*
     *
     * BrainD C1热点型的方式连接
     * */
    private void startBrainDHotPointConnect(int appType, String appVersion, ConnectStateChangeCallback back) {
        GlobalConfig.APP_TYPE = appType;
        GlobalConfig.APP_VERSION = appVersion;
        GlobalConfig.IS_CARRY_OUT_OFF = false;
        SharedPreferencesUtils.putString(mContext, "app_version", GlobalConfig.APP_VERSION);
        Intent intent = new Intent(mContext, ScanC0Activity.class);
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        // 利用BrainD连接扫描二维码一样的界面连接
        bundle.putInt("activity_action", 1014);
        intent.putExtras(bundle);

        setScanQRCallBack(back);
        mContext.startActivity(intent);
    }

    /**
     * 当机器人已经连接上,没有断开,点击扫码或者wifi连接 进行弹框
     *
     * @param context
     * @param keyMessage
     */

    private void showReconnectDialog(Context context, String keyMessage, int appType, String appVersion) {
        // An already open DialogActivity is closed first, so only one reconnect dialog is shown;
        // isCancel is reset for the new one.
        ActivityUtils.sendBroadCast(mContext, ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY, null); // 取消重复的弹框
        ActivityConfigs.isCancel = false;
        Intent intent = new Intent();
        intent.setClass(context, DialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 4);
        bundle.putString(ActivityConfigs.BUNDLE_KEY_MESSAGE, keyMessage);
        bundle.putString(ActivityConfigs.BUNDLE_KEY_APP_VERSION, appVersion);
        bundle.putInt(ActivityConfigs.BUNDLE_KEY_APP_TYPE, appType);
        intent.putExtras(bundle);
        // Always adds NEW_TASK, since context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 扫码连接,将apptype 和appversion进行赋值的操作，进入connect打头的连接扫描
     *
     * @param
     */

    public void startScan(int appType, String appVersion) {
        // Reuses the last stored static callback.
        startScan(appType, appVersion, back);
    }


    /**
     * 进入前台后,重连接机器人
     *
     * @param context
     */

    public void offLineConnect(Context context) {
        LogMgr.d(">>>> offLineConnect a");
        // Nothing to do while the keep-alive link is up.
        if (TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()) {
            LogMgr.d(">>>> offLineConnect b");
            return;
        }
        LogMgr.d(">>>> offLineConnect c");
        mContext =  context;
        Utils.reScanFile(mContext, "dalmelia/scratch/");
        LogMgr.d("进入前台重连");
        GlobalConfig.IS_CARRY_OUT_OFF = false;
        GlobalConfig.IS_CANCEL_CONNECT = false;

        Intent intent = new Intent();
        intent.setAction("send_offline_connect_message");
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // The broadcast goes out on a separate thread after a 1 s delay, so this method returns at
        // once; the Intent is built before the thread starts.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                broadcastManager.sendBroadcast(intent);
            }
        }.start();
    }

    /**
     * Same as offLineConnect(Context) but uses the current mContext, skips the file rescan and
     * sends the broadcast at once.
     */
    public void offLineConnect() {
        LogMgr.d(">>>> offLineConnect 1");
        if (TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()) {
            LogMgr.d(">>>> offLineConnect 2");
            return;
        }
        LogMgr.d(">>>> offLineConnect 3");
        GlobalConfig.IS_CARRY_OUT_OFF = false;
        GlobalConfig.IS_CANCEL_CONNECT = false;
        Intent intent = new Intent();
        intent.setAction("send_offline_connect_message");
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * 切换app类型后重新连接
     */
    private void reConnect(Context context) {
        // Unlike offLineConnect, there is no keep-alive check, because switchAppType has just
        // closed the link.
        this.mContext = context;
        LogMgr.d("切换app 类型，重新连接");
        GlobalConfig.IS_CARRY_OUT_OFF = false;
        GlobalConfig.IS_CANCEL_CONNECT = false;
        Intent intent = new Intent();
        intent.setAction("send_offline_connect_message");
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(intent);
    }

    public String getRobotIP() {

        return GlobalConfig.ROBOT_IP;
    }

    /**
     * 设置机器人IP并记录本次连接该IP
     */
    public void setRobotIP(String rIp) {
        // Saved under "ipName", which hasConnectRecord reads.
        GlobalConfig.ROBOT_IP = rIp;
        SharedPreferencesUtils.putString(mContext, "ipName", rIp);
    }

    public int getProgrammeRun() {
        return GlobalConfig.PROGRAMME_RUN;
    }

    public void setProgrammeRun(int programmeRun) {
        GlobalConfig.PROGRAMME_RUN = programmeRun;
    }

    public String getHotSpotSSID() {
        return SharedPreferencesUtils.getString(mContext, "hot_spot_ssid", "");
    }

    /**
     * 关闭Tcp 及UDP的心跳包交互
     */
    public void closeScan() {
        // Blocks the caller for about 300 ms for a BrainD robot, because sendCloseMsg sleeps
        // between sends.
        LogMgr.d(ScanQRAsyncTask.class.getSimpleName(), "closeScan: 进入后台断开所有连接");
        GlobalConfig.IS_CARRY_OUT_OFF = false;
        // 通知机器人App进入离线
        sendCloseMsg();
        TCPAsyncTask.getAsyncTask().close(); // 关闭TCPsoket连接
        UDPAsyncTask.getAsyncTask().closeAllSocket();
        if (DalmeliaService.service != null) {
            DalmeliaService.service.inOffLine();
        }
        VersionUpdator.getInstance(mContext).closeStm32UpdateDialog();
        // Set last, so connect loops see the cancel once teardown is done.
        GlobalConfig.IS_CANCEL_CONNECT = true;
    }

    /**
     * 发送关闭消息
     */
    private void sendCloseMsg() {
        // Only for BrainD robots with a known IP; the payload is this device's local IP, sent 3
        // times 100 ms apart with send type 64.
        if (!RobotClass.isBranDRobot(getConnectedRobotType())) { // 只针对BrainD
            return;
        }
        if (GlobalConfig.ROBOT_IP == null || "".equals(GlobalConfig.ROBOT_IP)) {
            return;
        }
        final byte[] finalBytes = Utils.getLocalIp();
        for (int i = 0; i < 3; i++) {
            LogMgr.d(">>>> sendCloseMsg time = " + i);
            UDPAsyncTask.getAsyncTask().sendOnceBroadcast(GlobalConfig.ROBOT_IP, 9999, 9999, finalBytes, getAsyncTask().getType(), 0, 64);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 发送UDP，UI上下发，UI=UI+0x80
     *
     * @param uiType
     * @param sendType
     * @param content
     */
    public void sendUdpMsg(int uiType, int sendType, byte[] content) {
        // Sends the content 3 times, 100 ms apart, on the calling thread, so it blocks for about
        // 300 ms; with no robot IP nothing is sent.
        if (GlobalConfig.ROBOT_IP != null && !"".equals(GlobalConfig.ROBOT_IP)) {
            for (int i = 0; i < 3; i++) {
                LogMgr.d(">>>> sendUdpMsg time = " + (i + 1));
                UDPAsyncTask.getAsyncTask().sendOnceBroadcast(GlobalConfig.ROBOT_IP, 9999, 9999, content, ScanQRAsyncTask.getAsyncTask().getType(), uiType, sendType);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 关闭后台服务
     */
    public void closeService() {
        // mBindContext is cleared after unbinding, so a second call does nothing; a restricted
        // context is not unbound.
        if (mBindContext != null && conn != null) {
            if (!mBindContext.isRestricted()) {
                mBindContext.unbindService(conn);
                mBindContext = null;
            }
        }
    }

    public static void setScanQRCallBack(ConnectStateChangeCallback back) {
        // A null argument keeps the current callback, so callers cannot clear it here.
        if (back == null) {
            return;
        }
        ScanQRAsyncTask.back = back;
    }


    public void setDialogEventCallback(DialogEventCallback dialogEventCallback) {
        // Goes through the singleton, so the callback is the same for every caller.
        getAsyncTask().mDialogEventCallback = dialogEventCallback;
    }

    public DialogEventCallback getDialogEventCallback() {
        return getAsyncTask().mDialogEventCallback;
    }

    /**
     * 是否存在连接记录
     */
    public boolean hasConnectRecord() {
        // Uses the current ROBOT_IP when "ipName" was never saved; true only for a non-empty
        // value.
        String ipName = SharedPreferencesUtils.getString(mContext, "ipName", GlobalConfig.ROBOT_IP);
        if (ipName == null || "".equals(ipName)) {
            return false;
        }
        return true;
    }

    /**
     * 有线升级关闭升级界面
     */
    public void closeUpgradeDialog(String msg) {
        ActivityUtils.sendBroadCast(mContext,msg,null);
    }

    /**
     * 有线升级打开升级界面
     */
    public void showUpgradeDialog() {
        Intent intent = new Intent(mContext,ScanC0Activity.class);
        if (!(mContext instanceof Activity)){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        // Opens the wired-upgrade screen with action 1011.
        bundle.putInt("activity_action", 1011);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    /**
     * 打开有线升级的进度弹框
     *
     * @param appType
     * @param fileFormat
     * @param upgreadPath
     */
    public void showUdpUpgreadSTM32Dialog(int appType, int fileFormat, String upgreadPath) {
        Intent intent = new Intent(mContext, ScanC0Activity.class);
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        // Action 1015 plus the app type, file format and file path, which the screen reads by
        // these bundle keys.
        bundle.putInt("activity_action", 1015);
        bundle.putInt("APP_TYPE", appType);
        bundle.putInt("FILE_FORMAT", fileFormat);
        bundle.putString("FILE_PATH", upgreadPath);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    public void setCheckBrainDUpdate(boolean isCheckBrainDUpdate) {
        this.isCheckBrainDUpdate = isCheckBrainDUpdate;
    }

    public String getFUpdatePath(int type, String subName) {
        // Uses the field directly, so it needs init to have created versionUpdator, unlike
        // getVersionUpdator.
        return versionUpdator.getFUpdatePath(type, subName);
    }
    /**
     * Opens the F1/F2 WiFi setup screen unless the phone is on WiFi and the SSID starts with
     * "DrataFen_"; esp comes from init.
     */
    public void checkF12NetState() {
        // 检查是否需要跳转到f1/f2的wifi连接界面
        if (!esp.isConnectWifi()) {
            DialogFragmentUtils.startActivity(DialogFragmentConstants.FRAGMENT_WIFI_SETING_F12, mContext);
        } else {
            String ssid = esp.getWifiConnectedSsid();
            if (ssid != null && ssid.startsWith("DrataFen_")) {
            } else {
                DialogFragmentUtils.startActivity(DialogFragmentConstants.FRAGMENT_WIFI_SETING_F12, mContext);
            }
        }
    }

    /**
     * 发送获取机器序列号的命令
     */
    public void sendGetRobotSNCommd() {
        // Cleared first so the loop waits for a new reply: up to 10 sends 500 ms apart (about 5
        // s), stopping as soon as ROBOT_SN is set elsewhere.
        GlobalConfig.ROBOT_SN = null;
        new Thread() {
            @Override
            public void run() {
                try {
                    byte[] bytes = new byte[]{};
                    // 每500ms一次，最多10次，收到SN后停止
                    for (int i = 0; i < 10; i++) {
                        if (GlobalConfig.ROBOT_SN != null) {
                            LogMgr.d(">>>> sendGetRobotSNCommd return robot sn = " + GlobalConfig.ROBOT_SN);
                            return;
                        }
                        // Empty payload, sent with the saved robot type, UI value 0X11 and send
                        // type 15.
                        UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(GlobalConfig.ROBOT_IP, 9999, 9999, bytes, getConnectedRobotType(), 0X11, 15);
                        Thread.sleep(500);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public RobotLivePlayer getRobotLivePlayer() {
        return robotLivePlayer;
    }

    /**
     * 获取服务器备份的json文件
     */
    public void getRobotJsonPath(GetJsonFileInterface getJsonFileInterface) {
        // Fails at once without a live link; a local file gives an immediate onSuccess with its
        // path, and otherwise the network is checked before fetching from the server.
        if (!TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()) {
            getJsonFileInterface.onFailure("没有建立连接");
            return;
        }
        String jsonFilePath = DownLoadPath.getJsonFile(mContext);
        if (!com.example.mylibrary.utils.FileUtils.isExists(jsonFilePath)) { // 本地没有下载
            WIFIUtil.isNetWorkAvailableOfGet(new Comparable<Boolean>() {
                @Override
                public int compareTo(@NonNull Boolean aBoolean) {
                    if (aBoolean) {
                        ServiceUtils.getServiceUpdateInfo(mContext, getJsonFileInterface);
                    } else {
                        getJsonFileInterface.onFailure("网络不可达");
                    }
                    return 0;
                }
            });
        } else {
            getJsonFileInterface.onSuccess(jsonFilePath);
        }
    }

    /**
     * 打开wifi设置界面
     *
     * @param context
     */
    public void openWifiSettings(Context context) {
        // A null context falls back to mContext.
        context = context == null ? mContext : context;
        Intent wifiSetti = new Intent(Settings.ACTION_WIFI_SETTINGS);
        context.startActivity(wifiSetti);
    }

    public RobotMediaPlayer getRobotMediaPlayer() {
        return robotMediaPlayer;
    }

    public String getRobotSN() {
        return GlobalConfig.ROBOT_SN;
    }

    /**
     * 把assetsFilePath下的文件移动到sdcard的相应路径下
     */
    public void releaseFile2SdCard(final String assetsFilePath, final String sdcardFilePath) {
        // For example, "dalmelia/x" becomes "<external storage>/dalmelia/x". The copy runs on its own
        // thread, so this returns before the file exists.
        final String destFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + sdcardFilePath;
        new Thread() {
            @Override
            public void run() {
                // Runs off the calling thread, so callers must not assume the copy is done when
                // the method returns.
                AssetsCopyer.releaseAssets(mContext, assetsFilePath, destFilePath);
            }
        }.start();
    }

    /**
     * 保存连接的机器人的IP，版本，APP_TYPE
     */
    public void saveConnectRobotInfo() {
        // 保存机器人IP
        String tempIP = GlobalConfig.ROBOT_IP;
        // Also resets the saved "version" to -1 and reloads APP_VERSION and APP_TYPE from
        // preferences, so the globals match the values saved with the last settings.
        SharedPreferencesUtils.putString(mContext, "ipName", tempIP);
        SharedPreferencesUtils.putInt(mContext, "version", -1);
        LogMgr.d("IP地址：" + tempIP);

        // 记录连接上一次的APP_VERSION
        GlobalConfig.APP_VERSION = SharedPreferencesUtils.getString(mContext, "app_version", "");
        // 记录连接上一次的APP_TYPE
        GlobalConfig.APP_TYPE = SharedPreferencesUtils.getInt(mContext, "app_type", GlobalConfig.APP_TYPE);
        //初始化运行状态
        getAsyncTask().setProgrammeRun(-1);

    }

    /**
     * A null array gives an empty array; the ungranted permissions keep their input order.
     */
    public String[] getUnGrantedPermission(Context context, String[] permissionArray) {
        List<String> ungrantedPermission = new ArrayList<>();

        if (permissionArray != null) {
            for (String curPermission : permissionArray) {

                if (ContextCompat.checkSelfPermission(context, curPermission) != PackageManager.PERMISSION_GRANTED) {
                    ungrantedPermission.add(curPermission);
                }
            }
        }
        String[] retArray = new String[ungrantedPermission.size()];
        ungrantedPermission.toArray(retArray);

        return retArray;
    }

    private void openGpsSettins() {
        // The dialog cannot be dismissed without a button; Cancel does nothing and the other
        // button opens the location settings.
        new AlertDialog.Builder(mContext).setTitle(R.string.lib_conn_txt_attention)
                .setMessage(R.string.lib_conn_msg_permission_error)// 设置内容
                .setNegativeButton(R.string.button_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // 对应“取消”按钮的ondClick动作
                            }
                        })
                .setPositiveButton(
                        R.string.txt_brain_d_go_setting,
                        new DialogInterface.OnClickListener() {
                            // 对应“确认”按钮的onClick动作
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                mContext.startActivity(intent);
                            }
                        }).setCancelable(false)// 设置为不可取消
                .show();// 显示

    }

}
