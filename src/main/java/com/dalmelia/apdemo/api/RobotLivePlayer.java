/*
 * Streams a local file to a connected robot in 1024-byte chunks, pacing each chunk on replies from
 * SendFileAsyncTask. play() checks the file and asks the send task to open a session with
 * mSendFileListener. When that listener sees a start reply, it launches a PlayThread on the stored
 * path. The thread sends one chunk, sets isWait and spins until a later reply clears it through
 * continuePlay, or until a second passes with no send. Progress, end, stop and error events go to
 * the single RobotPlayerListener.
 */
package com.dalmelia.apdemo.api;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.enums.RobotPlayerStateEnum;
import com.dalmelia.apdemo.interfaced.RobotPlayerListener;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class RobotLivePlayer {

    /**
     * Passed unchanged to sendFileAsyncTask.play together with mFileFormat; no code here changes
     * either value.
     */
    private int mAppType = 4;
    private int mFileFormat = 13;
    private String mFilePath;
    private String mTargetPath;
    private UDPAsyncTask mUdpTask;
    private SendFileAsyncTask sendFileAsyncTask;
    private RobotPlayerListener mRobotPlayerListener;
    private static RobotLivePlayer player;
    private RobotPlayerStateEnum playerState;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static RobotLivePlayer getPlayer(){
        if (player == null){
            player = new RobotLivePlayer();
        }
        return player;
    }

    private RobotLivePlayer(){
        mUdpTask = UDPAsyncTask.getAsyncTask();
        sendFileAsyncTask = SendFileAsyncTask.getAsyncTask();
    }

    /**
     * Lets both tasks be supplied directly instead of taken from their shared getAsyncTask
     * instances.
     */
    private RobotLivePlayer(UDPAsyncTask udpAsyncTask, SendFileAsyncTask asyncTask) {
        this.mUdpTask = udpAsyncTask;
        this.sendFileAsyncTask = asyncTask;
    }


    public void setRobotPlayerListener(RobotPlayerListener robotPlayerListener) {
        mRobotPlayerListener = robotPlayerListener;
    }

    /**
     * While the thread is still running, this sleeps 200 ms on the caller's thread before clearing
     * isWait, so the next chunk goes out at least that long after the reply arrived.
     */
    private void continuePlay() {
        if(playThread != null){
            if(!playThread.isStop){
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        playThread.setWait(false);
    }
    /**
     * Set true by play() and false by stop().
     */
    public boolean isStartPlay = false;
    public void play(String filePath) {
        isStartPlay = true;
        // Any running thread is stopped and joined before a new session starts, so only one thread
        // reads a file at a time; unlike stopPlay, this sends no stop packets.
        if (playThread != null){
            if(playThread.isAlive()){
                playThread.killPlayThread();
            }
        }
        File file = new File(filePath);
        // A missing file reports code 1001 and returns before any state changes, so mFilePath
        // keeps its previous value.
        if (!file.exists()) {
            if (mRobotPlayerListener != null) {
                mRobotPlayerListener.onError(1001, "\u672c\u5730\u6587\u4ef6\u4e0d\u5b58\u5728");
            }
            return;
        }
        mFilePath = filePath;
        // Only the bare name is sent as the target, so "/sdcard/a.wav" becomes "a.wav".
        mTargetPath = file.getName();
        sendFileAsyncTask.play(mAppType, mFileFormat, mFilePath, mTargetPath, mSendFileListener);

    }

    public void stop() {
        isStartPlay = false;
        sendFileAsyncTask.stop();
        // Clearing the path first means a start reply that arrives after stop() returns early
        // instead of launching a new thread.
        mFilePath = null;
        if (playThread != null){
            if(playThread.isAlive()){
                playThread.stopPlay();
            }
        }
    }

    private SendFileAsyncTask.SendFileCallBack mSendFileListener = new SendFileAsyncTask.SendFileCallBack() {

        @Override
        public void onSuccess(byte[] resultBytes, String msg) {
            if (resultBytes != null) {
                // Any non-null reply resets the counter, so run's limit of five counts only
                // timeouts that no reply broke up.
                retries = 0;
                // Bytes 5 and 6 pick the reply kind, so a reply shorter than seven bytes throws
                // here.
                if (resultBytes[5] == (byte) 0xa0 && resultBytes[6] == (byte) 0x01) {
                    if (mFilePath == null) {
                        return;
                    }
                    playThread = new PlayThread(mFilePath);
                    playThread.start();
                    if (mRobotPlayerListener != null) {
                        mRobotPlayerListener.onStart(0);
                    }
                } else if (resultBytes[5] == (byte) 0xa0 && resultBytes[6] == (byte) 0x08) {
                    // nothing to do for this reply
                } else if (resultBytes[5] == (byte) 0xa0 && resultBytes[6] == (byte) 0x04) {
                    // Both this reply and the 0x02 reply below release the waiting play thread.
                    continuePlay();
                } else if (resultBytes[5] == (byte) 0xa0 && resultBytes[6] == (byte) 0x02) {
                    continuePlay();
                }
            }
        }

        @Override
        public void onFailure(int errorCode, String errorMsg, String msg) {
            // Failures are passed on as they are; nothing here retries the session.
            if (mRobotPlayerListener != null) {
                mRobotPlayerListener.onError(errorCode, errorMsg);
            }
        }

        @Override
        public void updateProgress(float total, String msg) {
        }
    };
    private int retries = 0;
    private PlayThread playThread;


    class PlayThread extends Thread {
        private String path;
        /**
         * Read once when the thread is built and used only in the stop packets that stopPlay
         * sends.
         */
        private int robotType = 0;

        public PlayThread(String path) {
            super();
            this.path = path;
            robotType = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();

        }
        /**
         * Volatile because stop() and killPlayThread set it from other threads while run's loop
         * reads it.
         */
        public volatile boolean isStop = false;
        volatile boolean isWait = false;
        /**
         * The loop in run reads isWait directly and relies on volatile for visibility, not on this
         * lock.
         */
        protected synchronized void setWait(boolean isWait){
            try{
                this.isWait = isWait;
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        /**
         * Closing fread makes the thread's next read throw IOException, so run ends through its
         * catch. The finally block then sends an empty packet twice, 100 ms apart, even when the
         * join was interrupted.
         */
        public void stopPlay() {
            isStop = true;
            try {
                if(fread!=null){
                    fread.close();
                }
                // joining itself would block forever when called from the play thread
                if (Thread.currentThread() != this) {
                    join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
            } finally {
                for(int i=0;i<2;i++){
                    mUdpTask.sendMore(GlobalConfig.ROBOT_IP, 9999, 9999,
                            new byte[0], robotType, 0x11, 0x13);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * This always joins, so it must not be called from the play thread itself.
         */
        private void killPlayThread() {
            isStop = true;
            try {
                if(fread!=null){
                    fread.close();
                }
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Builds a framed packet with checksum; only the raw payload is handed on.
        private void sendcmd(byte data0, byte data1, int i, byte[] btmessage) {
            // For i = 1024 the frame is 1036 bytes and len is 1032, stored big-endian as 0x04 0x08
            // in bytes 2 and 3. The payload starts at index 11, and the last byte is the 8-bit sum
            // of all the bytes before it.
            byte btbuf[] = new byte[12 + i];
            int len = btbuf.length - 4;
            btbuf[0] = (byte) 0xAA;
            btbuf[1] = (byte) 0x55;
            btbuf[4] = 0x00;
            btbuf[5] = data0;
            btbuf[6] = data1;

            if (i > 0) {
                for (int k = 0; k < i; k++) {
                    btbuf[k + 11] = btmessage[k];
                }
            }
            btbuf[2] = (byte) ((len >> 8) & 0xFF);
            btbuf[3] = (byte) (len & 0xFF);
            for (int k = 0; k < btbuf.length - 1; k++) {
                btbuf[btbuf.length - 1] += btbuf[k];
            }
            // Only the first i bytes of the read buffer go out, so a short final read sends no
            // stale bytes.
            sendFileAsyncTask.sendAudioData2BrainD(Arrays.copyOf(btmessage, i), data0, data1);
        }

        @Override
        public void run() {
            File file;
            try {
                file = new File(path);
                if (!file.exists()) {
                    if (mRobotPlayerListener != null) {
                        mRobotPlayerListener.onError(1001, "\u6587\u4ef6\u4e0d\u5b58\u5728");
                    }
                    return;
                }

                long fileTotalCount = file.length();
                int lastProgress = 0;
                long currentCount = 0;
                fread = new FileInputStream(file);
                int readlen = 0;
                for (; ; ) {
                    if (isStop) {
                        if (mRobotPlayerListener != null) {
                            mRobotPlayerListener.onStop();
                        }
                        sendFileAsyncTask.stop();
                        break;
                    }
                    // lastSendTime starts at 0, so the first pass always counts as a timeout:
                    // retries goes to 1 and the first chunk is sent at once.
                    if(System.currentTimeMillis() - lastSendTime > 1000)
                    {
                        LogMgr.d(">>>> RobotLivePlayer  play  timeout contniue send retries = "+retries);
                        retries++;
                        // Each timeout sends the next chunk without waiting; six timeouts with no
                        // reply in between stop playback.
                        if(retries>5)
                        {
                            LogMgr.d(">>>> RobotLivePlayer  play  timeout stop play");
                            RobotLivePlayer.this.stop();
                            return;
                        }else
                        {
                            isWait = false;
                        }
                    }
                    // Busy-spins without sleeping until a reply or a timeout clears isWait.
                    if (isWait) {
                        continue;
                    }else
                    {
                        LogMgr.d(">>>> RobotLivePlayer  play  isStop = " + isStop);
                        final byte[] buffer = new byte[1024];
                        readlen = fread.read(buffer);
                        LogMgr.d(">>>> readlen = " + readlen);
                        // At end of file, progress 100 is reported before onEnd. The finally block
                        // then closes the stream.
                        if (readlen == -1) {
                            sendFileAsyncTask.stop();
                            isStop = true;
                            if (mRobotPlayerListener != null) {
                                mRobotPlayerListener.onProgress(100);
                                mRobotPlayerListener.onEnd();
                            }
                            TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
                            LogMgr.d(">>>> RobotLivePlayer play over");
                            return;
                        }
                        sendcmd((byte)0x01,(byte)0x03,readlen,buffer);
                        if (readlen > 0) {
                            currentCount += readlen;
                        }
                        // Listeners see progress only when it rises, so repeated equal values are
                        // sent once.
                        int progess = Utils.getPorgress(currentCount, fileTotalCount);
                        if (progess > lastProgress) {
                            if (mRobotPlayerListener != null){
                                mRobotPlayerListener.onProgress(progess);
                            }
                            lastProgress = progess;
                        }
                        lastSendTime = System.currentTimeMillis();
                        // Arming the wait right after the send makes the next chunk wait for a
                        // reply, or at most one second.
                        setWait(true);
                    }

                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, so a file removed before
                // opening reports nothing to the listener.
                e.printStackTrace();
            } catch (IOException e) {
                // This is the usual exit after stopPlay closes the stream, and it reports onStop.
                e.printStackTrace();
                if (mRobotPlayerListener != null) {
                    mRobotPlayerListener.onStop();
                }
                sendFileAsyncTask.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if(fread != null){
                        fread.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        /**
         * Only the play thread writes and reads this field.
         */
        private long lastSendTime = 0L;
        FileInputStream fread = null;
    }
}
