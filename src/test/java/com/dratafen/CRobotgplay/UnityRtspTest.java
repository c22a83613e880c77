/*
 * Tests the robot camera's floating video window that Unity opens and closes. videoViews finds it
 * by scanning the windows Robolectric has added for an R.id.video view. With a type-1 robot
 * linked, opening reports success. The robot logs camera on and a TCP 12554 connection, and the
 * view is a GLSurfaceView. A photo call returns a non-empty .png path, and closing removes the
 * window and turns the camera off. Without a link, opening reports failure and adds no window.
 */
package com.dratafen.CRobotgplay;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The robot camera's floating video window: opened, photographed and closed by Unity. */
@RunWith(RobolectricTestRunner.class)
public class UnityRtspTest extends UnityRobotSession {

    @Before
    public void allowOverlay() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        idle(1000); // the window refuses a second opening within a second
    }

    /** The video views of the windows on screen. */
    private List<View> videoViews() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> videos = new ArrayList<>();
        // The shadow window manager lists every view added as a window; only those holding
        // R.id.video are kept.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (window.findViewById(R.id.video) != null) {
                videos.add(window.findViewById(R.id.video));
            }
        }
        return videos;
    }

    @Test
    public void videoWindowPlaysTakesPhotoAndCloses() throws Exception {
        connectSavedRobot(1);
        unity.Unity2Platform_OpenRTSP(true, false, 10, 400, 330, 100, 0, 0);
        expectUnity("Platform2Unity_OnRTSPInfoHandler success,0,0", 5000);
        expectRobot("camera on", 1000);
        expectRobot("tcp 12554 connected", 1000);
        assertTrue(videoViews().get(0) instanceof GLSurfaceView);

        unity.Unity2Platform_RTSPCamera();
        expectUnity("Platform2Unity_OnPhotoResult ", 5000);
        String printed = printed();
        // The path runs from just after the prefix to the next newline, and trim strips any
        // trailing space or carriage return. A line "…OnPhotoResult /x/p.png" gives /x/p.png.
        int at = printed.indexOf("Platform2Unity_OnPhotoResult ") + "Platform2Unity_OnPhotoResult ".length();
        File photo = new File(printed.substring(at, printed.indexOf('\n', at)).trim());
        assertTrue(photo.getName().endsWith(".png") && photo.length() > 0);
        expectRobot("camera photo", 1000);

        unity.Unity2Platform_CloseRTSP();
        // Polls up to 2 s until no window holds a video view.
        assertTrue(waitUntil(() -> videoViews().isEmpty(), 2000));
        expectRobot("camera off", 3000);
    }

    @Test
    public void withoutRobotLinkTheWindowFails() throws Exception {
        unity.Unity2Platform_OpenRTSP(true, false, 10, 400, 330, 100, 0, 0);
        // Fails within 2 s: no connectSavedRobot ran in this test.
        expectUnity("Platform2Unity_OnRTSPInfoHandler failure,0,0", 2000);
        assertTrue(videoViews().isEmpty());
    }
}
