package com.dalmelia.apdemo.updateAndSyncFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.enums.RobotEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.RobotStandIn;

/** Unity's CheckStmVersion (Brain-D check) finds newer firmware, prompts, and on yes sends it to the robot. */
@RunWith(RobolectricTestRunner.class)
public class BrainDUpdateTest extends UpdateCase {

    @Test
    public void checkStmVersionPromptsAndSendsTheFirmware() throws Exception {
        byte[] firmware = put(serverData, "stm/C0/03.10.00.00/C0_V03.10.00.00.bin", 30000);
        startApp();
        connectRobot(new RobotStandIn.Options().type(8).stm32Version("3.9.0.0").jsonVersion(1), 8);
        ActivityController<FragmentDialogActivity> queued = awaitDialog(15000); // the queued STM32 task offers it first
        // Cancelling here means the firmware received below comes from the CheckStmVersion prompt
        // and not from the offer made on connecting.
        view(queued.get(), "id_btn_cancel").performClick();

        unity.Unity2Platform_CheckStmVersion();
        assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 15000));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("A new robot firmware is ready. Send it to the robot now?",
                ((TextView) prompt.findViewById(id("brain_d_update_text_message"))).getText().toString());
        prompt.findViewById(id("id_btn_update")).performClick();
        assertArrayEquals(firmware, robotFile("C0_V03.10.00.00.bin"));
        assertTrue(printed().contains("firmware C0 03.09.00.00 -> 03.10.00.00 C0_V03.10.00.00.bin (GET update.example:81/api/stm/)"));

        DalmeliaConnector.getConnector().checkBrainDVersion(RobotEnum.K2_T.getValue(), "1.0.0.0"); // not checked this way
        // One second of idling lets any check triggered by the call log before the negative
        // assertion.
        idle(1000);
        assertFalse(printed().contains("firmware C0 1.0.0.0"));
    }

    /**
     * Resolves a view id by its resource name in the app's package; getIdentifier returns 0 when
     * no such id exists.
     */
    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }
}
