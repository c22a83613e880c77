/*
 * Drives DialogActivity through its four dialog types in one sequence against a running library
 * set-up. Type 1 shows a connecting message and closes on the kill broadcast. Type 2 takes a
 * router password and hands off to the service. Type 3 shows a prompt whose OK button turns off
 * automatic reconnect. Type 4 is the question startScan asks while a robot link is up. The steps
 * share one robot, one Wi-Fi setting and one ScanQRAsyncTask, so their order matters: the link
 * must be up before startScan is called.
 */
package com.dalmelia.apdemo.activity;

import static com.dalmelia.apdemo.SetUpScreens.ROBOT;
import static com.dalmelia.apdemo.SetUpScreens.app;
import static com.dalmelia.apdemo.SetUpScreens.bound;
import static com.dalmelia.apdemo.SetUpScreens.library;
import static com.dalmelia.apdemo.SetUpScreens.open;
import static com.dalmelia.apdemo.SetUpScreens.robot;
import static com.dalmelia.apdemo.SetUpScreens.robotGot;
import static com.dalmelia.apdemo.SetUpScreens.text;
import static com.dalmelia.apdemo.SetUpScreens.texts;
import static com.dalmelia.apdemo.SetUpScreens.view;
import static com.dalmelia.apdemo.SetUpScreens.waitFor;
import static com.dalmelia.apdemo.SetUpScreens.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dalmelia.apdemo.SetUpScreens;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.GlobalConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RobotStandIn;

/** DialogActivity, the library's dialog screen, types 1-4 as the library opens them. */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    /**
     * Created by the test and handed to SetUpScreens.closeAll in tearDown; it stays null in any
     * test that never creates one.
     */
    private RobotStandIn robot;

    @After
    public void tearDown() {
        SetUpScreens.closeAll(robot);
    }

    private static DialogActivity show(Intent intent) {
        return SetUpScreens.show(DialogActivity.class, intent);
    }

    /**
     * The dialog type is chosen only by the int extra "type", so this builds the bare intent and
     * callers chain any other extras, such as wifiName or message.
     */
    private static Intent dialog(int type) {
        return new Intent(app(), DialogActivity.class).putExtra("type", type);
    }

    @Test
    public void loadingPasswordPromptAndDisconnect() throws Exception {
        robot = robot(ROBOT, 8);
        wifi("Office", "127.0.0.5");
        ScanQRAsyncTask task = library(8);

        // 1: loading, closed by the library's kill broadcast
        DialogActivity loading = show(dialog(1));
        assertTrue(texts(loading.getWindow().getDecorView()).contains("Connecting"));
        // The broadcast carries no extras; the loading dialog must finish on the action alone.
        ActivityUtils.sendBroadCast(app(), ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY, null);
        assertTrue(loading.isFinishing());

        // 2: the router's password; Next hands it to the service, which shows the loading dialog
        DialogActivity password = show(dialog(2).putExtra("wifiName", "RouterX"));
        assertEquals("RouterX", text(password.getWindow().getDecorView(), "scan_6_input_wifi_name"));
        assertTrue(bound(password));
        ((EditText) view(password, "scan_6_input_wifi_psw")).setText("secret ");
        view(password, "scan_6_input_wifi_btn_next").performClick();
        assertTrue(ActivityConfigs.isNext);
        assertTrue(password.isFinishing());
        // After Next finishes the password dialog, the next started activity is again a
        // DialogActivity, this time with type 1, the loading dialog.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(1, next.getIntExtra("type", 0));

        // 3: a prompt; OK ends the automatic reconnect
        task.setAutoReconnect(true);
        // Auto reconnect was switched on just above so that the OK click switching it off shows in
        // the isAutoReconnect assertion.
        DialogActivity prompt = show(dialog(3).putExtra("message", "Connection failed"));
        assertEquals("Connection failed", text(prompt.getWindow().getDecorView(), "tv_confirm_content"));
        view(prompt, "btn_confirm").performClick();
        assertFalse(task.isAutoReconnect());
        assertTrue(prompt.isFinishing());

        // 4: startScan while a link is up asks first; yes disconnects
        DalmeliaService.service.sendHeartBeatMessage(new RobotBean(ROBOT, 0, "0.0.0.0", "C0", 8));
        // startScan is called only after the heartbeat index has counted up, so it runs with a
        // link that is up, which is the case this step covers.
        assertTrue("link up", waitFor(8000, () -> GlobalConfig.BRAIND_HEARDBEAT_INDEX > 0));
        task.startScan(1, "1.0.0", null);
        DialogActivity ask = open(DialogActivity.class);
        assertNotNull("startScan asks first", ask);
        assertTrue(bound(ask));
        assertEquals("A robot is connected. Disconnect the current robot?",
                text(ask.getWindow().getDecorView(), "tv_confirm_content"));
        view(ask, "btn_confirm").performClick();
        assertTrue(ask.isFinishing());
        // Confirming makes the library close the TCP link on port 10086, which the robot reports;
        // the keep-alive state then drops and auto reconnect stays off.
        assertTrue("the link is closed", robotGot(robot, "tcp 10086 closed", 3000));
        assertTrue(waitFor(3000, () -> !TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()));
        assertFalse(task.isAutoReconnect());
    }
}
