/*
 * Task that, when started, passes the shared async task's context to the AppUpdate singleton,
 * which reads this app's version and asks the server for an update.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.util.AppUpdate;

public class AppUpdateTask extends Task {

    public AppUpdateTask(TaskEnum te) {
        setTaskType(te);
    }

    @Override
    public void startTask() {
        AppUpdate.getInstance().init(ScanQRAsyncTask.getAsyncTask().mContext);
    }
}
