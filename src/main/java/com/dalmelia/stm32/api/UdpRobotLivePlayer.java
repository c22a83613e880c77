/*
 * Sends a local file to the robot over UDP using a stop-and-wait scheme. play announces the file
 * (its size, a CRC32 of the whole file, and its name) and arms a 10-second no-answer timer. When a
 * reply with 0xA0 0x01 at offsets 5 and 6 arrives through the shared UDP callback, a SendFileTask
 * thread starts sending 1024-byte chunks. Each chunk waits for a 0xA0 0x04 reply whose cumulative
 * length and running CRC must match what was sent; otherwise the last packet is resent. The outer
 * object and the sender thread share the running CRC32, the byte count, the last packet and the
 * path, and both listener kinds hear the outcome before the UDP callback is detached.
 */
package com.dalmelia.stm32.api;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.interfaced.RobotPlayerListener;
import com.dalmelia.apdemo.util.FileUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

/**
 * 向机器人发送文件
 */
public class UdpRobotLivePlayer {
    /**
     * Running CRC32 over every chunk sent so far. startSendFile resets it and createPackage
     * advances it, so after n chunks it equals the CRC of the file's first n chunks.
     */
    private CRC32 crc32;
    private static final int READ_BUFFER = 1024;
    /**
     * Mismatched replies allowed in a row; the sixth one triggers error 1006.
     */
    private static final int MAX_ERROR_RETRIES = 5;
    /**
     * One-second reply timeouts allowed in a row before the sender thread fails with 1007, which
     * is roughly twelve seconds of silence.
     */
    private static final int MAX_SEND_RETRIES = 12;

    private SendFileAsyncTask.SendFileCallBack sendFileCallBack;
    /**
     * CRC32 of the whole file sent in the request; after that it is only logged.
     */
    private long firstCRC = 0;
    private UDPAsyncTask mUdpTask;
    /**
     * The last built chunk packet, kept so that timeouts and mismatched replies can resend it
     * unchanged.
     */
    private byte[] bufferData;
    private long bufferDataCRC = 0;
    private int errorCount;
    private int index;
    /**
     * Cumulative payload bytes sent, compared with the length the robot reports back.
     */
    private long sendDataLen;
    private RobotPlayerListener fileTransforListener;
    private Timer mTimer;
    private String mFilePath;
    /**
     * Created lazily in getInstance, so every caller shares one transfer state.
     */
    private static UdpRobotLivePlayer instance;

    // 发送文件线程
    private SendFileTask sendTask;

    // 初始化UDP监听
    private void initUdpListener() {
        if (mUdpTask != null) {
            // play registers this callback and onError/onSuccess remove it, so robot replies are
            // handled only while a transfer is set up.
            mUdpTask.addUDPResultCallback(udpResultCallback);
        }
    }

    private void removeUdpListener() {
        if (mUdpTask != null) {
            mUdpTask.removeUDPResultCallback(udpResultCallback);
        }
    }

    // 服务器响应
    private UDPAsyncTask.UDPResultCallback udpResultCallback = new UDPAsyncTask.UDPResultCallback() {

        @Override
        public void onSuccess(InetAddress inetAddress, int port, byte[] data) {
            LogMgr.d("####: UDPResultCallback mFilePath = "+mFilePath);
            // stop() clears mFilePath, so replies that arrive after a stop, or before any play,
            // are dropped here.
            if(mFilePath == null){
                LogMgr.d("####: 文件不存在，直接返回");
                return;
            }
            if (data != null) {
                LogMgr.d(">>>> UdpFileTransfor  接收data = " + Utils.bytesToString(data));
                // Offsets 5 and 6 hold the reply's command pair; 0xA0 0x01 is what starts the
                // chunk transfer.
                if (data[5] == (byte) 0xA0 && data[6] == 0x01) {
                    // The no-response timer must not fire once this reply arrives. Any older
                    // sender thread is told to exit before a fresh one starts from byte zero.
                    cancelTimer();
                    if (sendTask != null) {
                        sendTask.isExit = true;
                    }
                    sendTask = new SendFileTask(mFilePath);
                    sendTask.start();
                    // 开始下载
                    onStart();
                } else if (data[5] == (byte) 0xA0 && data[6] == 0x08) {
                    // 不处理
                } else if (data[5] == (byte) 0xA0 && data[6] == 0x04) {
                    // 数据包应答，校验后继续或重发
                    doResponse(data);
                }
            }
        }

        @Override
        public void onFailure(String error) {
            // A UDP failure only restores the TCP keep-alive that requestSendFile paused.
            TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
        }
    };

