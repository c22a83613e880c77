/*
 * Copies every file in a download directory to the robot one at a time, shows progress, and then
 * finishes the host dialog activity with a success or failure toast. When the fragment attaches, a
 * worker thread queues the directory listing and reads the language and version from a JSON file.
 * Each queued file is checked on the robot and sent only if it is absent, and each send callback
 * takes the next file from the queue. When the queue is empty, the robot JSON version is set and
 * the result is posted to the main-thread handler. A send failure with code 21 switches to a
 * format flow with a countdown, which ends on a format broadcast or when the countdown reaches
 * zero.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.ane.threeExtensionContext;
import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.qt.QTJni;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain.GetJsonFileInterface;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.DownLoadPath;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.SendFileUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.MyToast;
import com.dalmelia.apdemo.util.Utils;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 下载目录下文件，传输到机器人
 */
public class SyncDefaultRobotFileFragment extends Fragment {
    String stName;
    /**
     * Directory listing taken when the worker is built; its length minus the queue size gives the
     * progress count.
     */
    private File[] mediaFiles;
    /**
     * Stays null if the directory does not exist. The worker thread removes files from it, and so
     * do the send callbacks, which may run on other threads.
     */
    private Queue<File> taskQueue;
    private SyncMediaFileTask syncMediaFileTask;
    private TextView progressText;
    private ProgressBar progressBar;
    private FragmentDialogActivity fragmentDialogActivity;
    private TextView formatText;
    private RelativeLayout formatLayout;
    private String language;
    String version;
    /**
     * Number of files in the directory, used as the progress maximum; stays 0 when the directory
     * is empty.
     */
    int listLenght;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created by initRobotFileFragment when the fragment is built through newInstance, registered
     * in onAttach and unregistered in onDestroy.
     */
    ReceiveRobotBackReceiver receiveRobotBack;   //注册发送的广播
    String syncDir;

    private File currentTask;

    /**
     * Resets the send flag and creates the receiver so that it exists before onAttach registers
     * it.
     */
    private void initRobotFileFragment(String syncDirPath){
        isStartSendFile = false;
        receiveRobotBack = new ReceiveRobotBackReceiver();
    }

