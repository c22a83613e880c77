/*
 * Runs the background update work as a started service. On creation it queues an app update task
 * and starts the shared TaskManager. It also registers a connection callback with ScanQRAsyncTask.
 * On each keep-alive packet the callback logs device status, refills an empty task queue from
 * UasServiceUtils.getAddTask and starts it. For branD robots it also asks VersionUpdator to check
 * for a media update. On destroy the callback is unregistered, but only if it is still the
 * registered one.
 */
package com.dalmelia.apdemo.updateAndSyncFile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.VersionUpdator;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.Task;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.AppUpdateTask;
import com.dalmelia.apdemo.updateAndSyncFile.utils.UasServiceUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

import java.util.Queue;

/**
 * 升级服务
 */
public class UasService extends Service {
    /**
     * This is the process-wide TaskManager singleton, so it holds tasks queued by any other caller
     * as well.
     */
    TaskManager taskManager = null;
    private VersionUpdator versionUpdator;
    private ConnectStateChangeCallback mQRCallBack;
    /**
     * Controls the brainD media update check in onKeepLive. It starts out true.
     */
    boolean isCheckBrainDUpdate = true;

    @Override
    public void onCreate() {
        super.onCreate();
        versionUpdator = VersionUpdator.getInstance(this);
        taskManager = TaskManager.getTaskManager();
        // The app update task is queued before startDoTask, so it runs first. If the service is
        // created again while a task of that type is current or queued, addTask drops the new one.
        taskManager.addTask(new AppUpdateTask(TaskEnum.APP_UPDATE));
        taskManager.startDoTask();
        mQRCallBack = new ConnectStateChangeCallback() {
            @Override
            public void onStartConnect() {
                LogMgr.d("QRCallBack onStartConnect  ");

            }

            @Override
            public void onSuccess(int i, String s) {
                LogMgr.d("QRCallBack onSuccess:type:" + i + "  string:" + s);
                LogMgr.e("stm32版本号：" + GlobalConfig.STM32_VERSION);

            }

            @Override
            public void onFailure(int i, String s) {
                LogMgr.d("QRCallBack onFailure:type:" + i + "  string:" + s);

            }

            @Override
            public void onKeepLive(byte[] bytes) {
                // The log line reads bytes.length, so it assumes the keep-alive packet is not
                // null.
                LogMgr.e("返回数据：" + Utils.bytesToString(bytes, bytes.length));
                LogMgr.e("编程状态：" + TCPAsyncTask.getAsyncTask().getProgrammeRun(bytes));
                LogMgr.e("brain版本号1：" + GlobalConfig.BRAIN_VERSION);
                LogMgr.e("stm32版本号：" + GlobalConfig.STM32_VERSION);
                LogMgr.e("stm32语言：" + GlobalConfig.BRAIN_D_LANGUAGE);
                LogMgr.e("电机保护状态：" + TCPAsyncTask.getAsyncTask().getMotorProtectionState(bytes));

                Queue<Task> taskQueue = taskManager.getTaskQueue();
                // The queue is refilled only when it is empty. startDoTask then does nothing if an
                // earlier task is still marked as current.
                if (taskQueue == null || taskQueue.size() <= 0) {
                    taskManager.addTask(UasServiceUtils.getAddTask());
                    taskManager.startDoTask();
                } else {
                    Task task = taskQueue.peek();
                    if (task instanceof AppUpdateTask) {
                    }
                }
                //检测braindmedia版本升级
                int ConnectRobotType = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
                boolean isBranDRobot = RobotClass.isBranDRobot(ConnectRobotType);
                // The check repeats on every keep-alive while the flag is set, each time passing
                // the latest STM32_VERSION.
                if (isCheckBrainDUpdate && isBranDRobot) {
                    versionUpdator.checkBrianDUpdate(ConnectRobotType, GlobalConfig.STM32_VERSION);
                }
            }

            @Override
            public void onDiscontinue(int i) {

            }
        };
        // The callback is registered last, after the task queue is already running.
        ScanQRAsyncTask.setScanQRCallBack(mQRCallBack);

    }

    @Override
    public void onDestroy() {
        // The identity comparison means a callback that another component registered later is not
        // cleared.
        if (ScanQRAsyncTask.back == mQRCallBack) {
            ScanQRAsyncTask.back = null;
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is only used when started.
        return null;
    }


}
