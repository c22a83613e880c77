/*
 * Sends a local file to a robot over UDP one chunk at a time, waiting for each chunk to be
 * confirmed. requestSendFile sends a header with the file size, CRC32 and name, and arms a
 * 15-second no-reply timer. A reply with data[6] == 1 starts a SendFileTask thread that sends a
 * 1024-byte chunk, then waits until doResponse sees the robot echo the running CRC and byte count.
 * Mismatches and 5-second silences resend the last packet, and too many of either end the transfer
 * with an error. The UDP callback thread and the sender thread share bufferData, the running CRC,
 * sendDataLen and the continue flag.
 */
package com.dalmelia.stm32.api;

import android.util.Log;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.util.FileUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.stm32.callbacks.IFileTransforListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

public class UdpFileTransfor {

    /**
     * Number of 5-second timeout resends allowed for one chunk; the sixth timeout ends the
     * transfer with error 1007.
     */
    private static final int MAX_SEND_RETRIES = 5;
    private static final int READ_BUFFER = 1024;
    private static UdpFileTransfor instance;
    /**
     * Mismatched replies tolerated in a row; the sixth gives error 1006. A matching reply resets
     * the count.
     */
    private static final int MAX_ERROR_RETRIES = 5;//失败重试最大次数
    private IFileTransforListener fileTransforListener;
    /**
     * CRC32 of the whole file as sent in the header; it is used afterwards only for logging.
     */
    private long firstCRC;
    private String mFilePath;
    private int index;
    private SendFileTask sendTask;
    /**
     * The last packet built, kept so that timeouts and mismatches can resend it unchanged.
     */
    private byte[] bufferData;
    /**
     * Running CRC32 over every chunk byte sent so far, not just the last chunk; doResponse
     * compares it with the CRC the robot reports.
     */
    private long bufferDataCRC;
    /**
     * Cumulative count of chunk bytes sent, reset at the start of each SendFileTask run.
     */
    private long sendDataLen;
    private int errorCount;
    private Timer mTimer;
    private static final String TAG = "UdpFileTransfor";
    private SendFileAsyncTask.SendFileCallBack sendFileCallBack;
    private UDPAsyncTask mUdpTask = UDPAsyncTask.getAsyncTask();


    /**
     * Expects replies of at least 7 bytes, since indexes 5 and 6 are read without a length check.
     */
    private UDPAsyncTask.UDPResultCallback udpResultCallback = new UDPAsyncTask.UDPResultCallback() {
        @Override
        public void onSuccess(InetAddress ip, int port, byte[] data) {
            if (data != null) {
                LogMgr.d(">>>> UdpFileTransfor  接收data = " + Utils.bytesToString(data));
                if (data[5] == -96) {
                    if (data[6] == 1) {
                        LogMgr.d(">>>> UdpFileTransfor  通知上层继续发送");
                        //通知上层继续发送
                        cancelTimer();
                        // Flags any earlier sender thread to exit before starting a new one, so a
                        // repeated type-1 reply restarts the transfer from the first byte.
                        stop();
                        sendTask = new SendFileTask(mFilePath);
                        sendTask.start();
                        onStart();

                    } else if (data[6] == 8) {
                        //不做处理
                    } else if (data[6] == 4) {
                        //机器人接收回复
                        UdpFileTransfor.this.doResponse(data);

                    }
                }
            }

        }

        @Override
        public void onFailure(String error) {

        }
    };

    private UdpFileTransfor() {
    }

    private void initUdpListener() {
        if (mUdpTask != null) {
            mUdpTask.addUDPResultCallback(udpResultCallback);
        }
    }

    private void removeUdpListener() {
        if (mUdpTask != null) {
            mUdpTask.removeUDPResultCallback(udpResultCallback);
        }
    }