    private UdpRobotLivePlayer() {
        mUdpTask = UDPAsyncTask.getAsyncTask();
        crc32 = new CRC32();
    }

    public static UdpRobotLivePlayer getInstance() {

        if (instance == null) {
            instance = new UdpRobotLivePlayer();
        }
        return instance;
    }

    public void setRobotPlayerListener(RobotPlayerListener listener) {
        this.fileTransforListener = listener;
    }

    public void setFileSendCallBack(SendFileAsyncTask.SendFileCallBack sendFileCallBack) {
        this.sendFileCallBack = sendFileCallBack;
    }

    private void onStart() {
        if (fileTransforListener != null) {
            fileTransforListener.onStart(0);
        }
        if (sendFileCallBack != null) {
            sendFileCallBack.updateProgress(0, mFilePath);
        }
    }

    private void onError(int errorCode, String errorMsg) {
        LogMgr.d(">>>> UdpFileTransfor  onError  code = " + errorCode + "  message = " + errorMsg);
        if (fileTransforListener != null) {
            fileTransforListener.onError(errorCode, errorMsg);
        }
        if (sendFileCallBack != null) {
            sendFileCallBack.onFailure(errorCode, errorMsg, mFilePath);
        }

        // Failure leaves TCP keep-alive cancelled, while onSuccess restores it. Both paths detach
        // the UDP callback so later replies are not routed here.
        TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();
        removeUdpListener();
    }

    private void onProgress(int porgress) {
        if (fileTransforListener != null) {
            fileTransforListener.onProgress(porgress);
        }
        if (sendFileCallBack != null) {
            sendFileCallBack.updateProgress(porgress, mFilePath);
        }
    }

    private void onSuccess() {
        if (fileTransforListener != null) {
            fileTransforListener.onEnd();
        }
        if (sendFileCallBack != null) {
            sendFileCallBack.onSuccess(new byte[] {}, mFilePath);
        }
        TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
        removeUdpListener();
    }

    // 取消定时任务
    private void cancelTimer() {
        if (mTimer != null) {
            // Timer.cancel discards the scheduled timeout task; cancelling an already cancelled
            // timer has no effect.
            mTimer.cancel();
        }
    }

    // 响应
    private void doResponse(byte[] data) {
        int cmdIndex = 1;
        // 获取数据段
        byte[] respData = DataProcess.getData(data);
        int len = 0;
        if (respData == null) {
            len = 0;
        } else {
            len = respData.length;
        }
        LogMgr.d(">>>> UdpFileTransfor doResponse respData = " + Utils.bytesToString(respData));
        // 检查参数
        if (len < 2) {
            return;
        }

        // 数据状态
        byte statu = respData[cmdIndex++];
        if (len < 6) {
            return;
        }

        // 数据长度
        int respDataLen = Utils.bytesToInt2(respData, cmdIndex);
        cmdIndex += 4;
        if (len < 6 + 4) {
            return;
        }

        // CRC校验值
        long respCRC = Utils.bytesToLong2(respData, cmdIndex);
        LogMgr.d(">>>> UdpFileTransfor doResponse respCrc = " + respCRC + " bufferDataCRC = " + bufferDataCRC + " respLen = "
                + respDataLen + "  sendDataLen = " + sendDataLen);

        // 校验通过
        if (respCRC == bufferDataCRC && respDataLen == sendDataLen) {
            errorCount = 0;
            // Unblocks the sender thread, which polls isContinue every 100 ms and then reads the
            // next chunk.
            sendTask.setContinue(true);
            LogMgr.d(">>>> UdpFileTransfor 继续发送 ");
        } else {

            errorCount++;
            // errorCount resets only on a matching reply, so five mismatches in a row are each
            // resent and the sixth aborts with 1006.
            if (errorCount > MAX_ERROR_RETRIES) {
                onError(1006, "");
                stop();
            } else {
                sendFileData(bufferData);
            }
            LogMgr.d(">>>> UdpFileTransfor 重新发送 ");
        }
    }

    // 下载文件
    public void play(String filePath, RobotPlayerListener listener) {
        // stop() runs first so the thread and timer of a running transfer end before the new
        // request replaces their shared state.
        stop();
        initUdpListener();
        setRobotPlayerListener(listener);
        // Both play overloads announce the file with class 4, index 13.
        requestSendFile((byte) 4, (byte) 13, filePath);
    }

