/*
 * Asks the server for an STM8 firmware by POST, downloads it into STM8_UPGRADE and, while the
 * robot link is live, opens the STM8 send dialog. It runs as one TaskManager task started from
 * Stm8UpdateTask. When the flow stops early it calls endTask, and after the dialog opens, the task
 * is left for that page to end. It works like Stm32Update but has no app-side update check and
 * passes a fresh context to DownLoadTask.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm8;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.download.DownLoadTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.interfaced.DownloadEventCallback;
import com.dalmelia.apdemo.updateAndSyncFile.ApiUtils.ApiConstantPath;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.DialogFragmentUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.example.mylibrary.utils.OkHttpStopCallback;
import com.example.mylibrary.utils.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class Stm8Update {
    /**
     * Taken when the singleton is built and read again before the send dialog opens. Only an
     * Activity context can open the send dialog.
     */
    Context context = ScanQRAsyncTask.getAsyncTask().mContext;
    /**
     * Set by getInstance and kept for the life of the process, so its context and download
     * callback are shared by every check.
     */
    public static Stm8Update stm8Update;

    /**
     * Handles events of the download started in getStm8Info. A failed download, a lost keep-alive
     * link or a context that is not an Activity ends the task, while an opened dialog keeps it
     * open.
     */
    private DownloadEventCallback downloadEventCallback = new DownloadEventCallback() {
        @Override
        public void onStart() {
            LogMgr.d("#### VersionUpdator:DownloadEventCallback : onStart()");
        }

        @Override
        public void onProgress(int progress) {

        }

        @Override
        public void onError(int code) {
            TaskManager.getTaskManager().endTask();
            LogMgr.d("#### VersionUpdator:DownloadEventCallback onError code = " + code);
        }

        @Override
        public void onSuccess(final String savePath) {
            LogMgr.d("#### VersionUpdator:DownloadEventCallback onSuccess() path = " + savePath);
            // Read again so the send dialog opens on the current mContext.
            context = ScanQRAsyncTask.getAsyncTask().mContext;
            if(TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()){
                try {
                    if(context instanceof Activity){
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The bundle gives the dialog page the saved file path and the STM8
                            // action.
                            Bundle mBundle = new Bundle();
                            mBundle.putString("dialog_fragment_data", savePath);
                            mBundle.putInt("dialog_fragment_action", DialogFragmentConstants.FRAGMENT_STM8_UPDATE);
                            DialogFragmentUtils.startActivity(mBundle, context);
                        }
                    });
                } else {
                    TaskManager.getTaskManager().endTask();
                }
            } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                TaskManager.getTaskManager().endTask();
            }
        }
    };

    private Stm8Update() {
    }

    /**
     * Creates the singleton on the first call and returns the same one after that.
     */
    public static Stm8Update getInstance() {
        if (stm8Update == null) {
            stm8Update = new Stm8Update();
        }
        return stm8Update;
    }

    /**
     * Posts the version check. Only code 1 leads to a download, and other codes and failed
     * requests end the task.
     */
    public void getStm8Info() {
        /**
         * 设备名称
         */
        String series = RobotEnum.getRobotType(ScanQRAsyncTask.getAsyncTask().getConnectedRobotType()).getName();
        /**
         * 版本号
         */
        String verName = GlobalConfig.STM8_VERSION;
        // Form fields for the POST: a fixed series value and the current STM8 version.
        Map<String,String> params = new HashMap<String,String>();
        params.put("series","H0_STM8_RGB");
        params.put("verName",verName);
        String update_url = ApiConstantPath.stm8Url;
        OkHttpUtils.getInstance().post(update_url,params, Stm8Info.class,new OkHttpStopCallback<Stm8Info>() {
            @Override
            public void onSuccess(Response response, Stm8Info info) {
                    /**状态码值*/
                int code = info.getCode();
                    // Only code 1 starts the download, and any other value ends the task.
                    if (code == 1) {
                    String downloadUtl = ApiConstantPath.stmFileDownLoadUrl + info.getFileName();
                        LogMgr.d("#### VersionUpdator:CheckeBrainDUpdateFunc downloadUtl = " + downloadUtl);
                        String downloadSavePath = PathUtils.STM8_UPGRADE;
                    // Long.parseLong needs FileCrc to be a decimal number within long range, or it
                    // throws NumberFormatException inside this callback. The context is read fresh
                    // from ScanQRAsyncTask.
                    DownLoadTask task = new DownLoadTask(ScanQRAsyncTask.getAsyncTask().mContext, downloadUtl, info.getFileName(),Long.parseLong(info.getFileCrc()), downloadSavePath);
                        task.setDownloadListener(downloadEventCallback);
                        task.start();
                    } else {
                        TaskManager.getTaskManager().endTask();
                    }
            }

            // Failed requests and error replies run the base handler, then end the task.
            public void onFailure(Request request, Exception e) {
                super.onFailure(request, e);
                TaskManager.getTaskManager().endTask();
            }

            ;

            public void onError(Response response, int errorCode, Exception e) {
                super.onError(response, errorCode, e);
                TaskManager.getTaskManager().endTask();
            }

            ;

        });
    }
}
