/*
 * Task that records its TaskEnum type and, when started, asks ServiceUtils for the service JSON
 * info using the context held by the ScanQRAsyncTask singleton.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.ServiceUtils;

public class FileSyncTask extends Task {

    public FileSyncTask(TaskEnum taskEnum){
            setTaskType(taskEnum);
    }

    @Override
    public void startTask() {
        // Depends on the singleton's mContext being set before the task starts.
        ServiceUtils.getServiceJsonInfo(ScanQRAsyncTask.getAsyncTask().mContext);
    }
}
