/*
 * Shows one update or set-up fragment inside a dialog-style activity. initView reads the action
 * number and the data string, maps the action to a fragment and places it in the layout's frame.
 * When no fragment matches, it finishes instead. Layout and view ids are looked up by name through
 * Utils.getResourceIdByName.
 */
package com.dalmelia.apdemo.activity;

import android.support.v4.app.Fragment;

import com.dalmelia.apdemo.activity.Base.BaseActivity;
import com.dalmelia.apdemo.braind.fragments.SetingWifiFragment;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.view.UpdateAppFrengment;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.view.SyncDefaultRobotFileFragment;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.view.SyncRobotFileFragment;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm32.view.Stm32UpdateFragment;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm8.view.Stm8UpdateFragment;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

/**
 * Dialog-style host of one fragment, chosen by the extra "dialog_fragment_action"
 * (DialogFragmentConstants); "dialog_fragment_data" is handed to the fragment. Started through
 * DialogFragmentUtils, which always puts the extras.
 */
public class FragmentDialogActivity extends BaseActivity {

    @Override
    public void initView() {
        setContentView(Utils.getResourceIdByName("R.layout.fragment_dialog_activity"));
        int action = getAction();
        String data = getMapDate();
        LogMgr.d("#### FragmentDialogActivity action = " + action);
        Fragment fragment = createFragment(action, data);
        // An unknown action is logged and the activity finishes, so no empty dialog stays on
        // screen.
        if (fragment == null) {
            LogMgr.e("FragmentDialogActivity: no fragment for action " + action);
            finish();
            return;
        }
        // replace leaves this one fragment in the frame.
        getSupportFragmentManager().beginTransaction()
                .replace(Utils.getResourceIdByName("R.id.fragemtn_dialog_activity_frame"), fragment)
                .commit();
    }

    /**
     * Maps each known DialogFragmentConstants action to a new fragment and returns null for
     * anything else. Every branch except the Wi-Fi one passes the data string to newInstance.
     */
    private Fragment createFragment(int action, String data) {
        // Both Wi-Fi actions show the prompt that leads to the system Wi-Fi settings.
        if (action == DialogFragmentConstants.FRAGMENT_WIFI_SETING
                || action == DialogFragmentConstants.FRAGMENT_WIFI_SETING_F12) {
            // Gets null instead of the data string, so any data sent with these two actions is
            // ignored.
            return SetingWifiFragment.newInstance(null);
        } else if (action == DialogFragmentConstants.FRAGMENT_SYNC_VOICE) {
            return SyncRobotFileFragment.newInstance(data);
        } else if (action == DialogFragmentConstants.FRAGMENT_APP_UPDATE) {
            return UpdateAppFrengment.newInstance(data);
        } else if (action == DialogFragmentConstants.FRAGMENT_SYNC_DEFAULT_VOICE) {
            return SyncDefaultRobotFileFragment.newInstance(data);
        } else if (action == DialogFragmentConstants.FRAGMENT_STM8_UPDATE) {
            return Stm8UpdateFragment.newInstance(data);
        } else if (action == DialogFragmentConstants.FRAGMENT_STM32_UPDATE) {
            return Stm32UpdateFragment.newInstance(data);
        }
        return null;
    }
}
