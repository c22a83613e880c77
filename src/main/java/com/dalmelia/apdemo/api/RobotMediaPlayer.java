/*
 * Drives media playback on a robot over UDP. play sends a request naming where the file should sit
 * on the robot, and the shared udpListener turns the robot's replies into state changes and
 * RobotPlayerListener calls. If the robot reports the file missing, the local file is uploaded
 * through SendFileAsyncTask, and once mSendFileListener sees success, play runs again with the
 * stored arguments. Pause, stop and continue send empty command bodies, and continuePlay is
 * refused unless a pause reply has already set playerState. The last request's type, folder and
 * path are kept between calls so that the reply and upload callbacks can reuse them.
 */
package com.dalmelia.apdemo.api;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.enums.MediaTypeEnum;
import com.dalmelia.apdemo.enums.RobotPlayerStateEnum;
import com.dalmelia.apdemo.interfaced.RobotPlayerListener;
import com.dalmelia.apdemo.util.FileUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import java.io.File;
import java.net.InetAddress;

/**
 * One instance is handed out by getPlayer, so its listener, state and last request are shared by
 * every caller.
 */
public class RobotMediaPlayer {
    private static RobotMediaPlayer player;
    /**
     * Written, narrowed to a byte, as the first byte of every play request, and passed as the
     * first argument of each upload.
     */
    private int mAppType = 11;
    private RobotPlayerListener mRobotPlayerListener;
    private MediaTypeEnum mMediaType;
    private String mTargetPath;
    private String mTargetDir;
    private String mFilePath;
    private  UDPAsyncTask mUdpTask;
    private  SendFileAsyncTask mSendFIleTask;
    public static final String MEDIA_DIR_UPLOAD = "upload";
    public static final String MEDIA_DIR_DEFAULT = "default";
    /**
     * Set only from robot replies, never by the sending methods, so it stays null until the first
     * reply arrives.
     */
    private RobotPlayerStateEnum playerState;

    /**
     * Registers udpListener here, and play registers it again before every request.
     */
    private RobotMediaPlayer() {
        mUdpTask = UDPAsyncTask.getAsyncTask();
        mSendFIleTask = SendFileAsyncTask.getAsyncTask();
        if (mUdpTask != null) {
            mUdpTask.addUDPResultCallback(udpListener);
        }
    }

    /**
     * Creates the instance lazily on the first call and returns the same one afterwards.
     */
    public static RobotMediaPlayer getPlayer() {
        if (player == null) {
            player = new RobotMediaPlayer();
        }
        return player;
    }

    public void setRobotPlayerListener(RobotPlayerListener mRobotPlayerListener) {
        this.mRobotPlayerListener = mRobotPlayerListener;
    }

    /**
     *
     * 开始播放多媒体
     *
     * @param mediaType 多媒体类型
     * @param mediaDir 多媒体存放的文件夹类型
     *                 MEDIA_DIR_DEFAULT  默认文件夹
     *                 MEDIA_DIR_UPLOAD   上传文件夹
     * @param filePath 本地文件路径
     *
     */
    public void play(final MediaTypeEnum mediaType,final String mediaDir,  String filePath) {
        LogMgr.d("#### play filePath = " + filePath);

        // A missing local file is reported as code 1001 before anything is sent, the same code
        // used when an upload later finds no file.
        File file = new File(filePath);
        if(!file.exists()){
            if (mRobotPlayerListener != null) {
                mRobotPlayerListener.onError(1001,"\u672c\u5730\u6587\u4ef6\u4e0d\u5b58\u5728");
            }
            return;
        }

        // A null result is reported as code 1002, the code also used for upload failure type 7,
        // and nothing is sent.
        String targetPath = FileUtils.getUploadDirPath(mediaDir,filePath,mediaType);
        LogMgr.d("#### play targetPath = " + targetPath);
        if(targetPath == null){
            if (mRobotPlayerListener != null) {
                mRobotPlayerListener.onError(1002,"\u6587\u4ef6\u683c\u5f0f\u9519\u8bef");
            }
            return;
        }
        LogMgr.d("#### play targetPath = 3");
        mUdpTask.addUDPResultCallback(udpListener);
        // Stored before sending so the reply handler can upload the same file and the upload
        // callback can repeat this call.
        mMediaType = mediaType;
        mTargetDir = mediaDir;
        mFilePath = filePath;
        mTargetPath = targetPath;

         // The layout is the app type, the media type value, four bytes left at zero, then the
         // target path in the platform default charset. For a 10-byte path the array is 16 bytes,
         // with the path at indexes 6 to 15.
         byte[] data = new byte[2+mTargetPath.getBytes().length+4];
         data[0] = (byte) mAppType;
         data[1] = (byte) mMediaType.getValue();

        byte[] pathBytes = mTargetPath.getBytes();

        System.arraycopy(pathBytes,0,data,6,pathBytes.length);

        LogMgr.d("#### play targetPath = " + targetPath);
        LogMgr.d("#### play sendData = " + Utils.bytesToString(data));
        // The last argument selects the command: 1 here, and 2, 3 and 4 in pause, stop and
        // continuePlay. These match the op_type values the reply handler switches on.
        mUdpTask.sendOnceReceiveMore(GlobalConfig.ROBOT_IP, 9999, 9999, data, ScanQRAsyncTask.getAsyncTask().getConnectedRobotType(), 34, 1);
    }

