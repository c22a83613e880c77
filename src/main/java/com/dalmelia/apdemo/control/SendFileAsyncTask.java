/*
 * Sends a local file, or a prepared byte payload, to the connected robot in 1024-byte chunks and
 * reports progress, success or failure through one SendFileCallBack. There are two paths. On the
 * TCP path (sendFile, checkFileExist), the robot answers a header frame, and each later chunk goes
 * out when the channel reports a finished write through onSendMessageSuccess. On the heartbeat
 * path (sendFile2C0, play, checkBrainDFileExist), each chunk goes out only after the robot's reply
 * reaches doProcessFileTransforResp. All state sits in the one instance from getAsyncTask, so each
 * new call overwrites the fields of the previous transfer. Results are posted as messages to a
 * HandlerUtils built on the main looper, while a delayed HANDLER_TIMEOUT message and a one-second
 * Timer end transfers whose replies stop.
 */
package com.dalmelia.apdemo.control;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.interfaced.TCPResultCallback;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.FileUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.HandlerUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * TCP 发送文件异步任务
 * 
 * 用 Handler 处理发送文件的各个阶段；发送超时未响应时释放并回调失败。
 */
public class SendFileAsyncTask implements ClientDataProcess.SendMessageSuccess, FileHandler.TCPConnectState {
    /**
     * The single instance; every entry point reads and writes the instance fields below, so only
     * the latest call's settings are in effect.
     */
    private static SendFileAsyncTask asyncTask;
    private HandlerThread handlerThread;
    private Handler handler2;
    private int fileForm;// 文件形式
    private String filePath;
    private String fileName;
    /**
     * Set from the file size cast to int each time a header is built; getRobotResidualSpace
     * compares it with the robot's free space.
     */
    private int fileLength;

    /**
     * Written as byte 0 of every header, and passed to Utils.isBrainDUpdateCmd to decide whether
     * the upgrade dialog is shown.
     */
    private int type;

    /**
     * Bytes already read from the stream on the heartbeat path; reset to 0 when the (1,1) header
     * is sent and compared with the file length on each (1,3) step.
     */
    private int byteOffset = 0;

    /**
     * One stream shared by both paths; release, stopSendFile, the end step and the last TCP chunk
     * each close it and set it to null.
     */
    private FileInputStream in;

    // 断点续传协议版本
    private static int BREAKPOINT_VERSION = 522;
    // 文件操作类型
    // 发送文件
    private static int ACTION_SEND_FILE;
    // 检验文件是否存在
    private static int ACTION_CHECK_FILE = 1;

    // 发送音频文件
    private static int ACTION_PLAY_AUDIO = 2;


    /**
     * ACTION_SEND_FILE has no initializer and so is 0, distinct from ACTION_CHECK_FILE (1) and
     * ACTION_PLAY_AUDIO (2); action decides how replies and write callbacks are handled.
     */
    private int action = ACTION_SEND_FILE;

    /**
     * Only one listener is held; a null argument to the entry methods keeps the current one, and
     * MSG_FAIL and the timer's failures set it to null after reporting.
     */
    private SendFileCallBack callBack;

    /**
     * Set only by the heartbeat entry methods; the (1,1) step opens the stream on it, and the
     * (1,3) step returns without sending while it is null.
     */
    private File sendFile2C0;

