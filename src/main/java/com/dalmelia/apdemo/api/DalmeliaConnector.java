/*
 * Process-wide facade for robot connection work, built once by initialize and fetched with
 * getConnector. It holds the shared scan, UDP, TCP and file-send task instances and forwards
 * almost every call to one of them, so connect, reconnect, scan and update-dialog calls go to the
 * scan task, UDP sends go to the UDP task, and first-generation file transfers go to the TCP task.
 * Several settings are read from or written to static GlobalConfig fields instead of the tasks.
 * initialize must run before getConnector is used, and the static helpers work without it.
 */
package com.dalmelia.apdemo.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.async.VersionUpdator;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.interfaced.DialogEventCallback;
import com.dalmelia.apdemo.updateAndSyncFile.service.UasService;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.util.AppUpdate;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain.GetJsonFileInterface;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.ServiceUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class DalmeliaConnector {

    /**
     * Replaced on every initialize call and used for preferences, system services and the update
     * checker.
     */
    private Context mContext;
    private ScanQRAsyncTask mScanQRTask;
    private UDPAsyncTask mUdpTask;
    private TCPAsyncTask mTcpTask;
    private SendFileAsyncTask mSendFileTask;


    /**
     * Null until initialize is first called.
     */
    private static DalmeliaConnector connector;

    /**
     * Takes each task's shared instance instead of creating new ones, then passes the context on
     * through init.
     */
    private DalmeliaConnector(Context context) {
        this.mContext = context;
        mScanQRTask = ScanQRAsyncTask.getAsyncTask();
        mUdpTask = UDPAsyncTask.getAsyncTask();
        mTcpTask = TCPAsyncTask.getAsyncTask();
        mSendFileTask = SendFileAsyncTask.getAsyncTask();
        init();
    }


    /**
     * Call this before getConnector. The first call runs init twice, once in the constructor and
     * once below, and each later call swaps in the new context and runs init again.
     */
    public static void initialize(Context context) {
        if (connector == null) {
            connector = new DalmeliaConnector(context);
        }
        connector.mContext = context;
        connector.init();
    }


    /**
     * Returns null if initialize has not run.
     */
    public static final DalmeliaConnector getConnector() {
        return connector;
    }

    /**
     * Only the scan task receives the context here. The send-file task is initialized with no
     * arguments.
     */
    private final void init() {
        mScanQRTask.init(mContext);
        mSendFileTask.init();
    }


    /**
     * @param appType APP类型
     */
    public final void setAppType(int appType) {
        mScanQRTask.setAppType(appType);
    }

    /**
     * @param appType APP类型
     */
    public final void switchAppType(int appType) {
        mScanQRTask.switchAppType(appType);
    }

    public final boolean isBrainDRobot(int myRobotType) {
        // Pure check on the given type with no connector state involved.
        return RobotClass.isBranDRobot(myRobotType);
    }

    /**
     * @param robotVersion app版本
     */
    public final void setAppVersion(String robotVersion) {
        mScanQRTask.setAppVersion(robotVersion);
    }

    /**
     * @param robotType 机器人类型
     */
    public final void setRobotType(int robotType) {
        mScanQRTask.setType(robotType);
    }

    /**
     * 获取机器人类型
     * @return 机器人类型
     */
    public final int getRobotType() {
        return mScanQRTask.getType();
    }

    public final int getConnectedRobotType() {
        return mScanQRTask.getConnectedRobotType();
    }


    public final void setConnStateListener(ConnectStateChangeCallback connStateListener) {
        // Goes through a static method of ScanQRAsyncTask rather than the held instance.
        ScanQRAsyncTask.setScanQRCallBack(connStateListener);
    }

    public final void setDialogEventListener(DialogEventCallback dialogEventListener) {
        mScanQRTask.setDialogEventCallback(dialogEventListener);
    }

    /**
     * 断线重连
     * param IP  断开前的IP
     */
    public final void reconnect(String IP) {
        // The address is written to GlobalConfig and saved under the preference key "ipName"
        // before the reconnect starts.
        GlobalConfig.ROBOT_IP = IP;
        SharedPreferencesUtils.putString(mContext, "ipName", IP);
        mScanQRTask.offLineConnect(mContext);
    }



    public final void reconnect() {
        // Starts the reconnect without changing the stored address.
        mScanQRTask.offLineConnect(mContext);
    }

    /**
     * 设置是否断线自动重连接 (默认是false)
     * @param isAutoConnect true or false
     */
    public final void setAutoReconnect(boolean isAutoConnect) {
        mScanQRTask.setAutoReconnect(isAutoConnect);
    }

    public final boolean isAutoReconnect() {
        return mScanQRTask.isAutoReconnect();
    }

    /**
     * 启动扫描二维码（使用默认参数）
     */
    public final void startScan() {
        // Takes the app type and version from GlobalConfig instead of the values set through
        // setAppType or setAppVersion.
        mScanQRTask.startScan(GlobalConfig.APP_TYPE, GlobalConfig.APP_VERSION);
    }

    /**
     * 启动扫描二维码
     * @param appType      APP 类型
     * @param robotVersion APP 版本
     */
    public final void startScan(int appType, String robotVersion) {
        mScanQRTask.startScan(appType, robotVersion);
    }

    /**
     * 添加UDP监听（解析机器人发送给app的UDP包）
     */
    public final void addUdpListener(UDPAsyncTask.UDPResultCallback udpListener) {
        mUdpTask.addUDPResultCallback(udpListener);
    }

    /**
     * 添加UDP监听（解析机器人发送给app的视频流会话的UDP包）
     */
    public final void addCamaraUdpListener(UDPAsyncTask.UDPResultCallback camaraListener) {
        mUdpTask.addCamaraResultCallback(camaraListener);
    }


    /**
     * UDP发送消息（默认本地端口：随机；接收服务端端口：9999）
     *
     * @param remoteIP   服务端IP
     * @param remotePort 服务端端口
     * @param LocalPort  本地端口（如果不需要则填<=0）
     * @param data       发送数据
     * @param length     发送数据长度 （注：只能发byte[]中第一位数为无符号数的bytes）
     * @param rebackTime 超时时间，单位ms（注：不需要接收命令返回时填<=0）
     * @param operation  操作标志
     */
    public final void sendUdpMessage(String remoteIP, int remotePort, int LocalPort, byte[] data, int length, int rebackTime, int operation) {
        // Only the first length bytes are sent. For example, 10 bytes with length 4 sends 4, and
        // length 12 sends 12 with two trailing zeros. A negative length throws
        // NegativeArraySizeException.
        mUdpTask.sendMore(remoteIP, remotePort, LocalPort, java.util.Arrays.copyOf(data, length), rebackTime);
    }


    /**
     * 说明: UDP发送消息,默认本地端口：随机；接收服务端端口：9999
     * 用于接收程序启动时发送的内部UDP验证信息
     *
     * @param data       发送数据
     * @param rebackTime 超时限定时间 （注：不需要接收命令返回时填<=0）
     */
    public final void sendUdpMessage(byte[] data, int rebackTime) {
        // Sends to the GlobalConfig robot address on port 9999 from local port 9999, and passes
        // the array without copying it.
        mUdpTask.sendOnceReceiveMore(GlobalConfig.ROBOT_IP, 9999, 9999, data, rebackTime);
    }


    /**
     * 退出程序
     */
    public final void disconnectAll() {
        mScanQRTask.closeScan();
    }

    /**
     * 关闭Service（主动断开连接）
     */
    public final void closeService() {
        mScanQRTask.closeService();
    }

    /**
     * 是否有连接记录（同一个局域网下运行的脑机记录）
     * @return 有true；没有false
     */
    public final boolean hasConnectRecord() {
        return mScanQRTask.hasConnectRecord();
    }


    /**
     * 获取机器人版本号
     * @return 版本号
     */
    public final int getBrainVersion() {
        return mTcpTask.getBrainVersion();
    }

    /**
     * 获取机器人STM32版本号
     * @return 版本号
     */
    public final String getSTM32Version() {
        return mTcpTask.getSTM32Version();
    }

    /**
     * 获取电机保护状态(201--未保护，202--保护)
     */
    public final int getMotorProtectionState() {
        return mTcpTask.getMotorProtectionState();
    }

    /**
     * 获取单向控制或编程运行状态（0：没有单向控制或运行程序；<br/>100:单向控制；<br/>201：编程运行</br>）
     * @return
     */
    public final int getProgrammeRun() {
        // Read from GlobalConfig, not from the TCP task.
        return GlobalConfig.PROGRAMME_RUN;
    }


    public final void setSendFileListener(SendFileAsyncTask.SendFileCallBack sendFileListener) {
        mSendFileTask.setSendFileListener(sendFileListener);
    }


    public final void sendFile(int sendFileType, int languageType, String localFilePath,
                               String robotFilePath, boolean isOverwrite) {
        // Passes null as the per-call listener.
        mSendFileTask.sendFile(sendFileType, languageType, localFilePath, robotFilePath, isOverwrite, null);
    }

    /**
     * 第一代脑机发送文件
     *
     * @param sendFileType   文件类型
     * @param languageType   编程类型
     * @param localFilePath  本地文件目录
     * @param remoteFileName 保存文件名
     */
    public final void sendFile2BrainD(int sendFileType, int languageType, String localFilePath,
                                      String remoteFileName) {
        // Same as the overload below with a null listener. The second argument sits in the
        // position that overload calls fileAction.
        mTcpTask.sendFile2BrainD(sendFileType, languageType, localFilePath, remoteFileName, null);
    }


    /**
     * 第一代脑机发送文件
     *
     * @param sendFileType   文件类型
     * @param fileAction     编程类型
     * @param localFilePath  本地文件目录
     * @param remoteFileName 保存文件名
     * @param listener
     */
    public final void sendFile2BrainD(int sendFileType, int fileAction, String localFilePath, String remoteFileName,
                                SendFileAsyncTask.SendFileCallBack listener) {
        mTcpTask.sendFile2BrainD(sendFileType, fileAction, localFilePath, remoteFileName, listener);
    }


    /**
     * 检测文件是否在第一代脑机存在（文件路径统一以"/extsd/"开头，文件夹以"/"结尾）
     * @param sendFileType  文件类型
     * @param fileAction    指令
     * @param filePath     文件路径(用于显示)
     * @param fileName  文件或者文件夹名字
     * @param listener 发送文件状态监听
     */
    public final void checkFileExsit(int sendFileType, int fileAction, String filePath, String
            fileName, SendFileAsyncTask.SendFileCallBack listener) {
        mTcpTask.checkFileExsit(sendFileType, fileAction, filePath, fileName, listener);
    }

    /**
     * 检查第一代脑机是否更新，并展示更新提示窗口
     */
    public final void checkBrainDVersion(int sendFile, String dalmelia_STM32_filename) {
        // The scan task is flagged for the update check before the check itself starts.
        mScanQRTask.setCheckBrainDUpdate(true);
        VersionUpdator.getInstance(mContext).checkBrianDUpdate(sendFile, dalmelia_STM32_filename);

    }

    /**
     * 提供手动关闭第一代脑机升级的提示窗口
     */
    public final void closeBrainDUpdateDialog() {
        VersionUpdator.getInstance(mContext).closeStm32UpdateDialog();
    }

    /**
     * 判断脑机升级窗口是否是已经显示了，[用于意外重连的按钮状态的判断]
     * @return
     */
    public final boolean isStm32UpdateDialogShowing() {
        return VersionUpdator.getInstance(mContext).isStm32UpdateDialogShowing();
    }

    /**
     * 判断当前网络是否是wifi网络
     * @return
     */
    public final boolean isWifiNetWork() {
        // Returns false when there is no active network. getActiveNetworkInfo needs the
        // ACCESS_NETWORK_STATE permission.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        return activeNetInfo != null && (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * 判断当前网络是否是数据流量
     * @return 2g 3g 4g属于数据流量
     */
    public final boolean isMobileNetWork() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        return activeNetInfo != null && (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * 判断app在手机中是否安装
     * @param packageName 包名
     * @return 已安装返回true
     */
    public final boolean isAppInstalled(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        // Flag 0 asks for basic package info only, since only the names are read.
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        List<String> appPkgNames = new ArrayList<>();
        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) {
                appPkgNames.add(packages.get(i).packageName);
            }
        }
        // Exact, case-sensitive match on the full package name. For example, "com.example.app"
        // matches only that exact name, and a partial name returns false.
        if (appPkgNames.contains(packageName)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 设置操作类型标志
     * @param opsFlag
     */
    public final void setOpsFlag(int opsFlag) {

        mScanQRTask.setOpsFlag(opsFlag);

    }

    /**
     * 获取系统fupdate路径（检测机器人版本时使用 脑机自检 ）
     */
    public String getFUpdatePath(int appType, String filename) {
        // Delegates to the scan task and passes both arguments through.
        return mScanQRTask.getFUpdatePath(appType, filename);
    }



    /**
     * 打开wifi设置中心
     * @param context
     */
    public void openWifiSettings(Context context) {
        mScanQRTask.openWifiSettings(context);
    }

    /**
     * 获取启动实时视频的播放的实例
     * @return RobotLivePlayer实例
     */
    public final RobotLivePlayer getRobotLivePlayer(){
        return mScanQRTask.getRobotLivePlayer();
    }

    /**
     * 获取多媒体的播放实例
     * @return RobotMediaPlayer实例
     */
    public final RobotMediaPlayer getRobotMediaPlayer(){
        return mScanQRTask.getRobotMediaPlayer();
    }


    /**
     * 获取用于获取机器人系统信息的json文件的路径（用于脑机自检）
     * @param getJsonFileInterface 获取机器人系统信息的json文件路径
     */
    public void getRobotJsonPath(GetJsonFileInterface getJsonFileInterface) {
        mScanQRTask.getRobotJsonPath(getJsonFileInterface);

    }




    public final String getRobotSN() {
        // Read straight from GlobalConfig, so it holds whatever was stored there last.
        return GlobalConfig.ROBOT_SN;
    }



    /**
     * 远程升级app(自定义接口)
     * @param url  升级检查使用的url
     */
    public final void checkAppUpdate(String url) {
        // Uses the connector's current context, so it follows the context from the latest
        // initialize call.
        AppUpdate.getInstance().init(mContext, url);
    }

    /**
     * 设置日志级别
     *
     * @param level
     */
    public static void setLogLevel(int level) {
        // Static, so it can be set before initialize.
        GlobalConfig.LOG_LEVEL = level;
    }

    /**
     * 文件同步开关
     * @param isOpenSyncFile
     */
    public static void isOpenFileSync(boolean isOpenSyncFile) {
        // Only sets the flag and starts nothing. startFileSync is the method that begins syncing.
        GlobalConfig.IS_OPEN_FILE_SYNC = isOpenSyncFile;

    }

    /**
     * 开启文件同步Service
     * @param context
     */
    public static void startFileSync(Context context) {
        // Sets the flag first, then requests the service JSON info with the given context rather
        // than the connector's.
        GlobalConfig.IS_OPEN_FILE_SYNC = true;
        ServiceUtils.getServiceJsonInfo(context);
    }

    /**
     * 释放文件到SD卡
     * @param type 文件类型
     * @param path 文件路径
     */
    public void releaseFile2SdCard(String type, String path) {
        mScanQRTask.releaseFile2SdCard(type, path);
    }

    /**
     * 开启升级功能
     */
    public static void startUasService(Context context) {
        // Any context can start the service.
        Intent intent = new Intent(context, UasService.class);
        // Static and independent of the connector, so it works before initialize.
        context.startService(intent);
    }
}
