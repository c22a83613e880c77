/*
 * Sends outgoing byte frames over UDP or over one of two stored Netty channel contexts, and hands
 * incoming frames to registered callbacks. Incoming frames come from the UDP callback registered
 * in the constructor, or through messageData and fileData. Each one is checked with
 * DataProcess.dataVerify. Message frames then go to callbackMessage and the common listener list,
 * while file frames go to the file, cancel and pause callbacks. Heartbeat replies, picked out by
 * bytes 5 and 6, update the robot type, the versions and lastReceiveHeartTime, and the task from
 * startTimer compares that time with keepLiveTimeout to either send a keep-alive or close the
 * connection.
 */
package com.dalmelia.apdemo.control;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.interfaced.TCPResultCallback;
import com.dalmelia.apdemo.qt.QTJni;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.InetAddress;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientDataProcess {

    /**
     * Seconds; startTimer copies it into keepLiveTimeout and the timer task multiplies it by 1000,
     * so 8 gives an 8000 ms silence window.
     */
    public static final int KEEP_LIVE_TIMEOUT = 8;
    /**
     * Created eagerly, so the constructor registers the UDP callback once, when the class is first
     * loaded.
     */
    private static ClientDataProcess dataProcess = new ClientDataProcess();
    /**
     * Static but written through instance setters; while null, sendMsg (non-UDP path) and
     * sendFileByHeartBeat return without sending.
     */
    public static ChannelHandlerContext ctx01;//全局变量  40001端口
    /**
     * Set by FileHandler.channelActive and cleared to null on channel inactivity or exception;
     * sendFileMsg returns without sending while it is null.
     */
    public static ChannelHandlerContext ctx02;//全局变量  文件通道
    /**
     * The three file slots are filled by setCallback, and analyzeFileData gives every verified
     * file frame to each slot that is not null.
     */
    private TCPResultCallback callbackFile;
    private TCPResultCallback callbackCancelFile;
    private TCPResultCallback callbackPauseFile;
    /**
     * Replaced on every sendMsg call and given every verified message frame, not only the reply to
     * that call.
     */
    private TCPResultCallback callbackMessage;
    /**
     * Seconds, compared against the gap in milliseconds since lastReceiveHeartTime.
     */
    private int keepLiveTimeout;
    private long lastReceiveHeartTime;

    /**
     * Both are set back to null by closeTimer, because a cancelled Timer or TimerTask cannot be
     * scheduled again; startTimer then creates new ones.
     */
    private Timer timer = null;
    private TimerTask timerTask = null;

    /**
     * Copy-on-write, so listeners can be added or removed while analyzeMessageData is iterating
     * over the list.
     */
    private List<TCPResultCallback> commonCallBackList = new CopyOnWriteArrayList<>();
    /**
     * Only handles frames whose byte 4 passes isBranDRobot. A heartbeat reply increments the
     * index, resets the request count to 0 and takes the message path. A file-transfer reply takes
     * the file path, and any other frame is dropped.
     */
    private UDPAsyncTask.UDPResultCallback udpHeartBeatResultCallback = new UDPAsyncTask.UDPResultCallback() {
        @Override
        public void onSuccess(InetAddress address, int port, byte[] data) {
            LogMgr.d(">>>> BrainD UDP Resp  data = " + Utils.bytesToString(data, 20));
            if (RobotClass.isBranDRobot(data[4])) {
                if (Utils.isBrainDHeartBeatRes(data[5], data[6])) {
                    GlobalConfig.BRAIND_HEARDBEAT_INDEX++;
                    GlobalConfig.BRAIND_HEARDBEAT_REQEST_TIMES = 0;
                    analyzeMessageData(data);
                } else if (Utils.isFileTranstorResp(data[5], data[6])) {
                    analyzeFileData(data);
                }
            }
        }

        @Override
        public void onFailure(String result) {
        }
    };


    private ClientDataProcess() {
        //监听布丁的UDP 返回数据。
        UDPAsyncTask.getAsyncTask().addUDPResultCallback(udpHeartBeatResultCallback);
    }

    public int getKeepLiveTimeout() {
        return keepLiveTimeout;
    }

    public void setKeepLiveTimeout(int keepLiveTimeout) {
        this.keepLiveTimeout = keepLiveTimeout;
    }

    public long getLastReceiveHeartTime() {
        return lastReceiveHeartTime;
    }

    public void setLastReceiveHeartTime(long lastReceiveHeartTime) {
        this.lastReceiveHeartTime = lastReceiveHeartTime;
    }


    public void setCtx01(ChannelHandlerContext ctx) {
        this.ctx01 = ctx;
    }

    public void setCtx02(ChannelHandlerContext ctx) {
        this.ctx02 = ctx;
    }

    public static ClientDataProcess getDataProcess() {
        return dataProcess;
    }

    /**
     * Allocates a buffer of exactly data.length from the channel's allocator and flushes it; no
     * listener is attached, so a failed write is not reported.
     */
    private void sendMsgCtx(byte[] data, ChannelHandlerContext ctx) {
        Channel channel = ctx.channel();
        ByteBuf buffer = channel.alloc().buffer(data.length);
        buffer.writeBytes(data);
        channel.write(buffer);
        channel.flush();
    }

    /**
     * Same write as sendMsgCtx, but it reports the outcome to messageSuccess; that field is read
     * when the future completes, not when the write is queued.
     */
    private void sendFileCtx(final byte[] data, ChannelHandlerContext ctx) {
        Channel channel = ctx.channel();
        ByteBuf buffer = channel.alloc().buffer(data.length);
        buffer.writeBytes(data);
        channel.write(buffer).addListener(new GenericFutureListener<Future<? super Void>>() {
            @Override
            public void operationComplete(Future<? super Void> future) throws Exception {
                if (future.isSuccess()) {
                    LogMgr.d(">>>> sendFileMsg operationComplete success");
                    if (messageSuccess != null) {
                        messageSuccess.onSendMessageSuccess();
                    }
                } else {
                    LogMgr.d(">>>> sendFileMsg operationComplete failure");
                    if (messageSuccess != null) {
                        messageSuccess.onSendMessageFailure();
                    }
                }
            }
        });
        // write only queues the buffer; the bytes do not go out until flush.
        channel.flush();
    }

    /**
     * Null listeners are ignored, and so are listeners already in the list (by equals), so each
     * one is notified once per frame.
     */
    public void addCommonTcpListener(TCPResultCallback commonCallBack) {
        if (commonCallBack == null) {
            return;
        }
        if (commonCallBackList == null) {
            commonCallBackList = new CopyOnWriteArrayList<>();
        }
        if (!commonCallBackList.contains(commonCallBack)) {
            commonCallBackList.add(commonCallBack);
        }
    }

    public void removeCommonListener(TCPResultCallback commonCallBack) {
        if (commonCallBackList != null) {
            commonCallBackList.remove(commonCallBack);
        }
    }

    /**
     * When the connected type passes isBranDRobot the data goes by UDP and ctx01 is not needed.
     * Otherwise it goes over ctx01, returning silently if there is no channel, and a thrown
     * exception is only logged.
     */
    public void sendMsg(byte[] data, TCPResultCallback callback) {
        callbackMessage = callback;
        if (RobotClass.isBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())) {
            sendMsgByUdp(data);
        } else {
            if (ctx01 == null || ctx01.channel() == null) {
                return;
            }
            try {
                callbackMessage = callback;
                sendMsgCtx(data, ctx01);
            } catch (Exception e) {
                LogMgr.e("sendMsg 40001出错了" + e);
            }
        }
    }

    /**
     * Sends to the robot IP held by ScanQRAsyncTask, passing 7777 and 9999 to sendMore as given.
     */
    private void sendMsgByUdp(byte[] data) {
        UDPAsyncTask.getAsyncTask().sendMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(), 7777
                , 9999, data);
    }

    /**
     * The callback is registered before the write, so it is already in place when the reply
     * reaches analyzeFileData.
     */
    public void sendFileMsg(byte[] data, TCPResultCallback callback) {
        if (ctx02 == null || ctx02.channel() == null) {
            return;
        }
        try {
            setCallback(data, callback);
            sendFileCtx(data, ctx02);
        } catch (Exception e) {
            LogMgr.e("sendMsg 40001出错了" + e);
        }
    }

    /**
     * Same as sendFileMsg, but the file frame goes over ctx01 instead of ctx02.
     */
    public void sendFileByHeartBeat(byte[] data, TCPResultCallback callback) {
        if (ctx01 == null || ctx01.channel() == null) {
            return;
        }
        try {
            setCallback(data, callback);
            sendFileCtx(data, ctx01);
        } catch (Exception e) {
            LogMgr.e("sendMsg 40001出错了" + e);
        }
    }

    /**
     * Picks a slot from byte 5 and byte 6. For example, 1 and 2 go to callbackCancelFile, and 1
     * and 7 go to callbackPauseFile. Any other pair, or null data, goes to callbackFile. The early
     * returns keep cancel and pause requests from replacing callbackFile, and a null callback
     * leaves the chosen slot unchanged.
     */
    private void setCallback(byte[] data, TCPResultCallback callback) {
        if (data != null) {
            byte cmd = data[5];
            byte action = data[6];
            if (cmd == 1) {
                if (action == 2) {//取消传输
                    if (callback != null) {
                        callbackCancelFile = callback;
                    }
                    return;
                } else if (action == 7) {//暂停传输
                    if (callback != null) {
                        callbackPauseFile = callback;
                    }
                    return;
                }
            }
        }
        if (callback != null) {
            callbackFile = callback;
        }
    }


    /**
     * Clears only callbackFile; the cancel and pause callbacks stay set and keep receiving every
     * file frame.
     */
    public void removeSendFileCallback() {
        callbackFile = null;
    }


    /**
     * For frames whose byte 4 passes isBranDRobot, anything that is not a heartbeat reply is
     * treated as file data; for all other types every frame goes down the message path.
     */
    public void messageData(byte[] data) {
        if (RobotClass.isBranDRobot(data[4])) {
            if (Utils.isBrainDHeartBeatRes(data[5], data[6])) {
                //心跳数据成功计数自增
                GlobalConfig.BRAIND_HEARDBEAT_INDEX++;
                GlobalConfig.BRAIND_HEARDBEAT_REQEST_TIMES = 0;
                analyzeMessageData(data);
            } else {
                analyzeFileData(data);
            }
        } else {
            analyzeMessageData(data);
        }
    }

    /**
     * Frames are dropped when MessageHandler.isConnected is false. If dataVerify returns null,
     * onFailure goes to callbackMessage and to each common listener, and nothing else happens.
     */
    public void analyzeMessageData(byte[] data) {
        if (!MessageHandler.isConnected) {
            LogMgr.d("message data:1udp 已经断开");
            return;
        }
        byte[] data1 = DataProcess.dataVerify(data, data.length);
        if (data1 == null) {
            if (callbackMessage != null) {
                callbackMessage.onFailure("data is null");
            }
            for (TCPResultCallback commonCallBack : commonCallBackList) {
                commonCallBack.onFailure("data is null");
            }
            return;
        }
        //数组第5位是设备种类
        if (GlobalConfig.BRAIN_TYPE != 0 && data1[4] != ScanQRAsyncTask.getAsyncTask().getType()) {
            LogMgr.d("analyzeFrame cmd 用户设置机器人型号:" + ScanQRAsyncTask.getAsyncTask().getType());
            LogMgr.d("analyzeFrame cmd 当前连接机器人型号:" + data1[4]);
        }
        // Heartbeat state (type, versions, timestamp) is updated before the listeners are called,
        // so they see the refreshed values.
        getProgrammeStyle(data1);
        if (callbackMessage != null) {
            callbackMessage.onSuccess(data1);
        }
        for (TCPResultCallback commonCallBack : commonCallBackList) {
            commonCallBack.onSuccess(data1);
        }
    }


    public void fileData(byte[] file) {
        analyzeFileData(file);
    }

    /**
     * Does no filtering by command, so a verified frame goes to all three file slots that are not
     * null; on verify failure each of them gets onFailure instead.
     */
    public void analyzeFileData(byte[] fileData) {
        LogMgr.d("file data:" + Utils.bytesToString(fileData, fileData.length));
        byte[] data = DataProcess.dataVerify(fileData, fileData.length);
        if (data == null) {
            if (callbackFile != null) {
                callbackFile.onFailure("data is null");
            }
            if (callbackCancelFile != null) {
                callbackCancelFile.onFailure("data is null");
            }
            if (callbackPauseFile != null) {
                callbackPauseFile.onFailure("data is null");
            }
            return;
        }
        if (callbackFile != null) {
            callbackFile.onSuccess(data);
        }
        if (callbackCancelFile != null) {
            callbackCancelFile.onSuccess(data);
        }
        if (callbackPauseFile != null) {
            callbackPauseFile.onSuccess(data);
        }
    }


    //按命令字分发心跳回复
    private void getProgrammeStyle(byte[] data) {
        LogMgr.d("接收心跳：" + Utils.bytesToString(data,data.length));
        // Byte 5 must equal 0xA0, and the cast is needed because Java bytes are signed. Action 4
        // goes to processHeartBeatResp; 6, 0x12, 0x22 and 0x52 go to processBrainDHeartBeatResp;
        // any other frame is ignored.
        if (data[5] == (byte) 0xA0 && data[6] == 4) {
            processHeartBeatResp(data);
        } else if (data[5] == (byte) 0xA0 && data[6] == 6) {
            processBrainDHeartBeatResp(data);
        } else if (data[5] == (byte) 0xA0 && data[6] == 0x12) {
            processBrainDHeartBeatResp(data);
        } else if (data[5] == (byte) 0xA0 && data[6] == 0x22) {
            processBrainDHeartBeatResp(data);
        } else if (data[5] == (byte) 0xA0 && data[6] == 0x52) {
            processBrainDHeartBeatResp(data);
        }
    }

    /**
     * Ignored while IS_CANCEL_KEEP_LIVE is set. The type is updated only when it differs, and the
     * payload from DataProcess.getData feeds the TCPAsyncTask extractors before getBrainVersion
     * reads the result.
     */
    private void processHeartBeatResp(byte[] data) {
        if (GlobalConfig.IS_CANCEL_KEEP_LIVE) {
            LogMgr.d(">>>> 取消心跳，不再接受心跳");
            return;
        }
        LogMgr.d(">>>> processHeartBeatResp");
        //心跳中的机器人类型与当前类型不同时更新类型
        if (ScanQRAsyncTask.getAsyncTask().getType() != data[4]) {
            LogMgr.d("子类型：" + data[4]);
            LogMgr.d(">>>> resetRobotType setType = " + data[4]);
            ScanQRAsyncTask.getAsyncTask().setConnectedRobotType(data[4]);
        }
        byte[] newData = DataProcess.getData(data);
        //编程方式
        TCPAsyncTask.getAsyncTask().getProgrammeRun(newData);
        //主控版本号
        TCPAsyncTask.getAsyncTask().getBrainVersion(newData);
        //下位机版本号
        TCPAsyncTask.getAsyncTask().getSTM32Version(newData);
        //电机保护协议
        TCPAsyncTask.getAsyncTask().getMotorProtectionState(newData);
        //判断版本号是否符合要求
        boolean versionCheck = getBrainVersion();
        // The timestamp is refreshed only when the version check passes. If the startTimer task is
        // running, a controller below the minimum version therefore gets disconnected once
        // keepLiveTimeout seconds pass.
        if (versionCheck) {
            //记录收到心跳的时间
            setLastReceiveHeartTime(System.currentTimeMillis());
        }
        // The keep-alive callback and the QT signals are sent whether or not the version check
        // passed.
        ScanQRAsyncTask.getAsyncTask().onKeepLive(newData);
        QTJni.SendSignal("result", "getPrograme");
        QTJni.SendSignal("result", "getSTM32Version:" + GlobalConfig.STM32_VERSION);

    }


    /**
     * Returns unless MessageHandler.isConnected is true and auto-reconnect is on. Unlike
     * processHeartBeatResp, it sets the type and the timestamp without any version check, and it
     * also runs processHeartBeat and getBrainJsonVersion.
     */
    private void processBrainDHeartBeatResp(byte[] data) {
        if (!MessageHandler.isConnected || !ScanQRAsyncTask.getAsyncTask().isAutoReconnect()) {
            LogMgr.d("processBrainDHeartBeatResp");
            return;
        }

        //主动停止连接时断开连接
        if (GlobalConfig.IS_BRAIN_D_STOP_CONNECT) {
            LogMgr.d("processBrainDHeartBeatResp 主动停止连接断开心跳回复");
            // Closes the TCP task and the broadcast sockets and returns before any heartbeat state
            // is updated.
            TCPAsyncTask.getAsyncTask().close();
            SendBroadcastThread.getBroadcastThread().closeAllSocket();
            GlobalConfig.IS_CONNECT_AGAIN = false;
            return;
        }

        byte[] newData = DataProcess.getData(data);
        //设置连接的机器人类型
        ScanQRAsyncTask.getAsyncTask().setConnectedRobotType(data[4]);

        //编程方式
        TCPAsyncTask.getAsyncTask().getProgrammeRun(newData);
        //主控版本号
        TCPAsyncTask.getAsyncTask().getBrainVersion(newData);
        //下位机版本号
        TCPAsyncTask.getAsyncTask().getSTM32Version(newData);
        //获取电机保护信息
        TCPAsyncTask.getAsyncTask().getMotorProtectionState(newData);
        //处理心跳数据
        TCPAsyncTask.getAsyncTask().processHeartBeat(newData);
        //记录收到心跳的时间
        setLastReceiveHeartTime(System.currentTimeMillis());
        //获取json版本号
        TCPAsyncTask.getAsyncTask().getBrainJsonVersion(newData);
        //回调给控制层
        ScanQRAsyncTask.getAsyncTask().onKeepLive(newData);
        QTJni.SendSignal("result", "getPrograme");
        QTJni.SendSignal("result", "getSTM32Version:" + GlobalConfig.STM32_VERSION);
    }

    //检测子类型，检查版本号是否低于该子类型的最低版本
    public boolean getBrainVersion() {
        // Minimum versions are 40 for type 1, 30 for type 2 and 12 for type 3; any other type
        // passes. For example, type 2 with version 29 returns false and with version 30 returns
        // true.
        int brainVersion = TCPAsyncTask.getAsyncTask().getBrainVersion();
        if (ScanQRAsyncTask.getAsyncTask().getType() == 1) {
            if (brainVersion < 40) {
                return false;
            }
        } else if (ScanQRAsyncTask.getAsyncTask().getType() == 2) {
            if (brainVersion < 30) {
                return false;
            }
        } else if (ScanQRAsyncTask.getAsyncTask().getType() == 3) {
            if (brainVersion < 12) {
                return false;
            }
        }
        return true;
    }

    //开启断线定时器,开启收心跳定时器
    public void startTimer() {
        // When keep-alive is cancelled no timer is started, and any timer already running stays as
        // it is.
        if (GlobalConfig.IS_CANCEL_KEEP_LIVE) {
            LogMgr.e("心跳已经取消,不在接收");
            return;
        }
        LogMgr.e("启动定时器");
        // closeTimer runs first so two tasks never run at once and the null checks below always
        // build new objects. The timeout and timestamp are then reset so counting starts from now
        // and not from an old heartbeat.
        closeTimer();
        //断线超时时间
        getDataProcess().setKeepLiveTimeout(KEEP_LIVE_TIMEOUT);
        //记录收到心跳的时间
        getDataProcess().setLastReceiveHeartTime(System.currentTimeMillis());
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (GlobalConfig.IS_CANCEL_KEEP_LIVE) {
                        LogMgr.e("心跳超时时间已取消");
                        return;
                    }
                    // With a timeout of 8 and the last heartbeat at time t, the first tick where
                    // now minus t exceeds 8000 ms closes the connection.
                    if (System.currentTimeMillis() - getDataProcess().getLastReceiveHeartTime() >
                            getDataProcess().getKeepLiveTimeout() * 1000) {
                        GlobalConfig.BRAIND_HEARDBEAT_REQEST_TIMES = 8;
                        LogMgr.e(getDataProcess().getKeepLiveTimeout() + "秒没有接收到心跳，超时断开");
                        //断开连接
                        TCPAsyncTask.getAsyncTask().close();
                        //回调给控制层
                        ScanQRAsyncTask.getAsyncTask().onDiscontinue(10086);
                        QTJni.SendSignal("result", "disconnect");
                        GlobalConfig.IS_RECONNECT = true;
                        //离线定时器关闭
                        closeBrainDTimer(false);
                    } else {
                        // Each tick that is not past the timeout increments the request count and
                        // sends a keep-alive; a heartbeat reply sets the count back to 0.
                        GlobalConfig.BRAIND_HEARDBEAT_REQEST_TIMES++;
                        //发送心跳
                        TCPAsyncTask.getAsyncTask().sendKeepLiveMessage();
                    }
                }
            };
        }
        //区分布丁和其他机型
        if (RobotClass.isBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())) {
            // For types that pass isBranDRobot the first run is immediate and then every 1000 ms;
            // other types start after 80 ms and repeat every 2000 ms.
            timer.schedule(timerTask, 0, 1000);
        } else {
            timer.schedule(timerTask, 80, 2000);
        }
    }

    //关闭定时器
    public void closeTimer() {
        // Repeat calls only log, because both fields are already null.
        LogMgr.e(">>>> closeTimer called");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Does nothing when TCPAsyncTask has no timer. A new Timer is put in place for reconnect
     * because a cancelled one cannot take new tasks.
     */
    public void closeBrainDTimer(boolean isReconnect) {
        if (TCPAsyncTask.getAsyncTask().brainDHeartBeatTimer != null) {
            TCPAsyncTask.getAsyncTask().brainDHeartBeatTimer.cancel();
            if (isReconnect) {
                TCPAsyncTask.getAsyncTask().brainDHeartBeatTimer = new Timer();
            } else {
                TCPAsyncTask.getAsyncTask().brainDHeartBeatTimer = null;
            }
        }
    }

    /**
     * Only sendFileCtx calls this, so only sendFileMsg and sendFileByHeartBeat report their
     * outcome; sendMsg does not.
     */
    public interface SendMessageSuccess {
        void onSendMessageSuccess();

        void onSendMessageFailure();
    }

    /**
     * A single listener, replaced by each setter call; while it is null, write results are only
     * logged.
     */
    private SendMessageSuccess messageSuccess;

    public void setOnSendMessageSuccess(SendMessageSuccess messageSuccess) {
        this.messageSuccess = messageSuccess;
    }

}
