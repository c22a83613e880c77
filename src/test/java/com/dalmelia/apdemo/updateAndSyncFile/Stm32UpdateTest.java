package com.dalmelia.apdemo.updateAndSyncFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dalmelia.apdemo.SetUpScreens;
import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.view.SyncRobotFileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.RobotStandIn;

/** After the handshake with a C0 robot, newer STM32 firmware is fetched, the user says yes, it goes to the robot; the file sync follows. */
@RunWith(RobolectricTestRunner.class)
public class Stm32UpdateTest extends UpdateCase {

    @Test
    public void handshakeFetchesFirmwareSendsItOnYesThenTheFileSyncRuns() throws Exception {
        byte[] firmware = put(serverData, "stm/C0/03.10.00.00/C0_V03.10.00.00.bin", 30000);
        put(serverData, "sync/c0/en/2/c0_en_2.json", "{\"v\":2}".getBytes("UTF-8"));
        put(serverData, "sync/c0/en/2/hello.mp3", 1000);
        startApp();
        connectRobot(new RobotStandIn.Options().type(8).stm32Version("3.9.0.0").jsonVersion(1), 8);

        ActivityController<FragmentDialogActivity> prompt = awaitDialog(15000);
        view(prompt.get(), "id_btn_update").performClick();
        assertTrue(prompt.get().isFinishing());
        // Read right after the click, before the progress screen is built, so it shows the
        // firmware task is still current at that point.
        assertEquals("the firmware task runs until the send ends", TaskEnum.STM32, TaskManager.getTaskManager().getCurrentTask().getTaskType());
        SetUpScreens.wifi("Office", "127.0.0.1"); // the progress screen the send opens shows on Wi-Fi
        // Robolectric only records started activities, so the screen is built from the recorded
        // intent; this intent must be the one the update click started.
        Robolectric.buildActivity(ScanC0Activity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertArrayEquals(firmware, robotFile("C0_V03.10.00.00.bin"));

        ActivityController<FragmentDialogActivity> sync = awaitDialog(15000);
        // Index 0 is the first fragment the dialog activity added.
        assertTrue(sync.get().getSupportFragmentManager().getFragments().get(0) instanceof SyncRobotFileFragment);
    }
}