    /**
     * Created lazily, and all transfer state lives on this one object, so a second sendFile
     * overwrites the path, timer and listeners of the first.
     */
    public static UdpFileTransfor getInstance() {
        if (instance == null) {
            instance = new UdpFileTransfor();
        }
        return instance;
    }

    public void setFileTransforListener(IFileTransforListener fileTransforListener) {
        this.fileTransforListener = fileTransforListener;
    }

    public void setFileSendCallBack(SendFileAsyncTask.SendFileCallBack sendFileCallBack) {
        this.sendFileCallBack = sendFileCallBack;
    }

    private void onStart() {
        if (fileTransforListener != null) {
            fileTransforListener.onStart();

        }
        if (sendFileCallBack != null) {
            sendFileCallBack.updateProgress(0, mFilePath);
        }
    }

    private void onError(int code, String msg) {
        if (fileTransforListener != null) {
            fileTransforListener.onError(code, msg);
        }
        if (sendFileCallBack != null) {
            sendFileCallBack.onFailure(code, msg, mFilePath);
        }
        // A no-response error also notifies ScanQRAsyncTask through onDiscontinue.
        if (code == 1007) {//机器人无响应
            ScanQRAsyncTask.getAsyncTask().onDiscontinue(8888);
        }
        // Once removed, robot replies are ignored until the next sendFile registers the listener
        // again.
        removeUdpListener();
    }

    private void onProgress(int percent) {
        if (fileTransforListener != null) {
            fileTransforListener.onProgress(percent);
        }
        if (sendFileCallBack != null) {
            sendFileCallBack.updateProgress(percent, mFilePath);
        }
    }

    private void onSuccess() {
        removeUdpListener();
        if (fileTransforListener != null) {
            fileTransforListener.onSuccess();
        }
        if (sendFileCallBack != null) {
            sendFileCallBack.onSuccess(new byte[]{}, mFilePath);
        }
    }

    /**
     * The Timer is not nulled; calling cancel again on it has no effect.
     */
    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * respData layout: byte 1 is status, bytes 2-5 the byte count and bytes 6-9 the CRC. Short
     * replies return early without counting an error, so the sender keeps waiting until its
     * 5-second timeout resends.
     */
    private void doResponse(byte[] data) {
        byte[] respData = DataProcess.getData(data);
        int responseLen = respData == null ? 0 : respData.length;
        LogMgr.d(">>>> UdpFileTransfor doResponse respData = " + Utils.bytesToString(respData));
        if (responseLen < 2) {
            return;
        }
        byte status = respData[1];
        if (responseLen < 6) {
            return;
        }
        int dataLen = Utils.bytesToInt2(respData, 2);
        if (responseLen < 10) {
            return;
        }
        long clientCrc = Utils.bytesToLong2(respData, 6);
        LogMgr.d(">>>> UdpFileTransfor doResponse respCrc = " + clientCrc + " bufferDataCRC = " + bufferDataCRC + " respLen = " + dataLen + "  sendDataLen = " + sendDataLen);
        // Example: after two full chunks the robot must echo 2048 and the CRC of those 2048 bytes.
        if (clientCrc != bufferDataCRC || dataLen != sendDataLen) {
            errorCount++;
            if (errorCount > MAX_ERROR_RETRIES) {
                onError(1006, "");
                stop();
            } else {
                // The packet is resent unchanged; createPackage is not called again, so the
                // running CRC and length are not counted twice.
                sendFileData(bufferData);
            }
            LogMgr.d(">>>> UdpFileTransfor 重新发送 ");
        } else {
            errorCount = 0;
            // Lets the sender thread read the next chunk.
            sendTask.setContinue(true);
            LogMgr.d(">>>> UdpFileTransfor 继续发送 ");
        }
    }

    /**
     * Each overload sets only its own kind of listener; the other kind keeps whatever was set
     * before.
     */
    public void sendFile(byte code1, byte code2, String path, IFileTransforListener listener) {
        initUdpListener();
        setFileTransforListener(listener);
        requestSendFile(code1, code2, path);
    }

