/*
 * Shows the STM8 update prompt inside a host activity, using the same layout as the STM32 notify
 * dialog in DialogUtils. newInstance stores the firmware file path, and onCreateView wires two
 * buttons. The update button sends that file to the connected robot and closes the host. The
 * cancel button clears the STM8 update flag, ends the current TaskManager task and closes the
 * host.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm8.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm32.view.Stm32UpdateFragment;
import com.dalmelia.apdemo.updateAndSyncFile.utils.SendFileUtils;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.Utils;

import java.io.File;

public class Stm8UpdateFragment extends Fragment {

    /**
     * Path of the firmware file to send. It is set only through newInstance and read when the
     * update button is clicked.
     */
    String args;
    private FragmentDialogActivity fragmentDialogActivity;

    private void initRobotFileFragment(String args) {
        this.args = args;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The reference is kept only when the host is a FragmentDialogActivity; any other host
        // leaves it null.
        if (activity instanceof FragmentDialogActivity) {
            fragmentDialogActivity = (FragmentDialogActivity) activity;
        }
    }

    /**
     * Create the fragment through this method rather than the constructor, since this is the only
     * place the path gets set.
     */
    public static Stm8UpdateFragment newInstance(String args) {
        Stm8UpdateFragment fragment = new Stm8UpdateFragment();
        fragment.initRobotFileFragment(args);
        return fragment;
    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Utils.getResourceIdByName("R.layout.dialog_brain_d_new_version_notify"), container, false);

        TextView tCancel = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.id_btn_cancel"));
        TextView text_message = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.brain_d_update_text_message"));
        // Passes a string resource id looked up by name, so setText shows that string rather than
        // a number.
        text_message.setText(Utils.getResourceIdByName("R.string.txt_brain_d_stm8_update_text"));
        TextView okTV = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.id_btn_update"));
        okTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = new File(args);
                // When the file is missing, the click does nothing: nothing is sent and the screen
                // stays open.
                if (file.exists()) {
                    int robotType = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
                    // App type and format both come from the connected robot's type, so the pair
                    // stays matched. The END_TASK_WHEN_SENT value from Stm32UpdateFragment is the
                    // one argument this call adds over the four-argument send in DialogUtils.
                    DalmeliaConnector.getConnector().sendFile2BrainD(SendFileUtils.getAppType(robotType), SendFileUtils.getFormat(robotType), args, file.getName(),
                            Stm32UpdateFragment.END_TASK_WHEN_SENT);
                    Stm8UpdateFragment.this.getActivity().finish();
                }
            }
        });

        tCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Cancel clears the STM8 update flag and ends the current TaskManager task, then
                // closes the host activity.
                ActivityConfigs.isUpdateStm8 = false;
                TaskManager.getTaskManager().endTask();
                Stm8UpdateFragment.this.getActivity().finish();
            }
        });
        return view;
    }

}
