/*
 * Runs as a bound Android service that takes a phone from a scanned robot QR code to a live TCP
 * link with the robot, and keeps that link alive. The QR text is parsed into a hotspot SSID, a
 * password and an optional router SSID; from these the service decides how the phone must join
 * Wi-Fi (wifiNetType 1, 2 or 3), joins or rejoins networks, and broadcasts the credentials over
 * UDP. It then reads UDP replies in resultCallback to start the TCP keep-alive. System Wi-Fi
 * broadcasts drive the joining steps, and a main-looper handler carries timeouts and UI outcomes.
 * TCPAsyncTask reports channel up or down through channelActiveTCP/channelInactiveTCP, which
 * trigger success, disconnect or the five-second reconnect in offLineConnect. Most state is shared
 * through static flags in GlobalConfig, MessageThread, MessageHandler and ActivityConfigs, so the
 * order in which these flags are set matters.
 */
package com.dalmelia.apdemo.service;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmelia.ane.threeExtensionContext;
import com.dalmelia.apdemo.activity.DialogActivity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.brainb.domain.NetworkChangesListening;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.control.ClientDataProcess;
import com.dalmelia.apdemo.control.MessageHandler;
import com.dalmelia.apdemo.control.MessageThread;
import com.dalmelia.apdemo.control.SendBroadcastThread;
import com.dalmelia.apdemo.control.SendMessageAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.interfaced.DialogEventCallback;
import com.dalmelia.apdemo.qt.QTJni;
import com.dalmelia.apdemo.receiver.ScreenBroadcastReceiver;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.HandlerUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.MyToast;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.util.WIFIUtil;
import com.dalmelia.apdemo.util.WIFIUtils;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务
 *
 */

public class DalmeliaService extends Service implements MessageHandler.TCPConnectState {

    /**
     * Local broadcast actions registered in registerLocalBroadcastReceiver. Only
     * SEND_OFFLINE_CONNECT_MESSAGE leads to any work (offLineConnect); SEND_QR_MESSAGE is received
     * and ignored.
     */
    public static final String SEND_QR_MESSAGE = "send_qr_message";
    public static final String SEND_OFFLINE_CONNECT_MESSAGE = "send_offline_connect_message";
    /**
     * Static handle to the running instance, assigned in init() so that other classes can reach
     * the service without binding.
     */
    public static DalmeliaService service;

    private NetworkChangedReceiver changedReceiver;
    private ScreenBroadcastReceiver screenBroadcastReceiver;
    private WifiManager wifiManager;
    /**
     * Network id of the Wi-Fi configuration being joined, taken from addNetwork or from an
     * existing configuration. HANDLER_8 re-enables this id; addNetwork returns a negative value
     * when it fails.
     */
    private int wifiIsAdd = 0;

    /**
     * Security type of the target SSID, set on the worker thread in chainingWIFI. A value of 0
     * sends the flow to a scan instead of a direct join.
     */
    private int security;
    /**
     * Join mode chosen from the QR code: 1 means the phone uses the robot hotspot directly, 2
     * means the robot has only a hotspot while the phone sits on a router, and 3 means the robot
     * sits on a router. sendMessage2Robot and next() branch on this value.
     */
    private int wifiNetType;
    private String ssidQR;
    private String pasQR;
    /**
     * Target SSID of the current join, unquoted. It is set only by chainingWIFI and read by the
     * scan-results branch and by the connectivity check, which wraps it in quotes.
     */
    private String ssid;
    private String pas;//当前连接WIFI的密码
    /**
     * Used only in mode 2. While false, the next connect sends the phone router's credentials to
     * the robot. The robot's reply then sets it true and the phone rejoins the router, after which
     * the QR hotspot credentials are sent instead.
     */
    private boolean boo = false;
    private String wifiName;
    private String wifiPas;//手机连接路由器的密码
    private boolean firstChaining = false;
    /**
     * Set true by startQRScan. While false, SCAN_RESULTS_AVAILABLE broadcasts are ignored. It is
     * cleared on the timeout (HANDLER_1) and once the target network is reached.
     */
    private boolean isProcWifiScanResult = false;
    /**
     * True while a scan-and-connect attempt is running, and set true again on each new QR. The
     * success, failure and discontinue handler cases clear it, which stops the connectivity branch
     * from resending or re-enabling networks.
     */
    private boolean isConnect = true;
    /**
     * It is cleared when a keep-alive is actually sent, so later triggers log and skip until
     * something sets it true again (a new QR, a reconnect, sendHeartBeatMessage,
     * closeAllConnection).
     */
    private boolean isfirst = true; // 是否重复发送心跳标志
    /**
     * Consumed by sendMessage so that only one credential broadcast goes out per trigger. It is
     * re-armed by a new QR, by every UDP reply that reaches the main parsing, and by UDP failures.
     */
    private boolean sendFirst = true; // 是否重复发送登录标志
    private LocalBroadcastReceiver broadcastReceiver;
    /**
     * Suppresses repeated UDP failure notifications. onFailure reports code 2 only while this is
     * false, then sets it; sendMessage clears it, while closeAllConnection and the reconnect path
     * set it.
     */
    private boolean isOffLine = false;
    private LocalBroadcastManager localBroadcastManager;
    private int wifiType;
    /**
     * Count of scan rounds in which the target SSID was missing. HANDLER_12 raises it, and failure
     * code 5 is reported on the second miss.
     */
    private int wifiIsOpen;
    /**
     * Robot passed in by sendHeartBeatMessage; channelActiveTCP reads its version and type once
     * the TCP channel opens.
     */
    private RobotBean brainDRobot;
    /**
     * While true, sendMessage sends nothing, the connectivity receiver only refreshes the
     * broadcast address, and UDP replies stop after the pass-through cases.
     */
    private boolean inOffLine = false; // 是否处在后台断连

    /**
     * Adds a listener only if it is not already present, so registering the same object twice
     * still gives one callback per network event.
     */
    public void addNetworkChangesListening(NetworkChangesListening networkChangesListening) {
        if (networkChangesListenings == null) {
            networkChangesListenings = new ArrayList<>();
        }
        if (!networkChangesListenings.contains(networkChangesListening)) {
            networkChangesListenings.add(networkChangesListening);
        }
    }

    /**
     * Removes the listener if present; removing one that was never added does nothing.
     */
    public synchronized void removeNetworkChangesListenings(NetworkChangesListening networkChangesListening) {
        if (networkChangesListenings.contains(networkChangesListening)) {
            networkChangesListenings.remove(networkChangesListening);
        }
    }

    /**
     * Listeners notified by networkChange: connectNetwork on a CONNECTED connectivity change,
     * offNetwork when Wi-Fi is disabling or disabled.
     */
    public List<NetworkChangesListening> networkChangesListenings = new ArrayList<>();

    // Binder
    private DalmeliaBinder dalmeliaBinder = new DalmeliaBinder();

    /**
     * Optional second listener for the scan flow. connectRobotByQRCode sets it, and every
     * notifyOn... method calls it directly on the caller's thread besides posting to the handler.
     */
    public ConnectStateChangeCallback connStateCallback4Scan;

    /**
     * Every bind receives the same DalmeliaBinder, whose getService returns this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogMgr.e("onBind");
        return dalmeliaBinder;
    }

    /**
     * Starts log export only when external-storage write permission is already granted, then runs
     * init() for all wiring.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        testLog("Dalmelia", ">>>> 启动service");
        boolean data = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (data) {
            LogMgr.startExportLog();
        }
        init();
    }

    /**
     * Stores the static instance, registers the local, Wi-Fi and screen receivers, makes this
     * service the TCP state listener, turns Wi-Fi on if it is off, and installs the handler
     * callbacks. wifiManager is assigned here, so receivers that read it rely on init having
     * finished.
     */
    private void init() {
        ssid = null;
        service = this;
        //动态注册广播
        registerLocalBroadcastReceiver();
        registerWIFIReceiver();
        registerListener();

        MessageHandler.setTCPConnectState(this);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        setHandler();
    }

    // 显示提示Dialog
    public void showPromptDialog(String wifiName, int errorConde) {
        // Public prompt that first broadcasts a close to any open DialogActivity, then starts it
        // as dialog type 3 with the message and error code. FLAG_ACTIVITY_NEW_TASK is needed
        // because a Service has no task of its own.
        closeDialog();
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(getApplicationContext(), DialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 3);
        bundle.putString("message", wifiName);
        bundle.putInt("errorType", errorConde);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Starts DialogActivity as type 1 (loading) through the context held by ScanQRAsyncTask rather
     * than this service. Unlike the other dialogs it does not close an existing dialog first.
     */
    private void showWIFILoadingDialog() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(getApplicationContext(), DialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);

        intent.putExtras(bundle);
        ScanQRAsyncTask.getAsyncTask().mContext.startActivity(intent);

    }

    /**
     * Starts DialogActivity as type 2 with the network name and the wifiType security value.
     * next() or nextBack() are reached from that dialog.
     */
    private void showWIFIDialog(String wifiName) {
        closeDialog();
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(getApplicationContext(), DialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        bundle.putString("wifiName", wifiName);
        bundle.putInt("wifiType", wifiType);

        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 注册广播
     **/
    private void registerWIFIReceiver() {
        // Registers NetworkChangedReceiver for connectivity changes, Wi-Fi on/off changes and
        // finished scans; these broadcasts drive the join steps after chainingWIFI.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        changedReceiver = new NetworkChangedReceiver();
        registerReceiver(changedReceiver, filter);
    }

    /**
     * Registers LocalBroadcastReceiver on the app-local bus for the two action constants of this
     * class.
     */
    private void registerLocalBroadcastReceiver() {
        LogMgr.d("注册广播");
        IntentFilter filter = new IntentFilter();
        filter.addAction(SEND_QR_MESSAGE);
        filter.addAction(SEND_OFFLINE_CONNECT_MESSAGE);
        broadcastReceiver = new LocalBroadcastReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }


    /**
     * Registers ScreenBroadcastReceiver for screen on/off, unlock and locale changes; onDestroy
     * unregisters it.
     */
    private void registerListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON); // 屏幕亮起
        filter.addAction(Intent.ACTION_SCREEN_OFF); // 屏幕灭掉
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        screenBroadcastReceiver = new ScreenBroadcastReceiver();
        registerReceiver(screenBroadcastReceiver, filter);
    }