    public void play(String filePath, SendFileAsyncTask.SendFileCallBack listener) {
        stop();
        initUdpListener();
        setFileSendCallBack(listener);
        requestSendFile((byte) 4, (byte) 13, filePath);
    }

    // 请求发送文件，定时器超时无响应则报错
    private void requestSendFile(byte classType, byte index, String filePath) {
        mFilePath = filePath;

        File file = new File(mFilePath);
        // A missing file reports 1001 before keep-alive is paused or anything is sent.
        if (!file.exists()) {
            onError(1001, "本地文件不存在");
            return;
        }
        TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();
        String name = file.getName();
        // Request payload: class, index, 4-byte size, 4-byte CRC, then the name in the platform
        // default charset.
        byte[] srcData = new byte[2 + 4 + 4 + name.getBytes().length];
        // 文件长度
        long len = file.length();

        byte[] hex = new byte[4];
        byte[] filesize = new byte[4];
        long crcLong = FileUtils.createCRC32(file);
        firstCRC = crcLong;
        for (int i = 0; i < 4; i++) {
            // Encoded big-endian, most significant byte first: a size of 0x00012345 becomes 00 01
            // 23 45. Only the low 32 bits of the size and the CRC are kept.
            filesize[i] = (byte) (0xff & (len >> (24 - 8 * i)));
            hex[i] = (byte) (0xff & (crcLong >> (24 - 8 * i)));
        }

        byte cmdIndex = 0;
        // 类类型
        srcData[cmdIndex++] = classType;
        // 类下标
        srcData[cmdIndex++] = index;
        // 长度
        System.arraycopy(filesize, 0, srcData, cmdIndex, 4);
        cmdIndex += 4;
        // CRC 校验值
        System.arraycopy(hex, 0, srcData, cmdIndex, 4);
        cmdIndex += 4;

        // 文件名字
        byte[] nameBytes = name.getBytes();
        System.arraycopy(nameBytes, 0, srcData, cmdIndex, nameBytes.length);

        // Wrapped with the connected robot type and command pair 1,1 before sending.
        byte[] data = DataProcess.buildProtocol((byte) ScanQRAsyncTask.getAsyncTask().getConnectedRobotType(),
                (byte) 1, (byte) 1, srcData);
        TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs 10 s after the request unless a 0xA0 0x01 reply cancelled the timer. stop()
                // clears the path first, then 1007 is reported.
                stop();
                onError(1007, "机器人无响应");
                cancelTimer();
            }
        };

        mTimer = new Timer();
        // The period is 10 s, but the task cancels the timer on its first run, so it fires at most
        // once.
        mTimer.schedule(mTimerTask, 10000, 10000);
        // UDP发送
        mUdpTask.sendMore(GlobalConfig.ROBOT_IP, 9999, 9999, data);

    }

    // 停止传输
    public void stop() {
        // Cleared first so the UDP callback drops any reply that races with the stop.
        mFilePath = null;
        cancelTimer();
        if (sendTask != null) {
            try {
                sendTask.isExit = true;
                // 在发送线程内调用时不能等待自身结束
                if (sendTask != Thread.currentThread()) {
                    // join returns once the thread sees isExit, which it checks at the top of each
                    // loop pass, including after each 100 ms wait for a reply.
                    sendTask.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Also stops the transfer run by SendFileAsyncTask.
        SendFileAsyncTask.getAsyncTask().stopSendFile();
    }

    // 发送文件数据
    private void sendFileData(byte[] data) {
        // UDP 发送
        mUdpTask.sendMore(GlobalConfig.ROBOT_IP, 9999, 9999, data);
    }

    /**
     * @param classType
     *            类类型
     * @param index
     *            类下标
     * @param len
     *            读取数据长度
     * @param buffer
     *            文件读取的buffer
     * @return 协议数据包
     */
    private byte[] createPackage(byte classType, byte index, int len, byte[] buffer) {
        // Chunk packets use command pair 1,3.
        byte[] data = DataProcess.buildProtocol((byte) ScanQRAsyncTask.getAsyncTask().getConnectedRobotType(), classType, index,
                buffer);
        // len equals buffer.length here because the caller trims a short final chunk, so the CRC
        // and sendDataLen advance over the same bytes.
        crc32.update(buffer, 0, len);
        bufferDataCRC = crc32.getValue();
        sendDataLen += buffer.length;
        return data;
    }

    // 发送文件线程
    class SendFileTask extends Thread {
        private File mFile;
        private boolean isContinue;
        private int retries;
        private long lastSendTime;
        private FileInputStream inputStream;
        /**
         * Set by stop(), by a newer 0xA0 0x01 reply, or on completion; checked at the top of each
         * loop pass.
         */
        private boolean isExit;

        public SendFileTask(String filePath) {
            if (filePath != null) {
                setFile(new File(filePath));
            }
        }

        public void setFile(File mFile) {
            this.mFile = mFile;
        }

        @Override
        public void run() {
            if (mFile != null) {
                // 开始发送
                startSendFile(mFile);
            }
        }

        private void startSendFile(File file) {
            LogMgr.d(">>>> UdpFileTransfor 开始发送--startSendFile");
            if (this.isExit) {
                return;
            }
            sendDataLen = 0;
            // Resetting here restarts the running CRC and byte count, so replies are compared
            // against this file only.
            crc32.reset();
            sendFileContent(0, file.getAbsolutePath(), file.getName());
        }

        /**
         * Called both from this thread and, through doResponse, from the UDP callback.
         */
        protected synchronized void setContinue(boolean con) {
            try {
                isContinue = con;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void sendFileContent(int offset, String filePath, String fileName) {

            try {
                File file = new File(filePath);
                // 文件长度
                long len = file.length();
                // 读取位置
                long read = 0;
                inputStream = new FileInputStream(file);
                byte[] data;
                byte[] buffer = new byte[READ_BUFFER];
                int bufferSize = 0;
                lastSendTime = System.currentTimeMillis();
                // Starts true so the first chunk goes out without waiting for a reply.
                setContinue(true);
                int porgressTmp = 0;
                while (true) {
                    if (isExit) {
                        // 停止发送
                        break;
                    }
                    // If no reply comes for over a second, the last packet is resent. retries
                    // resets when a new chunk goes out, so twelve timeouts in a row end with 1007.
                    if (System.currentTimeMillis() - lastSendTime > 1000) {
                        LogMgr.d(">>>> UdpFileTransfor  play  timeout contniue send retries = " + retries);
                        retries++;
                        if (retries >= MAX_SEND_RETRIES) {
                            onError(1007, "机器人无响应");
                            stop();
                            break;
                        }
                        lastSendTime = System.currentTimeMillis();
                        sendFileData(bufferData);
                    }
                    // 可以发送
                    if (isContinue) {
                        LogMgr.d(">>>> UdpFileTransfor  play  isStop = " + isExit);
                        // 字节读取
                        bufferSize = inputStream.read(buffer);

                        // At end of file, the end marker (command 1,4, no payload) is sent without
                        // waiting for a reply and success is reported. An empty file reaches this
                        // point on the first read.
                        if (bufferSize == -1) {
                            data = DataProcess.buildProtocol(
                                    (byte) ScanQRAsyncTask.getAsyncTask().getConnectedRobotType(),
                                    (byte) 1, (byte) 4, null);
                            LogMgr.d(">>>> UdpFileTransfor lastData = " + Utils.bytesToString(data));
                            mUdpTask.sendMore(GlobalConfig.ROBOT_IP, 9999, 9999, data);
                            TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
                            LogMgr.d(">>>> UdpFileTransfor 发送完成 firstCRC = " + firstCRC);
                            isExit = true;
                            onProgress(100);
                            onSuccess();
                            break;
                        } else {
                            // 总读取
                            read += bufferSize;
                            byte[] readData = buffer;
                            // A short final read is copied into an exact-size array so the packet
                            // carries no stale bytes from the previous chunk.
                            if (bufferSize < READ_BUFFER) {
                                readData = new byte[bufferSize];
                                System.arraycopy(buffer, 0, readData, 0, bufferSize);
                            }

                            // 构造数据
                            bufferData = createPackage((byte) 1, (byte) 3,
                                    bufferSize, readData);

                            // 发送
                            sendFileData(bufferData);

                            int tmpProgress = Utils.getPorgress(read, len);
                            // Progress is reported only when the value rises, so the same value is
                            // not sent repeatedly.
                            if (tmpProgress > porgressTmp) {
                                porgressTmp = tmpProgress;
                                onProgress(tmpProgress);
                            }

                            // 记录时间
                            lastSendTime = System.currentTimeMillis();
                            retries = 0;
                            // Blocks the next read until doResponse accepts this chunk.
                            setContinue(false);
                        }
                    } else {
                        // The wait between checks; it also sets how often the one-second timeout
                        // is tested.
                        Thread.sleep(100);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is closed on every exit path, including stop, completion and
                // exceptions.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
