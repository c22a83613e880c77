package com.dalmelia.learn.loginmodule;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dratafen.CRobotgplay.RunningApp;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.HttpStandIn;
import standin.LoginEndpoints;

/** Shared set-up of the login-module tests: the sign-in stand-in on 127.0.0.1:81, user data, waiting. */
public abstract class StandInCase {
    protected HttpStandIn standIn;
    protected Application app;

    @Before
    public void startStandIn() throws Exception {
        // Utils.showToast tells the UI thread by its name, which is "main" on a device.
        Thread.currentThread().setName("main");
        app = RuntimeEnvironment.getApplication();
        UserData.setUserDataDir(app.getFilesDir().getAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // port 81 is shared with the other test runs of this machine: wait for it to be free
        standIn = RunningApp.whenFree(() -> HttpStandIn.start("127.0.0.1", HttpStandIn.PORT, new File(app.getCacheDir(), "standin")));
    }

    @After
    public void stopStandIn() {
        if (standIn != null) {
            standIn.stop();
        }
    }

    /** Runs the main looper until the condition holds (background HTTP answers arrive there), at most 10 s. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /** Lets queued background answers arrive for a short while. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void awaitFinish(final Activity activity) throws Exception {
        await(() -> activity.isFinishing());
    }

    /** Text of the last toast: the module's own toast view (lm_toast) or a plain one. */
    protected static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() != null && toast.getView().findViewById(R.id.tv_message) != null) {
            return ((TextView) toast.getView().findViewById(R.id.tv_message)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void awaitToast(final String text) throws Exception {
        await(() -> text.equals(lastToast()));
    }

    /** The NoDoubleClickListener ignores a second click on the same view within 500 ms. */
    protected static void pauseBetweenClicks() throws InterruptedException {
        Thread.sleep(550);
    }

    protected static String post(String path, String... kv) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < kv.length; i += 2) {
            body.add(kv[i], kv[i + 1]);
        }
        Request request = new Request.Builder().url("http://api.store.example:81/v1/" + path).post(body.build()).build();
        return new OkHttpClient().newCall(request).execute().body().string();
    }

    /** An account the stand-in registered (code requested and used, as the app does). */
    protected static void registerAccount(String account, String pwd, boolean email) throws Exception {
        String key = email ? "email" : "mobile";
        post(email ? "user.emailverify" : "user.mobileverify", key, account, "type", "reg", "device_type", "android");
        post(email ? "user.signup_en" : "user.signup_v", key, account, "pwd", pwd, "verify_code", LoginEndpoints.lastCode(account));
    }

    /** Registers and logs in an account, and stores it as the app does after a login. */
    protected void loggedIn(String account, String pwd, boolean email) throws Exception {
        registerAccount(account, pwd, email);
        com.google.gson.JsonObject login = new com.google.gson.JsonParser().parse(
                post(email ? "user.login_en" : "user.login", email ? "email" : "mobile", account, "pwd", pwd)).getAsJsonObject();
        UserData.setLoginData(app, login.get("user_id").getAsString(), account, login.get("token").getAsString());
    }
}
