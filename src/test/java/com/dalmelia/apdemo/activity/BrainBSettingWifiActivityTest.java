/*
 * Tests the Brain-B set-up screen that ScanQRAsyncTask.startScan opens for a type C robot.
 * Robolectric drives the activities and SetUpScreens supplies the device's Wi-Fi, the robot on its
 * own loopback address, and the waits on the app's threads and main looper. One test goes over the
 * router: a QR frame is fed to the scanner's camera, the router password is typed, and the phone's
 * join is announced by broadcast. The other switches to the hotspot guide and connects directly.
 * Both end when the robot logs the hotspot login and the keep-alive link is up, and tearDown
 * always closes the screens, the library and the robot.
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
import static com.dalmelia.apdemo.SetUpScreens.view;
import static com.dalmelia.apdemo.SetUpScreens.waitFor;
import static com.dalmelia.apdemo.SetUpScreens.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.dalmelia.apdemo.SetUpScreens;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.brainb.fragment.BrainBAddRobotConfirmHotspotFragment;
import com.dalmelia.apdemo.brainb.fragment.BrainBAddRobotConfirmWifiFragment;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Arrays;

import standin.RobotStandIn;

/** The Brain-B set-up screen (BrainBSettingWifiActivity) as ScanQRAsyncTask.startScan opens it for a C robot. */
@RunWith(RobolectricTestRunner.class)
public class BrainBSettingWifiActivityTest {

    /**
     * Stays null if starting the robot fails; closeAll skips a null robot.
     */
    private RobotStandIn robot;

    @After
    public void tearDown() {
        SetUpScreens.closeAll(robot);
    }

    /** Shows the QR code of text to the open camera of the scanner: one NV21 preview frame. */
    private static void showQr(ScanActivity scanner, String text) throws Exception {
        // The camera field is read by reflection, so the scanner must already have opened its
        // camera when this runs.
        Field f = ScanActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        // The code is drawn at three quarters of the shorter side; a 640x480 preview, for example,
        // gives side 360, x0 140 and y0 60.
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // An NV21 frame is a full-size luma plane followed by interleaved chroma at a quarter of
        // that size each, so it is 1.5 bytes per pixel.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        // The luma plane is set to white and the chroma bytes to 128, the neutral value, so the
        // frame has no colour.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        int x0 = (width - side) / 2;
        int y0 = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (m.get(x, y)) {
                    // Only the luma byte of each dark module is set to black; that is enough for a
                    // grey-scale decoder.
                    nv21[(y0 + y) * width + x0 + x] = 0;
                }
            }
        }
        // The frame is delivered as if the camera had captured it.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /**
     * Over the router. The guide's start button opens the scanner; the QR code names the robot's hotspot and
     * the router it sits on; the phone is on another network, so the router's password is asked; the phone joins
     * the router, the robot is sent the hotspot's name and password and the link comes up.
     */
    @Test
    public void qrCodeOverTheRouter() throws Exception {
        robot = robot(ROBOT, RobotEnum.C.getValue());
        // The phone is on "Office", not on the router named in the QR code, so the screen has to
        // ask for the router's password.
        wifi("Office", "127.0.0.5");
        ScanResult router = new ScanResult();
        router.SSID = "RouterX";
        // Both networks are WPA2-secured, so either one needs a password.
        router.capabilities = "[WPA2-PSK-CCMP][ESS]";
        ScanResult other = new ScanResult();
        other.SSID = "RouterY";
        other.capabilities = router.capabilities;
        WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(Arrays.asList(router, other));
        // Without the camera permission the scanner would not open the camera, and showQr would
        // find none.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);

        library(RobotEnum.C.getValue()).startScan(1, "1.0.0", null);
        BrainBSettingWifiActivity guide = open(BrainBSettingWifiActivity.class);
        assertTrue(guide.fragment instanceof BrainBAddRobotConfirmWifiFragment);
        assertEquals("three guide pages", 3, ((ViewPager) view(guide, "scan_6_collocate_viewPage")).getAdapter().getCount());
        view(guide, "scan_6_start_scan").performClick();
        final ScanActivity scanner = open(ScanActivity.class);
        assertNotNull("the start button opens the scanner", scanner);
        assertTrue(bound(scanner));

        showQr(scanner, "Dalmelia-C-0001,12345678,RouterX");
        // peekNextStartedActivity waits without consuming the intent, so open() below can still
        // take it.
        assertTrue("the router's password is asked", waitFor(5000, () -> shadowOf(app()).peekNextStartedActivity() != null));
        DialogActivity password = open(DialogActivity.class);
        assertTrue(bound(password));
        // The name field is prefilled from the router in the QR code.
        assertEquals("RouterX", text(password.getWindow().getDecorView(), "scan_6_input_wifi_name"));
        // the user corrects the router's name
        ((EditText) view(password, "scan_6_input_wifi_name")).setText("RouterY");
        ((EditText) view(password, "scan_6_input_wifi_psw")).setText("routerpw");
        view(password, "scan_6_input_wifi_btn_next").performClick();

        // the phone joins the router it was told to
        wifi("RouterY", "127.0.0.5");
        // Changing the shadows sends no broadcast, so the join is announced by hand to the
        // receivers the screens registered.
        NetworkInfo joined = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, joined));

        // The robot is sent the hotspot name and password from the QR code, while the phone stays
        // on the router the user picked.
        assertTrue("the robot gets the hotspot's name and password",
                robotGot(robot, "wifi login 0x00/0x01 \"Dalmelia-C-0001,12345678", 8000));
        assertTrue("the link comes up", waitFor(8000, () -> TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()));
        assertTrue("the scanner closes", waitFor(3000, scanner::isFinishing));
    }

    /** Through the robot's hotspot: switch to the hotspot guide, connect; the screen remembers it and closes. */
    @Test
    public void connectThroughRobotHotspot() throws Exception {
        robot = robot(ROBOT, RobotEnum.C.getValue());
        // The phone is already on the robot's hotspot, so no password dialog appears.
        wifi("Dalmelia-C-0001", "127.0.0.5");
        library(RobotEnum.C.getValue()).startScan(1, "1.0.0", null);
        final BrainBSettingWifiActivity screen = open(BrainBSettingWifiActivity.class);
        assertTrue(bound(screen));
        view(screen, "scan_6_collocate_switch_conn").performClick();
        // The fragment swap completes later on the main looper, so the test waits until the new
        // fragment is resumed.
        assertTrue(waitFor(2000, () -> screen.fragment instanceof BrainBAddRobotConfirmHotspotFragment
                && screen.fragment.isResumed()));

        // The same button that opens the scanner in the router guide starts the connection in the
        // hotspot guide.
        view(screen, "scan_6_start_scan").performClick();
        assertTrue("the robot gets the hotspot's name",
                robotGot(robot, "wifi login 0x00/0x01 \"Dalmelia-C-0001,12345678", 5000));
        assertTrue("connected, the screen closes", waitFor(8000, screen::isFinishing));
        assertTrue(TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());
        // The hotspot route is remembered in shared preferences under "is_connect_hotspot".
        assertTrue(SharedPreferencesUtils.getBoolean(app(), "is_connect_hotspot", false));
    }
}
