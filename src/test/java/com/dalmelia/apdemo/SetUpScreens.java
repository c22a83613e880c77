package com.dalmelia.apdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.GlobalConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.RobotStandIn;

/**
 * What the tests of the robot set-up screens share: the device's Wi-Fi (Robolectric's shadows), the robot
 * stand-in on a loopback address of its own with the library's broadcast address pointed at it, the screen the
 * library starts, and waiting for the app's threads and main looper.
 */
public final class SetUpScreens {

    private SetUpScreens() {
    }

    /** The robot stand-in's own loopback address in these tests. */
    public static final String ROBOT = "127.0.0.62";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the robot stand-in of that type on address and points GlobalConfig.BROADCAST_IP at it. */
    public static RobotStandIn robot(String address, int type) throws Exception {
        RobotStandIn robot = RobotStandIn.start(address, new RobotStandIn.Options().type(type));
        GlobalConfig.BROADCAST_IP = address;
        return robot;
    }

    /** The library as its host sets it up, with robot type set as the user chose it. */
    public static ScanQRAsyncTask library(int robotType) {
        // The app is in the foreground while the user works through these screens.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // Frames are drawn only as the clock passes them: the screens' endless animations (the
        // connect button's pulse) would otherwise keep every idle() drawing frames, each moving the clock on.
        ShadowChoreographer.setPaused(true);
        ScanQRAsyncTask task = ScanQRAsyncTask.getAsyncTask();
        task.init(app());
        task.setType(robotType);
        return task;
    }

    /** Ends what a test left: the app's links to the robot (as the host's closeScan), the robot stand-in, the flags. */
    public static void closeAll(RobotStandIn robot) {
        // The screens end as the user leaves them: their receivers and bindings go with them.
        for (ActivityController<?> c : SHOWN) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already ended by the app
            }
        }
        SHOWN.clear();
        // The library's service ends with the app run: its receivers (screen, network, the local
        // reconnect broadcast) would otherwise answer the next test's broadcasts too.
        if (DalmeliaService.service != null) {
            try {
                DalmeliaService.service.onDestroy();
            } catch (RuntimeException e) {
                // already destroyed by its last unbind
            }
        }
        ScanQRAsyncTask task = ScanQRAsyncTask.getAsyncTask();
        task.setAutoReconnect(false);
        if (task.mContext != null) {
            task.closeScan();
        }
        if (robot != null) {
            robot.stop();
        }
        GlobalConfig.ROBOT_IP = "";
        GlobalConfig.IS_CONNECT_AGAIN = true;
        GlobalConfig.IS_CARRY_OUT_OFF = false;
        GlobalConfig.IS_SCREEN_OFF = true;
        GlobalConfig.BRAIND_HEARDBEAT_INDEX = 0;
    }

    /** The device is connected to the Wi-Fi network ssid with the address ip (null: no Wi-Fi). */
    public static void wifi(String ssid, String ip) throws Exception {
        WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        NetworkInfo ni;
        if (ssid == null) {
            ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        } else {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID("02:00:00:00:00:01");
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
            ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        }
        wm.setWifiEnabled(true);
        shadowOf(wm).setConnectionInfo(info);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
        shadowOf(cm).setActiveNetworkInfo(ni);
    }

    private static final List<ActivityController<?>> SHOWN = new ArrayList<>();

    /** Builds and shows the activity of intent. */
    public static <T extends Activity> T show(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        SHOWN.add(c);
        return c.setup().get();
    }

    /** Builds and shows the activity of that class the app asked to start last (null: none). */
    public static <T extends Activity> T open(Class<T> cls) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        while (intent != null && !cls.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app()).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        return show(cls, intent);
    }

    /** Lets the app's threads and the main looper run until done holds, at most timeoutMs. */
    public static boolean waitFor(long timeoutMs, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // 20 ms of the app's clock: a frame is drawn too (a pending layout holds messages back).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.call();
    }

    /** Waits, while the app runs, until the screen has bound the library's service (its field dalmeliaService). */
    public static boolean bound(final Activity screen) throws Exception {
        final java.lang.reflect.Field f = screen.getClass().getDeclaredField("dalmeliaService");
        f.setAccessible(true);
        return waitFor(3000, () -> f.get(screen) != null);
    }

    /** Waits, while the app runs, until the robot stand-in has told of receiving something with part in it. */
    public static boolean robotGot(final RobotStandIn robot, final String part, long timeoutMs) throws Exception {
        return waitFor(timeoutMs, () -> robot.lines().stream().anyMatch(l -> l.contains(part)));
    }

    /** Lets seconds of the app's clock pass, one second at a time, so chained delayed messages run too. */
    public static void elapse(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** The id of a resource name as the code looks it up ("R.id.x"). */
    public static int id(String name) {
        return app().getResources().getIdentifier(name, "id", app().getPackageName());
    }

    public static View view(Activity a, String idName) {
        return a.findViewById(id(idName));
    }

    public static String text(View root, String idName) {
        return ((TextView) root.findViewById(id(idName))).getText().toString();
    }

    /** All texts shown under root, joined by "|". */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
