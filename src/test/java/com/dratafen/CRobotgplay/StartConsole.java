package com.dratafen.CRobotgplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The start console: starts the app under Robolectric from its launcher, with the robot and HTTP stand-ins, and
 * reads commands from standard input, one a line. It plays Unity, the AIR runtime, the Qt app and other callers of
 * the library, the device's Wi-Fi and camera, and the user's fingers; as Android's activity manager it starts the
 * activities and services the app asks for, and the user allows every permission request the app makes. Run by start.sh, not by Surefire (the name does not end in Test).
 */
public class StartConsole {

    public static void main(String[] args) {
        for (String cls : new String[]{"com.dratafen.CRobotgplay.MyApplication", "com.dratafen.CRobotgplay.MainActivity"}) {
            try {
                Class.forName(cls, false, StartConsole.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                System.out.println(cls + " is not compiled yet (the pom still excludes it): the app can't start");
                System.exit(2);
            }
        }
        System.setProperty("console.args", String.join("\u0001", args));
        Result result = new JUnitCore().run(Session.class);
        for (Failure f : result.getFailures()) {
            System.out.println("console stopped: " + f.getMessage());
            f.getException().printStackTrace(System.out);
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Thread.currentThread().setName("main"); // the UI thread's name on a device, which the app tells it by
            String a = System.getProperty("console.args", "");
            new Console(a.isEmpty() ? new String[0] : a.split("\u0001")).run();
        }
    }

    static class Console {
        private static final String[] PACKAGES = {"com.dratafen.CRobotgplay", "com.dalmelia.apdemo.api",
                "com.dalmelia.apdemo.qt", "com.dalmelia.apdemo.async", "com.dalmelia.apdemo.control",
                "com.dalmelia.apdemo.service", "com.dalmelia.apdemo.util", "com.dalmelia.apdemo.data",
                "com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.util", "com.dalmelia.apdemo.updateAndSyncFile.utils",
                "com.dalmelia.stm32.api", "com.dalmelia.learn.loginmodule", "com.dalmelia.learn.loginmodule.utils",
                "com.tordevia.vlc.ctrl"};

        private final String[] args;
        private final Application app = RuntimeEnvironment.getApplication();
        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        private final Map<ActivityController<? extends Activity>, Integer> requestCodes = new HashMap<>();
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        private final List<AutoCloseable> standIns = new ArrayList<>();
        private int toastsShown;
        private Object airContext;
        private Map<?, ?> airFunctions;
        private final Map<String, ScanResult> inRange = new LinkedHashMap<>(); // the Wi-Fi networks in range
        private final Map<String, String> addresses = new HashMap<>(); // the device's address on each
        private String connectedSsid;
        private Pair<Integer, Boolean> lastEnabled;
        private Intent outside; // the last outside app started for a result, not answered yet
        private ActivityController<? extends Activity> outsideCaller;
        private final List<File> media = new ArrayList<>(); // the pictures in the media store, by id - 1

        Console(String[] args) {
            this.args = args;
        }

        void run() throws Exception {
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, back);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone
            platformPermissions();
            // frames come with the clock (wait), so an endless animation doesn't keep the looper busy forever
            ShadowChoreographer.setPaused(true);
            startStandIns();
            try {
                startLauncher();
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                String line;
                System.out.println("> ready");
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    System.out.println("> " + line);
                    if (line.equals("quit") || line.equals("exit")) break;
                    try {
                        command(line);
                    } catch (InvocationTargetException e) {
                        System.out.println("error: " + e.getCause());
                    } catch (Exception e) {
                        System.out.println("error: " + e);
                    }
                    pump();
                }
            } finally {
                for (AutoCloseable c : standIns) {
                    try {
                        c.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // ------------------------------------------------------------------ start

        private String option(String name, String def) {
            for (String a : args) {
                if (a.equals("--" + name)) return "";
                if (a.startsWith("--" + name + "=")) return a.substring(name.length() + 3);
            }
            return def;
        }

        /** The robot stand-in (unless --no-robot) and the HTTP stand-in (unless --no-http). */
        private void startStandIns() throws Exception {
            if (option("no-http", null) == null) {
                File data = new File(option("http-data", "target/standin-http"));
                final Object http = Class.forName("standin.HttpStandIn")
                        .getMethod("start", String.class, int.class, File.class).invoke(null, "127.0.0.1", 81, data);
                standIns.add(() -> http.getClass().getMethod("stop").invoke(http));
            }
            String robotIp = option("robot", "127.0.0.2");
            if (option("no-robot", null) == null) {
                List<String> robotArgs = new ArrayList<>(); // --robot-<option>=<value>: the stand-in's own state
                for (String a : args) if (a.startsWith("--robot-")) robotArgs.add(a);
                final Object robot = Class.forName("standin.RobotStandIn").getMethod("start", String.class, String[].class)
                        .invoke(null, robotIp, (Object) robotArgs.toArray(new String[0]));
                standIns.add(() -> robot.getClass().getMethod("stop").invoke(robot));
            }
            // the library's broadcast setting points at the robot stand-in's address (where nothing listens with
            // --no-robot): nothing goes to 255.255.255.255
            setStatic("com.dalmelia.apdemo.util.GlobalConfig", "BROADCAST_IP", robotIp);
        }

        private void startLauncher() throws Exception {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch == null) throw new IllegalStateException("no launcher activity in the manifest");
            String cls = launch.getComponent().getClassName();
            try {
                Class.forName(cls);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(cls + " is not compiled yet (see the pom's excludes): the app can't start");
            }
            startActivity(launch, -1);
            pump();
        }

        /**
         * As Android's package manager: the platform's own permissions with their protection levels, read from the
         * platform's manifest (Robolectric's package manager knows few of them).
         */
        private void platformPermissions() throws Exception {
            String ns = "http://schemas.android.com/apk/res/android";
            XmlResourceParser x = Resources.getSystem().getAssets().openXmlResourceParser("AndroidManifest.xml");
            for (int e = x.next(); e != XmlResourceParser.END_DOCUMENT; e = x.next()) {
                if (e != XmlResourceParser.START_TAG || !x.getName().equals("permission")) continue;
                PermissionInfo p = new PermissionInfo();
                p.name = x.getAttributeValue(ns, "name");
                p.packageName = "android";
                p.protectionLevel = x.getAttributeIntValue(ns, "protectionLevel", PermissionInfo.PROTECTION_NORMAL);
                shadowOf(app.getPackageManager()).addPermissionInfo(p);
            }
            x.close();
        }

        // ------------------------------------------------------------------ the activity manager's part

        private Activity top() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
        }

        private void startActivity(Intent intent, int requestCode) throws Exception {
            ComponentName cn = intent.getComponent();
            if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
                ComponentName resolved = intent.resolveActivity(app.getPackageManager());
                if (resolved == null || !resolved.getPackageName().equals(app.getPackageName())) {
                    System.out.println("intent out: " + intent);
                    if (requestCode >= 0 && !stack.isEmpty()) { // its screen covers the caller until `result`
                        if (outside == null) stack.get(stack.size() - 1).pause().stop();
                        outside = intent;
                        outsideCaller = stack.get(stack.size() - 1);
                    }
                    return;
                }
                cn = resolved;
            }
            Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            stack.add(c);
            if (requestCode >= 0) requestCodes.put(c, requestCode);
            System.out.println("activity started: " + cls.getSimpleName());
        }

        /**
         * The user answers a permission request, whichever activity made it: allow. The answer goes back to that
         * activity (the one waiting for it) as Android's permission screen sends it.
         */
        private void allow(ShadowActivity.IntentForResult request) throws Exception {
            String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            Field waiting = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
            waiting.setAccessible(true);
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity asker = stack.get(i).get();
                if (!waiting.getBoolean(asker)) continue;
                shadowOf(app).grantPermissions(names);
                System.out.println("permissions asked and allowed: " + Arrays.toString(names));
                int[] granted = new int[names.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted);
                shadowOf(asker).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                        Activity.RESULT_OK, answer);
                return;
            }
        }

        private void startService(Intent intent) throws Exception {
            ComponentName cn = intent.getComponent();
            if (cn == null || boundByRobolectric(cn)) return;
            Class<? extends Service> cls = Class.forName(cn.getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> c = services.get(cn.getClassName());
            if (c == null) {
                c = Robolectric.buildService(cls, intent).create();
                services.put(cn.getClassName(), c);
                System.out.println("service started: " + cls.getSimpleName());
            }
            c.withIntent(intent).startCommand(0, 1);
        }

        /** bindService() of a manifest service is done by Robolectric itself (robolectric.bindRealServices). */
        private boolean boundByRobolectric(ComponentName cn) throws Exception {
            Object si = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Field f = ShadowInstrumentation.class.getDeclaredField("realBoundServices");
            f.setAccessible(true);
            Object real = f.get(si);
            if (real == null) return false;
            Field records = real.getClass().getDeclaredField("records");
            records.setAccessible(true);
            return ((Map<?, ?>) records.get(real)).containsKey(cn);
        }

        /** Lets the main looper and the app's threads run until no activity or service is waiting to start. */
        private void pump() throws Exception {
            Object si = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Method nextForResult = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivityForResult");
            nextForResult.setAccessible(true);
            for (int round = 0; round < 50; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                joinRequested();
                boolean changed = false;
                ShadowActivity.IntentForResult next;
                while ((next = (ShadowActivity.IntentForResult) nextForResult.invoke(si)) != null) {
                    shadowOf(app).getNextStartedActivity();
                    if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) allow(next);
                    else startActivity(next.intent, next.requestCode);
                    changed = true;
                }
                Intent service;
                while ((service = shadowOf(app).getNextStartedService()) != null) {
                    startService(service);
                    changed = true;
                }
                Intent stopped;
                while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
                    ServiceController<? extends Service> c = stopped.getComponent() == null ? null
                            : services.remove(stopped.getComponent().getClassName());
                    if (c != null) c.destroy();
                }
                for (int i = stack.size() - 1; i >= 0; i--) {
                    ActivityController<? extends Activity> c = stack.get(i);
                    if (!c.get().isFinishing()) continue;
                    boolean wasTop = i == stack.size() - 1;
                    if (wasTop) c.pause();
                    c.stop().destroy();
                    stack.remove(i);
                    System.out.println("activity finished: " + c.get().getClass().getSimpleName());
                    Integer rc = requestCodes.remove(c);
                    if (rc != null && i > 0) {
                        ShadowActivity done = shadowOf(c.get());
                        shadowOf(stack.get(i - 1).get()).receiveResult(c.getIntent(), done.getResultCode(), done.getResultIntent());
                    }
                    if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
                    changed = true;
                }
                if (ShadowToast.shownToastCount() != toastsShown) { // a toast with a view of its own shows its texts
                    toastsShown = ShadowToast.shownToastCount();
                    Toast toast = ShadowToast.getLatestToast();
                    System.out.println("toast: " + (toast.getView() != null ? texts(toast.getView()) : ShadowToast.getTextOfLatestToast()));
                }
                if (!changed) break;
            }
        }

        /** Lets background threads and the main looper run for ms milliseconds of real time. */
        private void waitFor(long ms) throws Exception {
            long end = System.currentTimeMillis() + ms;
            while (System.currentTimeMillis() < end) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
                pump();
            }
        }

        /** Runs a call on a thread of its own, as Unity's, AIR's or Qt's thread would, while the main looper runs. */
        private Object callerThread(String name, final Method m, final Object target, final Object[] values) throws Exception {
            final Object[] out = new Object[2];
            Thread t = new Thread(() -> {
                try {
                    out[0] = m.invoke(target, values);
                } catch (Throwable e) {
                    out[1] = e instanceof InvocationTargetException ? e.getCause() : e;
                }
            }, name);
            t.start();
            long end = System.currentTimeMillis() + 30000;
            while (t.isAlive() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                t.join(5);
            }
            if (out[1] != null) throw new InvocationTargetException((Throwable) out[1]);
            return out[0];
        }

        // ------------------------------------------------------------------ commands

        private void command(String line) throws Exception {
            String[] w = line.split("\\s+");
            String verb = w[0];
            String[] rest = Arrays.copyOfRange(w, 1, w.length);
            switch (verb) {
                case "unity": unity(rest); break;
                case "call": call(rest); break;
                case "screen": screen(); break;
                case "tap": tap(rest); break;
                case "type": type(line, rest); break;
                case "back": top().onBackPressed(); break;
                case "wait": waitFor(Long.parseLong(rest[0])); break;
                case "air": air(rest); break;
                case "wifi": wifi(rest); break;
                case "broadcast": broadcast(rest); break;
                case "result": result(rest); break;
                case "qr": qr(line.replaceFirst("^qr\\s+", "")); break;
                default: System.out.println("unknown command: " + verb
                        + " (unity, air, call, screen, tap, type, back, wait, wifi, broadcast, result, qr, quit)");
            }
        }

        private void unity(String[] w) throws Exception {
            Class<?> main = Class.forName("com.dratafen.CRobotgplay.MainActivity");
            Field f = main.getDeclaredField("unityWrapperHandler");
            f.setAccessible(true); // Unity's JNI reads the private static field
            Object handler = f.get(null);
            String name = w[0].startsWith("Unity2Platform_") ? w[0] : "Unity2Platform_" + w[0];
            invokeAndPrint("UnityMain", handler.getClass(), handler, name, Arrays.copyOfRange(w, 1, w.length));
        }

        /**
         * As the AIR runtime: creates the extension, gets its context and calls the function registered under the
         * name with FREObjects made from the words (int, true/false, hex:0a0b as a byte array, else a string), on
         * the main thread as AIR's ActionScript does.
         */
        private void air(String[] w) throws Exception {
            Class<?> fre = Class.forName("com.adobe.fre.FREObject");
            Class<?> ctxClass = Class.forName("com.adobe.fre.FREContext");
            ctxClass.getMethod("setActivity", Activity.class).invoke(null, top());
            if (airFunctions == null) { // as the AIR runtime: one extension and context, its function map kept
                Object extension = Class.forName("com.dalmelia.ane.Extension").getConstructor().newInstance();
                extension.getClass().getMethod("initialize").invoke(extension);
                airContext = extension.getClass().getMethod("createContext", String.class).invoke(extension, "");
                airFunctions = (Map<?, ?>) ctxClass.getMethod("getFunctions").invoke(airContext);
            }
            Object ctx = airContext;
            Object function = airFunctions.get(w[0]);
            if (function == null) throw new IllegalArgumentException("no AIR function " + w[0]);
            Object[] values = (Object[]) java.lang.reflect.Array.newInstance(fre, w.length - 1);
            for (int i = 1; i < w.length; i++) {
                String a = w[i];
                if (a.startsWith("hex:")) {
                    values[i - 1] = Class.forName("com.adobe.fre.FREByteArray").getMethod("newByteArray", byte[].class)
                            .invoke(null, (Object) unhex(a.substring(4)));
                } else if (a.equals("true") || a.equals("false")) {
                    values[i - 1] = fre.getMethod("newObject", boolean.class).invoke(null, Boolean.parseBoolean(a));
                } else if (a.matches("-?\\d+")) {
                    values[i - 1] = fre.getMethod("newObject", int.class).invoke(null, Integer.parseInt(a));
                } else {
                    values[i - 1] = fre.getMethod("newObject", String.class).invoke(null, a);
                }
            }
            Object r = Class.forName("com.adobe.fre.FREFunction").getMethod("call", ctxClass, values.getClass())
                    .invoke(function, ctx, values);
            System.out.println("returned: " + r);
        }

        private void call(String[] w) throws Exception {
            int dot = w[0].lastIndexOf('.');
            Class<?> cls = findClass(w[0].substring(0, dot));
            String name = w[0].substring(dot + 1);
            String[] a = Arrays.copyOfRange(w, 1, w.length);
            Object target = null;
            if (!hasStatic(cls, name)) {
                for (String acc : new String[]{"getConnector", "getInstance", "getAsyncTask", "getPlayer"}) {
                    try {
                        Method m = cls.getMethod(acc);
                        if (Modifier.isStatic(m.getModifiers())) {
                            target = m.invoke(null);
                            break;
                        }
                    } catch (NoSuchMethodException ignored) {
                    }
                }
                if (target == null) throw new IllegalArgumentException(cls.getName() + " has no static accessor");
            }
            invokeAndPrint("caller", cls, target, name, a);
        }

        private boolean hasStatic(Class<?> cls, String name) {
            for (Method m : cls.getMethods()) if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers())) return true;
            return false;
        }

        private Class<?> findClass(String name) throws ClassNotFoundException {
            if (name.contains(".")) return Class.forName(name);
            for (String p : PACKAGES) {
                try {
                    return Class.forName(p + "." + name);
                } catch (ClassNotFoundException ignored) {
                }
            }
            throw new ClassNotFoundException(name);
        }

        /**
         * Of the overloads the words fit, the one whose listeners hear the most kinds of callback is called, so its
         * results are seen; among equals the first by signature (getMethods() has no fixed order).
         */
        private void invokeAndPrint(String thread, Class<?> cls, Object target, String name, String[] a) throws Exception {
            Method best = null;
            Object[] bestValues = null;
            int bestListeners = -1;
            Method[] methods = cls.getMethods();
            Arrays.sort(methods, java.util.Comparator.comparing(Method::toString));
            for (Method m : methods) {
                if (!m.getName().equals(name)) continue;
                Object[] values = convert(m.getParameterTypes(), a);
                if (values == null) continue;
                int listeners = 0;
                for (Object v : values) {
                    if (v != null && Proxy.isProxyClass(v.getClass())) listeners += v.getClass().getInterfaces()[0].getMethods().length;
                }
                if (listeners > bestListeners) {
                    best = m;
                    bestValues = values;
                    bestListeners = listeners;
                }
            }
            if (best == null) throw new NoSuchMethodException(cls.getSimpleName() + "." + name + ": the " + a.length + " word(s) fit no overload");
            Object r = callerThread(thread, best, target, bestValues);
            System.out.println(best.getReturnType() == void.class ? "ok" : "returned: " + show(r));
        }

        /** A caller's listener: prints each callback as "callback <Type>.<method> <args>" and returns nothing. */
        private Object listener(final Class<?> type) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
                if (m.getDeclaringClass() == Object.class) {
                    if (m.getName().equals("equals")) return proxy == args[0];
                    return m.getName().equals("hashCode") ? System.identityHashCode(proxy) : "listener " + type.getSimpleName();
                }
                StringBuilder sb = new StringBuilder("callback " + type.getSimpleName() + "." + m.getName());
                if (args != null) for (Object x : args) sb.append(' ').append(show(x));
                System.out.println(sb);
                Class<?> r = m.getReturnType();
                return r.isPrimitive() && r != void.class ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(r, 1), 0) : null;
            });
        }

        private String show(Object r) {
            if (r instanceof byte[]) return hex((byte[]) r);
            if (r instanceof Object[]) return Arrays.toString((Object[]) r);
            return String.valueOf(r);
        }

        /**
         * Converts the words to the declared parameter types (an enum by its constant's name); a Context or Activity
         * is the resumed activity, and an interface (a listener; java's own aside) takes no word: it gets one that prints.
         * Null when the words don't fit: too few or too many, or one that doesn't convert to its type.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private Object[] convert(Class<?>[] types, String[] a) {
            Object[] out = new Object[types.length];
            int k = 0;
            for (int i = 0; i < types.length; i++) {
                Class<?> t = types[i];
                if (Context.class.isAssignableFrom(t) && (top() == null || t.isInstance(top()))) {
                    out[i] = t.isInstance(top()) ? top() : app;
                    continue;
                }
                if (t.isInterface() && !t.getName().startsWith("java.")) {
                    out[i] = listener(t);
                    continue;
                }
                if (k >= a.length) return null;
                String s = a[k++];
                try {
                    if (t == String.class) out[i] = s;
                    else if (t == int.class || t == Integer.class) out[i] = Integer.decode(s);
                    else if (t == long.class || t == Long.class) out[i] = Long.decode(s);
                    else if (t == boolean.class || t == Boolean.class) out[i] = Boolean.parseBoolean(s);
                    else if (t == byte.class || t == Byte.class) out[i] = (byte) (int) Integer.decode(s);
                    else if (t == short.class || t == Short.class) out[i] = Short.decode(s);
                    else if (t == float.class || t == Float.class) out[i] = Float.parseFloat(s);
                    else if (t == double.class || t == Double.class) out[i] = Double.parseDouble(s);
                    else if (t == byte[].class) out[i] = unhex(s);
                    else if (t.isEnum()) out[i] = Enum.valueOf((Class) t, s);
                    else return null;
                } catch (IllegalArgumentException notThisType) {
                    return null;
                }
            }
            return k == a.length ? out : null;
        }

        private void screen() {
            Activity top = top();
            System.out.println("activity: " + (top == null ? "none" : top.getClass().getSimpleName()));
            if (top != null) print(top.getWindow().getDecorView(), "  ");
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                System.out.println("dialog:");
                print(d.getWindow().getDecorView(), "  ");
            }
            PopupWindow p = shadowOf(app).getLatestPopupWindow();
            if (p != null && p.isShowing()) {
                System.out.println("popup:");
                print(p.getContentView(), "  ");
            }
        }

        /** Prints the shown views of a window's tree: texts (a check box's state), buttons, a web page's URL. */
        private void print(View v, String indent) {
            if (v.getVisibility() != View.VISIBLE) return;
            String state = (v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " (checked)" : " (not checked)") : "")
                    + (v.isEnabled() ? "" : " (disabled)");
            if (v instanceof TextView) {
                String id = v.getId() > 0 ? idName(v.getId()) : "-";
                CharSequence text = ((TextView) v).getText();
                System.out.println(indent + id + ":" + (text.length() > 0 ? " " + text : "") + state);
            } else if (v instanceof WebView) {
                System.out.println(indent + (v.getId() > 0 ? idName(v.getId()) : "-") + " [WebView] " + shadowOf((WebView) v).getLastLoadedUrl());
                return;
            } else if (v.getId() > 0 && v.isClickable()) {
                System.out.println(indent + idName(v.getId()) + " [" + v.getClass().getSimpleName() + "]" + state);
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
            }
        }

        private String idName(int id) {
            try {
                return app.getResources().getResourceEntryName(id);
            } catch (Exception e) {
                return String.valueOf(id);
            }
        }

        /** The texts of a view's shown text views, as one line. */
        private String texts(View v) {
            if (v.getVisibility() != View.VISIBLE) return "";
            if (v instanceof TextView) return ((TextView) v).getText().toString();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(t);
            }
            return sb.toString();
        }

        /** Visible up to its tree's root: a popup's views are in no window (Robolectric's PopupWindow shadow). */
        private static boolean shown(View v) {
            for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
                if (((View) p).getVisibility() != View.VISIBLE) return false;
            }
            return true;
        }

        private View find(String idName) {
            Dialog d = ShadowDialog.getLatestDialog();
            List<View> roots = new ArrayList<>();
            PopupWindow p = shadowOf(app).getLatestPopupWindow();
            if (p != null && p.isShowing()) roots.add(p.getContentView());
            if (d != null && d.isShowing()) roots.add(d.getWindow().getDecorView());
            if (top() != null) roots.add(top().getWindow().getDecorView());
            for (String pkg : new String[]{app.getPackageName(), "android"}) {
                int id = app.getResources().getIdentifier(idName, "id", pkg);
                if (id == 0) continue;
                for (View root : roots) {
                    View v = root.findViewById(id);
                    if (v != null && shown(v)) return v;
                }
            }
            throw new IllegalArgumentException("no view shown with id " + idName);
        }

        private void tap(String[] w) {
            View v = find(w[0]);
            if (v instanceof AdapterView && w.length > 1) {
                AdapterView<?> list = (AdapterView<?>) v;
                int pos = Integer.parseInt(w[1]);
                list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
            } else {
                v.performClick();
            }
        }

        private void type(String line, String[] w) {
            String text = line.replaceFirst("^type\\s+\\S+\\s?", "");
            ((TextView) find(w[0])).setText(text);
        }

        // ------------------------------------------------------------------ the device: Wi-Fi and camera

        /**
         * The device is connected to the Wi-Fi network ssid (its access point's BSSID and the device's address on it
         * may follow); the network stays in range, in the scan results, for the app to join later.
         */
        private void wifi(String[] w) throws Exception {
            WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            wm.setWifiEnabled(true);
            ScanResult network = new ScanResult();
            network.SSID = w[0];
            network.BSSID = w.length > 1 ? w[1] : "02:00:00:00:00:01";
            network.capabilities = "[WPA2-PSK-CCMP][ESS]";
            inRange.put(w[0], network);
            addresses.put(w[0], w.length > 2 ? w[2] : "127.0.0.1");
            shadowOf(wm).setScanResults(new ArrayList<>(inRange.values()));
            join(w[0], -1);
        }

        /** As Android's Wi-Fi: a network the app enabled to connect to (enableNetwork(id, true)) is joined if in range. */
        private void joinRequested() throws Exception {
            WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            Pair<Integer, Boolean> asked = shadowOf(wm).getLastEnabledNetwork();
            if (asked == null || asked == lastEnabled || !asked.second) return;
            lastEnabled = asked;
            WifiConfiguration config = shadowOf(wm).getWifiConfiguration(asked.first);
            String ssid = config == null || config.SSID == null ? null : config.SSID.replace("\"", "");
            if (ssid == null || ssid.equals(connectedSsid)) return;
            if (inRange.containsKey(ssid)) join(ssid, asked.first);
            else System.out.println("wifi: " + ssid + " is not in range");
        }

        /** The device joins the network ssid: the one it was on drops first; each change is broadcast. */
        private void join(String ssid, int networkId) throws Exception {
            if (connectedSsid != null && !connectedSsid.equals(ssid)) {
                WifiInfo none = ShadowWifiInfo.newInstance();
                shadowOf(none).setSupplicantState(SupplicantState.DISCONNECTED);
                networkChanged(none, NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
            }
            WifiInfo info = ShadowWifiInfo.newInstance();
            ShadowWifiInfo si = shadowOf(info);
            si.setSSID(ssid);
            si.setBSSID(inRange.get(ssid).BSSID);
            si.setInetAddress(InetAddress.getByName(addresses.get(ssid)));
            si.setNetworkId(networkId);
            si.setSupplicantState(SupplicantState.COMPLETED);
            connectedSsid = ssid;
            networkChanged(info, NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
            System.out.println("wifi: connected to " + ssid);
        }

        /** Sets the device's Wi-Fi and sends the broadcasts Android sends, each carrying the network's info. */
        private void networkChanged(WifiInfo info, NetworkInfo.DetailedState detail, NetworkInfo.State state) {
            WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            shadowOf(wm).setConnectionInfo(info);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
            shadowOf(cm).setActiveNetworkInfo(state == NetworkInfo.State.CONNECTED ? ni : null);
            app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
            Intent changed = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni)
                    .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI);
            if (state != NetworkInfo.State.CONNECTED) changed.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
            app.sendBroadcast(changed);
        }

        /**
         * A system broadcast as the device sends it: an action (SCREEN_OFF, SCREEN_ON, USER_PRESENT, ... for
         * android.intent.action.*); for LOCALE_CHANGED the value is the device's new locale (a language tag, zh-CN),
         * set before the broadcast.
         */
        private void broadcast(String[] w) {
            String action = w[0].contains(".") ? w[0] : "android.intent.action." + w[0];
            if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                Locale locale = Locale.forLanguageTag(w[1]);
                LocaleList.setDefault(new LocaleList(locale));
                Configuration config = new Configuration(Resources.getSystem().getConfiguration());
                config.setLocale(locale);
                Resources.getSystem().updateConfiguration(config, null);
                app.getResources().updateConfiguration(config, app.getResources().getDisplayMetrics());
            }
            app.sendBroadcast(new Intent(action));
            System.out.println("broadcast: " + action + (w.length > 1 ? " " + w[1] : ""));
        }

        /** Shows a QR code of text to the camera: one preview frame (NV21) handed to the open camera's callback. */
        private void qr(String text) throws Exception {
            Camera camera = findCamera(top(), 0);
            if (camera == null) throw new IllegalStateException("no open camera on " + top());
            Camera.Size size = camera.getParameters().getPreviewSize();
            int width = size.width, height = size.height;
            int side = Math.min(width, height) * 3 / 4;
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            byte[] nv21 = new byte[width * height * 3 / 2];
            Arrays.fill(nv21, (byte) 255);
            Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
            int x0 = (width - side) / 2, y0 = (height - side) / 2;
            for (int y = 0; y < side; y++)
                for (int x = 0; x < side; x++)
                    if (m.get(x, y)) nv21[(y0 + y) * width + x0 + x] = 0;
            shadowOf(camera).invokePreviewCallback(nv21);
            System.out.println("qr: shown to the camera (" + width + "x" + height + ")");
        }

        private Camera findCamera(Object o, int depth) throws IllegalAccessException {
            if (o == null || depth > 3) return null;
            for (Class<?> c = o.getClass(); c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                    f.setAccessible(true);
                    Object v = f.get(o);
                    if (v instanceof Camera) return (Camera) v;
                    if (v != null && v.getClass().getName().startsWith("com.dalmelia")) {
                        Camera inner = findCamera(v, depth + 1);
                        if (inner != null) return inner;
                    }
                }
            }
            return null;
        }

        // ------------------------------------------------------------------ outside apps

        /**
         * Answers the last outside app started for a result as that app would: `ok [path]` or `cancel`. A picker
         * (GET_CONTENT, PICK) hands over the picture at path, put in the device's Pictures, by its media store URI;
         * an app told where to write (EXTRA_OUTPUT: crop, camera) writes there the picture at path, else the one it
         * was given, cropped and scaled as asked (aspectX/Y, outputX/Y, outputFormat).
         */
        private void result(String[] w) throws Exception {
            if (outside == null) throw new IllegalStateException("no outside app waits for a result");
            Intent request = outside, answer = null;
            if (w[0].equals("ok")) {
                String action = request.getAction();
                if (Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action)) {
                    File picked = new File(Environment.getExternalStorageDirectory(),
                            Environment.DIRECTORY_PICTURES + "/" + new File(w[1]).getName());
                    picked.getParentFile().mkdirs();
                    Files.copy(new File(w[1]).toPath(), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    answer = new Intent().setData(mediaUri(picked));
                } else {
                    Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    try (InputStream in = w.length > 1 ? new FileInputStream(w[1])
                            : app.getContentResolver().openInputStream(request.getData());
                         OutputStream o = app.getContentResolver().openOutputStream(out)) {
                        if (request.hasExtra("crop")) {
                            Bitmap b = BitmapFactory.decodeStream(in);
                            int ax = request.getIntExtra("aspectX", b.getWidth()), ay = request.getIntExtra("aspectY", b.getHeight());
                            int cw = Math.min(b.getWidth(), b.getHeight() * ax / ay), ch = cw * ay / ax;
                            b = Bitmap.createBitmap(b, (b.getWidth() - cw) / 2, (b.getHeight() - ch) / 2, cw, ch);
                            b = Bitmap.createScaledBitmap(b, request.getIntExtra("outputX", cw), request.getIntExtra("outputY", ch), true);
                            String format = request.getStringExtra("outputFormat");
                            b.compress(Bitmap.CompressFormat.valueOf(format == null ? "JPEG" : format), 90, o);
                        } else {
                            byte[] buf = new byte[8192];
                            for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
                        }
                    }
                    answer = new Intent().setData(out);
                }
            }
            outside = null;
            outsideCaller.restart();
            shadowOf(outsideCaller.get()).receiveResult(request, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
            outsideCaller.resume();
            System.out.println("result: " + (answer == null ? "cancelled" : "ok " + answer.getData()));
        }

        /** Android's media store, as far as a picker's answer needs it: a picture's URI gives back its file (_data). */
        private Uri mediaUri(File picture) {
            if (media.isEmpty()) {
                ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
                    @Override
                    public boolean onCreate() {
                        return true;
                    }

                    @Override
                    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                        MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                        c.addRow(new Object[]{media.get((int) ContentUris.parseId(uri) - 1).getPath()});
                        return c;
                    }

                    @Override
                    public String getType(Uri uri) {
                        return null;
                    }

                    @Override
                    public Uri insert(Uri uri, ContentValues values) {
                        return null;
                    }

                    @Override
                    public int delete(Uri uri, String selection, String[] args) {
                        return 0;
                    }

                    @Override
                    public int update(Uri uri, ContentValues values, String selection, String[] args) {
                        return 0;
                    }
                });
            }
            media.add(picture);
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media.size());
        }

        // ------------------------------------------------------------------ helpers

        private static void setStatic(String cls, String field, Object value) throws Exception {
            Field f = Class.forName(cls).getField(field);
            f.set(null, value);
        }

        static String hex(byte[] b) {
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        }

        static byte[] unhex(String s) {
            byte[] b = new byte[s.length() / 2];
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
            return b;
        }
    }
}
