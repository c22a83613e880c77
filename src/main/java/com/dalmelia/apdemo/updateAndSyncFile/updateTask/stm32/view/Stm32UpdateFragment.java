/*
 * Shows the new-firmware prompt for an STM32 file that is already downloaded, and lets the user
 * send it to the connected robot or decline. The file path comes in through newInstance and is
 * kept in args until a button is pressed. Update sends the file through DalmeliaConnector, with
 * the app type and format that SendFileUtils picks for the robot type, then closes the host
 * activity; END_TASK_WHEN_SENT ends the task later. Cancel turns STM32 updating off in
 * ActivityConfigs, ends the task and closes the activity.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm32.view;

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
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.utils.SendFileUtils;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.Utils;

import java.io.File;

public class Stm32UpdateFragment extends Fragment {
    /**
     * Set only when the host is a FragmentDialogActivity, and null otherwise.
     */
    private FragmentDialogActivity fragmentDialogActivity = null;
    /**
     * Path of the downloaded firmware file. The empty constructor leaves it null, and new
     * File(null) throws NullPointerException when Update is pressed, so newInstance must be used.
     */
    String args;

    public Stm32UpdateFragment() {

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentDialogActivity) {
            fragmentDialogActivity = (FragmentDialogActivity) activity;
        }
    }

    /**
     * Stores param as the firmware path to send.
     */
    public static Stm32UpdateFragment newInstance(String param1) {
        Stm32UpdateFragment fragment = new Stm32UpdateFragment();
        fragment.initRobotFileFragment(param1);
        return fragment;
    }

    private void initRobotFileFragment(String param) {
        args = param;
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

    /** Ends the current task when the firmware send ends, well or not (the STM8 and robot-updating pages use it too). */
    public static final SendFileAsyncTask.SendFileCallBack END_TASK_WHEN_SENT = new SendFileAsyncTask.SendFileCallBack() {
        @Override
        public void onFailure(int code, String string, String filePath) {
            TaskManager.getTaskManager().endTask();
        }

        @Override
        public void onSuccess(byte[] data, String filePath) {
            TaskManager.getTaskManager().endTask();
        }

        @Override
        public void updateProgress(float progress, String filePath) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and ids are looked up by name through Utils, so these strings must match the
        // resource names.
        View view = inflater.inflate(Utils.getResourceIdByName("R.layout.dialog_brain_d_new_version_notify"), container, false);
        TextView cancel = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.id_btn_cancel"));
        TextView ok = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.id_btn_update"));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File f = new File(args);
                // If the file is gone, the press does nothing: the dialog stays open and the task
                // is not ended.
                if (f.exists()) {
                    int robotType = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
                    DalmeliaConnector.getConnector().sendFile2BrainD(SendFileUtils.getAppType(robotType), SendFileUtils.getFormat(robotType),
                            args, f.getName(), END_TASK_WHEN_SENT);
                    // The activity closes right after the send is requested. END_TASK_WHEN_SENT,
                    // not this page, ends the task once the send reports back.
                    getActivity().finish();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared so that a later Stm32UpdateTask.startTask ends at once instead of
                // checking again.
                ActivityConfigs.isUpdateStm32=false;
                TaskManager.getTaskManager().endTask();
                getActivity().finish();
            }
        });
        return view;
    }
}