    /**
     * 暂停播放
     */
    public void pause() {
        // Pause carries no body, and playerState changes only when the robot's reply with op_type
        // 0x02 arrives.
        byte[] data = new byte[0];
        mUdpTask.sendMore(GlobalConfig.ROBOT_IP, 9999, 9999, data, ScanQRAsyncTask.getAsyncTask().getType(), 34, 2);
    }

    /**
     * 停止播放
     */
    public void stop() {
        byte[] data = new byte[0];
        mUdpTask.sendMore(GlobalConfig.ROBOT_IP, 9999, 9999, data, ScanQRAsyncTask.getAsyncTask().getType(), 34, 3);
    }

    /**
     * 继续播放，暂停后才能继续播放
     */
    public void continuePlay() {
        // Relies on playerState set from replies, so a call made right after pause, before its
        // reply arrives, still reports error 1008.
        if(playerState != RobotPlayerStateEnum.STATE_PAUSE){
            if (mRobotPlayerListener != null) {
                mRobotPlayerListener.onError(1008,"\u64ad\u653e\u72b6\u6001\u9519\u8bef\uff1a\u975e\u6682\u505c\u72b6\u6001\u4e0d\u80fd\u7ee7\u7eed\u64ad\u653e");
            }
            return;
        }
        byte[] data = new byte[0];
        mUdpTask.sendMore(GlobalConfig.ROBOT_IP, 9999, 9999, data, ScanQRAsyncTask.getAsyncTask().getType(), 34, 4);
    }

    /**
     * 通知机器人收到文件数据或发送播放命令后的回调
     */
    private UDPAsyncTask.UDPResultCallback udpListener = new UDPAsyncTask.UDPResultCallback() {
        // Receives every UDP reply delivered to the shared task, so replies not meant for the
        // player are filtered out first.
        @Override
        public void onSuccess(InetAddress ip, int port, byte[] data) {
            LogMgr.d("#### play UDPResultCallback port = " + port + Utils.bytesToString(data, 20));
            // Packets from ports 40004 and 8686 are dropped before any byte is read.
            if (port == 40004 || port == 8686) {
                return;
            }
            // Byte 5 must be 0xa6 for a player reply, and byte 6 gives the command code it
            // answers.
            byte type = data[5];
            if (type != (byte) 0xa6) {
                return;
            }
            byte op_type = data[6];

            // back is the variable-length command payload that DataProcess.getData takes out of
            // the packet.
            byte[] back = DataProcess.getData(data);
            //返回的指令数据部分,根据指令不同，长度不等

            LogMgr.d("#### play UDPResultCallback = " + Utils.bytesToString(back));

            if (type == (byte) 0xa6 && op_type == (byte) 0x01) {
                if(back.length > 0){
                    // Payload byte 0 is the result flag: 0x00 means playback started and 0x01
                    // means the robot lacks the file. Any other value is ignored.
                    byte playerFlag = back[0];
                    //0x00命令有效 ，0x01 #文件不存在
                    if(playerFlag == 0x00){
                        int time = 0;
                        // The media length is read as four bytes from index 1 only when at least
                        // five bytes are present; shorter replies start with a length of 0.
                        if(back.length >4){//0x00后面表示总多媒体长度
                            time =  DataProcess.byteToInt4(back,1);
                        }
                        playerState = RobotPlayerStateEnum.STATE_PLAY;
                        if(mRobotPlayerListener!=null){
                            mRobotPlayerListener.onStart(time);
                        }
                    }else if(playerFlag == 0x01){
                        if(mRobotPlayerListener!=null){
                            mRobotPlayerListener.onFileNotExist();
                        }
                        //本地文件判断
                        File file = new File(mFilePath);
                        // The upload starts only if the local file still exists, using a freshly
                        // derived target path. Otherwise error 1001 follows the onFileNotExist
                        // call.
                        if (file.exists()) {
                            String targetPath = FileUtils.getUploadDirPath(mTargetDir, mFilePath, mMediaType);
                            LogMgr.d("####  mAppType = "+mAppType+" mMediaType.getValue() = "+
                                    mMediaType.getValue()+" mFilePath "+mFilePath +"   uploadDirPath = " + targetPath);
                            // mSendFileListener receives the outcome, and on success it calls play
                            // again, which sends a new play request for the uploaded file.
                            mSendFIleTask.sendFile(mAppType, mMediaType.getValue(),mFilePath, targetPath, true,mSendFileListener);
                            if(mRobotPlayerListener!=null){
                                mRobotPlayerListener.onTransforStart();
                            }
                        }else{
                            if(mRobotPlayerListener!=null){
                                mRobotPlayerListener.onError(1001,"\u672c\u5730\u6587\u4ef6\u4e0d\u5b58\u5728");
                            }
                        }
                    }
                }
            } else if (type == (byte) 0xa6 && op_type == (byte) 0x02) {//暂停正在播放的多媒体文件
                // Each remaining code sets the state the robot now reports: 0x02 pause, 0x03 stop,
                // 0x04 play again, and 0x05 idle with onEnd.
                playerState = RobotPlayerStateEnum.STATE_PAUSE;
                if(mRobotPlayerListener!=null){
                    mRobotPlayerListener.onPause();
                }
            } else if (type == (byte) 0xa6 && op_type == (byte) 0x03) {//停止播放多媒体文件
                playerState = RobotPlayerStateEnum.STATE_STOP;
                if(mRobotPlayerListener!=null){
                    mRobotPlayerListener.onStop();
                }
            } else if (type == (byte) 0xa6 && op_type == (byte) 0x04) {//继续播放正在播放的多媒体文件
                playerState = RobotPlayerStateEnum.STATE_PLAY;
                if(mRobotPlayerListener!=null){
                    mRobotPlayerListener.onContinue();
                }
            } else if (type == (byte) 0xa6 && op_type == (byte) 0x05) {//一次播放完
                playerState = RobotPlayerStateEnum.STSTE_IDLE;
                if(mRobotPlayerListener!=null){
                    mRobotPlayerListener.onEnd();
                }
            }
        }

        // Failures are ignored, so no error reaches the listener from this path.
        @Override
        public void onFailure(String failure) {

        }
    };

