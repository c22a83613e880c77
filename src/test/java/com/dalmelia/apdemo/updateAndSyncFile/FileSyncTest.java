/*
 * Serves a version-3 file list and two audio files for model m0, connects a type-12 robot at JSON
 * version 2, and takes the sync dialog that connecting queues. Before any click, the JSON must
 * already be saved under FILE_SYNC in a folder named model_language_version, here m0_en_3. The
 * click then drives the downloads and the sends to the robot. The test ends by checking the
 * success toast and the robot's UDP version line, and, once the page is destroyed, that
 * TaskManager holds no current task.
 */
package com.dalmelia.apdemo.updateAndSyncFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.RobotStandIn;

/**
 * With the firmware up to date, the queued sync fetches the robot's file list, saves its JSON under model,
 * language and version, asks the user, downloads each file, sends those the robot lacks and sets its JSON version.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSyncTest extends UpdateCase {

    @Test
    public void queuedSyncSendsTheNewFilesAndSetsTheRobotsJsonVersion() throws Exception {
        // Version 3 on the server is above the robot's version 2, which is what puts a sync on
        // offer; the JSON body is only compared as text.
        put(serverData, "sync/m0/en/3/m0_en_3.json", "{\"files\":2}".getBytes(StandardCharsets.UTF_8));
        byte[] hello = put(serverData, "sync/m0/en/3/hello.mp3", 5000);
        byte[] dance = put(serverData, "sync/m0/en/3/dance.mp3", 7000);
        startApp();
        connectRobot(new RobotStandIn.Options().type(12).stm32Version("1.12.1.5").jsonVersion(2), 12);

        ActivityController<FragmentDialogActivity> page = awaitDialog(15000);
        assertEquals("{\"files\":2}", new String(Files.readAllBytes(
                new File(PathUtils.FILE_SYNC + "m0_en_3/m0_en_3.json").toPath()), StandardCharsets.UTF_8));
        // Nothing reaches the robot before this click, so robotFile below waits on the downloads
        // and sends that it starts.
        view(page.get(), "sync_hint_update").performClick();

        assertArrayEquals(hello, robotFile("hello.mp3"));
        assertArrayEquals(dance, robotFile("dance.mp3"));
        assertTrue(waitUntil(() -> page.get().isFinishing(), 15000));
        assertEquals("The robot files are up to date.", toastText());
        assertTrue(robot.lines().contains("udp 9999 json/audio version 00 03 01"));
        // The page is destroyed before the task check, so the check covers the task ending
        // together with its page.
        page.pause().stop().destroy();
        assertNull(TaskManager.getTaskManager().getCurrentTask());
    }
}
