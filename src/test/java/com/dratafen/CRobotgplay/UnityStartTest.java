/*
 * Tests start-up without UnityRobotSession's robot, building the activities directly. The first
 * test drives the launcher's permission request and grants it. It then starts MainActivity from
 * the intent the launcher sent, checks the splash, the Init context and the bound service, and
 * hides the splash through Unity's call. The second test calls DisConnect while
 * DalmeliaService.service is null, and passes if nothing throws. endRobotService runs before and
 * after each test, so no service object carries over between tests.
 */
package com.dratafen.CRobotgplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.service.DalmeliaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The start: the launcher asks for the permissions, then the game screen comes up with its splash. */
@RunWith(RobolectricTestRunner.class)
public class UnityStartTest {

    @Before
    @After
    public void freshProcess() throws Exception {
        UnityRobotSession.endRobotService();
    }

    @Test
    public void launcherAsksThenGameStartsWithSplashUntilUnityHidesIt() throws Exception {
        ActivityController<PermissionActivity> launcher = Robolectric.buildActivity(PermissionActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(launcher.get()).getLastRequestedPermission();
        assertNotNull(asked);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // A new int array holds zeros, and 0 is PERMISSION_GRANTED, so every requested permission
        // reads as granted.
        int[] granted = new int[asked.requestedPermissions.length];
        // The result callback is called directly with the requested permissions and all-granted
        // results.
        launcher.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.get().isFinishing());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Idling the main looper lets posted work run before the views are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // The first child of the content view holds the game player; while the splash shows, it
        // has exactly one child.
        ViewGroup player = (ViewGroup) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("splash shown", 1, player.getChildCount());
        assertSame("Init ran on the game screen", main.get(), ScanQRAsyncTask.getAsyncTask().mContext);
        assertNotNull("the robot service is bound", DalmeliaService.service);

        unity().Unity2Platform_HideSplash();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("splash removed", 0, player.getChildCount());

        main.pause().stop().destroy();
    }

    @Test
    public void disconnectBeforeTheRobotServiceExists() throws Exception {
        // Only create runs, not the full setup.
        Robolectric.buildActivity(MainActivity.class).create();
        DalmeliaService running = DalmeliaService.service;
        DalmeliaService.service = null; // as right after start, before the bind completes
        try {
            unity().Unity2Platform_DisConnect();
        } finally {
            // Restored in finally so the after-step can still end the service that create bound.
            DalmeliaService.service = running;
        }
    }

    /** Unity's handle on the bridge: MainActivity's static field, read as Unity's JNI reads it. */
    private static UnityWrapperHandler unity() throws Exception {
        // A static field is read with a null receiver.
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("unityWrapperHandler");
        f.setAccessible(true);
        return (UnityWrapperHandler) f.get(null);
    }
}