    public void sendFile(byte code1, byte code2, String path, SendFileAsyncTask.SendFileCallBack callBack){
        initUdpListener();
        setFileSendCallBack(callBack);
        requestSendFile(code1, code2, path);
    }

    private void requestSendFile(byte code1, byte code2, String path) {

        this.mFilePath = path;
        File file = new File(mFilePath);
        if (!file.exists()) {
            onError(1001, "本地文件不存在");
            return;
        }
        String fileName = file.getName();
        // Header layout: code1, code2, a 4-byte big-endian size, a 4-byte big-endian CRC, then the
        // name bytes in the platform default charset.
        byte[] sendData = new byte[10 + fileName.getBytes().length];
        long fileSize = file.length();
        long crc = FileUtils.createCRC32(file);
        firstCRC = crc;
        sendData[0] = code1;
        sendData[1] = code2;
        for (int i = 0; i < 4; i++) {
            // Only the low 32 bits are written; for example, size 74565 (0x00012345) becomes 00 01
            // 23 45.
            sendData[2 + i] = (byte) (0xff & (fileSize >> (24 - 8 * i)));
            sendData[6 + i] = (byte) (0xff & (crc >> (24 - 8 * i)));
        }
        byte[] byteFileName = fileName.getBytes();
        System.arraycopy(byteFileName, 0, sendData, 10, byteFileName.length);

        byte[] data = DataProcess.buildProtocol((byte) ScanQRAsyncTask.getAsyncTask().getConnectedRobotType(), (byte) 1, (byte) 1, sendData);
        LogMgr.d(">>>> UdpFileTransfor  发送data = " + Utils.bytesToString(data));
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                stop();
                onError(1007, "机器人无响应");
                cancelTimer();
            }
        };
        mTimer = new Timer();
        // Fires 15 seconds after scheduling; its run stops any sender, reports 1007 and cancels
        // the timer.
        mTimer.schedule(task, 15000, 15000);
        // the reply timer is running before the request goes out: a quick reply cancels it
        mUdpTask.sendMore(GlobalConfig.ROBOT_IP, 9999, 9999, data);
    }


    /**
     * Only sets the thread's exit flag and drops the reference; the thread ends at its next loop
     * check, and the reply timer keeps running.
     */
    public void stop() {
        Log.d(TAG, "stop:" + " udp 停止发送文件:" + (sendTask == null ? 1 : 0));
        if (sendTask != null) {
            try {
                sendTask.isExit = true;
                sendTask = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class SendFileTask extends Thread {
        private FileInputStream fread;//文件读取类
        private boolean isContinue;//是否继续读
        private File mFile;
        private boolean isExit;
        private int retries;
        private long lastSendTime;

        public SendFileTask(String path) {
            setFile(new File(path));
        }

        public void setFile(File file) {
            mFile = file;
        }

        @Override
        public void run() {
            startSendFile(mFile);
        }


        private void startSendFile(File file) {
            LogMgr.d(">>>> UdpFileTransfor 开始发送--startSendFile");
            // A task flagged to exit before it runs returns without sending anything.
            if (isExit) {
                return;
            }
            // Resetting the length and CRC makes them count from the file's first byte, matching
            // what the robot counts.
            sendDataLen = 0;
            crc32.reset();
            sendFileContent(0, file.getAbsolutePath(), file.getName());

        }

        protected synchronized void setContinue(boolean isContinue) {
            try {
                this.isContinue = isContinue;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void sendFileContent(int type, String path, String fileName) {
            try {
                File playFile = new File(path);
                // The file length serves as the 100 percent mark for progress, and readMs counts
                // the bytes read so far.
                long beforeMs = playFile.length();
                long readMs = 0;
                fread = new FileInputStream(playFile);
                int read = 0;
                int lastPorgress = 0;
                int playPorgress;
                lastSendTime = System.currentTimeMillis();
                // Starts in the continue state so the first chunk goes out without waiting for a
                // reply.
                setContinue(true);
                while (!isExit) {
                    // Five seconds without a confirmed send resends the last packet; six timeouts
                    // in a row for one chunk end the transfer, about 30 seconds after the last
                    // good send.
                    if (System.currentTimeMillis() - lastSendTime > 5000) {
                        LogMgr.d(">>>> UdpFileTransfor  play  timeout contniue send retries = " + retries);
                        retries += 1;
                        if (retries > MAX_SEND_RETRIES) {
                            onError(1007, "机器人无响应");
                            stop();
                            return;
                        }
                        lastSendTime = System.currentTimeMillis();
                        sendFileData(bufferData);
                    }
                    // doResponse sets this flag back to true; until then the loop polls every 100
                    // ms and keeps checking the timeout.
                    if (!isContinue) {//等待继续发送
                        sleep(100);
                        continue;
                    }
                    LogMgr.d(">>>> UdpFileTransfor  play  isStop = " + isExit);

                    byte[] readData = new byte[READ_BUFFER];
                    read = fread.read(readData);
                    if (read == -1) {
                        // At end of file, an end packet with no payload is sent, and success is
                        // reported without waiting for a reply.
                        byte[] data = DataProcess.buildProtocol((byte) ScanQRAsyncTask.getAsyncTask().getConnectedRobotType(), (byte) 1, (byte) 4, null);
                        LogMgr.d(">>>> UdpFileTransfor lastData = " + Utils.bytesToString(data));
                        mUdpTask.sendMore(GlobalConfig.ROBOT_IP, 9999, 9999, data);
                        //结束发送
                        TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
                        LogMgr.d(">>>> UdpFileTransfor 发送完成 firstCRC = " + firstCRC);
                        isExit = true;
                        onProgress(100);
                        onSuccess();
                        break;
                    }
                    readMs += read;

                    // A short final chunk is trimmed so the packet, the CRC and sendDataLen cover
                    // only real bytes.
                    if (read < READ_BUFFER) {
                        byte[] temp = new byte[read];
                        System.arraycopy(readData, 0, temp, 0, read);
                        readData = temp;
                    }
                    bufferData = createPackage((byte) 1, (byte) 3, read, readData);
                    // Cleared before sending so that a fast reply, which sets the flag true, is
                    // not overwritten afterwards.
                    setContinue(false);
                    sendFileData(bufferData);
                    playPorgress = Utils.getPorgress(readMs, beforeMs);
                    // Progress is reported only when it rises above the last reported value.
                    if (playPorgress > lastPorgress) {
                        lastPorgress = playPorgress;
                        onProgress(playPorgress);
                    }
                    lastSendTime = System.currentTimeMillis();
                    retries = 0;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit, including the timeout return.
                if (fread != null) {
                    try {
                        fread.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * Chunk packets and their resends go out through here; the header and end packets call
     * sendMore directly.
     */
    private void sendFileData(byte[] data) {
        mUdpTask.sendMore(GlobalConfig.ROBOT_IP, 9999, 9999, data);
    }

    /**
     * One running checksum per transfer, reset in startSendFile and extended by each new chunk.
     */
    private CRC32 crc32 = new CRC32();

    /**
     * Example: a first chunk of 1024 bytes gives the CRC of bytes 0-1023 and sendDataLen 1024; a
     * second chunk of 300 bytes extends both to cover 1324 bytes.
     */
    private byte[] createPackage(byte code1, byte code2, int read, byte[] data) {
        byte[] pakData = DataProcess.buildProtocol((byte) ScanQRAsyncTask.getAsyncTask().getConnectedRobotType(), code1, code2, data);
        crc32.update(data, 0, read);
        long tempCRC = crc32.getValue();
        bufferDataCRC = tempCRC;
        sendDataLen += data.length;
        return pakData;
    }
}
