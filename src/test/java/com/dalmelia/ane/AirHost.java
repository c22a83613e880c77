package com.dalmelia.ane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dratafen.CRobotgplay.RunningApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Map;

import standin.HttpStandIn;
import standin.RobotStandIn;

/**
 * What the AIR tests share, played as the AIR runtime plays it: the extension created, its context's functions
 * called by name with FREObjects on the main thread, the events as the FREContext stand-in prints them
 * ("AIR event code level"); the robot stand-in on a loopback address of its own (GlobalConfig.BROADCAST_IP points at it) and the
 * HTTP stand-in on 127.0.0.1:81.
 */
public abstract class AirHost extends RunningApp {
    public static final String ROBOT_IP = "127.0.0.72";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    public RobotStandIn robot;
    public Activity activity;
    private HttpStandIn http;
    private FREContext ctx;
    private Map<String, FREFunction> functions;

    @Before
    public void startHost() throws Exception {
        File data = tmp.newFolder("http");
        robot = whenFree(() -> RobotStandIn.start(ROBOT_IP, new RobotStandIn.Options().type(8).serialNumber("SN-AIR-7")));
        http = whenFree(() -> HttpStandIn.start("127.0.0.1", 81, data));
        GlobalConfig.BROADCAST_IP = ROBOT_IP;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScanQRAsyncTask.getAsyncTask().isFirstHeartBeat = true; // as in a fresh process
        TaskManager.getTaskManager().clearTask();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FREContext.setActivity(activity);
        Extension extension = new Extension();
        extension.initialize();
        ctx = extension.createContext("");
        functions = ctx.getFunctions(); // the runtime asks once and keeps the instances
    }

    @After
    public void stopHost() throws Exception {
        try {
            ScanQRAsyncTask.getAsyncTask().setAutoReconnect(false);
            ScanQRAsyncTask.getAsyncTask().closeScan();
            TCPAsyncTask.getAsyncTask().close();
            saveRobot(null); // no saved robot left for the next test
            waitUntil(() -> !TCPAsyncTask.getAsyncTask().getKeepLiveConnetState(), 5000);
        } finally {
            if (robot != null) robot.stop();
            if (http != null) http.stop();
            GlobalConfig.PLATFORM = 0;
            GlobalConfig.ROBOT_IP = "";
        }
    }

    /** Calls the AIR function name with the args as FREObjects (Integer, Boolean, byte[] as a ByteArray, String). */
    public String call(String name, Object... args) throws Exception {
        FREObject[] in = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            in[i] = a instanceof Integer ? FREObject.newObject((Integer) a)
                    : a instanceof Boolean ? FREObject.newObject((Boolean) a)
                    : a instanceof byte[] ? FREByteArray.newByteArray((byte[]) a) : FREObject.newObject((String) a);
        }
        FREObject r = functions.get(name).call(ctx, in);
        try {
            return r == null ? null : r.getAsString();
        } catch (FRETypeMismatchException e) {
            return r.toString(); // a Boolean
        }
    }

    /** The AS3 side's start-up, then the robot saved from an earlier run reconnected as the app comes to the front. */
    public void connect(int robotType) throws Exception {
        robot.setRobotType(robotType);
        call("InitPadData");
        call("ChangeRobot", robotType);
        call("F2A_SetAutoReconnect", 1);
        saveRobot(ROBOT_IP);
        call("F2A_OnResume");
        expectEvent("ConnectSucess " + ROBOT_IP + "," + robotType, 15000);
    }

    /**
     * The robot saved from an earlier run, as the app keeps it ("ipName"); the robot service reads it from its own
     * application, which in these tests may be an earlier test's (the library's singletons outlive a test).
     */
    public static void saveRobot(String ip) {
        if (ip != null) ScanQRAsyncTask.getAsyncTask().setRobotIP(ip);
        if (DalmeliaService.service != null) { // null: removed
            Context app = DalmeliaService.service.getApplication();
            app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("ipName", ip).commit();
        }
    }

    public void expectEvent(String codeAndLevel, long timeoutMs) throws Exception {
        final String line = "AIR event " + codeAndLevel;
        if (!waitUntil(() -> printed().contains(line), timeoutMs)) {
            throw new AssertionError("AS3 did not get: " + codeAndLevel);
        }
    }

    /** The next activity the app asked to start whose intent (as text) contains part, or null. */
    public static Intent started(String part) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if ((i + " " + i.getDataString() + " " + i.getType() + " " + i.getExtras()).contains(part)) {
                return i;
            }
        }
        return null;
    }

}
