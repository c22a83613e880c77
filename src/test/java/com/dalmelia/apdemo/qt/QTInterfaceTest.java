/*
 * Calls QTInterface's static methods in the order the Qt app would, using the robot, activity and
 * helpers the AirHost base class provides. The reconnect helper sets the robot's type, initializes
 * QTInterface, saves the robot's address and waits for offLineConnect to bring the keep-alive link
 * up; the link tests depend on it. Each test calls init before anything else. The other tests
 * cover file sends, audio streaming, the update download, launching other apps and settings,
 * analytics calls, copying an asset and the firmware path lookup.
 */
package com.dalmelia.apdemo.qt;

import static com.dalmelia.ane.AirHost.saveRobot;
import static com.dalmelia.ane.AirHost.started;
import static com.dalmelia.ane.AirHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.dalmelia.ane.AirHost;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.DownLoadPath;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.util.GlobalConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/** QTInterface called as the Qt app calls it through JNI (its signals go nowhere: QTJni.SendSignal is empty in this build). */
@RunWith(RobolectricTestRunner.class)
public class QTInterfaceTest extends AirHost {

    /** The saved robot of that type, reconnected as the Qt app does on coming to the front. */
    private void reconnect(int type) throws Exception {
        // The robot is given the same type that QTInterface is set to, so both sides of the link
        // use one type.
        robot.setRobotType(type);
        QTInterface.init(activity);
        QTInterface.setType(type);
        QTInterface.setAutoReconnect(true);
        saveRobot(ROBOT_IP);
        // offLineConnect reconnects to the saved address without a scan, and the keep-alive state
        // is polled because the link forms over the network.
        QTInterface.offLineConnect(activity);
        assertTrue("connected", waitUntil(QTInterface::getKeepLiveConnetState, 15000));
    }

