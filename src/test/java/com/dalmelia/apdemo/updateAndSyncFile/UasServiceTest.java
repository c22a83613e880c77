package com.dalmelia.apdemo.updateAndSyncFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.updateAndSyncFile.service.UasService;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.view.SyncRobotFileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.RobotStandIn;

/** StartFileSync opens the robot file sync; startUasService starts the update service, which checks the app and, on keep-alive, the firmware. */
@RunWith(RobolectricTestRunner.class)
public class UasServiceTest extends UpdateCase {

    @Test
    public void startFileSyncAndTheUpdateServiceDoTheirChecks() throws Exception {
        startApp();
        connectRobot(new RobotStandIn.Options().type(8).stm32Version("3.9.0.0").jsonVersion(1), 8);
        assertTrue(waitUntil(() -> printed().contains("sync version c0 en 1: unknown"), 15000)); // the queued sync: nothing yet

        // Served only after the first check, so that check reports unknown and startFileSync then
        // finds version 2.
        put(serverData, "sync/c0/en/2/c0_en_2.json", "{}".getBytes("UTF-8"));
        put(serverData, "sync/c0/en/2/hello.mp3", 1000);
        DalmeliaConnector.startFileSync(main.get());
        ActivityController<FragmentDialogActivity> page = awaitDialog(10000);
        assertTrue(page.get().getSupportFragmentManager().getFragments().get(0) instanceof SyncRobotFileFragment);
        page.pause().stop().destroy();

        DalmeliaConnector.startUasService(main.get());
        Intent started;
        // Each call pops one recorded intent; the loop stops at UasService or when none are left,
        // and in that case started is null and getComponent below throws NullPointerException.
        do { // services the library started before
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !started.getComponent().getClassName().equals(UasService.class.getName()));
        assertEquals(UasService.class.getName(), started.getComponent().getClassName());
        // Counted before the service is created, because the app's earlier checks already logged
        // this line.
        int appChecks = count("app update com.dratafen.CRobotgplay 1: no update");
        Robolectric.buildService(UasService.class, started).create();
        assertTrue(waitUntil(() -> count("app update com.dratafen.CRobotgplay 1: no update") > appChecks, 10000));
        assertTrue(waitUntil(() -> printed().contains("firmware C0 03.09.00.00: no update (GET update.example:81/api/stm/)"), 15000));
    }

    private int count(String line) {
        // A limit of -1 keeps trailing empty strings, so a match at the very end still counts: "x"
        // split on "x" gives two empty strings, length 2, count 1.
        return printed().split(java.util.regex.Pattern.quote(line), -1).length - 1;
    }
}
