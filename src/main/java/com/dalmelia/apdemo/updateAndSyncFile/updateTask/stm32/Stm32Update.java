/*
 * Asks the server for an STM32 firmware for the connected robot, downloads it, and opens a dialog
 * page so the user can send it to the robot. It runs as one TaskManager task:
 * Stm32UpdateTask.startTask calls getStm32Info, and when the flow stops early, endTask is called
 * so TaskManager can move on. After a successful download, with a live keep-alive link and an
 * Activity context, the task stays open and the dialog page ends it. The singleton's download
 * callback and its context field are shared by every check made through getInstance.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm32;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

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
import com.dalmelia.apdemo.util.Parse;
import com.dalmelia.apdemo.util.Utils;
import com.example.mylibrary.utils.OkHttpStopCallback;
import com.example.mylibrary.utils.OkHttpUtils;

import okhttp3.Request;
import okhttp3.Response;

public class Stm32Update {
    /**
     * Taken when the singleton is built and read again when the download ends. If it is not an
     * Activity, the finished download never opens the dialog.
     */
    Context context = ScanQRAsyncTask.getAsyncTask().mContext;
    /**
     * Set by getInstance and kept for the life of the process, so the context field below keeps
     * its first value until a download succeeds.
     */
    public static Stm32Update stm32Update;

    /**
     * Gets the events of the DownLoadTask started in getStm32Info. Only onError and onSuccess act,
     * and they decide whether the task ends now or is left for the dialog page.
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
            // A failed download ends the task so TaskManager is not left holding it.
            TaskManager.getTaskManager().endTask();
            LogMgr.d("#### VersionUpdator:DownloadEventCallback onError code = " + code);
        }

        @Override
        public void onSuccess(final String savePath) {
            LogMgr.d("#### VersionUpdator:DownloadEventCallback onSuccess() path = " + savePath);
            // Read again before use, so the dialog opens on the current mContext and not the one
            // seen when the singleton was built.
            context = ScanQRAsyncTask.getAsyncTask().mContext;

            // Checked again after the download. When the app handles the STM32 update for this
            // robot type and version, the file is only saved and the task ends.
            if(Utils.isUpdateStm32ByApp(ScanQRAsyncTask.getAsyncTask().getConnectedRobotType(),GlobalConfig.STM32_VERSION)){
                TaskManager.getTaskManager().endTask();
                return;
            }
            // The dialog is shown only while the keep-alive link to the robot holds. Without it
            // the file stays on disk and the task ends.
            if(TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()){
                try {
                    if(context instanceof Activity){
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The bundle carries the saved path under "dialog_fragment_data" and
                            // the STM32 action, and the task is left open for the dialog page to
                            // end.
                            Bundle mBundle = new Bundle();
                            mBundle.putString("dialog_fragment_data", savePath);
                            mBundle.putInt("dialog_fragment_action", DialogFragmentConstants.FRAGMENT_STM32_UPDATE);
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

    private Stm32Update() {
    }

    /**
     * Creates the singleton on the first call and returns the same one after that. The field
     * initializers read ScanQRAsyncTask's mContext only at that first creation.
     */
    public static Stm32Update getInstance() {
        if (stm32Update == null) {
            stm32Update = new Stm32Update();
        }
        return stm32Update;
    }


    /**
     * Starts the version check. The app-side case, an empty reply, any code other than "1" and a
     * failed request all end the task. Code "1" starts a download whose callback decides the rest.
     */
    public void getStm32Info() {
        /**
         * 设备名称
         */
    	
        String series = RobotEnum.getRobotType(ScanQRAsyncTask.getAsyncTask().getConnectedRobotType()).getName();
        /**
         * 版本号
         */
        String verName = GlobalConfig.STM32_VERSION;
        // Example: series S and version V give stmUrl + "?series=S&verName=V". Both values are
        // appended as they are.
        String update_url = ApiConstantPath.stm32Url
                + "?" + "series=" + series + "&verName=" + verName;
        LogMgr.d("#### VersionUpdator:CheckeBrainDUpdateFunc update_url = " + update_url);
        // When the app handles the STM32 update itself, no request is sent and the task ends.
        if(Utils.isUpdateStm32ByApp(ScanQRAsyncTask.getAsyncTask().getConnectedRobotType(),GlobalConfig.STM32_VERSION)){
            LogMgr.d("####  UpdateStm32ByApp  return");
            TaskManager.getTaskManager().endTask();
            return;
        }
        // GET request. The reply is turned into Stm32Info and passed to onSuccess, while onFailure
        // and onError end the task after the base handling.
        OkHttpUtils.getInstance().get(update_url, Stm32Info.class,new OkHttpStopCallback<Stm32Info>() {
            @Override
            public void onSuccess(Response response, Stm32Info info) {
                if (info != null) {
                    /**获取文件*/
                    String FileName = info.getFileName();
                    /**状态码值*/
                    String code = info.getCode();
                    // CRC parsed from FileCrc by Parse, then handed to DownLoadTask with the file
                    // name and save folder.
                    long crc = Parse.getInstance().parseLong(info.getFileCrc());
                    Log.e("errordata","获取数据请求成功");
                    LogMgr.d("#### VersionUpdator:CheckeBrainDUpdateFunc code = " + code);
                    // "1" is the only code that leads to a download. Any other value, null
                    // included, ends the task.
                    if ("1".equals(code)) {
                        // The file name is appended directly to stmFileDownLoadUrl, and the same
                        // name is used for the file saved under BRAIN_D_UPGRADE.
                        String downloadUtl = ApiConstantPath.stmFileDownLoadUrl+ info.getFileName();
                        LogMgr.d("#### VersionUpdator:CheckeBrainDUpdateFunc downloadUtl = " + downloadUtl);
                        String downloadSavePath = PathUtils.BRAIN_D_UPGRADE;
                        // Uses the context field as it stands now, not a fresh read of mContext.
                        DownLoadTask task = new DownLoadTask(context, downloadUtl, FileName,crc, downloadSavePath);
                        task.setDownloadListener(downloadEventCallback);
                        task.start();
                    } else {
                        TaskManager.getTaskManager().endTask();
                    }
                } else {
                    TaskManager.getTaskManager().endTask();
                }
            }

            // Both failure paths run the base handler first and then end the task.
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