    private File file(String name, int size) throws Exception {
        byte[] b = new byte[size];
        // Each byte is i * 7 cut to a byte; for example byte 40 holds 280 & 0xFF = 24, which gives
        // files with known, varied content.
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 7);
        File f = tmp.newFile(name);
        Files.write(f.toPath(), b);
        return f;
    }

    @Test
    public void scanConnectGettersAndClose() throws Exception {
        QTInterface.init(activity);
        QTInterface.setType(8);
        assertEquals(8, QTInterface.getType());
        QTInterface.startScan(1, "1.0.0");
        assertNotNull("the Brain-D set-up screen opens", started("ScanC0Activity"));
        // Here closeScan only dismisses the scan screen before reconnecting; called again later
        // with a live link, it also closes that link.
        QTInterface.closeScan();

        reconnect(8);
        assertTrue(QTInterface.isAutoReconnect());
        assertEquals(ROBOT_IP, QTInterface.getRobotIP());
        assertEquals(8, QTInterface.getConnectedRobotType());
        // With type 8, getBrainVersion settles on -1; the robot's serial number arrives separately
        // and is polled.
        assertTrue("brain D reports no brain version", waitUntil(() -> QTInterface.getBrainVersion() == -1, 3000));
        assertTrue(waitUntil(() -> "SN-AIR-7".equals(QTInterface.getRobotSN()), 5000));
        assertFalse(QTInterface.isPad(activity));
        // The returned path is not used; the call starts fetching the robot's JSON, and the test
        // then waits for that file.
        QTInterface.getRobotJsonPath();
        assertTrue("the robot's JSON is fetched", waitUntil(() -> new File(DownLoadPath.getJsonFile(activity)).isFile(), 15000));

        QTInterface.closeScan();
        assertTrue(waitUntil(() -> !QTInterface.getKeepLiveConnetState(), 5000));
        assertTrue(robot.waitFor("close (brain D)", 3000));
        QTInterface.closeService();
        assertFalse("the library's service is unbound", shadowOf(activity.getApplication()).getUnboundServiceConnections().isEmpty());
    }

    /** sendFile goes to brain B (TCP 8890), sendFile2C0 to brain D; the robot stand-in holds each file. */
    @Test
    public void sendFileAndSendFile2C0() throws Exception {
        reconnect(1);
        File b = file("qt_b.bin", 5000);
        QTInterface.sendFile(1, 1, b.getPath(), "qt_b.bin", true);
        assertArrayEquals(Files.readAllBytes(b.toPath()), robot.waitForFile("qt_b.bin", 15000));
        // The type 1 link is closed and awaited before reconnecting as type 8, so the second send
        // runs over a fresh link.
        QTInterface.closeScan();
        assertTrue(waitUntil(() -> !QTInterface.getKeepLiveConnetState(), 5000));

        reconnect(8);
        File d = file("qt_d.bin", 3000);
        QTInterface.sendFile2C0(3, 2, d.getPath(), "qt_d.bin");
        assertArrayEquals(Files.readAllBytes(d.toPath()), robot.waitForFile("qt_d.bin", 15000));
    }

    @Test
    public void playAudioOnTheRobotAndStop() throws Exception {
        reconnect(8);
        File audio = file("song.mp3", 4000);
        QTInterface.playAudio(audio.getPath());
        assertTrue(robot.waitFor("live stream header 0x01/0x01 \"song.mp3\"", 10000));
        // GlobalConfig.IS_CANCEL_KEEP_LIVE is true while audio streams; stopPlay clears it, which
        // is polled.
        assertTrue("the heartbeat pauses while streaming", GlobalConfig.IS_CANCEL_KEEP_LIVE);
        QTInterface.stopPlay();
        assertTrue("and comes back", waitUntil(() -> !GlobalConfig.IS_CANCEL_KEEP_LIVE, 3000));
    }

    @Test
    public void checkUpdateAndAppUpdateAgainstTheUpdateServer() throws Exception {
        QTInterface.init(activity);
        QTInterface.checkUpdate("C0", "01.00.00.00");
        File fw = new File(PathUtils.BRAIN_D_UPGRADE, "C0_02.00.00.00.bin");
        assertTrue("the newer firmware is downloaded", waitUntil(() -> fw.length() == 8192, 15000));
        QTInterface.AppUpdate();
        assertTrue("the update page opens", waitUntil(() -> started("FragmentDialogActivity") != null, 10000));
    }

    @Test
    public void otherAppsWebWifiAnalyticsAssetsAndFirmwarePath() throws Exception {
        QTInterface.init(activity);
        assertFalse("nothing handles the scheme", QTInterface.openApp(activity, "com.other", "otherapp", "u"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("otherapp");
        ComponentName other = new ComponentName("com.other", "com.other.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(other, filter);
        assertTrue(QTInterface.openApp(activity, "com.other", "otherapp", "u"));
        assertEquals(Uri.parse("otherapp://com.other"), started("otherapp").getData());
        assertTrue(QTInterface.openUrl(activity, "http://h5.vendor.example:81/help"));
        assertNotNull(started("h5.vendor.example"));
        QTInterface.openWifiSettings(activity);
        assertNotNull(started(Settings.ACTION_WIFI_SETTINGS));

        // The analytics calls are checked only through the log entry written on pause.
        QTInterface.initUMClickSDK(activity, "KEY");
        QTInterface.onUMengSDKResume();
        QTInterface.onUMengSDKPause();
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").toString().contains("onPause"));

        // releaseFile2SdCard copies the named asset into the given folder of external storage, and
        // the copied file is polled for.
        QTInterface.releaseFile2SdCard("sample_program.bin", "qt");
        File copied = new File(Environment.getExternalStorageDirectory(), "qt/sample_program.bin");
        assertTrue(waitUntil(copied::isFile, 3000));
        // A firmware file is created under PathUtils.F_UPGRADE plus F2, so getFUpdatePath has one
        // to find and return by its absolute path.
        File f = new File(PathUtils.F_UPGRADE + "F2", "DrataFen_F2_V01.00.02_2026_12_16.pnx");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[8]);
        assertEquals(f.getAbsolutePath(), QTInterface.getFUpdatePath(44, "1.0.1"));
    }
}
