package com.dalmelia.apdemo.api;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.SendFileUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Singleton that sends one batch of files at a time. The queue, total and index live on this
 * object, and each new SendFileTask resets them.
 */
public class FileTransfor {

    private SendFileTask sendTask;
    private static FileTransfor instance;
    private SendBatchFilesListener mListener;
    private Queue<File> taskQueue;
    private int taskCount = 0;
    private int taskIndex = 0;

    private FileTransfor() {
    }

    public static FileTransfor getInstance() {
        if (instance == null) {
            instance = new FileTransfor();
        }
        return instance;
    }

    public interface SendBatchFilesListener {

        void onStart();

        void onProgress(int all_files, int file_index, float percent);

        void onSuccess();

        void onFailed(String file_path, int errCode, String msg);

    }

    public void sendFiles(String[] filePaths, SendBatchFilesListener listener) {
        // A call made while a batch thread is alive is ignored, and the earlier listener stays in
        // place.
        if (sendTask != null && sendTask.isAlive()) {
            return;
        }
        this.mListener = listener;
        sendTask = new SendFileTask(filePaths);
        sendTask.start();
    }

    public void sendFiles(String filePaths, SendBatchFilesListener listener) {
        if (sendTask != null && sendTask.isAlive()) {
            return;
        }
        this.mListener = listener;
        sendTask = new SendFileTask(filePaths);
        sendTask.start();
    }

    /**
     * Sets the exit flag, stops the shared send task, then waits for the batch thread. The flag is
     * only checked before the next file starts.
     */
    public void stop() {
        if (sendTask != null) {
            try {
                sendTask.isExit = true;
                SendFileAsyncTask.getAsyncTask().stop();
                sendTask.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * run only starts the first file; each later file is started from the previous file's
     * callback.
     */
    class SendFileTask extends Thread {

        private boolean isExit = false;

        public SendFileTask(String[] sendFilePath) {
            taskIndex = 0;
            taskQueue = new LinkedList<>();
            for (String path : sendFilePath) {
                taskQueue.offer(new File(path));
            }
            taskCount = taskQueue.size();
        }

        /**
         * Only the directory's direct entries are queued, in listFiles order, which is
         * unspecified.
         */
        public SendFileTask(String dirPath) {
            taskIndex = 0;
            File dir = new File(dirPath);
            if (dir.exists()) {
                File[] files = dir.listFiles();
                taskQueue = new LinkedList<>();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        taskQueue.offer(file);
                    }
                }
                taskCount = taskQueue.size();
            }
        }

        public void run() {
            if (taskQueue != null) {
                if (mListener != null) {
                    mListener.onStart();
                }
                startSendFile(taskQueue.remove());
            }
        }

        private void startSendFile(File file) {
            LogMgr.d("开始发送--startSendFile");
            if(isExit){
                return;
            }
            // taskIndex is 1-based: with 3 files, starting the second reports onProgress(3, 2,
            // 0f).
            taskIndex++;
            checkBrianDFileExsit(0, file);
            if (mListener != null) {
                mListener.onProgress(taskCount, taskIndex, 0f);
            }
        }

        private void checkBrianDFileExsit(final int mSendFileType, File file) {
            final String filePath = file.getAbsolutePath();
            final String fileName = file.getName();

            if (filePath == null) {
                LogMgr.d("---filePath---" + filePath + "fileName--> " + fileName);
            } else {
                LogMgr.d("-12--filePath---" + filePath + "fileName--> " + fileName);
                // Checks whether the file already exists, with action code 17 and file type 0,
                // before any upload.
                TCPAsyncTask.getAsyncTask().checkBrianDFileExsit(mSendFileType, 17,
                        filePath, fileName, new SendFileAsyncTask.SendFileCallBack() {

                            @Override
                            public void updateProgress(float percent, String touch_path) {
                            }

                            @Override
                            public void onSuccess(byte[] meg, String remoteFilePath) {
                                LogMgr.d("onSuccess-->" + Utils.bytesToString(meg, meg.length) + "-->" + meg.length);

                                // Files already on the robot are skipped without an upload.
                                if (Utils.isBrainDFileExist(meg)) {
                                    if (!taskQueue.isEmpty()) {
                                        startSendFile(taskQueue.remove());
                                    } else {
                                        if (mListener != null) {
                                            mListener.onSuccess();
                                        }
                                    }
                                } else {
                                    sendFileToRobot(mSendFileType, remoteFilePath, fileName);
                                }

                            }

                            @Override
                            public void onFailure(int errorDesc, String errorCode, String failedPath) {
                                // A failed check is only logged: no next file is started and the
                                // listener is not called.
                                LogMgr.d("checkBrianDFileExsit-->" + errorCode.toString());

                            }
                        });
            }
        }


        private void sendFileToRobot(final int sendFileType, String remoteFilePath, final String
                fileName) {
            LogMgr.d(">>>> sendFileToRobot filePath = " + remoteFilePath);
            SendFileUtils.sendFileToRobot(sendFileType, remoteFilePath, fileName, new SendFileAsyncTask.SendFileCallBack() {

                @Override
                public void onSuccess(byte[] meg, String touch_path) {
                    if(taskQueue != null){
                        if (taskQueue.isEmpty()) {
                            if (mListener != null) {
                                mListener.onSuccess();
                            }
                        } else {
                            startSendFile(taskQueue.remove());
                        }
                    }

                }

                @Override
                public void onFailure(int errorDesc, String errorCode, String failedPath) {
                    // Code 2 resends the same file, passing 2 as the file type and failedPath as
                    // the remote path, for as long as 2 keeps coming back.
                    if (errorDesc == 2) {
                        sendFileToRobot(errorDesc, failedPath, fileName);
                    } else {

                        // Any other failure ends the batch; the remaining files stay queued and
                        // are not sent.
                        if (mListener != null) {
                            mListener.onFailed(failedPath, errorDesc, errorCode);
                        }
                    }

                }

                @Override
                public void updateProgress(float percent, String touch_path) {
                    LogMgr.d("updateProgress-->" + percent);
                    if (mListener != null) {
                        // percent covers the current file only; taskIndex tells which file it is.
                        mListener.onProgress(taskCount, taskIndex, percent);
                    }
                }

            });
        }
    }
}