    /**
     * Runs offLineConnect for SEND_OFFLINE_CONNECT_MESSAGE.
     */
    public class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogMgr.d("接收广播");
            // The first clause is always true when the second matches, so in effect only the
            // offline action passes.
            if (!intent.getAction().equals(SEND_QR_MESSAGE) && intent.getAction().equals(SEND_OFFLINE_CONNECT_MESSAGE)) {
                LogMgr.d("SEND_OFFLINE_CONNECT_MESSAGE");
                offLineConnect();
            }
        }
    }

    /**
     * Broadcasts the kill event that DialogActivity listens for, so a new dialog never stacks on
     * an old one.
     */
    private void closeDialog() {
        ActivityUtils.sendBroadCast(this, ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY, null);
    }

    /**
     * True only when both SSIDs are non-null and equal. On a match it also refreshes
     * GlobalConfig.QUADS, so the UDP broadcast that follows uses the current network. Callers must
     * pass both values in the same form, quoted or unquoted.
     */
    private boolean isConnectSameSsid(String currentssid, String ssid) {
        boolean result = false;
        if (currentssid != null && ssid != null && currentssid.equals(ssid)) {
            result = true;
            GlobalConfig.QUADS = WIFIUtil.getBroadcastAddress(getApplication());
        }
        return result;
    }

    /**
     * Handles system Wi-Fi broadcasts and advances the join started by chainingWIFI: a connect
     * triggers the credential send, a missed or foreign connect re-enables the target, and scan
     * results either retry the join or count a miss.
     */
    public class NetworkChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogMgr.d(">>>>>>>>NetworkChangedReceiver: action = " + intent.getAction() + "  isConnected = " + isConnect);
            // Listeners are notified before the inOffLine check, so they hear network changes even
            // in background mode.
            networkChange(intent);
            // In background mode only the broadcast address is kept current, which offLineConnect
            // and UDP sends later rely on.
            if (inOffLine) {
                LogMgr.d("进入后台不再接受广播");
                LogMgr.d(">>>>>>>>NetworkChangedReceiver: QUADS1 = " + Utils.bytesToString(GlobalConfig.QUADS));
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    GlobalConfig.QUADS = WIFIUtil.getBroadcastAddress(getApplication());
                    LogMgr.d(">>>>>>>>NetworkChangedReceiver: QUADS2 = " + Utils.bytesToString(GlobalConfig.QUADS));
                }
                return;
            }
            // WIFI开关状态变化
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                //当前TCP断开
                TCPAsyncTask.getAsyncTask().close();
                //UDP
                if (!isConnect) {
                    // UDP sockets are torn down only when no scan attempt is running (isConnect
                    // false); during an attempt they stay open so the robot's reply can still
                    // arrive.
                    UDPAsyncTask.getAsyncTask().closeAllSocket();
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // The broadcast address is recomputed on every connectivity change, because a new
                // network gives a new subnet.
                GlobalConfig.QUADS = WIFIUtil.getBroadcastAddress(getApplication());
                LogMgr.d(">>>>>>>>NetworkChangedReceiver: QUADS3 = " + Utils.bytesToString(GlobalConfig.QUADS));

                //检查工程升级
                ScanQRAsyncTask.getAsyncTask().getVersionUpdator().checkF12Update(getApplicationContext());

                // Only during an active attempt. On CONNECTED to the target SSID with
                // ActivityConfigs.isNext set, the credentials are sent. Any other state, including
                // a connection to a different SSID, re-enables wifiIsAdd through HANDLER_8.
                if (isConnect) {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (null != info) {
                        boolean isReSendMessage = true;
                        if (NetworkInfo.State.CONNECTED == info.getState()) {
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            LogMgr.d(">>>>WifiInfo:" + wifiInfo);
                            String currentSsid = null;
                            if (null != wifiInfo) {
                                currentSsid = wifiInfo.getSSID();
                            }
                            // WifiInfo.getSSID returns UTF-8 names wrapped in double quotes, so
                            // the stored SSID is quoted before comparing. For example, ssid ab
                            // becomes "ab" and matches getSSID() = "ab".
                            String tempSsid = "\"" + ssid + "\"";

                            LogMgr.d(">>>>tmpSsid =" + tempSsid + " connectedSsid = " + currentSsid + "  DialogActivity.isNext = " + ActivityConfigs.isNext);

                            if (ActivityConfigs.isNext && tempSsid.equals(currentSsid)) {
                                sendMessage2Robot();

                                isReSendMessage = false;
                            }


                        } else {

                            isReSendMessage = true;
                        }

                        // With no target SSID there is no network to re-enable, so no resend
                        // happens.
                        if (ssid == null || "".equals(ssid.trim())) {
                            isReSendMessage = false;
                        }
                        LogMgr.d(">>>> isReSendMessage =" + isReSendMessage);
                        // removeMessages runs before the send so that bursts of broadcasts queue a
                        // single re-enable instead of many.
                        if (isReSendMessage) {
                            handler.removeMessages(HANDLER_8);
                            handler.sendEmptyMessage(HANDLER_8);
                        }
                    }
                    firstChaining = true;
                }


            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {

                LogMgr.d(">>>> NetworkChangedReceiver  ssid = " + ssid);

                // Scan results matter only while a target SSID is set and startQRScan has armed
                // isProcWifiScanResult.
                if (ssid == null || "".equals(ssid.trim())) {
                    LogMgr.d(">>>> NetworkChangedReceiver  ssid = " + ssid);
                    return;
                }
                if (!isProcWifiScanResult) {
                    LogMgr.d(">>>> NetworkChangedReceiver  isProcWifiScanResult = " + isProcWifiScanResult);
                    return;
                }
                List<ScanResult> list = wifiManager.getScanResults();
                LogMgr.d(">>>> NetworkChangedReceiver ScanResult size = " + list.size());
                //判断wifi是否存在
                boolean isHaveWIFI = false;
                for (ScanResult sc : list) {
                    LogMgr.d(">>>> NetworkChangedReceiver ScanResult ssid = " + sc.SSID);
                    // ScanResult.SSID is unquoted, so the raw stored ssid is compared. The loop
                    // stops at the first match.
                    if (sc.SSID.equals(ssid)) {
                        isHaveWIFI = true;
                        break;
                    }
                }
                // If the target is visible the join restarts, which also restarts the 40-second
                // timeout. If not, HANDLER_12 counts a miss, and two misses report code 5.
                if (isHaveWIFI) {
                    LogMgr.e("存在当前WIFI");
                    chainingWIFI(ssid, pas);
                } else {
                    handler.sendEmptyMessage(HANDLER_12);
                }
            }
        }
    }

    /**
     * Reads the robot type from the second "-"-separated field of the hotspot SSID. For example,
     * "NAME-X" passes "X" to Utils.analysisRobotType. An SSID with no dash, a null SSID or any
     * parse exception gives type 0, which reports failure 11. A type that RobotClass does not
     * accept for this scan reports failure 9. The method returns true only when both checks pass.
     */
    private boolean checkRobotType(String ssidQR) {
        int type = 0;
        try {
            type = Utils.analysisRobotType(ssidQR.split("-")[1]);
        } catch (Exception e) {
            type = 0;
        }
        LogMgr.d("解析出来的机器人类型:" + type);
        // 解析不出来的情况
        if (type == 0) {
            notifyOnScanQRFailure(11, "未检测到机器人热点");
            return false;
        }
        // 返回类型和解析类型不匹配的情况
        if (!RobotClass.matchRobotByScanQRCode(type)) {
            notifyOnScanQRFailure(9, "机器人类型不匹配");
            return false;
        }
        return true;
    }

    /**
     * 二维码包括机器人热点的SSID&PW，和机器人所处路由器SSID
     *
     * @param qr
     */
    public void analysisQR(String qr) {
        // Resets per-attempt flags and registers the UDP callback, then splits the QR on commas
        // into hotspot SSID, hotspot password and an optional robot router SSID.
        LogMgr.e("开始解析二维码");
        MessageHandler.isReceive = false;
        MessageThread.isScanConnectByUser = true;
        GlobalConfig.IS_CANCEL_CONNECT = false;
        inOffLine = false;
        LogMgr.d(">>>> inOffLine = " + inOffLine);
        isfirst = true;
        sendFirst = true;
        UDPAsyncTask.getAsyncTask().addUDPResultCallback(resultCallback);

        SendBroadcastThread.getBroadcastThread().closeHandler();

        ActivityConfigs.isNext = true;

        // For example, "R-X,pw" gives two fields (hotspot only) and "R-X,pw,Home" gives three
        // (robot on router Home).
        String[] robots = qr.split(",");

        wifiIsOpen = 0;
        // Fewer than two fields, or more than three, reports code 6. The robot type is checked
        // before the length is, so a four-field code with a bad type reports 11 or 9 instead of 6.
        if (robots.length >= 2) {
            isConnect = true;
            ssidQR = robots[0];
            pasQR = robots[1];

            if (!checkRobotType(ssidQR)) {
                return;
            }

            //二维码没有机器人所在WiFi信息
            if (robots.length == 2) {
                // The QR has no router, so the phone must reach the robot hotspot; see
                // getPadWIFIRobotNoWIFI.
                getPadWIFIRobotNoWIFI(robots);

            } else if (robots.length == 3) {//二维码有机器人所在WiFi信息
                getPadWIFIRobotWIFI(robots);
            } else {
                notifyOnScanQRFailure(6, "二维码错误，请重新生成");
                testLog("lz", "二维码错误，请重新生成");
            }

        } else {
            // 请检查二维码连接信息
            notifyOnScanQRFailure(6, "二维码错误，请重新生成");
            testLog("lz", "扫描的不是二维码");
        }
    }

    /**
     * 机器人所在WiFi有路由器的情况下
     *
     * @param robots
     */
    private void getPadWIFIRobotWIFI(String[] robots) {
        // Mode 3. If Wi-Fi is off it is switched on and the method returns; the user must scan
        // again.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            testLog("lz", "没有打开WIFI，请打开后重新扫描");
        } else {
            if (WIFIUtils.isWifiConnected(getApplicationContext())) {//连接WIFI

                String currTotalSSID = wifiManager.getConnectionInfo().getSSID();
                // The quotes are stripped here because robots[2] from the QR is unquoted.
                String currSSID = currTotalSSID.replace("\"", "");
                String ssid = robots[2];//获取机器人路由器

                // When the phone is already on the robot's router, the credentials are broadcast
                // at once with receiver 1.
                if (isConnectSameSsid(currSSID, ssid)) {//机器人和pad 连接的是同一路由器
                    showWIFILoadingDialog();

                    testLog("lz", "4  机器人和pad链接的是相同路由器，可以直接通讯");
                    wifiNetType = 3;
                    sendMessage(ssidQR, pasQR, 0, 1);

                } else {
                    testLog("lz", "5  机器人路由器，pad WIFI可用，pad链接机器人所在的路由器");
                    wifiNetType = 3;
                    // Otherwise the router dialog collects its password, and next() later joins
                    // that router with chainingWIFI.
                    showWIFIDialog(robots[2]);

                }
            } else {
                testLog("lz", "6  机器人路由器，pad WIFI不可用，pad链接机器人所在的路由器");
                wifiNetType = 3;
                showWIFIDialog(robots[2]);
            }
        }
    }

    /**
     * 机器人所在WiFi没有路由器的情况下
     *
     * @param robots
     */
    private void getPadWIFIRobotNoWIFI(String[] robots) {
        //wifi未打开
        if (!wifiManager.isWifiEnabled()) {
            // If Wi-Fi is off it is enabled and nothing else happens; no retry is scheduled.
            wifiManager.setWifiEnabled(true);

            testLog("lz", "没有打开WIFI，请打开后重新扫描");
        } else {
            if (WIFIUtils.isWifiConnected(getApplicationContext())) {//连接WIFI

                String currTotalSSID = wifiManager.getConnectionInfo().getSSID();
                // getSSID is quoted, so the QR SSID is quoted to match it.
                String ssidOne = "\"" + robots[0] + "\"";
                // When the phone is already on the robot hotspot, an empty-payload broadcast
                // starts the login.
                if (isConnectSameSsid(currTotalSSID, ssidOne)) {//pad连接机器人热点
                    showWIFILoadingDialog();

                    wifiNetType = 1;
                    testLog("lz", "1   机器人热点，pad链接机器人热点");
                    sendMessage("", "", 0, 0);

                } else {//pad连接路由器
                    testLog("lz", "2   机器人热点，pad链接路由器");

                    // Mode 2: the current router's name and security are remembered and boo is
                    // reset, so that the robot is first told this router's credentials after
                    // next() supplies the password.
                    wifiName = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                    wifiType = WIFIUtils.getCurrentSecurity(getApplicationContext());
                    wifiNetType = 2;//路由器
                    boo = false;
                    showWIFIDialog(wifiName);

                }
            } else {
                // With Wi-Fi on but not connected, the phone joins the robot hotspot directly
                // using the QR password.
                showWIFILoadingDialog();

                testLog("lz", "3    机器人热点，pad WIFI不可用");
                wifiNetType = 1;
                chainingWIFI(robots[0], robots[1]);
            }
        }
    }

    /**
     * 链接热点
     *
     * @param ssid 热点名字
     * @param pas  热点密码
     */
    private void chainingWIFI(final String ssid, final String pas) {
        // Stores the target in fields read by the broadcast receiver and HANDLER_8, then does the
        // blocking Wi-Fi work on a new thread.
        this.ssid = ssid;
        this.pas = pas;

        // The worker disconnects the current Wi-Fi first, then looks up the target's security.
        // Security 0 starts a scan whose results call this method again; any other value adds or
        // enables the network.
        new Thread(new Runnable() {
            @Override
            public void run() {

                //先主动断开wifi
                WIFIUtil.disConnect(getApplicationContext());
                //获取wifi的加密类型
                security = WIFIUtils.getSecurity(getApplicationContext(), ssid);
                LogMgr.d("wifi加密类型:" + security);

                //扫描二维码
                if (security == 0) {
                    // Scanning sets isProcWifiScanResult; the SCAN_RESULTS broadcast then rejoins
                    // the SSID if it is visible.
                    startQRScan();
                } else {//根据不同版本连接wifi
                    if (Utils.getSystemVersion() < 23) {
                        chainingWIFIV5();
                    } else {
                        chainingWIFIV6();
                    }
                }
            }
        }).start();

        handler.removeMessages(HANDLER_1);
        // One 40-second timeout on the main handler per attempt; removing it first means repeated
        // calls push the deadline back instead of stacking. When it fires, HANDLER_1 reports
        // failure 4.
        handler.sendEmptyMessageDelayed(HANDLER_1, 40000);//40秒连接超时

    }

    /**
     * Called from outside when the join is settled elsewhere, so that HANDLER_1 no longer reports
     * a timeout failure.
     */
    public void cancelWifi40STimeout() {
        handler.removeMessages(HANDLER_1);
    }

    /**
     * 启动扫描
     */
    private void startQRScan() {
        // Arms the scan-results branch and asks the system for a fresh scan.
        LogMgr.d("开始扫描");
        isProcWifiScanResult = true;
        wifiManager.startScan();
    }

    /**
     * 6.0以下版本连接wifi
     */
    private void chainingWIFIV5() {
        // Builds a configuration for ssid, pas and security, adds it, saves, and enables it with
        // disableOthers true. Runs on the chainingWIFI worker thread.
        LogMgr.e("ssid:" + ssid + "    security:" + security);
        WifiConfiguration config = WIFIUtils.createWifiInfo(getApplicationContext(), ssid, pas, security);
        // addNetwork returns the new network id, or a negative value on failure.
        wifiIsAdd = wifiManager.addNetwork(config);
        LogMgr.d("wifiIsAdd:" + wifiIsAdd);

        //保存设置，下次连接时直接链接
        wifiManager.saveConfiguration();

        // A negative id posts HANDLER_1 at once, so the failure (code 4) appears without waiting
        // 40 seconds.
        if (wifiIsAdd < 0) {
            handler.sendEmptyMessage(HANDLER_1);
        } else {
            wifiManager.enableNetwork(wifiIsAdd, true);
        }
    }

    /**
     * 6.0及以上版本连接wifi
     */
    private void chainingWIFIV6() {
        //无论链接失败否，尝试连接wifi
        LogMgr.e("chainingWIFIV6 ssid:" + ssid);

        //判断列表中是否存在该热点，有的话先移除
        WifiConfiguration config = WIFIUtils.isExsits(getApplicationContext(), ssid);
        // Any existing configuration for the SSID is removed first so the fresh one holds the
        // current password.
        if (config != null) {
            LogMgr.d("移除WIFI:" + ssid);
            wifiManager.removeNetwork(config.networkId);
        }

        //判断列表中是否存在
        WifiConfiguration config2 = WIFIUtils.isExsits(getApplicationContext(), ssid);
        // If removal worked the network is added anew. If the configuration survived, its
        // networkId is enabled as stored.
        if (config2 == null) {//不存在
            LogMgr.d("列表不存在：" + ssid);
            chainingWIFIV5();
        } else {//存在
            LogMgr.d("列表存在：" + ssid);
            // Keeping the id lets HANDLER_8 re-enable this network on later connectivity changes.
            wifiIsAdd = config2.networkId;
            LogMgr.d("chainingWIFIV6 wifiIsAdd:" + wifiIsAdd);

            wifiManager.enableNetwork(wifiIsAdd, true);
        }
    }


    /**
     * Message codes for handler. HANDLER_1 means join timeout or add failure, 2 hotspot not found,
     * 5 discontinue, 8 re-enable network, 9 five-second reconnect deadline, 10 success, 11 failure
     * and 12 scan miss. Codes 3, 4, 6, 7, 13 and 14 and the TYPE_ values have no case in
     * setHandler.
     */
    private static final int HANDLER_1 = 1;
    private static final int HANDLER_2 = 2;
    private static final int HANDLER_3 = 3;
    private static final int HANDLER_4 = 4;
    private static final int HANDLER_5 = 5;
    private static final int HANDLER_6 = 6;
    private static final int HANDLER_7 = 7;
    private static final int HANDLER_8 = 8;
    private static final int HANDLER_9 = 9;
    private static final int HANDLER_10 = 10;
    private static final int HANDLER_11 = 11;
    private static final int TYPE_1 = 1;
    private static final int TYPE_2 = 2;
    private static final int TYPE_3 = 3;
    private static final int HANDLER_12 = 12;

    private static final int HANDLER_MSG_NOTIFY_SCRATCH_CONN_SUCCESS = 13;
    private static final int HANDLER_14 = 14;
    /**
     * Bound to the main looper, so handler cases run on the UI thread even when posted from the
     * Wi-Fi worker or from UDP callbacks.
     */
    HandlerUtils handler = new HandlerUtils(Looper.getMainLooper());

    /**
     * Installs the dispatcher that turns posted codes into UI outcomes and Wi-Fi retries.
     */
    private void setHandler() {
        handler.setHandler(new HandlerUtils.IHandler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    // Timeout or add failure: reports code 4, stops scan handling and drops
                    // pending re-enables.
                    case HANDLER_1:
                        notifyOnScanQRFailure(4, "WIFI连接失败,请重新操作");
                        isProcWifiScanResult = false;
                        handler.removeMessages(HANDLER_1);
                        handler.removeMessages(HANDLER_8);
                        break;
                    // Hotspot not found: reports code 5 and cancels the timeout and re-enable.
                    case HANDLER_2:
                        notifyOnScanQRFailure(5, "WIFI热点没有找到");
                        handler.removeMessages(HANDLER_1);
                        handler.removeMessages(HANDLER_8);
                        break;
                    // Disconnect: the dialog is closed only when ActivityConfigs.isCancel is set;
                    // the reason in message.obj must be an Integer, as notifyOnScanDiscontinue
                    // posts it.
                    case HANDLER_5:
                        if (ActivityConfigs.isCancel) {
                            closeDialog();
                        }
                        isConnect = false;
                        ScanQRAsyncTask.getAsyncTask().onDiscontinue((Integer) message.obj);
                        break;


                    // The re-enable runs on the main thread using the last wifiIsAdd. Clearing
                    // duplicates first keeps a single pending copy.
                    case HANDLER_8://开始链接wifi
                        handler.removeMessages(HANDLER_8);
                        wifiManager.enableNetwork(wifiIsAdd, true);
                        LogMgr.d("正在连接WIFI：" + ssid + " wifiIsAdd:" + wifiIsAdd);
                        break;
                    // Fires 5 seconds after fiveSecondReconnect unless a reconnect reply removed
                    // it first. It reports failure 11 to ScanQRAsyncTask and closes the broadcast
                    // thread and the TCP link.
                    case HANDLER_9://重连

                        // 不符合条件直接返回
                        if (!GlobalConfig.IS_RECONNECT) {
                            LogMgr.d("不需要5秒重连");
                            return;
                        }
                        LogMgr.e("5秒重连失败");
                        GlobalConfig.IS_RECONNECT = true;
                        GlobalConfig.BRAIND_HEARDBEAT_REQEST_TIMES = 8;
                        ScanQRAsyncTask.getAsyncTask().onFailure(11, "5秒重连失败");
                        SendBroadcastThread.getBroadcastThread().closeHandler();
                        TCPAsyncTask.getAsyncTask().close();
                        break;
                    // Success posted by notifyOnScanQRSuccess. It closes the dialog and the scan
                    // activity, ends the attempt and passes code and text to ScanQRAsyncTask.
                    case HANDLER_10:
                        LogMgr.d("####  connect Success = APP_TYPE2 = " + GlobalConfig.APP_TYPE);
                        closeDialog();
                        ActivityUtils.sendBroadCast(DalmeliaService.this, ActivityConfigs.BROADCAST_EVENT_KILL_SCAN_ACTIVITY, null);
                        isConnect = false;
                        SendBroadcastThread.getBroadcastThread().closeHandler();
                        ScanQRAsyncTask.getAsyncTask().onSuccess(message.arg1, (String) message.obj);
                        break;

                    case HANDLER_11:
                        onRobotDismatch(message);

                        break;
                    // Counts scan rounds without the target. For example, the first miss sets
                    // wifiIsOpen to 1; the second sets it to 2, which is greater than 1, so the
                    // counter resets and HANDLER_2 reports code 5.
                    case HANDLER_12:
                        wifiIsOpen++;
                        LogMgr.e("第" + wifiIsOpen + "次没有找到WIFI");
                        if (wifiIsOpen > 1) {//两次没有扫描到wifi
                            wifiIsOpen = 0;
                            handler.removeMessages(HANDLER_12);
                            handler.sendEmptyMessage(HANDLER_2);
                        }
                        break;
                    default:
                        break;
                }
            }

        });
    }

    /**
     * Runs on the main thread for every failure code. It shows the matching toast, turns off
     * IS_CONNECT_AGAIN so offLineConnect will not reconnect, ends the attempt and forwards the
     * code to ScanQRAsyncTask.
     */
    private void onRobotDismatch(Message message) {
        showPromptDialog(message.arg1);
        GlobalConfig.IS_CONNECT_AGAIN = false;

        isConnect = false;
        LogMgr.d(">>>> QRCallBack onRobotDismatch:onFailure ");
        ScanQRAsyncTask.getAsyncTask().onFailure(message.arg1, (String) message.obj);
        testLog("lz", message.arg1 + (String) message.obj);
    }


    /**
     * 检测网络改变
     **/
    private void networkChange(Intent intent) {
        // Forwards connect and disconnect events to the registered listeners. It runs before any
        // inOffLine or isConnect check in the receiver.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (null != info && NetworkInfo.State.CONNECTED == info.getState()) {
                if (null != networkChangesListenings && networkChangesListenings.size() > 0) {
                    for (NetworkChangesListening networkChangesListening : networkChangesListenings) {
                        networkChangesListening.connectNetwork();
                    }
                }
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            //WIFI的开关状态变化标志
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            // EXTRA_WIFI_STATE values 0 and 1 are WIFI_STATE_DISABLING and WIFI_STATE_DISABLED; a
            // missing extra also defaults to 0 and so counts as off.
            if (1 == wifiState || wifiState == 0) {
                if (null != networkChangesListenings && networkChangesListenings.size() > 0) {
                    for (NetworkChangesListening networkChangesListening : networkChangesListenings) {
                        networkChangesListening.offNetwork();
                    }
                }
            }
        }

    }

    /**
     * WIFI链接成功发送消息
     */
    private void sendMessage2Robot() {
        // Called once the phone is on the target SSID. It stops scanning, miss counting and
        // re-enables, then sends the credentials that suit wifiNetType.
        isProcWifiScanResult = false;
        handler.removeMessages(HANDLER_12);
        handler.removeMessages(HANDLER_8);
        LogMgr.d("connected type:" + wifiNetType);
        wifiIsOpen = 0;

        // Mode 1: an empty payload, because the robot's own hotspot needs no network credentials.
        if (wifiNetType == 1) {
            sendMessage("", "", 0, 0);//手机连接机器人热点
        } else if (wifiNetType == 2) {
            LogMgr.d("boo:" + boo);
            // Mode 2 guard: if the phone sits on a network other than the target, the join
            // restarts instead of sending to the wrong network.
            String connectedSSid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
            if (!connectedSSid.equals(ssid)) {//连接不同的热点，则需要再重新连接
                chainingWIFI(ssid, pas);
                return;
            }
            // In mode 2, the first connect (robot hotspot, boo false) sends the phone router's
            // name and password. After the robot answers, boo is true and the phone is back on the
            // router, so the QR hotspot credentials go out with receiver 1.
            if (boo) {
                sendMessage(ssidQR, pasQR, 0, 1);//发送二维码中SSID
            } else {
                sendMessage(wifiName, wifiPas, 0, 0);//发送手机所连路由器的SSID

            }
        } else if (wifiNetType == 3) {//手机连接机器人路由器，发送二维码中SSID
            sendMessage(ssidQR, pasQR, 0, 1);
        }
    }

    //====================================

    /**
     * Activity登录
     */
    public void connectRobotByQRCode(String robotMsg, ConnectStateChangeCallback connectStateCallback4Scan) {

        // Direct login for a robot assumed to share the phone's router (mode 3). It skips all
        // Wi-Fi joining and broadcasts the QR credentials at once.
        LogMgr.d("SEND_QR_MESSAGE");
        this.connStateCallback4Scan = connectStateCallback4Scan;
        String[] robots = robotMsg.split(",");

        wifiIsOpen = 0;
        // With fewer than two fields, ssidQR keeps its previous value; a null value then fails
        // checkRobotType with code 11.
        if (robots.length >= 2) {
            isConnect = true;
            ssidQR = robots[0];
            pasQR = robots[1];
        }
        // The type check runs before the UDP callback is registered, so a rejected code leaves no
        // listener behind.
        if (!checkRobotType(ssidQR)) {
            return;
        }

        MessageHandler.isReceive = false;
        MessageThread.isScanConnectByUser = true;
        GlobalConfig.IS_CANCEL_CONNECT = false;
        inOffLine = false;
        isfirst = true;
        sendFirst = true;
        UDPAsyncTask.getAsyncTask().addUDPResultCallback(resultCallback);
        showWIFILoadingDialog();

        testLog("lz", "4  机器人和pad链接的是相同路由器，可以直接通讯");
        wifiNetType = 3;
        sendMessage(ssidQR, pasQR, 0, 1);
    }

    /**
     * Parses every UDP reply. Bytes 4 to 6 of the packet steer it: byte 4 is stored as the
     * connected robot type, and bytes 5 and 6 select the action. Replies either start the TCP
     * keep-alive, trigger the mode-2 router switch, report a busy robot or type mismatch, or
     * confirm a reconnect.
     */
    UDPAsyncTask.UDPResultCallback resultCallback = new UDPAsyncTask.UDPResultCallback() {
        @Override
        public void onSuccess(InetAddress address, int port, byte[] data) {
            // 这两个端口的数据不在此处理
            if (port == 40004 || port == 8686) {
                return;
            }

            // At least 7 bytes are needed because data[4] to data[6] are read below.
            if (data == null || data.length < 7) {
                return;
            }

            //引导数据透传
            if (data[5] == (byte) 0xa0 && data[6] == 0x54) {
                // These two pass-through broadcasts go out even in background mode. The first case
                // then falls through to the checks below.
                LogMgr.d("设置机器人型号1" + inOffLine);
                Bundle bundle = new Bundle();
                bundle.putByteArray("set_robot_json_version", data);
                ActivityUtils.sendBroadCast(DalmeliaService.this, "set_robot_json_version", bundle);

            } else if (data[5] == (byte) 0xf0 && data[6] == 0x0d) {
                LogMgr.d("设置机器人型号2" + inOffLine);
                Bundle bundle = new Bundle();
                bundle.putByteArray("format_robot", data);
                ActivityUtils.sendBroadCast(DalmeliaService.this, "format_robot", bundle);
            }

            // Packets with data[5] equal to 0xa1 go to transferData2Sctarch and packets with 0xf0
            // to doProcessBaseprotocol. Both return here, before the inOffLine check.
            if (data[5] == (byte) 0xa1) {// 发给引擎

                transferData2Sctarch(data);
                return;
            } else if (data[5] == (byte) 0xf0) {
                //处理基础协议
                doProcessBaseprotocol(data);
                return;
            }


            // 进入后台不在处理后台消息
            if (inOffLine) {
                // The login flow below is skipped in background mode.
                LogMgr.d("进入后台不再处理消息");
                return;
            }

            // Re-arms sendMessage, because a reply may require the next credential broadcast, as
            // in the mode-2 router switch.
            sendFirst = true;

            // DataProcess.getData returns the payload part. Packets with no payload, or that fail
            // Utils.isValidateData on the whole packet, are dropped.
            byte[] validData = DataProcess.getData(data);
            if (validData != null && validData.length >= 1) {
                if (!Utils.isValidateData(data)) {
                    return;
                }

                // The reported robot type is recorded before any match check, so even a rejected
                // robot updates the connected type.
                byte type = data[4];
                ScanQRAsyncTask.getAsyncTask().setConnectedRobotType(type);
                // For these robots, replies with data[6] of 0x05, 0x10, 0x20 or 0x50 (the cmd2
                // values sent by offLineConnect) record the sender as ROBOT_IP. A non-zero payload
                // byte 4 while no keep-alive is running means another device holds the robot: code
                // 8, and the timeout is cancelled.
                if (RobotClass.isBranDRobot(type)) {
                    if (data[5] == (byte) 0xa0) {

                        if (data[6] == 0x05 || data[6] == 0x10 || data[6] == 0x20 || data[6] == 0x50) {
                            GlobalConfig.ROBOT_IP = address.getHostAddress();
                            LogMgr.e("!!!! TCP disconnected init...  ip = " + GlobalConfig.ROBOT_IP + " IS_CANCEL_CONNECT = " + GlobalConfig.IS_CANCEL_CONNECT);
                            // validData.length > 4 guards the index; a shorter payload skips the
                            // busy check.
                            if (validData.length > 4 && validData[4] != 0 && !TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()) {
                                LogMgr.d("C0已有设备连接:");
                                MessageHandler.isReceive = true;
                                notifyOnScanQRFailure(8, "已有设备连接");
                                handler.removeMessages(HANDLER_1);
                                return;
                            }
                        } else if (data[6] == 0x54) {
                            Bundle bundle = new Bundle();
                            bundle.putByteArray("set_robot_json_version", data);
                            ActivityUtils.sendBroadCast(DalmeliaService.this, "set_robot_json_version", bundle);
                        }


                    }
                } else {
                    // For other robots the busy signal is the opposite: payload byte 4 equal to 0
                    // while no keep-alive runs reports code 8.
                    if (data[5] == (byte) 0xa0) {
                        if (data[6] == 0x00 || data[6] == (byte) 0xff || data[6] == 0x04) {//账号登录返回结果,账号登录返回结果,R0获取机器人版本号
                            LogMgr.d(">>>> data:" + Utils.bytesToString(data));
                        }
                        //手机已经被其它APP占用
                        if (validData.length > 4 && validData[4] == 0x00 && !TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()) {
                            LogMgr.d("已有设备连接:");
                            MessageHandler.isReceive = true;
                            notifyOnScanQRFailure(8, "已有设备连接");
                            handler.removeMessages(HANDLER_1);
                            return;
                        }
                    }
                }

                //获取返回的机器人类型
                if (!RobotClass.matchRobotType(type, ScanQRAsyncTask.getAsyncTask().getType())) {
                    // A type that does not match the scan's expected type is dropped silently,
                    // unless the user started the scan, in which case code 9 is shown.
                    LogMgr.d(">>>> 机器人类型不匹配: + MessageThread.isScanConnectByUser =  " +
                            MessageThread.isScanConnectByUser);
                    if (MessageThread.isScanConnectByUser) {
                        notifyOnScanQRFailure(9, "机器人类型不匹配");
                    }
                    return;
                }
                //连接WIFI，WIFI链接成功后udp监听到机器人登陆成功，开始tcp连接线程,进行通讯
                if (wifiNetType == 2) {
                    // Mode 2: reply 0xa0/0x00 means the robot took the router credentials, so boo
                    // is set and the phone rejoins the router. Reply 0xa0/0xff from the robot on
                    // the router starts TCP.
                    handler.removeMessages(HANDLER_1);
                    //发送TCP链接消息
                    if (data[5] == (byte) 0xa0 && (data[6] == 0x00)) {
                        // wifiName and wifiPas are the router values remembered in
                        // getPadWIFIRobotNoWIFI and next().
                        testLog("address", wifiNetType + "  address:" + address);
                        boo = true;
                        chainingWIFI(wifiName, wifiPas);
                    } else if (data[5] == (byte) 0xa0 && (data[6] == (byte) 0xff)) {
                        testLog("type", wifiNetType + "  开始进行TCP通讯");
                        MessageThread.isScanConnectByUser = false;
                        sendTCPKeepLiveMessage(address.getHostAddress());
                    }
                } else {//两种链接方式1、手机链接机器人热点  2、直连路由
                    // Modes 1 and 3: either 0xa0/0x00 or 0xa0/0xff starts the TCP keep-alive to
                    // the sender's address. Clearing isScanConnectByUser marks the connection as
                    // no longer user-started.
                    handler.removeMessages(HANDLER_1);
                    if (data[5] == (byte) 0xa0 && (data[6] == 0x00)) {//手机链接机器人热点

                        testLog("type", wifiNetType + "  直接链接热点，开始进行TCP通讯");
                        MessageThread.isScanConnectByUser = false;

                        sendTCPKeepLiveMessage(address.getHostAddress());

                    }
                    if (data[5] == (byte) 0xa0 && (data[6] == (byte) 0xff)) {//手机连接机器人路由 返回0xff

                        testLog("type", wifiNetType + "  直接链接路由，开始进行TCP通讯");
                        MessageThread.isScanConnectByUser = false;
                        sendTCPKeepLiveMessage(address.getHostAddress());
                    }
                }

                //C重连返回
                if (data[5] == (byte) 0xa0 && data[6] == 0x04) {

                    // A reconnect reply whose first payload byte is 0 means the robot already has
                    // a TCP link. Any other value cancels the 5-second deadline and re-sends the
                    // keep-alive to the stored ROBOT_IP.
                    if (validData[0] == 0) {
                        LogMgr.e("重连失败，已经有tcp连接");
                    } else {
                        LogMgr.d("重连成功");
                        handler.removeMessages(HANDLER_9);
                        //只是重新发个tcp保活消息
                        MessageThread.isScanConnectByUser = false;
                        sendTCPKeepLiveMessage(GlobalConfig.ROBOT_IP);
                    }
                }

                //开机声明登陆返回
                if (data[5] == (byte) 0xa0 && data[6] == 0x00) {
                    // The login reply also corrects the connected robot type from data[4] if it
                    // differs from the stored type.
                    LogMgr.d("#### data = " + Utils.bytesToString(data, data.length));
                    resetRobotType(data);
                }

                // 重连机器人返回数据  0x05-0xa0
                if (RobotClass.isBranDRobot((byte) type) && (data[5] == (byte) 0xa0)) {
                    // Reconnect confirmation for these robots, matched by the same cmd2 values
                    // sent by offLineConnect; payload byte 4 equal to 0 means success.
                    if (data[6] == 0x05 || data[6] == 0x10 || data[6] == 0x20 || data[6] == 0x50) {
                        if (validData.length > 4 && validData[4] == 0) {//重连

                            LogMgr.d("重连成功 IS_CANCEL_CONNECT = " + GlobalConfig.IS_CANCEL_CONNECT + "  IS_CARRY_OUT_OFF = " + GlobalConfig.IS_CARRY_OUT_OFF);
                            // It only counts while a reconnect started by offLineConnect is in
                            // progress (IS_CARRY_OUT_OFF), so stray replies are ignored.
                            if (!GlobalConfig.IS_CARRY_OUT_OFF) {
                                return;
                            }

                            // isfirst is re-armed so that sendTCPKeepLiveMessage accepts the new
                            // keep-alive, unless the user cancelled in the meantime.
                            if (!GlobalConfig.IS_CANCEL_CONNECT) {
                                handler.removeMessages(HANDLER_9);

                                //只是重新发个tcp保活消息
                                MessageThread.isScanConnectByUser = false;
                                isfirst = true;
                                sendTCPKeepLiveMessage(GlobalConfig.ROBOT_IP);
                            }
                        } else {
                            LogMgr.e("重连失败，已经有tcp连接");
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure(String error) {
            // Re-arms sendMessage so the user can retry after a failure.
            sendFirst = true;

            // Only the first failure after a send is reported (code 2); later ones are swallowed
            // until sendMessage clears isOffLine again.
            if (isOffLine) {
                return;
            }

            isOffLine = true;
            notifyOnScanQRFailure(2, error);
            handler.removeMessages(HANDLER_1);
        }
    };

    /**
     * 转发数据到 scartch
     *
     * @param data
     */
    private void transferData2Sctarch(byte[] data) {

        //音高和音程
        if (data.length >= 19) {
            // Needs at least 19 bytes: two values are read with Utils.bytesToInt2 at offsets 11
            // and 15 and forwarded as "pitch,tone" under the "udp_data" method.
            int pitch = Utils.bytesToInt2(data, 11);
            int tone = Utils.bytesToInt2(data, 15);
            notifyScratch("udp_data", pitch + "," + tone);
        }
    }

    /**
     * data[4] is widened to int with sign, so bytes of 0x80 and above become negative before the
     * comparison; the stored type is replaced only when it differs.
     */
    private void resetRobotType(byte[] data) {
        if (data != null && data.length >= 5) {
            int setType = data[4];
            LogMgr.d(">>>> resetRobotType setType1 = " + setType);

            if (ScanQRAsyncTask.getAsyncTask().getConnectedRobotType() != setType) {
                LogMgr.d(">>>> resetRobotType setType2 = " + setType);
                ScanQRAsyncTask.getAsyncTask().setConnectedRobotType((byte) setType);
            }
        }
    }

    /*
     * 发送二维码对应的wifi信息
     */
    private void sendMessage(String ssid, String pas, int sender, int receiver) {
        // Broadcasts credentials once per trigger. It is blocked in background mode and when
        // sendFirst was already used; success clears isOffLine so that the next UDP failure is
        // reported.
        if (inOffLine) {
            LogMgr.d("进入后台不再发送消息");
            return;
        }

        if (!sendFirst) {
            LogMgr.e("sendMessage 不能发送多次");
            return;
        }
        isOffLine = false;
        sendFirst = false;
        testLog("lz", "开始进行通讯");
        byte[] data = null;

        // Receiver 0 layout: empty when both strings are empty, otherwise [ssid length][ssid
        // bytes][password length][password bytes], each length in one byte. For example, ssid "ab"
        // and password "123" give 7 bytes: 2,'a','b',3,'1','2','3'.
        if (sender == 0 && receiver == 0) {

            if (ssid.equals("") && pas.equals("")) {
                data = new byte[0];
            } else {
                // Lengths come from String.getBytes with the platform charset, so multi-byte
                // characters count as several bytes.
                data = new byte[1 + 1 + ssid.getBytes().length + pas.getBytes().length];
                data[0] = (byte) ssid.getBytes().length;
                byte[] temp = ssid.getBytes();
                System.arraycopy(temp, 0, data, 1, temp.length);
                data[temp.length + 1] = (byte) pas.getBytes().length;
                temp = pas.getBytes();
                System.arraycopy(temp, 0, data, ssid.getBytes().length + 2, temp.length);
            }
        }

        // Receiver 1 layout: the text "ssid,password" followed by an 8-byte block of 0xff, 0xfe,
        // 0x01, four bytes from DataProcess.versionToByte4 at indices 3 to 6, and 0x00.
        if (sender == 0 && (receiver == 1)) {
            String wifiInfo = ssid + "," + pas;
            byte[] temp = wifiInfo.getBytes();

            byte[] version = new byte[8];
            version[0] = (byte) 0xff;
            version[1] = (byte) 0xfe;
            version[2] = 0x01;
            byte[] tempVersion = DataProcess.versionToByte4("2.1.2.14");

            System.arraycopy(tempVersion, 0, version, 3, tempVersion.length);
            version[7] = 0x00;

            data = Utils.byteMerger(temp, version);
        }

        // Other sender and receiver pairs leave data null; the callers here pass only (0,0) and
        // (0,1). The robot type of the scan is sent along for the packet header.
        UDPAsyncTask.getAsyncTask().sendOnceBroadcast(
                data,
                ScanQRAsyncTask.getAsyncTask().getType(),
                sender,
                receiver);

        // The UI callbacks hear about the start only after the broadcast has been queued.
        notifyOnStartConnect();
    }

    /**
     * TCP KeepLive
     */
    private void sendTCPKeepLiveMessage(String ip) {
        // Starts the TCP keep-alive only once per attempt, and only while MessageThread reports no
        // open link. IS_CANCEL_CONNECT aborts it before any state changes.
        LogMgr.e("#### sendTCPKeepLiveMessage isfirst  = " + isfirst + "    MessageThread.isOpen() = " + MessageThread.isOpen());

        // 避免重连出现两次心跳的熬逻辑处理
        if (isfirst && !MessageThread.isOpen()) {
            LogMgr.d(">>>> IS_CANCEL_CONNECT : " + GlobalConfig.IS_CANCEL_CONNECT);
            // 取消连接
            if (GlobalConfig.IS_CANCEL_CONNECT) {
                LogMgr.d(">>>> 终止连接");
                return;
            }
            // The pending message sender is closed before the new keep-alive so the two do not
            // overlap.
            SendMessageAsyncTask.close();

            isfirst = false;
            MessageHandler.isReceive = true;
            GlobalConfig.ROBOT_IP = ip;

            // The IP is persisted under "ipName"; offLineConnect reads it back to reconnect after
            // a restart of the flow.
            SharedPreferencesUtils.putString(this, "ipName", ip);

            TCPAsyncTask.getAsyncTask().sendKeepLiveConfirmMessage();
        } else {
            LogMgr.d(">>>> 不能重复发送心跳");
        }
    }

    /**
     * A lighter keep-alive restart that checks only isfirst. It skips the MessageThread and cancel
     * checks and does not persist the IP. Its only caller, pullUpHeartBeat, sets isfirst first, so
     * the guard always passes there.
     */
    private void restartHeartBeatMessage(String ip) {
        LogMgr.e("#### restartHeartBeatMessage isfirst  = " + isfirst + "    MessageThread.isOpen() = " + MessageThread.isOpen());

        // 避免重连出现两次心跳的熬逻辑处理
        if (!isfirst) {
            LogMgr.e("不能重复发送心跳");
            return;
        }
        isfirst = false;
        MessageHandler.isReceive = true;
        GlobalConfig.ROBOT_IP = ip;

        TCPAsyncTask.getAsyncTask().sendKeepLiveConfirmMessage();
    }

    /**
     * 脱机连接机器人
     */
    private void offLineConnect() {

        // 处于锁屏状态不进行重连
        if (!GlobalConfig.IS_SCREEN_OFF) {
            // Returns unless GlobalConfig.IS_SCREEN_OFF is true, and also clears IS_CARRY_OUT_OFF
            // so a later attempt is not blocked.
            LogMgr.d(">>>>> 锁屏状态不进行重连");
            GlobalConfig.IS_CARRY_OUT_OFF = false;
            return;
        }
        // IS_CARRY_OUT_OFF marks a reconnect in progress, so overlapping triggers (local broadcast
        // and fiveSecondReconnect) start only one.
        if (GlobalConfig.IS_CARRY_OUT_OFF) {
            LogMgr.d(">>>>> 不能重复重连");
            return;
        }

        // 如果用户手动断开连接，不在进行再次连接
        if (!ScanQRAsyncTask.getAsyncTask().isAutoReconnect()) {
            LogMgr.d(">>>>> 用户主动断开，不再重连");
            return;
        }

        LogMgr.d(">>>>> 开始重新连接");
        // Restores connection state from GlobalConfig and SharedPreferences (ipName, app_type,
        // version) so the reconnect works even if memory state was lost.
        GlobalConfig.IS_CARRY_OUT_OFF = true;

        //重连初始化参数，
        isfirst = true;
        inOffLine = false;
        LogMgr.d(">>>> inOffLine = " + inOffLine);
        MessageThread.isScanConnectByUser = false;
        GlobalConfig.QUADS = WIFIUtil.getBroadcastAddress(getApplication());
        // The stored IP falls back to the current ROBOT_IP. The isEmpty checks below assume a
        // non-null value.
        GlobalConfig.ROBOT_IP = SharedPreferencesUtils.getString(getApplication(), "ipName", GlobalConfig.ROBOT_IP);
        GlobalConfig.BRAIN_TYPE = ScanQRAsyncTask.getAsyncTask().getType();
        GlobalConfig.APP_TYPE = SharedPreferencesUtils.getInt(getApplication(), "app_type", GlobalConfig.APP_TYPE);
        GlobalConfig.BRAIN_VERSION = SharedPreferencesUtils.getInt(getApplication(), "version", -1);

        LogMgr.e("!!!! TCP disconnected init...  ip = " + GlobalConfig.ROBOT_IP);
        LogMgr.d(">>>>> 是否需要重连 ROBOT_IP :" + (!GlobalConfig.ROBOT_IP.isEmpty()));
        LogMgr.d(">>>>> 是否需要重连：getKeepLiveConnetState " + (!TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()));
        LogMgr.d(">>>>> 是否需要重连：IS_CONNECT_AGAIN " + GlobalConfig.IS_CONNECT_AGAIN);
        LogMgr.d(">>>>> 是否需要重连：" + (!GlobalConfig.ROBOT_IP.isEmpty() && !TCPAsyncTask.getAsyncTask().getKeepLiveConnetState() && GlobalConfig.IS_CONNECT_AGAIN));

        //重连
        if (!GlobalConfig.ROBOT_IP.isEmpty() && !TCPAsyncTask.getAsyncTask().getKeepLiveConnetState() && GlobalConfig.IS_CONNECT_AGAIN) {
            // A reconnect is sent only when an IP is known, no keep-alive is running and
            // IS_CONNECT_AGAIN is set; failures stay silent because isOffLine is set.
            isOffLine = true;
            UDPAsyncTask.getAsyncTask().addUDPResultCallback(resultCallback);

            // temp holds the four versionToByte4 bytes and a trailing 0, and is the payload for
            // robots outside the BranD family.
            int cmd2 = 5;
            byte[] temp = new byte[5];
            byte[] version = DataProcess.versionToByte4("2.1.2.14");
            System.arraycopy(version, 0, temp, 0, version.length);
            temp[4] = 0;
            LogMgr.d("#### newAppFlag = " + Utils.bytesToString(temp, temp.length));

            int type = ScanQRAsyncTask.getAsyncTask().getType();
            // For BranD robots cmd2 is chosen by subtype (5, 16, 32 or 80). These are the same
            // values, as 0x05, 0x10, 0x20 and 0x50, that resultCallback matches in the reply, and
            // the payload is the phone's local IP.
            if (RobotClass.isBranDRobot(type)) {

                if (RobotClass.isCBranDRobot(type)) {
                    cmd2 = 5;
                } else if (RobotClass.isMBranDRobot(type)) {
                    cmd2 = 16;
                } else if (RobotClass.isSBranDRobot(type)) {
                    cmd2 = 32;
                } else if (RobotClass.isCOMMBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())) {
                    cmd2 = 80;
                }

                byte[] localIp = Utils.getLocalIp();
                LogMgr.d(">>>> reconnect2 braind cmd1 = " + 0 + " cmd2 =" + cmd2 + " localIp = " + Utils.getLocalHostIp());
                UDPAsyncTask.getAsyncTask().sendOnceBroadcast(GlobalConfig.ROBOT_IP, 7777, 9999,
                        localIp, ScanQRAsyncTask.getAsyncTask().getType(), 0, cmd2);
            } else {
                // Other robots get command 3 with the version payload; their reply arrives as
                // 0xa0/0x04 in resultCallback.
                UDPAsyncTask.getAsyncTask().sendOnceBroadcast(GlobalConfig.ROBOT_IP, 7777, 9999,
                        temp, ScanQRAsyncTask.getAsyncTask().getType(), 0, 3);
            }
        }
    }

    /**
     * Logs the message and, when a TCP state listener is attached, forwards it as "tag:msg".
     */
    private void testLog(String tag, String msg) {
        LogMgr.d(msg);
        if (TCPAsyncTask.getAsyncTask().connectState != null) {
            TCPAsyncTask.getAsyncTask().connectState.updateData(tag + ":" + msg);
        }
    }


    /********************************
     * 通知UI更新逻辑
     ********************************/
    /**
     * Connection  Start
     */
    public void notifyOnStartConnect() {

        // Tells ScanQRAsyncTask first, then the optional scan callback, both on the calling
        // thread.
        ScanQRAsyncTask.getAsyncTask().onStartConnect();

        if (null != connStateCallback4Scan) {
            connStateCallback4Scan.onStartConnect();
        }

    }

    /**
     * Connection Success
     *
     * @param resultCode
     * @param result
     */
    private void notifyOnScanQRSuccess(int resultCode, String result) {
        // The UI work (closing dialogs, ScanQRAsyncTask.onSuccess) is posted to the main thread
        // via HANDLER_10, while the scan callback runs at once on the caller's thread.
        Message msg = new Message();
        msg.what = HANDLER_10;
        msg.arg1 = resultCode;
        msg.obj = result;

        handler.sendMessage(msg);
        if (null != connStateCallback4Scan) {
            connStateCallback4Scan.onSuccess(resultCode, result);
        }
    }

    /**
     * Connection Discontinue
     *
     * @param reason
     */
    private void notifyOnScanDiscontinue(int reason) {
        // The reason is boxed into message.obj, and HANDLER_5 casts it back to Integer.
        Message msg = new Message();
        msg.what = HANDLER_5;
        msg.obj = reason;

        handler.sendMessage(msg);
        if (null != connStateCallback4Scan) {
            connStateCallback4Scan.onDiscontinue(reason);
        }

        testLog("lz", "扫码连接中断：" + reason);
    }

    /**
     * Connection Failure
     *
     * @param reason
     * @param errorInfo
     */
    public void notifyOnScanQRFailure(int reason, String errorInfo) {
        // The failure goes three ways: to the main thread as HANDLER_11 (toast and
        // ScanQRAsyncTask), directly to the scan callback, and to the extension context as an
        // "Error" notification.
        Message msg = new Message();
        msg.what = HANDLER_11;
        msg.arg1 = reason;
        msg.obj = errorInfo;

        handler.sendMessage(msg);
        if (null != connStateCallback4Scan) {
            connStateCallback4Scan.onFailure(reason, errorInfo);
        }

        notifyScratchError(reason);
    }


    /**
     * Chooses a toast and follow-up by code: 5, 10 and 8 only toast; 2 also closes the scan
     * activity; 9 and 11 ask it to scan again; 7 only logs.
     */
    private void showPromptDialog(int errorCode) {
        LogMgr.d(">>>> showPromptDialog errorType = " + errorCode);
        closeDialog();
        switch (errorCode) {
            case 5:
                MyToast.makeText(this, getResources().getString(Utils.getResourceIdByName("R.string.hotspot_not_find")), 1).show();
                break;
            case 2://连接失败
                MyToast.makeText(this, getResources().getString(Utils.getResourceIdByName("R.string.text_6_connect_failure_please_anew_connect")), 1).show();
                ActivityUtils.sendBroadCast(this, ActivityConfigs.BROADCAST_EVENT_KILL_SCAN_ACTIVITY, null);
                break;
            case 9:// 机器人类型不匹配
                MyToast.makeText(this, getResources().getString(Utils.getResourceIdByName("R.string.type_mismatching")), 1).show();
                ActivityUtils.sendBroadCast(this, ActivityConfigs.BROADCAST_EVENT_ANEW_SCAN_ACTIVITY, null);
                break;
            case 10:
                MyToast.makeText(this, getResources().getString(Utils.getResourceIdByName("R.string.not_support_c")), 1).show();
                break;
            case 11:// 未检测到机器人热点
                MyToast.makeText(this, getResources().getString(Utils.getResourceIdByName("R.string.text_6_not_find_robot_hotspot")), 1).show();
                ActivityUtils.sendBroadCast(this, ActivityConfigs.BROADCAST_EVENT_ANEW_SCAN_ACTIVITY, null);
                break;

            case 8:// 手机已经被其它APP占用
                MyToast.makeText(this, getResources().getString(Utils.getResourceIdByName("R.string.connect_repeat")), 1).show();
                break;
            case 7://取消扫码
                LogMgr.e("取消扫码");
                break;
            // Other codes (for example 4 and 6) close the scan activity and turn off
            // auto-reconnect, but only when no keep-alive is running.
            default:
                // 正常断开连接
                if (!TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()) {
                    ScanQRAsyncTask.getAsyncTask().setAutoReconnect(false);
                    ActivityUtils.sendBroadCast(this, ActivityConfigs.BROADCAST_EVENT_KILL_SCAN_ACTIVITY, null);
                }
                break;
        }
    }


    /**
     * Undoes the three receiver registrations and stops the data timer and log export.
     */
    @Override
    public void onDestroy() {

        LogMgr.d(">>>>>>>> AbiliService onDestroy");
        unregisterReceiver(changedReceiver);
        unregisterReceiver(screenBroadcastReceiver);

        ClientDataProcess.getDataProcess().closeTimer();

        if (null != localBroadcastManager) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }

        LogMgr.stopExportLog();
        super.onDestroy();
    }

    /**
     * Continues from the Wi-Fi dialog with the password the user typed. Mode 2 closes TCP and
     * joins the robot hotspot first, keeping the password as the router password. Mode 3 joins the
     * named router, and mode 1 only shows the loading dialog.
     */
    public void next(String ssid, String pas) {

        testLog("lz", wifiNetType+"  wifiName:" + ssid);

        wifiPas = pas;

        showWIFILoadingDialog();

        if (wifiNetType == 2) {//链接机器人wifi
            TCPAsyncTask.getAsyncTask().close();
            chainingWIFI(ssidQR, pasQR);
        } else if (wifiNetType == 3) {//链接路由器
            chainingWIFI(ssid, pas);
        }
    }

    /**
     * Treats a dismissed dialog as failure 7, which the toast switch only logs.
     */
    public void nextBack() {
        closeDialog();
        notifyOnScanQRFailure(7, "取消扫码");
    }

    /**
     * Forwards a reconnect cancel to the dialog callback held by ScanQRAsyncTask, if one is set.
     */
    public void cancelReconnect() {
        DialogEventCallback dialogEventCallback = ScanQRAsyncTask.getAsyncTask().getDialogEventCallback();
        if (dialogEventCallback != null) {
            dialogEventCallback.onCancelReconnect();
        }
    }

    /**
     * Called when the TCP channel drops. For BranD robots with IS_RECONNECT set, the five-second
     * reconnect runs, with IS_CARRY_OUT_OFF cleared so offLineConnect is allowed to start; all
     * other cases report a disconnect.
     */
    @Override
    public void channelInactiveTCP(int reason) {
        LogMgr.d(">>>> channelInactiveTCP IS_CARRY_OUT_OFF = " + GlobalConfig.IS_CARRY_OUT_OFF + "  GlobalConfig.IS_RECONNECT = " + GlobalConfig.IS_RECONNECT);
        if (RobotClass.isBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())) {
            if (!GlobalConfig.IS_RECONNECT) {
                notifyAppDisconnect(reason);
            } else {
                GlobalConfig.IS_CARRY_OUT_OFF = false;
                fiveSecondReconnect();
            }
        } else {
            notifyAppDisconnect(reason);
        }
    }

    /**
     * Clears per-connection state (packet index, serial number, file callback) so the next
     * connection starts clean, then posts the disconnect to the UI.
     */
    private void notifyAppDisconnect(int reason) {
        UDPAsyncTask.PACKAGE_INDEX = -1;
        GlobalConfig.ROBOT_SN = null;
        TCPAsyncTask.getAsyncTask().setSendFileCallback(null);
        notifyOnScanDiscontinue(reason);
        LogMgr.e("连接中断:" + reason);

        if (!RobotClass.isBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())) {
            // Robots outside the BranD family get a fixed all-255 dotted version string in both
            // GlobalConfig and ScanQRAsyncTask.
            GlobalConfig.BRAIN_D_STM32_VERSION = "255.255.255.255";
            ScanQRAsyncTask.getAsyncTask().setConnectedBrainDVersion(GlobalConfig.BRAIN_D_STM32_VERSION);
        }
        QTJni.SendSignal("result", "disconnect");
    }

    /**
     * Called when the TCP channel opens. It re-enables auto-reconnect and IS_RECONNECT, so a later
     * drop goes to fiveSecondReconnect, then finishes the connection by robot family.
     */
    @Override
    public void channelActiveTCP(int reason) {
        // 通道恢复后开启自动重连
        ScanQRAsyncTask.getAsyncTask().setAutoReconnect(true);

        GlobalConfig.IS_RECONNECT = true;
        TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();

        // BranD robots take the version and type from the robot given to sendHeartBeatMessage if
        // there is one, otherwise the scan's type, then start the data timer and the periodic
        // keep-alive.
        if (RobotClass.isBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())) {
            GlobalConfig.IS_BRAIN_D_STOP_CONNECT = false;

            if (null != brainDRobot) {
                GlobalConfig.BRAIN_D_STM32_VERSION = brainDRobot.version;
                ScanQRAsyncTask.getAsyncTask().setConnectedBrainDVersion(brainDRobot.version);
                ScanQRAsyncTask.getAsyncTask().setConnectedRobotType(brainDRobot.type);
            } else {
                ScanQRAsyncTask.getAsyncTask().setConnectedRobotType(ScanQRAsyncTask.getAsyncTask().getType());
            }

            ClientDataProcess.getDataProcess().startTimer();
            TCPAsyncTask.getAsyncTask().sendKeepLiveMessage();

            LogMgr.d(">>>> DalmeliaService = 非主动连接无需关闭窗口 " + MessageThread.isScanConnectByUser);

        } else {
            // Other robots send the keep-alive confirmation, cancel any 5-second deadline and
            // store the hotspot SSID under "hot_spot_ssid".
            TCPAsyncTask.getAsyncTask().sendKeepLiveConfirmMessage();
            handler.removeMessages(HANDLER_9);
            if (null != ssidQR) { // 保存信息
                SharedPreferencesUtils.putString(getApplicationContext(), "hot_spot_ssid", ssidQR);
            }
        }


        LogMgr.e("#### channelActiveTCP SDK_VERSION = 2.1.2.14");
        // Every open channel ends in success code 0, which closes the dialogs via HANDLER_10.
        notifyOnScanQRSuccess(0, "10086建立连接");
    }


    //===========================
    public void saveBrainVersion(int version) {
        // Stored under "version"; offLineConnect and fiveSecondReconnect read it back with a
        // default of -1.
        SharedPreferencesUtils.putInt(getApplication(), "version", version);
    }

    /**
     * Requires IS_RECONNECT and ActivityConfigs.isCancel. It arms IS_CONNECT_AGAIN, starts the
     * 5-second HANDLER_9 deadline, then calls offLineConnect at once. A valid reconnect reply
     * removes the deadline; otherwise failure 11 follows.
     */
    public void fiveSecondReconnect() {
        //连接中断，通知app层，app层5秒重连机制是否执行

        // 不符合条件直接返回，APP层的DIALOG
        if (!GlobalConfig.IS_RECONNECT) {
            LogMgr.d("不需要5秒重连");
            return;
        }

        if (!ActivityConfigs.isCancel) {
            LogMgr.e("!DialogActivity.isCancel" + !ActivityConfigs.isCancel);
            return;
        }
        GlobalConfig.BRAIN_VERSION = SharedPreferencesUtils.getInt(getApplication(), "version", -1);
        // A missing stored version (-1 or 0) is only logged; the reconnect still goes ahead.
        if (GlobalConfig.BRAIN_VERSION <= 0) {
            LogMgr.e("GlobalConfig.BRAIN_VERSION:" + GlobalConfig.BRAIN_VERSION);
        }


        LogMgr.d("开始5秒重连");
        GlobalConfig.IS_CONNECT_AGAIN = true;
        GlobalConfig.IS_CARRY_OUT_OFF = false;

        handler.removeMessages(HANDLER_9);
        handler.sendEmptyMessageDelayed(HANDLER_9, 5000);
        offLineConnect();
    }

    //后台不主动断开连接
    public void inOffLine() {
        // Background mode: pending re-enable, timeout and not-found messages are dropped so that
        // no join or failure fires while inactive. analysisQR, connectRobotByQRCode and
        // offLineConnect clear the flag again.
        handler.removeMessages(HANDLER_8);
        handler.removeMessages(HANDLER_1);
        handler.removeMessages(HANDLER_2);

        inOffLine = true;
        LogMgr.d(">>>> inOffLine = " + inOffLine);
    }

    /**
     * True only when MessageThread reports an open link and ip equals the stored ROBOT_IP; ip must
     * not be null.
     */
    public boolean isConnected(String ip) {
        if (MessageThread.isOpen() && ip.equals(GlobalConfig.ROBOT_IP)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Closes TCP and broadcast sockets, turns off automatic reconnect, and re-arms isfirst for a
     * fresh keep-alive. isOffLine is set so later UDP failures are not reported.
     */
    public void closeAllConnection() {
        TCPAsyncTask.getAsyncTask().close();
        SendBroadcastThread.getBroadcastThread().closeAllSocket();
        GlobalConfig.IS_CONNECT_AGAIN = false;
        isfirst = true;
        isOffLine = true;

    }

    /**
     * Starts a keep-alive for a known robot. IS_CANCEL_KEEP_LIVE blocks it; otherwise isfirst and
     * IS_CANCEL_CONNECT are reset so the send is not refused, and the robot is kept for
     * channelActiveTCP.
     */
    public void sendHeartBeatMessage(RobotBean robot) {
        // 取消心跳发送
        if (GlobalConfig.IS_CANCEL_KEEP_LIVE) {
            LogMgr.d(">>>> cancel sendHeartBeatMessage");
            return;
        }

        isfirst = true;
        this.brainDRobot = robot;
        GlobalConfig.IS_CANCEL_CONNECT = false;
        UDPAsyncTask.getAsyncTask().addUDPResultCallback(resultCallback);
        sendTCPKeepLiveMessage(robot.ip);
    }

    /**
     * Forces the keep-alive restart by re-arming isfirst before calling restartHeartBeatMessage.
     */
    public void pullUpHeartBeat(String robotIp) {
        isfirst = true;
        restartHeartBeatMessage(robotIp);
    }

    /**
     * Handed out by onBind; getService gives bound clients the service object itself.
     */
    public class DalmeliaBinder extends Binder {

        public DalmeliaService getService() {
            return DalmeliaService.this;
        }

    }

    /********************************
     * 通知Scratch逻辑
     ********************************/
    /**
     * 通知已连接成功
     *
     * @param resultCode
     */
    private void notifyScratchSuccess(int resultCode) {
        // Sends "ip,code" only when ROBOT_IP is non-blank; otherwise nothing is sent.
        if (GlobalConfig.ROBOT_IP == null || "".equals(GlobalConfig.ROBOT_IP.trim())) {
            return;
        }
        threeExtensionContext.Instance().NotifyFlash("ConnectSucess", GlobalConfig.ROBOT_IP + "," + resultCode); // 通知ip
    }

    /**
     * 通知连接异常
     *
     * @param errorCode
     */
    private void notifyScratchError(int errorCode) {
        // The error code is sent as its decimal text under the "Error" method.
        threeExtensionContext.Instance().NotifyFlash("Error", "" + errorCode); // 通知错误信息
    }

    /**
     * Sends any method name and text through the same extension instance.
     */
    private void notifyScratch(String method, String data) {
        threeExtensionContext.Instance().NotifyFlash(method, data);
    }

    /**
     * 处理BASI 协议逻辑
     *
     * @param data
     */
    private void doProcessBaseprotocol(byte[] data) {

        // Handles packets whose data[5] is 0xf0. Only 0xf0/0x09 is acted on: it reads the robot
        // serial number once per connection, since notifyAppDisconnect resets ROBOT_SN to null.
        byte[] temp = DataProcess.getData(data);

        if (temp == null) {
            return;
        }

        //获取机器人sn
        // F0 09
        if ((data[5] == (byte) 0xf0) && (data[6] == 0x09)) {
            if (GlobalConfig.ROBOT_SN == null) {
                try {
                    int snLength = temp[0];
                    // The first payload byte gives the serial length and must be positive and
                    // smaller than the payload. For example, payload 3,'A','B','C' gives length 3,
                    // which is less than 4, so the serial is "ABC". Any exception leaves an empty
                    // string, which blocks further reads until the next disconnect.
                    if (snLength > 0 && snLength < temp.length) {
                        byte[] sn = new byte[snLength];
                        System.arraycopy(temp, 1, sn, 0, snLength);
                        GlobalConfig.ROBOT_SN = new String(sn, "utf-8");
                        LogMgr.d(">>>> doProcessBaseprotocol GlobalConfig.ROBOT_SN = " + GlobalConfig.ROBOT_SN);
                    } else {
                        LogMgr.d(">>>> doProcessBaseprotocol GlobalConfig.ROBOT_SN 返回数据错误 ");
                    }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                    GlobalConfig.ROBOT_SN = "";
                    LogMgr.d(">>>> doProcessBaseprotocol GlobalConfig.ROBOT_SN Exception " + e1.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    GlobalConfig.ROBOT_SN = "";
                    LogMgr.d(">>>> doProcessBaseprotocol GlobalConfig.ROBOT_SN Exception " + e.getMessage());
                }
            }
        }
    }

}
