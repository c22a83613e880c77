/*
 * Task that TaskManager runs for STM32 updating. When ActivityConfigs.isUpdateStm32 is true, it
 * starts Stm32Update's version check, and that flow ends the task. Otherwise it ends the task at
 * once and logs the flag.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm32;

import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.LogMgr;

public class Stm32UpdateTask extends Task {

    public Stm32UpdateTask(TaskEnum taskEnum) {
        setTaskType(taskEnum);
    }

    @Override
    public void startTask() {
        if(ActivityConfigs.isUpdateStm32!=true) {
            TaskManager.getTaskManager().endTask();
            LogMgr.d("--同步-同步Stm32功能关闭-->"+ActivityConfigs.isUpdateStm32);
        }else {
            Stm32Update.getInstance().getStm32Info();
        }

    }

}