    /**
     * Registers the receiver before the directory check. If getDownLoadAudio returns null, the
     * activity is finished and no worker thread is started.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        registBroadCastReceiver();
        fragmentDialogActivity = (FragmentDialogActivity) getActivity();
        syncDir = DownLoadPath.getDownLoadAudio(fragmentDialogActivity);
        if (syncDir == null){
            fragmentDialogActivity.finish();
            return;
        }
        // The constructor runs here on the calling thread and fills mediaFiles, taskQueue and
        // listLenght; start then runs the worker's run method on its own thread.
        syncMediaFileTask = new SyncMediaFileTask(syncDir);
        syncMediaFileTask.start();
        if(activity instanceof FragmentDialogActivity){
            fragmentDialogActivity = (FragmentDialogActivity) activity;
            currentJsonVersion = ScanQRAsyncTask.getAsyncTask().getBrainDMediaVersion(fragmentDialogActivity);
        }
    }

    /**
     * Both actions are delivered, but the receiver acts only on "format_robot".
     */
    private void registBroadCastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("set_robot_json_version");
        intentFilter.addAction("format_robot");
        localBroadcastManager.registerReceiver(receiveRobotBack, intentFilter);
    }

    private void unRegistBroadCastReceiver() {
        localBroadcastManager.unregisterReceiver(receiveRobotBack);
    }

    /**
     * Runs only from handler message 1 on the main thread. On success it notifies the Qt native
     * side, the Flash extension and any GetJsonFileInterface listener, then switches to the
     * success string. In every case it shows a toast and finishes the activity.
     */
    private void updateState(boolean isSucceed) {
        int resourceIdByName = Utils.getResourceIdByName("R.string.txt_sync_update_failed");
        if (isSucceed) {
            QTJni.SendSignal("onGetJsonPathSuccess", null);
            threeExtensionContext.Instance().NotifyFlash("onGetJsonFileSuccess", "");
            ScanQRAsyncTask.getAsyncTask();
            GetJsonFileInterface getJsonFileInterface = ScanQRAsyncTask.getJsonFileInterface;
            if (getJsonFileInterface != null){
                getJsonFileInterface.onSuccess(null);
            }
            resourceIdByName = Utils.getResourceIdByName("R.string.txt_sync_update_success");
        }
        MyToast.makeText(fragmentDialogActivity, getResources().getString(resourceIdByName), Toast.LENGTH_SHORT).show();
        fragmentDialogActivity.finish();
    }

    //创建对象
    public static SyncDefaultRobotFileFragment  newInstance(String fragmentTag){
        SyncDefaultRobotFileFragment robotFileFragment = new SyncDefaultRobotFileFragment();
        robotFileFragment.initRobotFileFragment(fragmentTag);
        return robotFileFragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the queue first means that callbacks finishing the current file find no next
        // file. join then waits for run to return.
        if (syncMediaFileTask != null && syncMediaFileTask.isAlive()){
            try {
                taskQueue.clear();
                syncMediaFileTask.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Drops pending countdown ticks and result messages so that none of them reach the
        // destroyed fragment.
        handler.removeCallbacksAndMessages(null);
        unRegistBroadCastReceiver();
        TaskManager.getTaskManager().endTask();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and strings are looked up by resource name through Utils. onAttach has already set
        // listLenght, so the initial status shows 0 of the real total.
        View view = inflater.inflate(Utils.getResourceIdByName("R.layout.fragment_sync_robot_updating"), container, false);
        progressText = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.id_sync_update_progress_text"));
        progressBar = (ProgressBar) view.findViewById(Utils.getResourceIdByName("R.id.id_sync_update_progressbar"));
        stName = getActivity().getString(Utils.getResourceIdByName("R.string.txt_sync_text"));
        initSyncHint(view);
        initFormatView(view);
        setDownLoadStatus(0);
        return view;
    }

    RelativeLayout hint_update_layout , sync_update;
    Button hint_not_update ,hint_update;

    private void initSyncHint(View view){
        hint_update_layout = (RelativeLayout) view.findViewById(Utils.getResourceIdByName("R.id.sync_hint_update_layout"));
        sync_update = (RelativeLayout) view.findViewById(Utils.getResourceIdByName("R.id.id_sync_update_relative"));

        hint_not_update = (Button) view.findViewById(Utils.getResourceIdByName("R.id.sync_hint_not_update"));
        hint_update = (Button) view.findViewById(Utils.getResourceIdByName("R.id.sync_hint_update"));
    }

    private void initFormatView(View view){
        formatText = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.id_sync_format_message_text"));
        formatLayout = (RelativeLayout) view.findViewById(Utils.getResourceIdByName("R.id.id_sync_format_layout"));
    }

    /**
     * 开始格式化
     */
    private void startFormatRobot() {
        // Replaces the hint and progress layouts with the format layout. Message 5 starts a
        // countdown of formatTime ticks, one second apart.
        formatLayout.setVisibility(View.VISIBLE);
        hint_update_layout.setVisibility(View.GONE);
        sync_update.setVisibility(View.GONE);
        // 5: format countdown tick
        handler.sendEmptyMessage(5);
    }

    /**
     * 开始同步文件
     *
     * @param task
     */
    private void startSendFile(final File task) {
        // The file was already removed from the queue, so progress counts it as done. For example,
        // with 3 files the first start shows 3 - 2 = 1.
        currentTask = task;
        updatePlan();
        LogMgr.d("开始发送--startSendFile");
        try {
            // Exceptions here are logged and reported as a failed sync.
            checkBrianDFileExsit(0, task);
        } catch (Exception e) {
            LogMgr.d("发送文件时出错" + e.toString());
            e.printStackTrace();
            sendMessage(false);
        }
    }

    private void updatePlan() {
        Message message = handler.obtainMessage();
        // 2: refresh progress
        message.what = 2;
        handler.sendMessage(message);
    }

    /**
     * 检测文件是否存在
     *
     * @param type
     * @param task
     */
    private void checkBrianDFileExsit(int type, final File task) {
        if (fragmentDialogActivity != null && !fragmentDialogActivity.isFinishing()) {
            if (task.exists()) {
                final String filePath = task.getAbsolutePath();
                final String fileName = task.getName();
                if (filePath == null) {
                    LogMgr.d("---filePath---" + filePath + "fileName--> " + fileName);
                    return;
                } else {
                    LogMgr.d("-12--filePath---" + filePath + "fileName--> " + fileName);
                }
                TCPAsyncTask tcpAsyncTask = TCPAsyncTask.getAsyncTask();
                tcpAsyncTask.checkBrianDFileExsit(type, 17, filePath, fileName, new SendFileAsyncTask.SendFileCallBack() {
                    @Override
                    public void onSuccess(byte[] readBuffer, String p2pId) {
                        // The reply bytes are logged, and Utils.isBrainDFileExist decides from
                        // them whether the robot already has the file.
                        LogMgr.d("onSuccess-->" + Utils.bytesToString(readBuffer, readBuffer.length) + "-->" + readBuffer.length);
                        // If the robot already holds the file, it is not sent again and the next
                        // queued file is checked. After the last file, success is posted only if
                        // the robot JSON version was set; otherwise failure is posted.
                        if (Utils.isBrainDFileExist(readBuffer)) {
                            if (!taskQueue.isEmpty()) {
                                File task = taskQueue.remove();
                                startSendFile(task);
                            } else {
                                if (SendFileUtils.setRobotJsonVersion(version, language)){
                                    sendMessage(true);
                                }else{
                                    LogMgr.d("设置json版本出错了 ");
                                    sendMessage(false);
                                }
                            }
                        } else {
                            // Sends the file with the same type, using the p2pId returned by the
                            // check.
                            sendFileToRobot(type, p2pId, fileName);
                        }
                    }

                    @Override
                    public void onFailure(int i, String errorMsg, final String p2pId) {
                        LogMgr.d("checkBrianDFileExsit--onFailure>" + errorMsg.toString());
                        sendMessage(false);
                    }

                    @Override
                    public void updateProgress(float v, String p2pId) {
                    }
                });
            }
        }
    }

    /**
     * 发送
     *
     * @param p2pId
     * @param fileName
     */
    private void sendFileToRobot(int type, final String p2pId, final String fileName) {
        LogMgr.d(">>>> sendFileToRobot filePath = " + p2pId);
        SendFileUtils.sendFileToRobot(type, p2pId, fileName, new SendFileAsyncTask.SendFileCallBack() {
            @Override
            public void onSuccess(byte[] readBuffer, String p2pId) {
                if (taskQueue != null) {
                    if (taskQueue.isEmpty()) {
                        updatePlan();
                        if (SendFileUtils.setRobotJsonVersion(version, language)){
                            sendMessage(true);
                        }else{
                            LogMgr.d("设置json版本出错了 ");
                            sendMessage(false);
                        }
                    } else {
                        File task = taskQueue.remove();
                        startSendFile(task);
                    }
                }
            }

            @Override
            public void onFailure(int function, String errorMsg, String p2pId) {
                LogMgr.d("sendFileToRobot--onFailure>" + errorMsg.toString());
                // Code 2 resends the same file with 2 as its type, again each time that code is
                // returned.
                if (function == 2) {
                    sendFileToRobot(function, p2pId, fileName);
                } else if (function == 21) {
                    if (SendFileUtils.sendFormatCommand()) {
                        startFormatRobot();
                    }else{
                        sendFormatMessage(0);
                    }
                } else {
                    sendMessage(false);
                }
            }

            @Override
            public void updateProgress(float v, String p2pId) {
                LogMgr.d("updateProgress-->" + v);
            }
        });
    }

    /**
     * Flag 1 shows the format success toast and any other value the failure toast; either way the
     * activity is finished.
     */
    private void sendFormatMessage(int flag) {
        Message message = handler.obtainMessage();
        message.arg1 = flag;
        // 6: format result
        message.what = 6;
        handler.sendMessage(message);
    }

    /**
     * Loads the queue on the constructing thread and starts the first send from its own thread.
     * Later files are started from the send callbacks, not from this thread.
     */
    class SyncMediaFileTask extends Thread{
        public SyncMediaFileTask(String syncDir){
            File fileDir = new File(syncDir);
            if (fileDir.exists()){
                mediaFiles = fileDir.listFiles();
                taskQueue = new LinkedList<File>();
                if (mediaFiles != null && mediaFiles.length > 0){
                    listLenght = mediaFiles.length;
                    for (File subFile : mediaFiles) {
                        taskQueue.offer(subFile);
                    }
                }
            }
        }
        @Override
        public void run() {
            // Language and version are read before the first send because both are needed to set
            // the robot version at the end of the chain.
            String jsonFileName = DownLoadPath.getJsonFileName(getActivity());
            language = SendFileUtils.getJsonLanguage(jsonFileName);
            version = SendFileUtils.getJsonVersion(jsonFileName);
            // With no directory (null queue), neither progress nor a result is posted. With an
            // empty queue, only progress is posted.
            if (taskQueue != null) {
                updatePlan();
                if (!taskQueue.isEmpty()) {
                    File task = taskQueue.remove();
                    startSendFile(task);
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if(fragmentDialogActivity != null){
            fragmentDialogActivity.finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 设置当前下载状态及进度
     */
    private void setDownLoadStatus(int progress) {
        progressText.setText(String.format(stName, progress, listLenght));
        progressBar.setMax(listLenght);
        progressBar.setProgress(progress);
    }

    /**
     * 主线程更新状态
     *
     * @param isSucceed
     */
    private void sendMessage(boolean isSucceed) {
        Message message = handler.obtainMessage();
        // 1: sync finished
        message.what = 1;
        Bundle data = new Bundle();
        data.putBoolean("isSucceed", isSucceed);
        message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * creates the fragment, and UI work in every branch runs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            LogMgr.d(">>>> msg.what = " + msg.what);
            if (msg.what == 1) {
                boolean isSucceed = msg.getData().getBoolean("isSucceed");
                // Skipped once the fragment is detached or the activity reference has been
                // cleared.
                if (fragmentDialogActivity != null && getActivity() != null) {
                    updateState(isSucceed);
                }
            } else if (msg.what == 2) {
                if (mediaFiles != null && taskQueue != null){
                    // For example, 5 files with 2 still queued gives progress 3.
                    int downLoadProgress = mediaFiles.length - taskQueue.size();
                    setDownLoadStatus(downLoadProgress);
                }
            } else if (msg.what == 5) {
                if (fragmentDialogActivity != null && getActivity()!= null){
                    // Each tick lowers formatTime by one and shows the seconds left. When it
                    // reaches 0 without a format result, the failure toast is shown and the
                    // activity is finished.
                    if (formatTime <= 0){
                        int formatTxt_localtion = Utils.getResourceIdByName("R.string.format_robot_resources_failure_text");
                        MyToast.makeText(fragmentDialogActivity,getText(formatTxt_localtion),Toast.LENGTH_LONG).show();
                        fragmentDialogActivity.finish();
                    } else {
                        formatTime --;
                        handler.sendEmptyMessageDelayed(5, 1000);
                        int formatTxt_localtion = Utils.getResourceIdByName("R.string.format_robot_resources_text");
                        String formatTxt = getActivity().getResources().getString(formatTxt_localtion);
                        formatText.setText(String.format(formatTxt,formatTime));
                    }
                }
            } else if (msg.what == 6){
                if (fragmentDialogActivity != null && getActivity()!= null){
                    // Stops the countdown so that it cannot later report failure after a real
                    // result. Clearing fragmentDialogActivity makes every later message a no-op.
                    handler.removeMessages(5);
                    int hintToast_location = 0;
                    if (msg.arg1 == 1){
                        hintToast_location = Utils.getResourceIdByName("R.string.format_robot_resources_succeed_text");
                    }else{
                        hintToast_location = Utils.getResourceIdByName("R.string.format_robot_resources_failure_text");
                    }
                    MyToast.makeText(fragmentDialogActivity,getText(hintToast_location),Toast.LENGTH_LONG).show();
                    fragmentDialogActivity.finish();
                    fragmentDialogActivity = null;
                }
            }
        }
    };

    /**
     * Seconds left in the format countdown, counted down from 90 by message 5.
     */
    int formatTime = 90;
    /**
     * Media version read from ScanQRAsyncTask in onAttach when the host is a
     * FragmentDialogActivity.
     */
    String currentJsonVersion;
    boolean isStartSendFile = false;

    /**
     * Handles only "format_robot". A payload of at least 15 bytes is read as an int at offset 11:
     * a value of 1 posts flag 0 (failure), and any other value posts flag 1 (success). A missing
     * or shorter payload is ignored, so the countdown keeps running.
     */
    public class ReceiveRobotBackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (intent.getAction().equals("format_robot")) {
                byte[] bytes = bundle.getByteArray("format_robot");
                LogMgr.d("格式化机器资源----->" + (bytes != null ? Utils.bytesToString(bytes, bytes.length) : null));
                if (bytes != null && bytes.length >= 15) {
                    if (Utils.bytesToInt2(bytes, 11) != 1){
                        sendFormatMessage(1);
                    }else{
                        sendFormatMessage(0);
                    }
                }
            }
        }
    }
}