    /**
     * 文件上传回调
     */
    private SendFileAsyncTask.SendFileCallBack mSendFileListener = new SendFileAsyncTask.SendFileCallBack() {
        @Override
        public void onSuccess(byte[] data, String fileId) {
            LogMgr.d("#### SendFileCallBack onSuccess = " + Utils.bytesToString(data));
            if(mRobotPlayerListener!=null){
                mRobotPlayerListener.onTransforSuccess();
            }
            // Repeats the play request with the stored type, folder and path, and udpListener
            // handles the robot's reply to it again.
            play(mMediaType,mTargetDir,mFilePath);
        }


        @Override
        public void onFailure(int failType, String message, String fileId) {
            // Upload failure types 1 to 7 map to player error codes; for example, type 4 becomes
            // 1005 and type 7 becomes 1002. Any other type is passed on unchanged as the code,
            // with an empty message.
            int errorCode = failType;
            String errorMsg = "";
            if (failType == 1) {
                errorCode = 1003;
                errorMsg = "\u8fde\u63a5\u4e2d\u65ad";
            } else if (failType == 2) {
                errorCode = 1004;
                errorMsg = "\u6587\u4ef6\u4e0a\u4f20\u5931\u8d25";
            } else if (failType == 3) {
                errorCode = 1001;
                errorMsg = "\u6587\u4ef6\u4e0d\u5b58\u5728";
            } else if (failType == 4) {
                errorCode = 1005;
                errorMsg = "\u673a\u5668\u4eba\u7a7a\u95f4\u4e0d\u8db3";
            } else if (failType == 5) {
                errorCode = 1006;
                errorMsg = "\u6587\u4ef6\u6821\u9a8c\u5931\u8d25";
            } else if (failType == 6) {
                // Type 6 gets code 1007 but keeps the empty message.
                errorCode = 1007;
            }else if (failType == 7) {
                errorCode = 1002;
                errorMsg = "\u6587\u4ef6\u683c\u5f0f\u9519\u8bef";
            }

            if (mRobotPlayerListener != null) {
                mRobotPlayerListener.onError(errorCode, errorMsg);
            }
        }

        @Override
        public void updateProgress(float percentDone, String fileId) {
            if(mRobotPlayerListener!=null){
                // The percentage is truncated toward zero, so 42.9 is reported as 42.
                mRobotPlayerListener.onProgress((int) percentDone);
            }
        }
    };

}
