/*
 * Registers a TCP listener that runs when the connection calls addUpdateTask. It queues a fresh
 * STM32 update task and a server file sync task on the given TaskManager and starts them. A
 * running APP_UPDATE task is kept and the new tasks are appended after it; in every other case,
 * the queue is cleared first.
 */
package com.dalmelia.apdemo.updateAndSyncFile.utils;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;

public class TaskUtils {

    /**
     * 业务处理：添加task
     */
    public static void AddTask(final TaskManager taskManager) {
        // The global STM32 version is reset to this fixed string on every call, before the
        // listener is registered.
        GlobalConfig.STM32_VERSION = "255.255.255.255";
        TCPAsyncTask.getAsyncTask().setUpdateListening(new TCPAsyncTask.UpdateListening() {
            @Override
            public void addUpdateTask() {
                LogMgr.d("连接成功开始添加任务栈");

                if (taskManager.getCurrentTask() != null) {

                    TaskEnum taskType = taskManager.getCurrentTask().getTaskType();
                    // When a current task exists but reports no type, nothing is added or started.
                    if (taskType != null) {

                        // Adding without clearing leaves the running app update in place.
                        if (taskType.equals(TaskEnum.APP_UPDATE)) {// App更新的时候不能中断

                            taskManager.addTask(UasServiceUtils.getAddTask());
                            taskManager.startDoTask();
                        } else {

                            // 清空所有的task
                            taskManager.clearTask();
                            // 添加指定task
                            taskManager.addTask(UasServiceUtils.getAddTask());
                            // 启动执行task任务
                            taskManager.startDoTask();
                        }

                    }
                } else {

                    // 清空所有的task
                    taskManager.clearTask();
                    // 添加指定task
                    taskManager.addTask(UasServiceUtils.getAddTask());
                    // 启动执行task任务
                    taskManager.startDoTask();
                }
            }
        });
    }

}
