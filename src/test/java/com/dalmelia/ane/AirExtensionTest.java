/*
 * Exercises the extension's functions the way the AIR runtime calls them: each test calls
 * functions by name through AirHost.call and checks four things. These are the returned string,
 * the "AIR event ..." lines that expectEvent waits for, the intents caught by started(), and what
 * the robot logged. Tests that need the robot link call connect(type) first, which runs
 * InitPadData, ChangeRobot, auto-reconnect and OnResume in that order. The other tests only call
 * InitPadData. The library's singletons and GlobalConfig statics outlive a test, so AirHost resets
 * some of them after each test and some tests reset others themselves.
 */
package com.dalmelia.ane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.util.CallbackConfig;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The 27 functions of the AIR extension, called as the AIR runtime calls them, against the robot and HTTP stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AirExtensionTest extends AirHost {

    /** ChangeRobot may come before InitPadData (no connector yet); InitPadData opens the event gate to AS3. */
    @Test
    public void changeRobotBeforeInitThenInitPadData() throws Exception {
        // The static connector field is cleared by reflection so that ChangeRobot runs as if
        // InitPadData had never been called, even when an earlier test in the same process already
        // created it.
        Field f = DalmeliaConnector.class.getDeclaredField("connector");
        f.setAccessible(true);
        f.set(null, null);
        // The reply echoes the argument after "robotType: ", so type 12 gives "robotType: 12".
        assertEquals("robotType: 12", call("ChangeRobot", 12));
        assertEquals(12, GlobalConfig.BRAIN_TYPE);
        assertFalse(ScanQRAsyncTask.getAsyncTask().isAutoReconnect());
        assertEquals("OK", call("InitPadData"));
        // stopHost sets PLATFORM back to 0, so this value can only come from the InitPadData call
        // just above.
        assertEquals(GlobalConfig.PLATFORM_FLASH, GlobalConfig.PLATFORM);
    }

    /**
     * Each function answers a wrong argument count with its own text instead of throwing, and the
     * texts differ between functions, so each assertion pins one function's wording.
     */
    @Test
    public void missingArgumentsGetTheFunctionsOwnErrorText() throws Exception {
        call("InitPadData");
        assertEquals("error:length0", call("ChangeRobot"));
        assertEquals("arguments num error", call("F2A_CheckeBrainDUpdate"));
        // Two arguments pass the first count check ("arguments num error" is only given for zero),
        // but action 102 needs three, as in checkeBrainDUpdateDownloadPromptAndSend, so the
        // action's own check answers.
        assertEquals("param num error", call("F2A_CheckeBrainDUpdate", 102, "C0"));
        assertEquals("arguments num error", call("F2A_LoadApk", "http://update.example:81/a.apk"));
        assertEquals("arguments num error", call("F2A_GetFireWareFile", 43));
        assertEquals("arguments num error", call("F2A_ReleaseAsset2SD", "x"));
        assertEquals("error:length0", call("SetLangChanged"));
        assertEquals("error:length0", call("F2A_SetAutoReconnect"));
        // With only the package name, StartApp returns null rather than an error text; compare the
        // three-argument call in otherAppsAndWifiSettings.
        assertNull(call("F2A_StartApp", "com.other"));
        // No robot is connected in this test, so the file's existence is checked before any link
        // is needed.
        assertEquals("file not exists path = /nowhere.bin", call("F2A_SendDownloadFile", "/nowhere.bin", 2));
    }

    /** startSweep opens the set-up screen of the chosen robot (Brain D: ScanC0Activity, action 1003). */
    @Test
    public void startSweepOpensTheSetUpScreen() throws Exception {
        call("InitPadData");
        call("ChangeRobot", 8);
        assertEquals("OK", call("F2A_startSweep"));
        // started() consumes intents until it finds a match, so the same intent cannot be found
        // twice.
        Intent screen = started("ScanC0Activity");
        assertNotNull(screen);
        assertEquals(1003, screen.getIntExtra("activity_action", 0));
    }

    /** Bytes go raw to the robot; its 0xA1 data comes back as udp_data "pitch,tone"; CloseUdpSocket closes the socket. */
    @Test
    public void udpSendAndRobotDataBackThenCloseUdpSocket() throws Exception {
        connect(8);
        byte[] data = {(byte) 0xAA, 0x55, 0, 15, 8, (byte) 0xA1, 1, 0, 0, 0, 0, 0, 0, 1, 44, 0, 0, 0, 5};
        // The reply lists each of the 19 bytes as two lowercase hex digits followed by a comma, so
        // 0xAA gives "aa," and 15 gives "0f,".
        assertEquals("aa,55,00,0f,08,a1,01,00,00,00,00,00,00,01,2c,00,00,00,05,", call("F2A_UdpSend", data));
        expectEvent("udp_data 300,5", 5000);
        // 19 is data.length, so the robot got the whole array in one send.
        assertTrue(robot.lines().toString().contains("19 bytes"));
        assertEquals("sucess", call("F2A_CloseUdpSocket"));
        // The receive thread is found by name; it has to end after the close, or the next test's
        // socket would meet a thread still running.
        assertTrue(waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("UDP-receive-9999")), 3000));
    }

    @Test
    public void sendDownloadFileToBrainDWithItsEvents() throws Exception {
        connect(8);
        File file = tmp.newFile("prog.bin");
        // The byte values cycle through 0..255 (the cast wraps 256 to 0), so a dropped, repeated
        // or misplaced chunk changes the content that is compared.
        byte[] content = new byte[3000];
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        Files.write(file.toPath(), content);
        assertEquals("OK", call("F2A_SendDownloadFile", file.getPath(), 2));
        // waitForFile returns the bytes the robot stored under that name, which must equal the
        // file byte for byte.
        assertArrayEquals(content, robot.waitForFile("prog.bin", 15000));
        assertFalse("each chunk goes once, on the robot's reply", robot.lines().toString().contains("(again)"));
        expectEvent("onUploadFile2BrainDProgress", 5000);
        expectEvent("onUploadFile2BrainDSuccess", 5000);
    }

    /** 102 downloads the newer firmware, 103 prompts, 101 closes the prompt; the update goes out with the robot's type and format. */
    @Test
    public void checkeBrainDUpdateDownloadPromptAndSend() throws Exception {
        connect(12); // M0
        assertEquals("call success", call("F2A_CheckeBrainDUpdate", 102, "M0", "01.00.00.00"));
        // The trailing space requires a path after the event code; the full line is checked below.
        expectEvent("onDownloadSuccess ", 15000);
        Pattern event = Pattern.compile("AIR event onDownloadSuccess (\\S+)\\R");
        // expectEvent only checks that the text is contained, so the test waits for the line break
        // to be sure the path is complete before reading it.
        assertTrue("the whole line is printed", waitUntil(() -> event.matcher(printed()).find(), 1000));
        Matcher m = event.matcher(printed());
        assertTrue(m.find());
        String path = m.group(1);
        assertTrue(path.endsWith("M0_02.00.00.00.bin") && new File(path).length() == 8192);

        // Action 103 shows the prompt and returns null; action 101 dismisses it.
        assertNull(call("F2A_CheckeBrainDUpdate", 103, path));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("call success", call("F2A_CheckeBrainDUpdate", 101));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        call("F2A_CheckeBrainDUpdate", 103, path);
        // The button's id is looked up by name in the same "R.id.x" form the library uses.
        ShadowDialog.getLatestDialog().findViewById(Utils.getResourceIdByName("R.id.id_btn_update")).performClick();
        expectEvent("onBrainDNewVersion " + path, 1000);
        Intent upgrade = started("1015");
        assertNotNull("the UDP upgrade screen opens", upgrade);
        // These are the values expected for robot type 12.
        assertEquals(14, upgrade.getIntExtra("APP_TYPE", 0));
        assertEquals(5, upgrade.getIntExtra("FILE_FORMAT", 0));
    }

    @Test
    public void checkAppUpdateAndLoadApk() throws Exception {
        call("InitPadData");
        assertEquals("Start", call("F2A_CheckAppUpdate", activity.getPackageName()));
        assertTrue("the update page opens", waitUntil(() -> started("FragmentDialogActivity") != null, 10000));

        String url = "http://admin.store.example:81/app/com.dratafen.CRobotgplay/2/CRobotgplay-2.apk";
        assertEquals("Start", call("F2A_LoadApk", url, "air.apk"));
        // The second LoadApk argument becomes the file name inside the app upgrade directory.
        File apk = new File(PathUtils.getAppUpgradeDir(activity), "air.apk");
        expectEvent("onDownloadSuccess " + apk.getPath(), 10000);
        assertEquals(4096, apk.length());
        // The installer intent is matched by the APK MIME type, which started() checks through
        // getType().
        assertTrue("the installer opens", waitUntil(() -> started("application/vnd.android.package-archive") != null, 3000));
    }

    @Test
    public void onPauseDropsTheLinkOnResumeRestoresItCloseAllSocketDrops() throws Exception {
        connect(8);
        assertEquals("OK", call("F2A_OnPause"));
        // OnPause closes the keep-alive link, and the robot logs the close for type 8.
        assertTrue(waitUntil(() -> !TCPAsyncTask.getAsyncTask().getKeepLiveConnetState(), 5000));
        assertTrue(robot.waitFor("close (brain D)", 3000));
        assertEquals("OK", call("F2A_OnResume"));
        // The link comes back only because connect() turned auto-reconnect on and saved the
        // robot's address.
        assertTrue(waitUntil(() -> TCPAsyncTask.getAsyncTask().getKeepLiveConnetState(), 15000));
        // "sucess" is the exact text the function returns.
        assertEquals("sucess", call("F2A_CloseAllSocket"));
        assertTrue(waitUntil(() -> !TCPAsyncTask.getAsyncTask().getKeepLiveConnetState(), 5000));
    }

    @Test
    public void otherAppsAndWifiSettings() throws Exception {
        call("InitPadData");
        // The reply is "1" followed by the path. The VIEW intent's data is the scheme and path
        // joined, and its "action" extra is the package plus "://".
        assertEquals("1open/page", call("F2A_StartApp", "com.other", "otherapp://", "open/page"));
        Intent open = started("android.intent.action.VIEW");
        assertEquals("otherapp://open/page", open.getDataString());
        assertEquals("com.other://", open.getStringExtra("action"));
        assertEquals("1", call("F2A_CheckAppExist", activity.getPackageName()));
        assertEquals("0", call("F2A_CheckAppExist", "com.not.installed"));
        assertEquals("true", call("F2A_IsAppInForeground"));
        assertEquals("OK", call("F2A_OpenWifiSettings"));
        assertNotNull(started(Settings.ACTION_WIFI_SETTINGS));
    }

    /** The small getters and setters that need no robot link. */
    @Test
    public void languageWifiFirmwareFilesAndAssets() throws Exception {
        call("InitPadData");
        assertEquals("1", call("GetLocalLg")); // the device speaks English
        assertEquals("OK", call("SetLangChanged", 2));
        // The language code passed in is stored unchanged in CallbackConfig.CurrLang.
        assertEquals(2, CallbackConfig.CurrLang);
        assertEquals("OK", call("F2A_SetAutoReconnect", 1));
        assertTrue(ScanQRAsyncTask.getAsyncTask().isAutoReconnect());

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Office");
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("Office", call("F2A_GetDeviceWifi"));

        File fw = new File(PathUtils.F_UPGRADE + "F1", "DrataFen_F1_V01.00.02_2026_12_16.pnx");
        fw.getParentFile().mkdirs();
        Files.write(fw.toPath(), new byte[16]);
        // The stored file's version 01.00.02 is newer than 1.0.1, so its absolute path comes back.
        assertEquals(fw.getAbsolutePath(), call("F2A_GetFireWareFile", 43, "1.0.1"));
        // Against 1.0.2 the same file is not newer, so the reply is empty.
        assertEquals("", call("F2A_GetFireWareFile", 43, "1.0.2"));

        assertEquals("OK", call("F2A_RefreshFiles"));
        assertEquals("OK", call("F2A_ReleaseAsset2SD", "sample_program.bin", "air"));
        File copied = new File(Environment.getExternalStorageDirectory(), "air/sample_program.bin");
        // The copy finishes after "OK" is returned, so the test polls for the file.
        assertTrue(waitUntil(copied::isFile, 3000));
    }

    /** What needs the robot link: the operation state rides the next heartbeat; program state, SN and the JSON come from the robot. */
    @Test
    public void robotStateSerialNumberAndJson() throws Exception {
        connect(8);
        assertEquals("OK", call("F2A_SetOperationState", 5));
        // The operation state is sent with the next heartbeat, hence the long wait.
        assertTrue(robot.waitFor("ops 5)", 10000));
        assertEquals("0", call("F2A_GetProgramStatus"));
        // The serial number has to arrive from the robot first, so the call is repeated until it
        // matches.
        assertTrue(waitUntil(() -> "SN-AIR-7".equals(call("F2A_GetRobotSN")), 5000));
        assertEquals("OK", call("F2A_GetJsonPath"));
        expectEvent("onGetJsonFileSuccess ", 15000);
    }
}
