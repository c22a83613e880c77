package com.dalmelia.apdemo.updateAndSyncFile;

import static org.junit.Assert.assertTrue;

import com.dalmelia.apdemo.qt.QTInterface;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.utils.UasServiceUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import standin.RobotStandIn;

/** A task whose server answers "no update", an error, or nothing at all ends, and the next queued task runs. */
@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest extends UpdateCase {

    @Test
    public void tasksEndOnNoUpdateOnServerErrorAndUnreachableServerAndTheQueueGoesOn() throws Exception {
        startApp();
        connectRobot(new RobotStandIn.Options().type(8).stm32Version("3.9.0.0").jsonVersion(1), 8);
        assertTrue(waitUntil(() -> printed().contains("firmware C0 03.09.00.00: no update"), 15000));
        assertTrue(waitUntil(() -> printed().contains("sync version c0 en 1: unknown"), 10000)); // ran after the STM32 task
        assertTrue(waitUntil(this::queueDone, 5000));

        http.stop();
        final AtomicInteger asked = new AtomicInteger();
        HttpServer failing = whenFree(() -> HttpServer.create(new InetSocketAddress("127.0.0.1", 81), 0));
        failing.createContext("/", ex -> {
            asked.incrementAndGet();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        failing.start();
        try {
            runAppUpdateThenTheRobotTasks();
            assertTrue(waitUntil(() -> asked.get() >= 3 && queueDone(), 10000)); // app, firmware, sync: each answered 500
        } finally {
            failing.stop(0);
        }

        robot.setStm32Version("4.8.1.20"); // firmware the app updates itself over UDP: no firmware or sync request
        assertTrue(waitUntil(() -> "04.08.01.20".equals(GlobalConfig.STM32_VERSION), 5000));
        runAppUpdateThenTheRobotTasks(); // now nothing listens on port 81
        assertTrue(waitUntil(this::queueDone, 10000));
    }

    /** As the Qt app asks for an app update, with the robot tasks (as the update service adds them) queued behind it. */
    private void runAppUpdateThenTheRobotTasks() {
        QTInterface.AppUpdate();
        TaskManager.getTaskManager().addTask(UasServiceUtils.getAddTask());
    }

    private boolean queueDone() {
        TaskManager tm = TaskManager.getTaskManager();
        return tm.getCurrentTask() == null && tm.getTaskQueue().isEmpty();
    }
}
