/*
 * A task that decides whether to offer a sync of media files already on the device. startTask
 * checks the network and only goes on when the check reports false. syncLocalMediaFiles reads the
 * robot type, media version and robot version from the ScanQRAsyncTask singleton and applies
 * several gates. syncLocalMediaFile then checks the upgrade dialog, the folder and its files.
 * Every path either calls endTask on the shared TaskManager or shows the sync fragment.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.VersionUpdator;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.DownLoadPath;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.ServiceCtrl;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.util.FileUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.WIFIUtil;

import java.io.File;
import java.util.List;

public class LocalFileSyncTask extends Task {
    public LocalFileSyncTask(TaskEnum taskEnum){
            setTaskType(taskEnum);
    }

    @Override
    public void startTask() {
        // The Comparable acts as a callback for the network check result: false runs the local
        // sync, true ends the task at once.
        WIFIUtil.isNetWorkAvailableOfGet(new Comparable<Boolean>() {
            @Override
            public int compareTo(@NonNull Boolean booleanIpAdress) {
                if(!booleanIpAdress){
                    syncLocalMediaFiles();
                }else{
                    TaskManager.getTaskManager().endTask();
                }
                return 0;
            }
        });
    }

    private void syncLocalMediaFiles() {
        Context mContext = ScanQRAsyncTask.getAsyncTask().mContext;
        String robotName = RobotEnum.getRobotType(ScanQRAsyncTask.getAsyncTask().getConnectedRobotType()).getName();
        String jsonVersion = ScanQRAsyncTask.getAsyncTask().getBrainDMediaVersion(mContext);
        String IIRversion = ScanQRAsyncTask.getAsyncTask().getConnectedBrainDVersion();
        String name = null;
        // A null media version leaves name null, so the robot check below ends the task unless an
        // earlier gate already did.
        if (jsonVersion != null) {
            String lang = ServiceCtrl.getLang(mContext);
            // 版本为 0 时按版本 1 的目录处理
            String version = jsonVersion;
            // parseInt throws NumberFormatException for non-numeric text. Version 0 is named as
            // version 1, so robot "Abc", lang "EN" and jsonVersion "0" give the name "abc_en_1".
            if (Integer.parseInt(jsonVersion) == 0) {
                version = "1";
            }
            name = (robotName + "_" + lang + "_" + version).toLowerCase();
            DownLoadPath.setJsonFileName(mContext, robotName.toLowerCase(), lang.toLowerCase(), version);
            // Version 1 or higher ends the task here, so only version 0 or below reaches the later
            // checks.
            if (Integer.parseInt(jsonVersion) >= 1) {
                LogMgr.d("同步本地同步不执行" + robotName);
                TaskManager.getTaskManager().endTask();
                return;
            }
        }
        if(!ServiceCtrl.isSupportRotbot(robotName)){
            LogMgr.d("同步功能不支持该机器" + robotName);
            TaskManager.getTaskManager().endTask();
            return;
        }
        if(!ServiceCtrl.isNeedGetService(robotName,IIRversion)){
            LogMgr.d("同步功能 当前机器人版本无法同步"+IIRversion);
            TaskManager.getTaskManager().endTask();
            return;
        }
        // Only the robot type matching robotArray[3], compared in upper case, with a built name
        // goes on to the folder check.
        if(robotName.toUpperCase().equals(ServiceCtrl.robotArray[3]) && name != null){
            syncLocalMediaFile(mContext,name);
        }else{
            TaskManager.getTaskManager().endTask();
        }
    }


    /**
     * Every gate that fails calls endTask; only the final step shows the sync fragment instead.
     */
    public void syncLocalMediaFile(Context context,String rootName) {

        // 如果升级正在进行 弹出提示窗口禁止乱动
        if (VersionUpdator.getInstance(context).isStm32UpdateDialogShowing()) {
            TaskManager.getTaskManager().endTask();
            return;
        }

        // The folder path is FILE_SYNC followed directly by the name, for example FILE_SYNC +
        // "abc_en_1".
        String rootPath =  PathUtils.FILE_SYNC + rootName;
        // 本地同步目录不存在则不处理
        if (!new File(rootPath).exists()) {
            TaskManager.getTaskManager().endTask();
            return;
        }

        List<File> fileList = FileUtils.getFileList(rootPath);
        // A null or empty file list counts as nothing to sync.
        if (null == fileList || fileList.isEmpty()) {
            TaskManager.getTaskManager().endTask();
            return;
        }

       // This is the only path here that does not call endTask.
       ServiceCtrl.showDefaultSyncFragment(context,rootPath);

    }

}
