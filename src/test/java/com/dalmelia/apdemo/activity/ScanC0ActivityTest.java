/*
 * Exercises ScanC0Activity, the set-up screen opened by ScanQRAsyncTask.startScan or
 * DalmeliaConnector.sendFile2BrainD, by checking which fragment its fragment field holds and what
 * its views show. Each test sets the Wi-Fi the library sees and may start a RobotStandIn at an
 * address. It then waits on list contents, view visibility, fragment class or messages the robot
 * reports. Timers are moved forward with elapse, and the main looper is idled where screen updates
 * are posted. Conditions that depend on network replies are polled with waitFor.
 */
package com.dalmelia.apdemo.activity;

import static com.dalmelia.apdemo.SetUpScreens.ROBOT;
import static com.dalmelia.apdemo.SetUpScreens.app;
import static com.dalmelia.apdemo.SetUpScreens.bound;
import static com.dalmelia.apdemo.SetUpScreens.elapse;
import static com.dalmelia.apdemo.SetUpScreens.id;
import static com.dalmelia.apdemo.SetUpScreens.library;
import static com.dalmelia.apdemo.SetUpScreens.open;
import static com.dalmelia.apdemo.SetUpScreens.robot;
import static com.dalmelia.apdemo.SetUpScreens.robotGot;
import static com.dalmelia.apdemo.SetUpScreens.text;
import static com.dalmelia.apdemo.SetUpScreens.texts;
import static com.dalmelia.apdemo.SetUpScreens.view;
import static com.dalmelia.apdemo.SetUpScreens.waitFor;
import static com.dalmelia.apdemo.SetUpScreens.wifi;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalmelia.apdemo.SetUpScreens;
import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.braind.adapters.CollocatePagerAdapter;
import com.dalmelia.apdemo.braind.fragments.AddRobotConfirmFragment;
import com.dalmelia.apdemo.braind.fragments.AddRobotConfirmHotspotFragment;
import com.dalmelia.apdemo.braind.fragments.AddRobotInputWifiInfoFragment;
import com.dalmelia.apdemo.braind.fragments.AddRobotUdpUpdatingFragment;
import com.dalmelia.apdemo.braind.fragments.AddRobotUpdatingFragment;
import com.dalmelia.apdemo.braind.fragments.ScanResultFragment;
import com.dalmelia.apdemo.braind.fragments.UpgrageRobotSuccessFragment;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;


import standin.RobotStandIn;

/** The Brain-D set-up screen (ScanC0Activity) as ScanQRAsyncTask.startScan opens it. */
@RunWith(RobolectricTestRunner.class)
public class ScanC0ActivityTest {

    private RobotStandIn robot;

    @After
    public void tearDown() {
        SetUpScreens.closeAll(robot);
    }

    /** The robots that answer are listed with name, address and icon; ticking one flashes it; connect closes the screen. */
    @Test
    public void findTickAndConnectBrainDRobot() throws Exception {
        robot = robot(ROBOT, 8);
        wifi("Office", "127.0.0.5");
        library(8).startScan(1, "1.0.0", null);
        final ScanC0Activity screen = open(ScanC0Activity.class);
        assertNotNull("startScan opens ScanC0Activity", screen);
        // With Wi-Fi present and a plain scan, the screen opens on the results fragment; the
        // hotspot and no-Wi-Fi tests show other fragments chosen.
        assertTrue(screen.fragment instanceof ScanResultFragment);

        final ListView list = (ListView) view(screen, "scan_6_collocate_result_listView");
        // The adapter fills from network answers, so its count is polled; one robot was started,
        // so exactly one row is expected.
        assertTrue("the robot answers the search", waitFor(5000, () -> list.getAdapter().getCount() == 1));
        // Under Robolectric a ListView has no child views until populateItems lays them out;
        // without this call getChildAt(0) would be null.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("Robot C0", text(row, "id_robot_name"));
        assertEquals("IP: " + ROBOT, text(row, "id_robot_ip"));
        ImageView icon = (ImageView) row.findViewById(id("id_list_icon"));
        // The icon is compared by the resource id its drawable was created from, looked up by
        // name, because the drawable objects themselves differ.
        assertEquals(app().getResources().getIdentifier("scan_6_c0_icon", "drawable", app().getPackageName()),
                shadowOf(icon.getDrawable()).getCreatedFromResId());

        CheckBox box = (CheckBox) row.findViewById(id("id_robot_checkbox"));
        assertTrue("the robot last connected stays ticked when its row is bound again", box.isChecked());
        // The first click unticks and the second ticks again, and ticking is what makes the
        // library send the command the robot logs as 0x00/0x06.
        box.performClick();
        box.performClick();
        assertTrue("the ticked robot is told to flash", robotGot(robot, "0x00/0x06", 3000));

        row.findViewById(id("id_btn_connect")).performClick();
        // Connecting runs over the network, so the close is polled; afterwards the TCP keep-alive
        // is on and GlobalConfig.ROBOT_IP holds the chosen robot's address.
        assertTrue("connected, the screen closes", waitFor(10000, screen::isFinishing));
        assertTrue(TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());
        assertEquals(ROBOT, GlobalConfig.ROBOT_IP);
    }

