/*
 * Tests Unity calls that act on the phone, judged through Robolectric shadows rather than the
 * robot. The calls checked are started intents, a copy from assets to external storage, login
 * state kept by UserData, and package-manager resolution for jumps to other apps. main and unity
 * come from the session setup that UnityRobotSession runs before each test.
 */
package com.dratafen.CRobotgplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.dalmelia.learn.loginmodule.TransparentActivity;
import com.dalmelia.learn.loginmodule.center.MyCenterActivity;
import com.dalmelia.learn.loginmodule.userdata.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Unity's calls that reach the phone rather than the robot: Wi-Fi settings, files, other apps. */
@RunWith(RobolectricTestRunner.class)
public class UnityDeviceTest extends UnityRobotSession {

    @Test
    public void gotoSetNetworkOpensWifiSettings() throws Exception {
        unity.Unity2Platform_GotoSetNetwork();
        // getNextStartedActivity takes the latest intent the game activity started.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void copybinCopiesNamedAssetsIntoItsFolder() throws Exception {
        // External storage is marked mounted before the copy, whose target lies under
        // getExternalStorageDirectory().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        unity.Unity2Platform_CopybinToSdcade("sample_program.bin");
        // The target path is dalmelia/<process name>/bin/<asset name>.
        File copy = new File(Environment.getExternalStorageDirectory(),
                "dalmelia/" + main.get().getApplicationInfo().processName + "/bin/sample_program.bin");
        byte[] asset;
        try (InputStream in = main.get().getAssets().open("sample_program.bin")) {
            // available() sizes the buffer. The read count must equal it, so a short read fails
            // the test instead of comparing cut-off bytes.
            asset = new byte[in.available()];
            assertEquals(asset.length, in.read(asset));
        }
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void accountCallsOpenTheLoginModule() throws Exception {
        // The 50 ms idle gives the call time to start the activity before the shadow is read.
        unity.Unity2Platform_GotoLoginActivity("");
        idle(50);
        ShadowActivity.IntentForResult login = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(TransparentActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(9999, login.requestCode);
        unity.Unity2Platform_GoToSUserCenter("");
        idle(50);
        assertEquals(MyCenterActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // Login is false until UserData.setLoginData stores an id, a name and a token; after that
        // it is true.
        assertFalse(unity.Unity2Platform_IsUserLogin(""));
        UserData.setLoginData(main.get(), "7", "robot fan", "token-7");
        assertTrue(unity.Unity2Platform_IsUserLogin(""));
        assertFalse("no robot serial number without a robot", unity.Unity2Platform_UploadRobotInfo(1));
    }

    @Test
    public void jumpOpensTheOtherAppOnlyWhenOneAnswers() throws Exception {
        // With activity checking on, starting an intent that no activity resolves throws, so all
        // three jumps return false while nothing is registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(unity.Unity2Platform_JumpToVirtualApp(""));
        assertFalse(unity.Unity2Platform_JumpToChartApp());
        assertFalse(unity.Unity2Platform_JumpToScratchApp());

        String scratch = "air.com.dratafen.DalmeliaScratchV2TC";
        ComponentName app = new ComponentName(scratch, scratch + ".Main");
        // An activity with a VIEW/DEFAULT filter whose data scheme is the package name lets the
        // Scratch jump resolve.
        shadowOf(main.get().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scratch);
        shadowOf(main.get().getPackageManager()).addIntentFilterForActivity(app, filter);
        assertTrue(unity.Unity2Platform_JumpToScratchApp());
        Intent sent = shadowOf(main.get()).getNextStartedActivity();
        String own = main.get().getApplicationInfo().processName;
        // The intent's data is <scheme>://<own process name>, and its "action" extra is <own
        // process name>://.
        assertEquals(Uri.parse(scratch + "://" + own), sent.getData());
        assertEquals(own + "://", sent.getStringExtra("action"));
    }
}
