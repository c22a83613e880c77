/*
 * Builds the task list that the service queues, and starts UasService from an activity.
 */
package com.dalmelia.apdemo.updateAndSyncFile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.service.UasService;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.FileSyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm32.Stm32UpdateTask;

import java.util.LinkedList;

public class UasServiceUtils {
    /**
     * 服务添加的 task
     */
    public static LinkedList<Task> getAddTask() {
        LinkedList<Task> addTask = new LinkedList<>();
        addTask.add(new Stm32UpdateTask(TaskEnum.STM32));// stm32更新
        addTask.add(new FileSyncTask(TaskEnum.SERVER_FILE_SYNC));// 从服务器同步文件
        return addTask;
    }

    // 启动UasService
    public static void startService(Context mContext) {
        // mContext must be an Activity; any other Context makes the cast throw ClassCastException.
        Intent intent = new Intent(mContext, UasService.class);
        ((Activity) mContext).startService(intent);
    }
}
