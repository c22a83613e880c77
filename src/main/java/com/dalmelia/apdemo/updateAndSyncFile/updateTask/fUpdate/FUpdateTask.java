/*
 * Task subtype whose constructor only records its TaskEnum type, and whose startTask does nothing.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fUpdate;

import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;

public class FUpdateTask extends Task {
    public FUpdateTask(TaskEnum taskEnum){
        setTaskType(taskEnum);
    }
    @Override
    public void startTask() {

    }
}
