/*
 * Task that TaskManager runs for STM8 updating. When ActivityConfigs.isUpdateStm8 is true, it
 * starts Stm8Update's version check, and that flow ends the task. Otherwise it ends the task at
 * once and logs the flag's value.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm8;

import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.LogMgr;

public class Stm8UpdateTask extends Task {

    public Stm8UpdateTask(TaskEnum taskEnum) {
        setTaskType(taskEnum);
    }

    @Override
    public void startTask() {
        if(ActivityConfigs.isUpdateStm8!=true) {
            TaskManager.getTaskManager().endTask();
            LogMgr.d("--同步-同步Stm8功能关闭-->"+ActivityConfigs.isUpdateStm8);
        }else {
            Stm8Update.getInstance().getStm8Info();
        }

    }

}
