package com.dratafen.CRobotgplay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.util.GlobalConfig;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import standin.RobotStandIn;

/**
 * What the Unity-call tests share: the robot stand-in on 127.0.0.2 (GlobalConfig.BROADCAST_IP points at it), the
 * app started from its launcher with the permissions granted, Unity's handle on the bridge (MainActivity's static
 * unityWrapperHandler, reached by reflection as Unity's JNI reaches it) and the lines the Unity stand-in prints.
 */
abstract class UnityRobotSession extends RunningApp {
    static final String ROBOT_IP = System.getProperty("robot.ip", "127.0.0.2");
    static final String GAME_OBJECT = "RobotManager";

    RobotStandIn robot;
    ActivityController<MainActivity> main;
    UnityWrapperHandler unity;

    /** The robot's state for this test class. */
    RobotStandIn.Options robotOptions() {
        return new RobotStandIn.Options();
    }

    @Before
    public void startAppAndRobot() throws Exception {
        endRobotService();
        robot = RobotStandIn.start(ROBOT_IP, robotOptions());
        GlobalConfig.BROADCAST_IP = ROBOT_IP;
        ScanQRAsyncTask.getAsyncTask().isFirstHeartBeat = true; // as in a fresh process
        TaskManager.getTaskManager().clearTask();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        PermissionActivity launcher = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        Field f = MainActivity.class.getDeclaredField("unityWrapperHandler");
        f.setAccessible(true);
        unity = (UnityWrapperHandler) f.get(null);
        unity.Unity2Platform_InitScanLib(GAME_OBJECT);
        idle(100);
    }

    @After
    public void closeLinkAndRobot() throws Exception {
        try {
            if (unity != null) {
                unity.Unity2Platform_CloseRTSP();
                unity.Unity2Platform_DisConnect();
                waitUntil(() -> !TCPAsyncTask.getAsyncTask().getKeepLiveConnetState(), 5000);
                idle(500); // the disconnect reaches the app's listeners before the next test
            }
            endRobotService();
        } finally {
            if (robot != null) {
                robot.stop();
            }
        }
    }

    /**
     * The app's process ends with its test: the robot service goes (its receivers and UDP listener with it), so the
     * next start binds a new one on its own application, as a fresh process does.
     */
    static void endRobotService() throws Exception {
        DalmeliaService service = DalmeliaService.service;
        if (service != null) {
            Field listener = DalmeliaService.class.getDeclaredField("resultCallback");
            listener.setAccessible(true);
            UDPAsyncTask.getAsyncTask().removeUDPResultCallback((UDPAsyncTask.UDPResultCallback) listener.get(service));
            service.onDestroy();
            DalmeliaService.service = null;
        }
        Field init = ScanQRAsyncTask.class.getDeclaredField("isInitAsyncTask");
        init.setAccessible(true);
        init.set(null, true);
        GlobalConfig.BRAIND_HEARDBEAT_INDEX = 0;
    }

    /** A robot saved from an earlier run, as the app stores it; Unity then reconnects on coming to the front. */
    void connectSavedRobot(int robotType) throws Exception {
        unity.Unity2Platform_SetRobotType("" + robotType);
        ScanQRAsyncTask.getAsyncTask().setRobotIP(ROBOT_IP);
        unity.Unity2Platform_ScanLibEnterForward("");
        expectUnity("Platform2Unity_OnConnectResultCB Connect", 15000);
    }

    /** Waits for Unity to get method with text (as its stand-in prints it); fails after timeoutMs. */
    void expectUnity(String methodAndText, long timeoutMs) throws Exception {
        final String line = "UnitySendMessage " + GAME_OBJECT + " " + methodAndText;
        if (!waitUntil(() -> printed().contains(line), timeoutMs)) {
            throw new AssertionError("Unity did not get: " + methodAndText);
        }
    }

    void expectRobot(String part, long timeoutMs) throws Exception {
        if (!waitUntil(() -> robot.lines().toString().contains(part), timeoutMs)) {
            throw new AssertionError("the robot did not get: " + part);
        }
    }
}
