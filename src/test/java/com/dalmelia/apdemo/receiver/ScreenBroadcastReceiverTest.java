/*
 * Starts a RobotStandIn, points the Wi-Fi state and the library at it, and brings up the TCP link
 * by sending a heartbeat from a Robolectric-built DalmeliaService. It then broadcasts screen off
 * and screen on through the application and checks the keep-alive state and the lines the robot
 * logged. The steps depend on their order: the link must be up before screen off can drop it, and
 * the robot's line count is taken before screen on so only later lines are searched for the
 * reconnect.
 */
package com.dalmelia.apdemo.receiver;

import static com.dalmelia.apdemo.SetUpScreens.ROBOT;
import static com.dalmelia.apdemo.SetUpScreens.app;
import static com.dalmelia.apdemo.SetUpScreens.library;
import static com.dalmelia.apdemo.SetUpScreens.robot;
import static com.dalmelia.apdemo.SetUpScreens.robotGot;
import static com.dalmelia.apdemo.SetUpScreens.waitFor;
import static com.dalmelia.apdemo.SetUpScreens.wifi;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalmelia.apdemo.SetUpScreens;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.GlobalConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.RobotStandIn;

/** The screen going off and on, as DalmeliaService's ScreenBroadcastReceiver hears it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBroadcastReceiverTest {

    /**
     * Assigned inside the test, so tearDown hands SetUpScreens.closeAll whatever robot the test
     * got as far as starting, even when an assertion fails.
     */
    private RobotStandIn robot;

    @After
    public void tearDown() {
        SetUpScreens.closeAll(robot);
    }

    @Test
    public void screenOffDropsTheLinkScreenOnReconnects() throws Exception {
        robot = robot(ROBOT, 8);
        wifi("Office", "127.0.0.5");
        library(8).setRobotIP(ROBOT);
        // The heartbeat carries the robot's address, which starts the TCP link; waitFor then polls
        // up to 8000 ms for the keep-alive state to turn true.
        Robolectric.buildService(DalmeliaService.class).create().get().sendHeartBeatMessage(new RobotBean(ROBOT, 0, "0.0.0.0", "C0", 8));
        assertTrue("link up", waitFor(8000, () -> TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()));

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue("screen off: the robot is told and the link dropped", robotGot(robot, "tcp 10086 closed", 3000));
        assertTrue(robot.lines().stream().anyMatch(l -> l.contains("close (brain D)")));
        assertTrue(waitFor(3000, () -> !TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()));
        // The link is dropped on screen off, yet IS_SCREEN_OFF is expected to stay false
        // afterwards.
        assertFalse(GlobalConfig.IS_SCREEN_OFF);

        // Lines up to this index include the close message, so only lines added after it are
        // checked for the reconnect.
        int before = robot.lines().size();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue("screen on: reconnected", waitFor(8000, () -> TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()));
        assertTrue(robot.lines().subList(before, robot.lines().size()).stream()
                .anyMatch(l -> l.contains("discovery/reconnect (brain D)")));
    }
}
