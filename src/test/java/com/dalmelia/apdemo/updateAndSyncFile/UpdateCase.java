package com.dalmelia.apdemo.updateAndSyncFile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.DownLoadPath;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm32.Stm32Update;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dratafen.CRobotgplay.MainActivity;
import com.dratafen.CRobotgplay.PermissionActivity;
import com.dratafen.CRobotgplay.RunningApp;
import com.dratafen.CRobotgplay.UnityWrapperHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Random;

import standin.HttpStandIn;
import standin.RobotStandIn;

/**
 * What the update-and-sync tests share: the update server stand-in on 127.0.0.1:81 serving the files a test puts in
 * its folder, the app started from its launcher (Unity's Init runs there), the robot stand-in on 127.0.0.2 when a job
 * reaches the robot, and waiting on the app's threads and the main looper.
 */
public abstract class UpdateCase extends RunningApp {
    static final String ROBOT_IP = "127.0.0.66"; // a loopback address of its own: other test runs use 127.0.0.2

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    File serverData;
    HttpStandIn http;
    RobotStandIn robot;
    ActivityController<MainActivity> main;
    UnityWrapperHandler unity;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ActivityConfigs.isUpdateStm32 = true; // the app's switches as a fresh start has them
        ActivityConfigs.isUpdateSyncFile = true;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TaskManager.getTaskManager().clearTask();
        Field name = DownLoadPath.class.getDeclaredField("jsonFileName"); // the robot's JSON name as a new process has it
        name.setAccessible(true);
        name.set(null, null);
        Stm32Update.stm32Update = null; // it keeps the activity of its first use
        GlobalConfig.BROADCAST_IP = ROBOT_IP;
        serverData = tmp.newFolder("server");
        new File(serverData, "app").mkdirs(); // not empty: the stand-in serves only what a test puts there
        http = whenFree(() -> HttpStandIn.start("127.0.0.1", HttpStandIn.PORT, serverData));
    }

    @After
    public void stopAll() throws Exception {
        try {
            if (robot != null) {
                ScanQRAsyncTask.getAsyncTask().closeScan();
                waitUntil(() -> !TCPAsyncTask.getAsyncTask().getKeepLiveConnetState(), 5000);
                robot.stop();
            }
        } finally {
            http.stop();
        }
    }

    /** The app as the launcher starts it: PermissionActivity, then MainActivity, whose Unity Init sets up the library. */
    void startApp() throws Exception {
        PermissionActivity launcher = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        Field f = MainActivity.class.getDeclaredField("unityWrapperHandler");
        f.setAccessible(true);
        unity = (UnityWrapperHandler) f.get(null);
    }

    /** The robot stand-in, then Unity's reconnect to it as to a robot saved from an earlier run; waits for the link. */
    void connectRobot(RobotStandIn.Options options, int robotType) throws Exception {
        robot = whenFree(() -> RobotStandIn.start(ROBOT_IP, options));
        unity.Unity2Platform_InitScanLib("RobotManager");
        unity.Unity2Platform_SetRobotType("" + robotType);
        ScanQRAsyncTask.getAsyncTask().setRobotIP(ROBOT_IP);
        unity.Unity2Platform_ScanLibEnterForward("");
        if (!waitUntil(() -> TCPAsyncTask.getAsyncTask().getKeepLiveConnetState(), 15000)) {
            throw new AssertionError("no link to the robot");
        }
    }

    /** Waits for the app to start FragmentDialogActivity (from any context) and starts it as the system would. */
    ActivityController<FragmentDialogActivity> awaitDialog(long timeoutMs) throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(FragmentDialogActivity.class.getName())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        if (next[0] == null) throw new AssertionError("no dialog page was started");
        return Robolectric.buildActivity(FragmentDialogActivity.class, next[0]).setup();
    }

    /** The bytes of a file the robot received, waiting (and running the main looper) up to 15 s for it. */
    byte[] robotFile(String name) throws Exception {
        waitUntil(() -> robot.receivedFile(name) != null, 15000);
        return robot.receivedFile(name);
    }

    /** The text of the latest toast (the app's toasts carry their own view with toast_text). */
    static String toastText() {
        android.view.View v = org.robolectric.shadows.ShadowToast.getLatestToast().getView();
        return ((android.widget.TextView) v.findViewById(v.getResources().getIdentifier("toast_text", "id",
                v.getContext().getPackageName()))).getText().toString();
    }

    static <T extends android.view.View> T view(Activity a, String idName) {
        return a.findViewById(a.getResources().getIdentifier(idName, "id", a.getPackageName()));
    }

    /** Writes made-up bytes to dataDir/path and returns them. */
    static byte[] put(File dataDir, String path, int len) throws IOException {
        byte[] b = new byte[len];
        new Random(path.hashCode()).nextBytes(b);
        put(dataDir, path, b);
        return b;
    }

    static void put(File dataDir, String path, byte[] b) throws IOException {
        File f = new File(dataDir, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b);
        }
    }

}