    /**
     * 设置回调监听
     * 
     * @param callBack
     */
    public void setSendFileCallback(SendFileCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * 发送文件结果返回监听
     */
    private TCPResultCallback sendFileCallBack = new TCPResultCallback() {
        @Override
        public void onSuccess(byte[] data) {
            LogMgr.d("TCP :############################" );
            // Every heartbeat-path reply, and the reply to the TCP check command, comes here; the
            // handling is chosen from bytes 5 and 6 of the frame.
            doProcessFileTransforResp(data);
        }

        /**
         * 失败返回
         * @param string
         */
        @Override
        public void onFailure(String string) {
            LogMgr.d("#### sendFileMsg onFailure string:" + string);
            // Removing the pending timeout first stops a second failure, code 9, from following
            // this code 2 failure.
            handler.removeMessages(HANDLER_TIMEOUT);
            sendFailure(2, string);
        }
    };

    /**
     * Most results come through messages posted to handler, but the Timer's code 8 failures call
     * onFailure directly on the Timer's own thread.
     */
    public interface SendFileCallBack {
        /**
         * 
         * @param code code 1：链接失败，检测设备异常
         *             2:发送失败，请检测设备状态
         *             8:超过15秒无响应，超时退出
         *             9:发送文件超时未响应
         *             3:文件不存在 
         *             4:机器人存储空间不够
         *             5:传输失败
         *             21:格式化文件系统错误
         * @param string
         * @param filePath
         */
        void onFailure(int code, String string, String filePath);

        /**
         * data is the raw reply frame; filePath is the field's value when the message is handled,
         * not when the transfer began.
         */
        void onSuccess(byte[] data, String filePath);

        /**
         * The percent is posted as an Integer and widened to float; it is 0 at the start, at most
         * 99 while chunks flow, and 100 only after the end reply.
         */
        void updateProgress(float progress, String filePath);
    }

    /**
     * 构造函数
     */
    private SendFileAsyncTask() {
        // Field initializers run before the constructor body, so handler already exists when
        // setHandler installs its message switch.
        setHandler();
        // Registers for FileHandler channel events; channelInactiveTCP turns a lost channel into
        // failure code 1.
        FileHandler.setTCPConnectState(this);
    }


    public static SendFileAsyncTask getAsyncTask() {
        // Created on the first call; every later call returns the same object.
        if (asyncTask == null) {
            asyncTask = new SendFileAsyncTask();
        }
        return asyncTask;
    }

    public void init(){
        // Returns at once if either the thread or its handler exists, so repeated calls keep the
        // first background thread.
        if (handlerThread != null) {
            return;
        }
        if (handler2 != null) {
            return;
        }
        // handler2 runs on this background thread, so building the socket connections never blocks
        // the caller's thread.
        handlerThread = new HandlerThread("CopyOfSendFileAsyncTask");
        handlerThread.start();
        handler2 = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Message 1 builds the file-transfer connection to GlobalConfig.ROBOT_IP; the
                    // sendFile methods post it when FileThread is closed.
                    case 1:
                        // 建立传输文件连接
                        FileThread fileThread = new FileThread(GlobalConfig.ROBOT_IP);
                        fileThread.buildConnect();
                        break;
                    // Message 2 builds the message connection to the same address; nothing in this
                    // class posts it.
                    case 2:
                        // 建立消息连接
                        MessageThread messageThread = new MessageThread(GlobalConfig.ROBOT_IP);
                        messageThread.buildConnect();
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * 发送文件
     * 
     * @param isCompelRetransmission
     *            是否强制重传
     */
    public void sendFile(int type, int fileForm, String mFilePath, String mFileName, boolean isCompelRetransmission, SendFileCallBack callBack) {
        // Fills the shared fields before checking the connection, so a send that waits for a
        // reconnect still finds its settings.
        this.action = ACTION_SEND_FILE;
        LogMgr.d("#### sendFileCallBack setAction action =" + action);
        this.type = type;
        this.fileForm = fileForm;
        this.filePath = mFilePath;
        this.fileName = mFileName;
        if (callBack != null) {
            this.callBack = callBack;
        }
        this.isCompelRetransmission = isCompelRetransmission;
        // handler2 exists only after init(), so init() must run before any call that finds
        // FileThread closed. In that case this method only asks for a connection and sends nothing
        // itself.
        if (!FileThread.isOpen()) {
            // fileThread未连接，则先重连，再发送
            handler2.sendEmptyMessage(1);
        } else {
            // fileThread已连接，直接发送文件
            sendFileMessage();
        }
    }

    /**
     * 检验文件是否存在
     * 
     * @param isCompelRetransmission
     *            是否强制重传
     */
    public void checkFileExist(int type, int fileForm, String mFilePath, String mFileName, boolean isCompelRetransmission, SendFileCallBack callBack) {
        // Same setup as sendFile, but with ACTION_CHECK_FILE, so sendFileMessage takes the
        // check-command branch.
        this.action = ACTION_CHECK_FILE;
        LogMgr.d("#### sendFileCallBack setAction action =" + action);
        this.type = type;
        this.fileForm = fileForm;
        this.filePath = mFilePath;
        this.fileName = mFileName;
        if (callBack != null) {
            this.callBack = callBack;
        }
        this.isCompelRetransmission = isCompelRetransmission;
        if (!FileThread.isOpen()) {
            // fileThread未连接，则先重连，再发送
            handler2.sendEmptyMessage(1);
        } else {
            // fileThread已连接，直接发送文件
            sendCheckFileExistCmmd();
        }
    }

    /**
     * 发送文件，数据走心跳通道
     * 
     * @param type
     * @param fileForm
     * @param mFilePath
     * @param mFileName
     * @param isShowQRDialog
     * @param callBack
     */
    public void sendFile2C0(int type, int fileForm, String mFilePath, String mFileName, boolean isShowQRDialog, SendFileCallBack callBack) {
        // Heartbeat-path send; the file is checked first and a missing file is reported as code 3
        // with its path.
        sendFile2C0 = new File(mFilePath);
        if (!sendFile2C0.exists()) {
            // The failure goes to this caller, with this path.
            this.filePath = mFilePath;
            if (callBack != null) {
                this.callBack = callBack;
            }
            // The failure is posted with a two-second delay, so sendFile2C0 is already null and
            // the next task has begun when the listener hears it.
            sendFailure(3, "" + mFilePath);
            sendFile2C0 = null;
            // 结束当前任务，进入下一个任务
            TaskManager.getTaskManager().endTask();
            return;
        }
        this.action = ACTION_SEND_FILE;
        this.type = type;
        this.fileForm = fileForm;
        this.filePath = mFilePath;
        this.fileName = mFileName;
        if (callBack != null) {
            this.callBack = callBack;
        }
        // Breakpoint resume is not used on this path; isCompelRetransmission only affects
        // sendCommand on the TCP path.
        this.isCompelRetransmission = false;
        LogMgr.d("#### sendFileCallBack setAction action =" + action + " filePath = " + this.filePath);
        // 取消 SocketChannel 的回调，因为本方法不走 TCP 通道。消息走消息协议，数据走心跳通道。
        ClientDataProcess.getDataProcess().setOnSendMessageSuccess(null);
        // 暂停发送心跳
        TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();

        // Sends only the (1,1) header; each chunk after it is triggered by a robot reply handled
        // in doProcessFileTransforResp.
        sendData2C0(1, 1);
        startUpgreadTimer();
        // Only for upgrade commands of that brain type and when the caller asks for it: any open
        // dialog is closed before a new one is shown.
        if (Utils.isBrainDUpdateCmd(type) && isShowQRDialog) {
            // 关闭升级对话框
            ScanQRAsyncTask.getAsyncTask().closeUpgradeDialog(ActivityConfigs.BROADCAST_EVENT_KILL_SCANC0ACTIVITY);
            // 显示升级对话框
            ScanQRAsyncTask.getAsyncTask().showUpgradeDialog();
        }
    }

    /**
     * 停止文件发送，不发送停止命令，仅仅只停止文件发送和停止计时器
     */
    public void stopSendFile() {
        // Heartbeat listening is restored before the timer stops, because the entry methods
        // suspended it for the transfer.
        TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
        closeUpgreadTimer();
        // With filePath null, doProcessFileTransforResp returns early on replies with byte 6 equal
        // to 1, 3 or 4, so late replies start no new step.
        filePath = null;
        try {
            if (in != null) {
                in.close();
                in = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查文件是否存在
     * 
     * @param type
     * @param fileForm
     * @param mFilePath
     * @param mFileName
     * @param callBack
     */
    public void checkBrainDFileExist(int type, int fileForm, String mFilePath, String mFileName, SendFileCallBack callBack) {
        // Asks the robot over the heartbeat path whether it already holds this file; unlike
        // sendFile2C0 it does not end the TaskManager task when the file is missing.
        sendFile2C0 = new File(mFilePath);
        if (!sendFile2C0.exists()) {
            // The failure goes to this caller, with this path.
            this.filePath = mFilePath;
            if (callBack != null) {
                this.callBack = callBack;
            }
            // This variant reports the missing file with an empty message rather than the path.
            sendFailure(3, "");
            sendFile2C0 = null;
            return;
        }

        this.action = ACTION_CHECK_FILE;
        LogMgr.d("#### sendFileCallBack setAction action =" + action);
        this.type = type;
        this.fileForm = fileForm;
        this.filePath = mFilePath;
        this.fileName = mFileName;
        if (callBack != null) {
            this.callBack = callBack;
        }
        this.isCompelRetransmission = false;

        // 取消 SocketChannel 的回调，因为本方法不走 TCP 通道。消息走消息协议，数据走心跳通道。
        ClientDataProcess.getDataProcess().setOnSendMessageSuccess(null);
        // 暂停发送心跳
        TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();
        startUpgreadTimer();
        // The (1,8) command carries the same ten-byte header and name as a send; the reply with
        // byte 6 equal to 8 delivers the result.
        sendData2C0(1, 8);
    }

    /**
     * 音频文件播放
     * 
     * @param type
     * @param fileForm
     * @param mFilePath
     * @param mFileName
     * @param callBack
     */
    public void play(int type, int fileForm, String mFilePath, String mFileName, SendFileCallBack callBack) {
        // The robot is sent only the (1,1) header for the audio file; the first reply ends the
        // exchange.
        sendFile2C0 = new File(mFilePath);
        if (!sendFile2C0.exists()) {
            // The failure goes to this caller, with this path.
            this.filePath = mFilePath;
            if (callBack != null) {
                this.callBack = callBack;
            }
            sendFailure(3, "" + mFilePath);
            sendFile2C0 = null;
            return;
        }

        this.action = ACTION_PLAY_AUDIO;
        LogMgr.d("#### sendFileCallBack setAction action =" + action);
        this.type = type;
        this.fileForm = fileForm;
        this.filePath = mFilePath;
        this.fileName = mFileName;
        if (callBack != null) {
            this.callBack = callBack;
        }
        this.isCompelRetransmission = false;

        // 取消 SocketChannel 的回调，因为本方法不走 TCP 通道。消息走消息协议，数据走心跳通道。
        ClientDataProcess.getDataProcess().setOnSendMessageSuccess(null);
        // 暂停发送心跳
        TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();
        // The timer runs before the request: the first reply closes it and may come at once.
        startUpgreadTimer();
        // When the reply with byte 6 equal to 1 arrives, onSuccess is called and the timer stops;
        // no chunk of the file is sent.
        sendData2C0(1, 1);
    }

    /**
     * 停止文件发送，并拉起大脑D机器人心跳通道
     */
    public void stop() {
        // stopSendFile sends nothing to the robot; the heartbeat channel is then started again
        // through the service.
        stopSendFile();
        DalmeliaService.service.pullUpHeartBeat(GlobalConfig.ROBOT_IP);
    }

    /**
     * 发送文件
     * 
     * @param type
     * @param fileForm
     * @param mFilePath
     * @param mFileName
     * @param isCompelRetransmission
     *            是否强制重传
     */
    public void sendFile(int type, int fileForm, String mFilePath, String mFileName, boolean isCompelRetransmission) {
        // This overload leaves the listener unchanged, so it reports to whichever callback was set
        // before.
        this.action = ACTION_SEND_FILE;
        LogMgr.d("#### sendFileCallBack setAction action =" + action);
        this.type = type;
        this.fileForm = fileForm;
        this.filePath = mFilePath;
        this.fileName = mFileName;
        this.isCompelRetransmission = isCompelRetransmission;
        if (!FileThread.isOpen()) {
            // fileThread未连接，则先重连，再发送
            handler2.sendEmptyMessage(1);
        } else {
            // fileThread已连接，直接发送文件
            sendFileMessage();
        }
    }

    /**
     * 设置文件监听器
     *
     * @param fileListener
     */
    public void setSendFileListener(SendFileCallBack fileListener) {
        this.callBack = fileListener;
    }

    /**
     * The payload and length of sendFile(byte[], int, ...) stay set after that call;
     * sendFileMessage takes the payload branch whenever length is non-zero.
     */
    private byte[] payload;
    private int length;

    /**
     * 发送数据
     *
     * @param payload
     * @param length
     * @param sendFileResultListener
     */
    public void sendFile(byte[] payload, int length, SendFileCallBack sendFileResultListener) {
        // Only action, payload and length are set here; type, fileForm, filePath and fileName keep
        // their earlier values.
        this.action = ACTION_SEND_FILE;
        LogMgr.d("#### sendFileCallBack setAction action =" + action);
        this.payload = payload;

        if (sendFileResultListener != null) {
            this.callBack = sendFileResultListener;
        }
        this.length = length;
        if (!FileThread.isOpen()) {
            // fileThread未连接，则先重连，再发送
            handler2.sendEmptyMessage(1);
        } else {
            // fileThread已连接，直接发送文件
            sendFileMessage();
        }
    }

    /**
     * Chooses the first frame: the check command for ACTION_CHECK_FILE, otherwise the stored
     * payload when length is non-zero, else a header built from filePath.
     */
    public void sendFileMessage() {
        LogMgr.d(">>>> sendFileMessage 1");
        if (action == ACTION_CHECK_FILE) {
            LogMgr.d(">>>> sendFileMessage ACTION_CHECK_FILE");
            sendCheckFileExistCmmd();
        } else {
            LogMgr.d(">>>> sendFileMessage length = " + length);
            if (length != 0) {
                sendFileFirst(payload, length);
            } else {
                sendFileFirst();
            }
        }
    }

    private void sendFileFirst(final byte[] payload, int count) {
        // The listener of an earlier file send would answer this one.
        ClientDataProcess.getDataProcess().setOnSendMessageSuccess(null);
        // The 10-second timeout covers the wait for the robot's first reply.
        handler.sendEmptyMessageDelayed(HANDLER_TIMEOUT, SEND_FILE_TOTIME);
        // The frame holds the first count + 10 bytes of payload, so payload must be at least that
        // long or arraycopy throws.
        int offSet = 10;
        int totalLen = count + offSet;
        byte[] datas = new byte[totalLen];
        System.arraycopy(payload, 0, datas, 0, datas.length);
        LogMgr.d("first:" + Utils.bytesToString(datas, datas.length));
        startSendFile(datas, 1, 1, new TCPResultCallback() {

            @Override
            public void onSuccess(byte[] data) {
                if (data != null) {
                    // Only a reply with byte 5 equal to -96 and byte 6 equal to 1 moves on; other
                    // replies leave the timeout pending.
                    if (data[5] == -96 && data[6] == 1) {
                        LogMgr.d("第一次返回数据data:" + Utils.bytesToString(data, data.length));
                        handler.removeMessages(HANDLER_TIMEOUT);
                        sendFileSecond(payload);
                    }
                }
            }

            @Override
            public void onFailure(String msg) {
                handler.removeMessages(HANDLER_TIMEOUT);
                sendFailure(2, msg);
            }
        });
    }

    private void sendFileSecond(byte[] data2) {
        // Set true so the loop below runs; a pause or cancel that sets it false stops the chunks
        // not yet sent.
        sendSuccess = true;
        byte[] len = new byte[4];
        int offSet = 2;
        // The body length is read from payload bytes 2 to 5, and the body is taken as that many
        // bytes from the end of payload.
        System.arraycopy(data2, offSet, len, 0, len.length);
        int dataLen1 = DataProcess.bytesToInt4(len, 0);

        byte[] datas1 = new byte[dataLen1];
        System.arraycopy(data2, data2.length - dataLen1, datas1, 0, dataLen1);
        if (datas1.length <= 1024) {
            startSendFile(datas1, 1, 3, null);
        } else {
            // Example: a 2500-byte body gives 2500 / 1024 = 2 full chunks (bytes 0 to 2047), then
            // 2500 % 1024 = 452 bytes from offset 2048.
            for (int i = 0; i < datas1.length / 1024; i++) {
                if (!sendSuccess) {
                    return;
                }
                byte[] dataSecond = new byte[1024];
                System.arraycopy(datas1, i * 1024, dataSecond, 0, dataSecond.length);
                startSendFile(dataSecond, 1, 3, null);
            }
            if (datas1.length % 1024 > 0) {
                // 发送剩下的包
                if (!sendSuccess) {
                    return;
                }
                byte[] byteTmp = new byte[datas1.length % 1024];
                System.arraycopy(datas1, datas1.length - datas1.length % 1024, byteTmp, 0, datas1.length % 1024);
                startSendFile(byteTmp, 1, 3, null);
            }
        }
    }

    /**
     * 发送第一包数据
     */
    private void sendFileFirst() {
        // On this path the class listens to the channel's write results, so each finished write
        // calls onSendMessageSuccess, which reads and sends the next chunk.
        ClientDataProcess.getDataProcess().setOnSendMessageSuccess(this);
        File targetFile = new File(filePath);
        if (!targetFile.exists()) {
            sendFailure(3, "本地文件不存在");
            return;
        }
        // Removing before posting leaves only one timeout pending when the header is resent.
        handler.removeMessages(HANDLER_TIMEOUT);
        handler.sendEmptyMessageDelayed(HANDLER_TIMEOUT, SEND_FILE_TOTIME);

        // Stays false until the robot accepts the header, so the write that sends the header
        // itself does not start the chunks.
        sendSuccess = false;
        // Header layout: byte 0 type, byte 1 form, bytes 2 to 5 length, bytes 6 to 9 CRC32, then
        // the file name in the platform's default charset.
        byte[] cmmd = new byte[10 + fileName.getBytes().length];
        cmmd[0] = (byte) type;
        cmmd[1] = (byte) fileForm;
        fileLength = (int) targetFile.length();
        System.arraycopy(DataProcess.intToByteArray(fileLength), 0, cmmd, 2, 4);
        System.arraycopy(DataProcess.intToByteArray((int) FileUtils.getCRC32(targetFile)), 0, cmmd, 6, 4);
        byte[] filenames = fileName.getBytes();
        System.arraycopy(filenames, 0, cmmd, 10, filenames.length);
        sendCommand(cmmd);
    }


    /**
     * 发送检验文件是否存在命令
     */
    public void sendCheckFileExistCmmd() {
        // The check command must not start the chunk loop, so the write listener is removed.
        ClientDataProcess.getDataProcess().setOnSendMessageSuccess(null);
        File targetFile = new File(filePath);
        if (!targetFile.exists()) {
            sendFailure(3, "本地文件不存在");
            return;
        }
        // Unlike sendFileFirst, no earlier timeout is removed before this one is posted.
        handler.sendEmptyMessageDelayed(HANDLER_TIMEOUT, SEND_FILE_TOTIME);
        sendSuccess = false;
        byte[] cmmd = new byte[10 + fileName.getBytes().length];
        cmmd[0] = (byte) type;
        cmmd[1] = (byte) fileForm;
        fileLength = (int) targetFile.length();
        System.arraycopy(DataProcess.intToByteArray(fileLength), 0, cmmd, 2, 4);
        System.arraycopy(DataProcess.intToByteArray((int) FileUtils.getCRC32(targetFile)), 0, cmmd, 6, 4);
        byte[] filenames = fileName.getBytes();
        System.arraycopy(filenames, 0, cmmd, 10, filenames.length);
        // Sent with subVersion 8 and the shared reply handler, so the answer arrives in
        // doProcessFileTransforResp.
        sendCheckFileCommand(cmmd);
    }

    /**
     * Holds the latest read on the heartbeat path; when the read is short, only the filled part is
     * copied out and sent.
     */
    private byte[] buffer4C0;
    // The last frame sent, resent as it is: a frame built again would take a new packet index,
    // and the robot would keep the chunk twice.
    private byte[] lastFrame;

    /**
     * Posted by the Timer when a reply is late; it sends the saved frame again through the
     * heartbeat channel.
     */
    private void resendBufferData() {
        ClientDataProcess.getDataProcess().sendFileByHeartBeat(lastFrame, sendFileCallBack);
    }

    /**
     * Number of whole 1024-byte chunks in the file; the TCP path uses it to turn chunkIndex into a
     * percent.
     */
    private int max;

    /**
     * One heartbeat-path step per (cmd1, cmd2): (1,1) header and stream open, (1,3) next chunk,
     * (1,4) close and end frame, (1,8) check header; other pairs only reset the timeout.
     */
    private void sendData2C0(int cmd1, int cmd2) {
        handler.removeMessages(HANDLER_TIMEOUT);
        // Each step replaces the pending timeout with a fresh 30 seconds.
        handler.sendEmptyMessageDelayed(HANDLER_TIMEOUT, 30000L);
        if (cmd1 == 1 && cmd2 == 1) {
            // The Timer waits 10 seconds per resend while the header is out; the first reply
            // lowers this to 5 seconds.
            timeOut = 10000;

            File targetFile = new File(filePath);
            int offSet = 10;// 头部长度：类型、形式、长度、CRC 共10个字节
            byte[] cmmd = new byte[offSet + fileName.getBytes().length];
            fileLength = (int) targetFile.length();
            int crc = (int) FileUtils.getCRC32(targetFile);

            cmmd[0] = (byte) type;
            cmmd[1] = (byte) fileForm;
            byte[] fileLengthLand = new byte[4];
            // The length is written big-endian: 74565 (0x12345) becomes 00 01 23 45 in bytes 2 to
            // 5; the CRC below is laid out the same way.
            fileLengthLand[0] = ((byte) (0xff & (fileLength >> 24)));
            fileLengthLand[1] = ((byte) (0xff & (fileLength >> 16)));
            fileLengthLand[2] = ((byte) (0xff & (fileLength >> 8)));
            fileLengthLand[3] = ((byte) (0xff & (fileLength >> 0)));

            System.arraycopy(fileLengthLand, 0, cmmd, 2, 4);
            byte[] crcLand = new byte[4];
            crcLand[0] = ((byte) (0xff & (crc >> 24)));
            crcLand[1] = ((byte) (0xff & (crc >> 16)));
            crcLand[2] = ((byte) (0xff & (crc >> 8)));
            crcLand[3] = ((byte) (0xff & (crc >> 0)));
            System.arraycopy(crcLand, 0, cmmd, 6, 4);
            byte[] filenames = fileName.getBytes();
            System.arraycopy(filenames, 0, cmmd, offSet, filenames.length);
            LogMgr.d("#### 发送 0x01,0x01 命令 data = " + Utils.bytesToString(cmmd));
            // The header goes out before the stream is opened; a missing file is still reported as
            // code 3 after it was sent.
            sendFileData2C0(cmmd, cmd1, cmd2, sendFileCallBack);
            // 开始发送，进度置0
            updateProgress(0);
            // 重置buffer数组
            try {
                // Reading restarts at offset 0 for each new header.
                readBuffer = new byte[1024];
                byteOffset = 0;
                in = new FileInputStream(sendFile2C0);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                LogMgr.e("没有找到文件：" + e);
                sendFailure(3, "" + filePath);
            }
            return;
        } else if (cmd1 == 1 && cmd2 == 3) {
            LogMgr.d("#### SendFileAsyncTask OX0 OX03 ： 1 ");
            // The stream and file are null after release or stopSendFile, so a late reply sends
            // nothing.
            if (sendFile2C0 == null || in == null) {
                LogMgr.d("#### SendFileAsyncTask OX0 OX03 ： 2 ");
                return;
            }
            LogMgr.d("#### SendFileAsyncTask OX0 OX03 ： 3 ");
            try {
                long fileLength = sendFile2C0.length();
                // Example: for a 2500-byte file, replies read 1024, 1024 and 452 bytes, so
                // byteOffset is 2500 at the fourth reply; then progress is set to 99 and the end
                // frame is sent.
                if (byteOffset == fileLength) {
                    updateProgress(99);
                    sendData2C0(1, 4);
                    LogMgr.d("#### SendFileAsyncTask OX0 OX03 ： 4 ");
                    return;
                }

                // Files under 1024 bytes get a buffer of their exact size, so a single read covers
                // them.
                if (fileLength < 1024) {
                    buffer4C0 = new byte[(int) fileLength];
                } else {
                    buffer4C0 = new byte[1024];
                }
                int readLength = in.read(buffer4C0);
                LogMgr.d("#### read readLength = " + readLength + " byteCount = 1024");
                // A short read sends only the bytes read; a read that returns 0 or -1 sends
                // nothing and leaves byteOffset unchanged.
                if (readLength < 1024) {
                    if (readLength <= 0) {
                        readLength = 0;
                    } else {
                        byte[] resendBuffer = new byte[readLength];
                        System.arraycopy(buffer4C0, 0, resendBuffer, 0, readLength);
                        sendFileData2C0(resendBuffer, cmd1, cmd2, sendFileCallBack);
                    }
                } else {
                    sendFileData2C0(buffer4C0, cmd1, cmd2, sendFileCallBack);
                }
                // Progress is capped at 99 so that 100 is reported only after the robot confirms
                // receipt.
                byteOffset += readLength;
                int percent = Utils.getPorgress(byteOffset, fileLength);
                updateProgress(percent > 99 ? 99 : percent);
                // 更新接收时间
                updateReceivedTime();
                LogMgr.d("#### SendFileAsyncTask OX0 OX03 ： 5 ");
            } catch (FileNotFoundException e) {
                // A read error ends the transfer with code 3 and the path, through the same
                // delayed failure message as a missing file.
                sendFailure(3, "" + filePath);
                e.printStackTrace();
                LogMgr.e("没有找到文件：" + e + " filePath = " + filePath);
            } catch (IOException e) {
                sendFailure(3, "" + filePath);
                e.printStackTrace();
                LogMgr.e("从指定位置读取文件出错：" + e + " filePath = " + filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        } else if (cmd1 == 1 && cmd2 == 4) {
            // The stream is closed before the end frame, so every later (1,3) step returns early.
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The end frame has an empty body; the robot's reply with byte 6 equal to 3 ends the
            // transfer.
            sendFileData2C0(new byte[0], cmd1, cmd2, sendFileCallBack);
        } else if (cmd1 == 1 && cmd2 == 8) {
            // 检验文件命令
            File targetFile = new File(filePath);
            // Same ten-byte header as (1,1), sent as (1,8); no stream is opened and timeOut is
            // left as it was.
            int offSet = 10;// 头部长度：类型、形式、长度、CRC 共10个字节
            byte[] cmmd = new byte[offSet + fileName.getBytes().length];
            fileLength = (int) targetFile.length();
            int crc = (int) FileUtils.getCRC32(targetFile);

            cmmd[0] = (byte) type;
            cmmd[1] = (byte) fileForm;
            byte[] fileLengthLand = new byte[4];
            fileLengthLand[0] = ((byte) (0xff & (fileLength >> 24)));
            fileLengthLand[1] = ((byte) (0xff & (fileLength >> 16)));
            fileLengthLand[2] = ((byte) (0xff & (fileLength >> 8)));
            fileLengthLand[3] = ((byte) (0xff & (fileLength >> 0)));

            System.arraycopy(fileLengthLand, 0, cmmd, 2, 4);

            byte[] crcLand = new byte[4];
            crcLand[0] = ((byte) (0xff & (crc >> 24)));
            crcLand[1] = ((byte) (0xff & (crc >> 16)));
            crcLand[2] = ((byte) (0xff & (crc >> 8)));
            crcLand[3] = ((byte) (0xff & (crc >> 0)));
            System.arraycopy(crcLand, 0, cmmd, 6, 4);
            byte[] filenames = fileName.getBytes();
            System.arraycopy(filenames, 0, cmmd, offSet, filenames.length);
            LogMgr.d("#### File 发送 0x01,0x01 命令 data = " + Utils.bytesToString(cmmd));
            sendFileData2C0(cmmd, cmd1, cmd2, sendFileCallBack);
        }
    }

    /**
     * True only while chunks may be sent; the start of each transfer, the end frame, pause and
     * cancel all change it.
     */
    private boolean sendSuccess;

    /**
     * Base wait in milliseconds between the Timer's resends: 6000 at first, 10000 after a (1,1)
     * header, 5000 after any reply.
     */
    private int timeOut = 6000;

    /**
     * Always starts from offset 0; a reply with byte 6 equal to 4 can move it to the robot's saved
     * position.
     */
    private void sendCommand(byte[] cmmd) {
        // Sub-version choice: when the brain version is above 522 it is 6 if a full resend is
        // forced and 5 otherwise; at 522 or below it is 1. Example: version 530 without forcing
        // gives 5.
        breakpoint = 0;
        // 主板版本大于断点续传协议版本时才支持断点续传
        startSendFile(cmmd, 1, TCPAsyncTask.getAsyncTask().getBrainVersion() > BREAKPOINT_VERSION ? isCompelRetransmission ? 6 : 5 : 1, new TCPResultCallback() {

            @Override
            public void onSuccess(byte[] data) {
                if (data != null) {
                    if (data[5] == -96 && data[6] == 1) {
                        LogMgr.d("第一次返回数据data:" + Utils.bytesToString(data, data.length));
                        handler.removeMessages(HANDLER_TIMEOUT);
                        // Chunks are sent only if the robot reports room; the heartbeat is
                        // suspended for the transfer.
                        if (getRobotResidualSpace(data)) {
                            TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();
                            sendFileSecond();
                        } else {
                            sendFailure(4, "机器人存储空间不足");
                        }
                    } else if (data != null && data[5] == -96 && data[6] == 4) {
                        if (getRobotResidualSpace(data)) {
                            TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();
                            breakpoint = getFileBreakpoint(data);
                            sendFileSecond();

                        } else {
                            sendFailure(4, "机器人存储空间不足");
                        }
                    }
                }
            }

            @Override
            public void onFailure(String msg) {
                // A failed header send is reported as code 2 after the usual two-second delay.
                handler.removeMessages(HANDLER_TIMEOUT);
                sendFailure(2, msg);
            }
        });
    }

    /**
     * 检测文件是否存在时，输入的命令
     * 
     * @param data
     */
    private void sendCheckFileCommand(byte[] data) {
        breakpoint = 0;
        startSendFile(data, 1, 8, sendFileCallBack);
    }

    /**
     * 处理文件传输命令的返回数据
     * 
     * @param data
     */
    private void doProcessFileTransforResp(byte[] data) {
        // Reads bytes 5 and 6 without a length check, so every reply must be at least seven bytes
        // long.
        LogMgr.d("#### sendFileCallBack onSuccess data:" + Utils.bytesToString(data));
        LogMgr.d("####: UDPResultCallback mFilePath = " + filePath);
        // Any reply counts as life: the timeout is removed and the resend wait drops to 5 seconds.
        handler.removeMessages(HANDLER_TIMEOUT);
        timeOut = 5000;// 把等待时间减少到5秒
        if (data != null) {
            if (data[5] == -96 && data[6] == 1)// 通知上层继续发送
            {
                LogMgr.d("#### sendFileCallBack onSuccess data:通知上层继续发送");
                // filePath is null only after stopSendFile; release sets it to an empty string,
                // which passes this check.
                if (filePath == null) {
                    LogMgr.d(">>>> 文件为空，直接返回");
                    return;
                }
                // For audio, the first reply is the result; no chunk follows.
                if (action == ACTION_PLAY_AUDIO) {
                    //大脑D,单纯播放音频.
                    callBack.onSuccess(data, filePath);
                    closeUpgreadTimer();
                } else {
					// Each reply sends the next chunk and resets the Timer's clock, so a transfer
					// is not timed out while replies keep coming.
					sendData2C0(1, 3);
                    // 更新接收时间
                    updateReceivedTime();
                }
                retires = 0;
            } else if (data[5] == -96 && data[6] == 2)// 文件CRC校验出错，请求重发文件
            {
                LogMgr.d("#### sendFileCallBack onSuccess data:文件CRC校验出错，请求重发文件" + " action =" + action);
                // For audio this reply counts as success, and the heartbeat clock is refreshed
                // instead.
                if (action == ACTION_PLAY_AUDIO) {
                    // 更新心跳接收时间
                    ClientDataProcess.getDataProcess().setLastReceiveHeartTime(System.currentTimeMillis());
                    // 回调结果
                    if (callBack != null) {
                        callBack.onSuccess(data, filePath);
                    }
                } else {
                    // 传输异常，恢复心跳侦听并拉起心跳通道
                    TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
                    // The transfer has failed, so the heartbeat is restored before the failure is
                    // reported.
                    DalmeliaService.service.pullUpHeartBeat(GlobalConfig.ROBOT_IP);

                    // Byte 11 holds the robot state only when the reply has at least 13 bytes;
                    // shorter replies fall back to code 2.
                    if (data.length >= 13) {
                        byte robotStateType = data[11];
                        if (robotStateType == 0) {
                            sendFailure(2, "文件CRC校验出错");
                        } else if (robotStateType == 1) {
                            // 格式化文件系统
                            sendFailure(21, "格式化文件系统");
                        } else {
                            // 默认也是文件校验出错处理
                            sendFailure(2, "");
                        }
                    } else {
                        sendFailure(2, "");
                    }
                    closeUpgreadTimer();
                }
            } else if (data[5] == -96 && data[6] == 3)// 文件接收成功
            {
                LogMgr.d("#### sendFileCallBack onSuccess data:文件接收成功");
                // The success is posted one second later; the heartbeat and timer are dealt with
                // at once.
                if (filePath == null) {
                    LogMgr.d(">>>> 文件为空，直接返回");
                    return;
                }
                retires = 0;
                handler.removeMessages(HANDLER_TIMEOUT);
                LogMgr.d("第三段返回数据：" + Utils.bytesToString(data));

                // 更新进度条为100%
                updateProgress(100);
                Message msg = new Message();
                msg.what = MSG_FILE_SEND_OK;
                msg.obj = data;
                handler.sendMessageDelayed(msg, 1000);

                TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
                // 传输完毕,拉起大脑D心跳通道.
                DalmeliaService.service.pullUpHeartBeat(GlobalConfig.ROBOT_IP);
                closeUpgreadTimer();
            } else if (data[5] == -96 && data[6] == 4)// 通知上层从断点位置开始传输
            {
                LogMgr.d("#### File sendFileCallBack onSuccess data:通知上层从断点位置开始传输");
                if (filePath == null) {
                    LogMgr.d(">>>> 文件为空，直接返回");
                    return;
                }
                retires = 0;
                // Audio replies only refresh the heartbeat time; for the other robot types,
                // sending resumes through MSG_SENSEND_FILE_RESUME.
                if (action == ACTION_PLAY_AUDIO) {
                    //双脑,单纯播放音频.
                    ClientDataProcess.getDataProcess().setLastReceiveHeartTime(System.currentTimeMillis());
                    if (callBack != null) {
                        callBack.onSuccess(data, filePath);
                    }
                } else if (RobotClass.isBranDRobot(ScanQRAsyncTask.getAsyncTask().getConnectedRobotType())) {
                    // 双脑延迟发送
                    LogMgr.d("=============================== delay 250");
                    // Removing first keeps at most one resume pending when replies come close
                    // together.
                    handler.removeMessages(MSG_SENSEND_FILE_RESUME);
                    handler.sendEmptyMessageDelayed(MSG_SENSEND_FILE_RESUME, 250);
                } else {
                    handler.sendEmptyMessage(MSG_SENSEND_FILE_RESUME);
                }
            } else if (data[5] == -96 && data[6] == 5)// 暂停OK
            {
                // Pause and cancel acknowledgements only reset the retry count; the pause and
                // cancel callbacks get their own answers.
                retires = 0;
                LogMgr.d("#### sendFileCallBack onSuccess data:暂停OK");
            } else if (data[5] == -96 && data[6] == 6)// 取消OK
            {
                LogMgr.d("#### sendFileCallBack onSuccess data:取消OK");
                retires = 0;
            } else if (data[5] == -96 && data[6] == 7)// 检查文件是否存在
            {
                LogMgr.d("#### File sendFileCallBack onSuccess data:通知上层文件是否存在" + Utils.bytesToString(data));
                retires = 0;
                // The answer to a check comes with a one-second delay, like a finished send.
                closeUpgreadTimer();
                if (data != null) {
                    handler.removeMessages(HANDLER_TIMEOUT);
                    LogMgr.d("#### File 第三段返回数据：" + Utils.bytesToString(data, data.length));
                    Message msg = new Message();
                    msg.what = MSG_FILE_SEND_OK;
                    msg.obj = data;
                    handler.sendMessageDelayed(msg, 1000);
                } else {
                    sendFailure(8, "");
                }
            } else if (data[5] == -96 && data[6] == 8)
            {
                // This branch calls the listener at once, not through the handler like the branch
                // for byte 6 equal to 7.
                retires = 0;
                closeUpgreadTimer();
                TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
                // Released before the callback, which may start the next transfer at once.
                SendFileCallBack checkCallBack = callBack;
                String checkedPath = filePath;
                setSendFileListener(null);
                release();
                if (checkCallBack != null) {
                    checkCallBack.onSuccess(data, checkedPath);
                    LogMgr.d(">>>> callBack.onSuccess");
                }
            }
        }
    }

    /**
     * Leaves filePath and fileName as empty strings rather than null, and keeps the listener;
     * callers that need it cleared call setSendFileListener(null) first.
     */
    private void release() {
        filePath = "";
        fileName = "";
        sendFile2C0 = null;
        if (in != null) {
            try {
                in.close();
                in = null;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        LogMgr.d(">>>> SendFileAsyncTask release()");
    }


    /**
     * Starts the TCP chunk loop after the header is accepted; file errors are only logged here and
     * end in the pending timeout.
     */
    private void sendFileSecond() {
        LogMgr.d("");
        sendSuccess = true;
        try {

            File sentFile = new File(filePath);
            // Example: a 3072-byte file with breakpoint 3072 is already complete, so only the end
            // frame is sent.
            if (breakpoint == sentFile.length()) {
                // 已经传输成功
                updateProgress(99);
                sendFileThird();
                return;
            }
            in = new FileInputStream(sentFile);
            // Example: a 5000-byte file resumed at 2048 gives chunkIndex 2 and max 4, so the first
            // chunk sent reports 3 × 100 / 4 = 75 percent.
            chunkIndex = 0;
            max = (int) (sentFile.length() / 1024);
            if (breakpoint != 0) {
                chunkIndex = breakpoint / 1024;
                for (int pos = breakpoint; pos > 0;) {
                    // skip may move fewer bytes than asked, so the loop repeats until the whole
                    // breakpoint has been skipped.
                    long movedPos = in.skip(pos);
                    if (movedPos == -1) {
                        throw new RuntimeException(sentFile + ": unexpected EOF");
                    }
                    pos -= movedPos;
                }
            }

            readBuffer = new byte[1024];
            sendFileContent();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            LogMgr.e("没有找到文件：" + e);
        } catch (IOException e) {
            e.printStackTrace();
            LogMgr.e("从指定位置读取文件出错：" + e);
        }
    }

    /**
     * Sends one chunk for each call; the write callback onSendMessageSuccess calls it again for
     * the next chunk.
     */
    private void sendFileContent() {
        handler.removeMessages(HANDLER_TIMEOUT);
        // Each chunk replaces the timeout with 15 seconds.
        handler.sendEmptyMessageDelayed(HANDLER_TIMEOUT, SEND_FILE_TOTIME2);
        try {
            byteCount = in.read(readBuffer);
            if (byteCount < 0 && sendSuccess) {
                // The file ended on a whole chunk, so no short chunk is left: only the end frame goes out.
                updateProgress(99);
                sendFileThird();
                in.close();
                in = null;
                return;
            }
            // Stops without sending after a pause or cancel has cleared sendSuccess.
            if (byteCount < 0 || !sendSuccess) {
                LogMgr.e("" + byteCount);
                return;
            }
            // A short read is the last chunk: it is sent, then the end frame, and the stream is
            // closed.
            if (byteCount < 1024) {
                LogMgr.d("sendFile() 文件传输最后一包数据byteCount：" + byteCount);
                byte[] lastBuf = new byte[byteCount];
                System.arraycopy(readBuffer, 0, lastBuf, 0, byteCount);
                LogMgr.d("bs2.length:" + lastBuf.length);
                // No reply callback is given; chunk sends report through the channel's write
                // listener.
                startSendFile(lastBuf, 1, 3, null);

                updateProgress(99);
                sendFileThird();
                try {
                    in.close();
                    in = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                LogMgr.d("" + chunkIndex + " byteCount:" + byteCount);
                startSendFile(readBuffer, 1, 3, null);
                chunkIndex++;
                // This branch needs a full 1024-byte read, so the file holds at least one whole
                // chunk and max is at least 1.
                int percent = chunkIndex * 100 / max;
                updateProgress(percent > 99 ? 99 : percent);
            }
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    private int chunkIndex;// 记录已经传输的chunk数量(一个chunk为1024byte)

    private int retires = 0;// 记录超时重传次数

    /**
     * 第三次传输指令，发送空包
     */
    private void sendFileThird() {
        // The robot gets 30 seconds to confirm the whole file.
        handler.removeMessages(HANDLER_TIMEOUT);
        handler.sendEmptyMessageDelayed(HANDLER_TIMEOUT, 30000L);
        // Runs at most once per transfer: it clears sendSuccess, so a second call returns here,
        // and further write callbacks send nothing.
        if (!sendSuccess) {
            LogMgr.d("传输失败，不发送第三段命令");
            return;
        }
        sendSuccess = false;
        LogMgr.d("");
        startSendFile(new byte[0], 1, 4, new TCPResultCallback() {

            @Override
            public void onSuccess(byte[] data) {
                if (data != null) {
                    handler.removeMessages(HANDLER_TIMEOUT);
                    LogMgr.d("第三段返回数据：" + Utils.bytesToString(data, data.length));
                    updateProgress(100);
                    Message msg = new Message();
                    msg.what = MSG_FILE_SEND_OK;
                    msg.obj = data;
                    // Unlike the heartbeat path, this success is posted without delay.
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(String msg) {
                handler.removeMessages(HANDLER_TIMEOUT);
                // A failed end frame is reported as code 5, not 2.
                sendFailure(5, "");
                LogMgr.d("" + msg);
            }
        });

    }

    /**
     * 暂停文件发送, 0x01,0x07
     * 
     * @param resultCallback
     */
    public void pauseSendFile(TCPResultCallback resultCallback) {
        // The version check only writes a log line; the pause frame is sent on every version.
        if (TCPAsyncTask.getAsyncTask().getBrainVersion() <= BREAKPOINT_VERSION) {
            LogMgr.e("老版本不支持暂停");
        }
        // Clearing the flag stops sendFileContent and the payload loop before their next chunk.
        sendSuccess = false;
        handler.removeMessages(HANDLER_TIMEOUT);
        TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
        // Pause uses subVersion 7 with an empty body; the answer goes to resultCallback.
        startSendFile(new byte[0], 1, 7, resultCallback);
    }

    /**
     * 取消文件发送, 0x01,0x02
     * 
     * @param resultCallback
     */
    public void cancelSendFile(TCPResultCallback resultCallback) {
        if (TCPAsyncTask.getAsyncTask().getBrainVersion() <= BREAKPOINT_VERSION) {
            LogMgr.e("老版本不支持取消");
        }
        sendSuccess = false;
        handler.removeMessages(HANDLER_TIMEOUT);
        TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
        // Unlike pause, cancel also stops the Timer.
        closeUpgreadTimer();
        startSendFile(new byte[0], 1, 2, resultCallback);
    }

    /**
     * Wraps the body in a protocol frame for the connected robot type and sends it over the TCP
     * file channel.
     */
    private void startSendFile(byte[] dataSource, int mainVersion, int subVersion, TCPResultCallback tcpResultCallback) {
        int sendRobotType = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
        byte[] data = DataProcess.buildProtocol((byte) sendRobotType, (byte) mainVersion, (byte) subVersion, dataSource);
        byte[] src = new byte[11];
        System.arraycopy(data, 0, src, 0, src.length);
        LogMgr.d("#### ScanQRAsyncTask.getAsyncTask().getType() = " + ScanQRAsyncTask.getAsyncTask().getType() + "  sendRobotType = " + sendRobotType + " data = " + Utils.bytesToString(data));
        ClientDataProcess.getDataProcess().sendFileMsg(data, tcpResultCallback);
    }

    /**
     * 发送文件数据
     *
     * @param dataSource
     * @param mainVersion
     * @param subVersion
     * @param tcpResultCallback
     */
    private void sendFileData2C0(byte[] dataSource, int mainVersion, int subVersion, TCPResultCallback tcpResultCallback) {
        // Heartbeat-path counterpart of startSendFile; the frame is saved in lastFrame before
        // sending so that a Timer resend repeats it.
        int sendRobotType = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
        LogMgr.d("#### ScanQRAsyncTask.getAsyncTask().getType() = " + ScanQRAsyncTask.getAsyncTask().getType() + "  sendRobotType = " + sendRobotType + "  userSetType = " + type);

        byte[] data = DataProcess.buildProtocol((byte) sendRobotType, (byte) mainVersion, (byte) subVersion, dataSource);
        lastFrame = data;
        byte[] src = new byte[11];
        System.arraycopy(data, 0, src, 0, src.length);
        // Only the first 16 bytes of long frames are logged.
        if (data.length > 16) {
            LogMgr.d(">>>> #### SendFileAsyncTask:startSendFile2C0  data = " + Utils.bytesToString(data, 16));
        } else {
            LogMgr.d(">>>> #### SendFileAsyncTask:startSendFile2C0  data = " + Utils.bytesToString(data));
        }
        ClientDataProcess.getDataProcess().sendFileByHeartBeat(data, tcpResultCallback);
    }

    /**
     * 发送音频数据
     * 
     * @param dataSource
     * @param mainVersion
     * @param subVersion
     */
    public void sendAudioData2BrainD(byte[] dataSource, int mainVersion, int subVersion) {
        // Audio data goes through the shared reply handler, so the robot's answers follow the
        // ACTION_PLAY_AUDIO branches.
        sendFileData2C0(dataSource, mainVersion, subVersion, sendFileCallBack);
    }

    /**
     * 获得如器人可用 存储空间
     * 
     * @param datas
     * @return true:可用空间大于要传输的,结果
     */
    private boolean getRobotResidualSpace(byte[] datas) {
        // The free-space value is read as a four-byte int from the start of the reply's data part.
        byte[] residualSpace = DataProcess.getData(datas);
        if (residualSpace.length > 0) {
            int freeSpace = DataProcess.byteToInt4(residualSpace, 0);
            LogMgr.d("机器人剩余内存：" + freeSpace);
            LogMgr.d(fileLength / 1024 / 1024 + "");
            // The file is measured in whole units of 1024 × 1024 bytes. Example: 50,000,000 bytes
            // is 47; with a reported value of 70, 47 ≤ 49 passes.
            if ((fileLength / 1024 / 1024) <= (freeSpace - 21)) {// 增加 21M

                return true;
            }
            return false;
        }
        // A reply without data is taken as enough room.
        return true;
    }

    /**
     * Byte position to resume from on the TCP path; reset to 0 before each header.
     */
    private int breakpoint;

    /**
     * 获得断点位置
     * 
     * @param datas
     * @return
     */
    private int getFileBreakpoint(byte[] datas) {
        byte[] breakpoint = DataProcess.getData(datas);
        if (breakpoint.length > 0 && breakpoint.length >= 8) {
            // The position is the int at offset 4 of the data part; with fewer than 8 bytes, 0 is
            // returned and the send starts from the beginning.
            int index = DataProcess.byteToInt4(breakpoint, 4);
            LogMgr.d("返回的断点位置：" + index);
            return index;
        }

        return 0;
    }

    /**
     * 延时发送失败消息
     * 
     * @param errorCode
     * @param msg
     */
    private void sendFailure(int errorCode, String msg) {
        // The heartbeat is restored at once, but the listener hears of the failure only two
        // seconds later.
        TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
        Message message = new Message();
        message.what = SendFileAsyncTask.MSG_FAIL;
        message.arg1 = errorCode;
        message.obj = msg;
        LogMgr.d(">>>> callBack.onFailure1  msg = " + msg);
        handler.sendMessageDelayed(message, 2000);
    }

    private void updateProgress(int progress) {
        // Stores the last value sent and posts it, so progress reaches the listener in the order
        // it was posted.
        this.progress = progress;
        Message message = new Message();
        message.what = SendFileAsyncTask.MSG_UPDATE_PROGRESS;
        message.obj = progress;
        handler.sendMessage(message);

    }

    /**
     * 设置handler
     */
    private void setHandler() {
        // The only place the message codes below are handled; handler2's codes 1 and 2 go to a
        // different handler.
        handler.setHandler(new HandlerUtils.IHandler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_FILE_SEND_OK:
                        // Success restores the heartbeat and resets retries, but keeps the
                        // listener for the next call.
                        TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
                        retires = 0;
                        if (callBack != null) {
                            callBack.onSuccess((byte[]) msg.obj, filePath);
                            LogMgr.d(">>>> callBack.onSuccess");
                        }
                        break;
                    // A failure is reported once: the listener is then cleared, and release runs
                    // even when no listener was set.
                    case MSG_FAIL:
                        retires = 0;
                        LogMgr.d(">>>> callBack.onFailure1  msg = " + (String) msg.obj);
                        if (callBack != null) {
                            LogMgr.d(">>>> callBack.onFailure2  msg = " + (String) msg.obj);
                            String errMsg = "";
                            if (msg.obj == null) {
                                errMsg = "";
                            } else {
                                errMsg = (String) msg.obj;
                            }
                            callBack.onFailure(msg.arg1, errMsg, filePath);
                            LogMgr.d(">>>> callBack.onFailure");
                            setSendFileListener(null);
                        }
                        release();
                        break;
                    case MSG_UPDATE_PROGRESS:
                        LogMgr.d(">>>> update progress " + msg.obj);
                        if (callBack != null) {
                            // A null listener drops the update and only logs it.
                            callBack.updateProgress((Integer) msg.obj, filePath);
                        } else {
                            LogMgr.d(">>>> but callBack == null ");
                        }
                        break;
                    // The channel is closed (the whole TCP task when APP_TYPE is 8) and code 9
                    // follows two seconds later.
                    case HANDLER_TIMEOUT:
                        TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
                        if (GlobalConfig.APP_TYPE == 8) {
                            TCPAsyncTask.getAsyncTask().close();
                        } else {
                            FileThread.closeChannel();
                        }
                        sendFailure(9, "发送文件超时未响应");
                        break;

                    // Resumes the heartbeat path with the next chunk, as a reply with byte 6 equal
                    // to 1 would.
                    case MSG_SENSEND_FILE_RESUME:
                        sendData2C0(1, 3);
                        // 更新接收时间
                        updateReceivedTime();
                        break;
                    // Runs on the handler, so the resend leaves the Timer thread.
                    case MSG_REDO_SENDBUFFER:// 重派发送缓存
                        resendBufferData();
                        break;
                }
            }
        });
    }


    /**
     * What handler's messages mean; the values clash with handler2's 1 and 2, but each handler has
     * its own switch.
     */
    private static final int MSG_FILE_SEND_OK = 1;

    private static final int MSG_FAIL = 2;

    private static final int MSG_UPDATE_PROGRESS = 3;
    /**
     * 超时退出机制
     */
    private static final int HANDLER_TIMEOUT = 4;

    /**
     * 从断点位置继续发送
     */
    private static final int MSG_SENSEND_FILE_RESUME = 5;
	/**
	 * 发送缓存的数据(此处发送的是第二段,数据段的 2C0)
	 */
    private static final int MSG_REDO_SENDBUFFER = 6;

    /**
     * Built on the main looper; created before the constructor body runs, which setHandler relies
     * on.
     */
    HandlerUtils handler = new HandlerUtils(Looper.getMainLooper());

    /**
     * The last percent passed to updateProgress.
     */
    private int progress = 0;


    /**
     * 1024-byte buffer reused for each TCP chunk read.
     */
    private byte[] readBuffer;

    /**
     * Result of the last TCP read: -1 at the end of the file, under 1024 for the last chunk.
     */
    private int byteCount;
    private boolean isCompelRetransmission;
    // 超时机制
    private Timer timer;

    /**
     * timer and timerTask exist only between startUpgreadTimer and closeUpgreadTimer.
     */
    private TimerTask timerTask;

    // 上传文件超时时间 10S
    private static final int SEND_FILE_TOTIME = 10000;

    // 上传文件超时时间 15S
    private static final int SEND_FILE_TOTIME2 = 15000;

    /**
     * Starts when the Timer starts and moves forward only through updateReceivedTime.
     */
    private long lastResponseTime;


    /**
     * Watches heartbeat-path transfers. Each tick either resends lastFrame or fails the transfer
     * once replies have stopped for too long.
     */
    private void startUpgreadTimer() {
        // Any earlier timer is stopped first, so only one watch runs at a time.
        closeUpgreadTimer();
        lastResponseTime = System.currentTimeMillis();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                LogMgr.d(">>>> 超时检测 retires = " + retires + " timeOut = " + timeOut);
                // 连续15秒没有接收到回复
                long fiftenSecond = 1000 * 15;
                // Measured from the last reply that sent a chunk, not from the last resend, so
                // resends do not push the deadline back.
                long elapsed = System.currentTimeMillis() - lastResponseTime;
                // After more than 15 seconds without a reply, the connection is closed and
                // reopened, and failure code 8 is reported on the Timer thread.
                if (elapsed > fiftenSecond) {
                    LogMgr.e("15秒没有接收回复，超时断开");
                    TCPAsyncTask.getAsyncTask().closeAndReconnect();
                    TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
                    closeUpgreadTimer();
                    GlobalConfig.IS_CONNECT_AGAIN = true;
                    if (callBack != null) {
                        callBack.onFailure(8, "超过15秒无响应", filePath);
                        LogMgr.d(">>>> callBack.onFailure");
                        setSendFileListener(null);
                    }
                    retires = 0;
                } else if (elapsed >= (timeOut * (retires + 1))) {
                    retires++;
                    LogMgr.d(">>>> 超过3秒没有收到回复消息，直接继续发送 retires = " + retires);
                    if (retires > 2) {
                        // A third resend is never sent: stop() closes the stream and starts the
                        // heartbeat again, and code 8 is reported.
                        stop();
                        if (callBack != null) {
                            callBack.onFailure(8, "超过15秒无响应", filePath);
                            LogMgr.d(">>>> callBack.onFailure");
                            setSendFileListener(null);
                        }
                    } else {

                        handler.sendEmptyMessage(MSG_REDO_SENDBUFFER);
                    }
                }
            }
        };
        // The first check runs at once, then once a second.
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Called after each chunk is sent, which restarts both the 15-second limit and the resend
     * wait.
     */
    private void updateReceivedTime() {
        lastResponseTime = System.currentTimeMillis();
    }

    /**
     * Does nothing when no timer runs, so it can be called twice.
     */
    private void closeUpgreadTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    // 判断是否为文件传输时返回的数据
    private boolean isFileTransforRespData(byte[] data) {

        boolean isFileTransforRespData = false;

        // Needs more than 7 bytes; true only when byte 5 is -96 and byte 6 is 1, 3 or 4.
        if (data.length > 7) {
            byte robotType = data[5];
            byte subVersion = data[6];
            // 类型一致，协议一致 并且是文件传输的特有协议
            if ((robotType == -96) && ((subVersion == 1) || (subVersion == 4) || (subVersion == 3))) {
                isFileTransforRespData = true;
            }
        }
        return isFileTransforRespData;
    }

    /**
     * Each finished write on the TCP path sends the next chunk while sendSuccess is true; check
     * and audio actions never get chunks this way.
     */
    @Override
    public void onSendMessageSuccess() {
        LogMgr.e("#### sendFileMsg onSendMessageSuccess  sendSuccess = " + sendSuccess);
        if (sendSuccess) {
            if (action == ACTION_CHECK_FILE) {
                return;
            } else if (action == ACTION_PLAY_AUDIO) {
                // 播放音乐时走指令发送方式
                return;
            }
            sendFileContent();
        }
    }

    /**
     * Only the channel is closed here; the listener hears of it through the pending timeout or the
     * channel's inactive event.
     */
    @Override
    public void onSendMessageFailure() {
        LogMgr.e("#### sendFileMsg 发送失败");
        TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
        if (GlobalConfig.APP_TYPE == 8) {
            TCPAsyncTask.getAsyncTask().close();
        } else {
            FileThread.closeChannel();
        }
    }


    /**
     * A dropped channel is reported as code 1, with the channel state as the message.
     */
    @Override
    public void channelInactiveTCP(int channelState) {
        // 传输网络异常, 网络问题
        sendFailure(1, channelState + "");
    }

    @Override
    public void channelActiveTCP(int channelState) {

    }

    @Override
    public void exceptionCaughtTCP(int channelState) {

    }
}
