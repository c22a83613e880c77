/*
 * Checks that FragmentDialogActivity, started through DialogFragmentUtils with an action and a
 * data string, puts the matching fragment in its frame container. The helper packs both values
 * into a Bundle under the DialogFragmentConstants keys, starts the activity, takes the instance
 * that opened and reads the fragment by container id. The single test walks six actions in turn
 * after setting the Wi-Fi and a connected robot type.
 */
package com.dalmelia.apdemo.activity;

import static com.dalmelia.apdemo.SetUpScreens.app;
import static com.dalmelia.apdemo.SetUpScreens.id;
import static com.dalmelia.apdemo.SetUpScreens.library;
import static com.dalmelia.apdemo.SetUpScreens.open;
import static com.dalmelia.apdemo.SetUpScreens.text;
import static com.dalmelia.apdemo.SetUpScreens.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalmelia.apdemo.SetUpScreens;
import com.dalmelia.apdemo.braind.fragments.SetingWifiFragment;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.view.UpdateAppFrengment;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.view.SyncDefaultRobotFileFragment;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.view.SyncRobotFileFragment;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm32.view.Stm32UpdateFragment;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm8.view.Stm8UpdateFragment;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.DialogFragmentUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FragmentDialogActivity shows the fragment its action names, with the data its caller gives. */
@RunWith(RobolectricTestRunner.class)
public class FragmentDialogActivityTest {

    @After
    public void tearDown() {
        // No robot is created in this class, so closeAll gets null.
        SetUpScreens.closeAll(null);
    }

    private static Fragment shown(int action, String data) {
        Bundle bundle = new Bundle();
        bundle.putInt(DialogFragmentConstants.DIALOG_FRAGMENT_ACTION, action);
        bundle.putString(DialogFragmentConstants.DIALOG_FRAGMENT_DATA, data);
        // startActivity receives only the bundle and a context; the host is fetched afterwards, so
        // an action that starts nothing fails at assertNotNull rather than at the fragment lookup.
        DialogFragmentUtils.startActivity(bundle, app());
        FragmentDialogActivity host = open(FragmentDialogActivity.class);
        assertNotNull(host);
        // findFragmentById returns null for an empty container, which would make the callers'
        // getClass() throw instead of failing an assertEquals.
        return host.getSupportFragmentManager().findFragmentById(id("fragemtn_dialog_activity_frame"));
    }

    @Test
    public void eachActionShowsItsFragment() throws Exception {
        wifi("Office", "127.0.0.5");
        library(8).setConnectedRobotType(8); // the sync and update pages come after a robot's handshake
        assertEquals(SetingWifiFragment.class, shown(DialogFragmentConstants.FRAGMENT_WIFI_SETING, null).getClass());
        assertEquals(SyncRobotFileFragment.class,
                shown(DialogFragmentConstants.FRAGMENT_SYNC_VOICE, "[\"http://update.example/a.mp3\"]").getClass());
        // The update data is a JSON object; its update_detail text is what the fragment shows in
        // tv_content, checked two lines down.
        Fragment update = shown(DialogFragmentConstants.FRAGMENT_APP_UPDATE,
                "{\"code\":2,\"apk_url\":\"http://update.example/app.apk\",\"force_update\":0,\"update_detail\":\"Faster robots\"}");
        assertEquals(UpdateAppFrengment.class, update.getClass());
        assertEquals("Faster robots", text(update.getView(), "tv_content"));
        // The default-voice and firmware actions take plain strings as their data: a number and
        // file paths.
        assertEquals(SyncDefaultRobotFileFragment.class,
                shown(DialogFragmentConstants.FRAGMENT_SYNC_DEFAULT_VOICE, "1").getClass());
        assertEquals(Stm8UpdateFragment.class, shown(DialogFragmentConstants.FRAGMENT_STM8_UPDATE, "/sdcard/stm8.bin").getClass());
        assertEquals(Stm32UpdateFragment.class, shown(DialogFragmentConstants.FRAGMENT_STM32_UPDATE, "/sdcard/stm32.bin").getClass());
    }
}