    /** No robot answers: after the ten probes the not-found view and the prompt show; the prompt comes back 10 s after a touch. */
    @Test
    public void noRobotAnswersShowsNotFoundPrompt() throws Exception {
        // No robot is created in this test, so every probe broadcast to this address goes
        // unanswered.
        GlobalConfig.BROADCAST_IP = ROBOT; // nothing listens there
        wifi("Office", "127.0.0.5");
        library(8).startScan(1, "1.0.0", null);
        ScanC0Activity screen = open(ScanC0Activity.class);
        // Moving time forward 11 seconds carries the search past its end, so its failure path
        // runs.
        elapse(11);

        assertEquals(View.VISIBLE, view(screen, "scan_6_collocate_result_not_find_robot_layout").getVisibility());
        assertEquals("No robot found", text(screen.getWindow().getDecorView(), "text_6_find_robot_text"));
        View prompt = view(screen, "scan_6_collocate_result_custom_view");
        assertEquals(View.VISIBLE, prompt.getVisibility());

        // A real ACTION_DOWN at the current uptime goes through the activity's dispatch, and the
        // main looper is idled so any work the touch posts runs before the visibility check.
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, prompt.getVisibility());
        // Ten more seconds bring the prompt back, and its text then mentions the green light.
        elapse(10);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertTrue(texts(prompt).contains("green light"));
    }

    /**
     * A K-series robot through its own hotspot. The first attempt finds no robot and ends in the prompt; the
     * second, with the robot there, connects (it sent nothing before IS_CONNECT_AGAIN was set back) and the screen
     * remembers the hotspot connection.
     */
    @Test
    public void hotspotFirstAndSecondAttempt() throws Exception {
        wifi("Dalmelia_K2_0001", "127.0.1.5"); // the robot hotspot; its gateway 127.0.1.1 is the robot
        library(RobotEnum.K2_T.getValue()).startScan(1, "1.0.0", null);
        ScanC0Activity first = open(ScanC0Activity.class);
        assertTrue(first.fragment instanceof AddRobotConfirmHotspotFragment);
        // On the robot's hotspot, the screen opens on AddRobotConfirmHotspotFragment with a
        // visible start button instead of a search list.
        View connect = view(first, "scan_6_start_connect");
        assertEquals(View.VISIBLE, connect.getVisibility());
        connect.performClick();
        // With nothing at the gateway, 18 seconds let the attempt fail; the screen finishes and a
        // DialogActivity shows the connection-failed message.
        elapse(18);
        assertTrue("no answer: the screen closes", first.isFinishing());
        DialogActivity prompt = open(DialogActivity.class);
        assertEquals("Connection failed. Please check the robot and try again.",
                text(prompt.getWindow().getDecorView(), "tv_confirm_content"));

        // The robot now runs at the gateway address, and the same library call is repeated, so a
        // fresh ScanC0Activity opens.
        robot = robot("127.0.1.1", RobotEnum.K2_T.getValue());
        library(RobotEnum.K2_T.getValue()).startScan(1, "1.0.0", null);
        final ScanC0Activity second = open(ScanC0Activity.class);
        assertTrue(bound(second));
        view(second, "scan_6_start_connect").performClick();
        assertTrue("the robot is asked", robotGot(robot, "discovery/reconnect (brain D)", 5000));
        assertTrue("connected, the screen closes", waitFor(10000, second::isFinishing));
        assertEquals("127.0.1.1", GlobalConfig.ROBOT_IP);
        // The is_connect_hotspot preference records that the link was made through the hotspot;
        // false is the default returned when the key is absent.
        assertTrue(SharedPreferencesUtils.getBoolean(app(), "is_connect_hotspot", false));
    }

    /**
     * ESP-Touch. From the list, add a robot: the guide, then the Wi-Fi's name (filled in) and password; the
     * robot answers the provisioning and the list comes back with that robot ticked.
     */
    @Test
    public void espTouchProvisioning() throws Exception {
        robot = robot(ROBOT, 8);
        wifi("HomeNet", "127.0.0.5");
        library(8).startScan(1, "1.0.0", null);
        final ScanC0Activity screen = open(ScanC0Activity.class);
        // The add-robot button is clicked twice: the first click shows the AddRobotConfirmFragment
        // guide and the second moves on to the Wi-Fi input page. Each wait requires isResumed so
        // that the next view lookup finds the new fragment's views.
        view(screen, "scan_6_collocate_result_add_robot").performClick();
        assertTrue(waitFor(2000, () -> screen.fragment instanceof AddRobotConfirmFragment && screen.fragment.isResumed()));
        view(screen, "scan_6_collocate_result_add_robot").performClick();
        assertTrue(waitFor(2000, () -> screen.fragment instanceof AddRobotInputWifiInfoFragment && screen.fragment.isResumed()));
        // The Wi-Fi name field is prefilled from the SSID given to wifi above.
        assertEquals("HomeNet", text(screen.getWindow().getDecorView(), "scan_6_input_wifi_name"));
        ((EditText) view(screen, "scan_6_input_wifi_psw")).setText("homepass");
        view(screen, "scan_6_input_wifi_btn_next").performClick();

        // The robot reports the SSID and password it received through ESP-Touch, after which the
        // screen returns to the results list.
        assertTrue(robotGot(robot, "esptouch ssid \"HomeNet\" password \"homepass\"", 5000));
        assertTrue("back to the list", waitFor(8000, () -> screen.fragment instanceof ScanResultFragment));
        final ListView list = (ListView) view(screen, "scan_6_collocate_result_listView");
        assertTrue(waitFor(5000, () -> list.getAdapter().getCount() == 1));
        shadowOf(list).populateItems();
        // Ticked here means the row for the provisioned robot is bound with its checkbox already
        // set.
        assertTrue("the provisioned robot is ticked",
                ((CheckBox) list.getChildAt(0).findViewById(id("id_robot_checkbox"))).isChecked());
    }

    /** Without Wi-Fi the screen opens on the Wi-Fi settings page, whatever was asked. */
    @Test
    public void noWifiShowsWifiSettingsPage() throws Exception {
        // Calling wifi with nulls means no connection; startScan is still called with the same
        // arguments as in the other tests.
        wifi(null, null);
        library(8).startScan(1, "1.0.0", null);
        ScanC0Activity screen = open(ScanC0Activity.class);
        assertTrue(screen.fragment instanceof AddRobotConfirmFragment);
        ViewPager pages = (ViewPager) view(screen, "scan_6_collocate_viewPage");
        // The pager holds a single page, and its title in CollocatePagerAdapter's list is the
        // Wi-Fi settings message.
        assertEquals(1, pages.getAdapter().getCount());
        assertEquals("Wi-Fi settings", ((CollocatePagerAdapter) pages.getAdapter())
                .getCollocateWifis().get(0).getTitleMessage());
    }

    /**
     * Firmware for a connected Brain-D robot, sent through the library's public call: with an older STM32 the
     * progress page goes over TCP (1011), with a newer one over UDP (1015); each ends on the success page and the
     * robot holds the bytes.
     */
    @Test
    public void firmwareUpdateProgress() throws Exception {
        robot = RobotStandIn.start(ROBOT, new RobotStandIn.Options().type(8).stm32Version("4.8.1.18"));
        GlobalConfig.BROADCAST_IP = ROBOT;
        wifi("Office", "127.0.0.5");
        // The connector is initialized, the robot address set and a service built and created
        // directly, so a heartbeat can start the link without an activity.
        DalmeliaConnector.initialize(app());
        library(8).setRobotIP(ROBOT);
        Robolectric.buildService(DalmeliaService.class).create().get()
                .sendHeartBeatMessage(new RobotBean(ROBOT, 0, "0.0.0.0", "C0", 8));
        assertTrue("link up", waitFor(8000, () -> "04.08.01.18".equals(GlobalConfig.STM32_VERSION)));
        File firmware = File.createTempFile("stm32", ".bin");
        // 3000 bytes from a Random seeded with 7 give the same firmware on every run, and the
        // array is kept to compare with what the robot received.
        byte[] bytes = new byte[3000];
        new Random(7).nextBytes(bytes);
        Files.write(firmware.toPath(), bytes);

        // sendFile2BrainD opens ScanC0Activity itself; with the older version the screen holds
        // AddRobotUpdatingFragment until the send ends on UpgrageRobotSuccessFragment.
        DalmeliaConnector.getConnector().sendFile2BrainD(10, 3, firmware.getPath(), "stm32.bin");
        final ScanC0Activity tcp = open(ScanC0Activity.class);
        assertTrue(tcp.fragment instanceof AddRobotUpdatingFragment);
        assertTrue("over TCP to the success page", waitFor(15000, () -> tcp.fragment instanceof UpgrageRobotSuccessFragment));
        assertArrayEquals(bytes, robot.waitForFile("stm32.bin", 2000));

        // The robot's new version reaches the library only through the link, so the test waits for
        // the new value before sending again.
        robot.setStm32Version("4.8.1.20");
        assertTrue(waitFor(8000, () -> "04.08.01.20".equals(GlobalConfig.STM32_VERSION)));
        DalmeliaConnector.getConnector().sendFile2BrainD(10, 3, firmware.getPath(), "stm32.bin");
        final ScanC0Activity udp = open(ScanC0Activity.class);
        // The same call now opens AddRobotUdpUpdatingFragment, and the robot's log records the
        // transfer as via udp.
        assertTrue(udp.fragment instanceof AddRobotUdpUpdatingFragment);
        assertTrue("over UDP to the success page", waitFor(20000, () -> udp.fragment instanceof UpgrageRobotSuccessFragment));
        assertTrue(robot.lines().stream().anyMatch(l -> l.contains("via udp")));
    }
}
