/*
 * Shows the progress of a file send to the robot on the shared updating layout, and moves the host
 * to screen 1012 on success or 1013 on failure. Creating the view registers the callback with
 * DalmeliaConnector. onDestroyView hands over to END_TASK_WHEN_SENT unless a volatile flag shows
 * the send has already ended. The host must implement OnFragmentInteractionListener, and screen
 * switches go through it as a ScanC0Activity.
 */
package com.dalmelia.apdemo.braind.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm32.view.Stm32UpdateFragment;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import java.util.Map;

/**
 *
 * <h1>更新机器人界面</h1>
 */
@SuppressLint("ValidFragment")
public class AddRobotUpdatingFragment extends Fragment implements View.OnClickListener  {
    /**
     * This screen does not start a transfer itself. It shows the progress reported through
     * DalmeliaConnector's send-file listener, which replaces the sender's, so the send's end also
     * ends the current task here.
     */
    private ProgressBar      mProgressBar;
    private TextView         mUpdateProgressText;
    private OnFragmentInteractionListener mListener;
    private ScanC0Activity mScanActivity;

    public static AddRobotUpdatingFragment newInstance(Map<String, Object> bundle) {
        AddRobotUpdatingFragment fragment = new AddRobotUpdatingFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof ScanC0Activity) {
            mScanActivity = (ScanC0Activity) context;
        }

        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }


    /**
     * Set by either end callback and read in onDestroyView; volatile makes a write from another
     * thread visible there. Once it is true, onDestroyView leaves the listener alone.
     */
    private volatile boolean mSendEnded;

    /**
     * 发送文件数据的回调接口类
     */
    private SendFileAsyncTask.SendFileCallBack mSendFileCallback = new SendFileAsyncTask.SendFileCallBack() {

        @Override
        public void onFailure(int progress, final String fileName, String speed) {
            LogMgr.d(">>>> updating onFailure = ");
            // The flag is set before the task ends, then the host switches to 1013, in the same
            // order as onSuccess.
            mSendEnded = true;

            TaskManager.getTaskManager().endTask();
            mScanActivity.switchFragment(1013, null);
        }

        @Override
        public void onSuccess(byte[] addr, String fileName) {
            LogMgr.d(">>>> updating onSuccess = ");
            mSendEnded = true;
            // Ending the task before the switch ties it to the send's outcome and not to this
            // screen's life.
            TaskManager.getTaskManager().endTask();
            mScanActivity.switchFragment(1012, null);
        }


        @Override
        public void updateProgress(float progress, String fileName) {
            // The float is cut, not rounded: 99.9 shows as 99%.
            final int progress_int = (int) progress;
            LogMgr.d(">>>> updating progress = " + progress_int);

            // Once detached, getActivity() returns null and the update is dropped instead of
            // posted.
            if(getActivity() != null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The format string receives the percent as text, so 45 shows as "45%".
                        mUpdateProgressText.setText(getString(Utils.getResourceIdByName("R.string.txt_c_updating"),
                                progress_int + "%"));
                        mProgressBar.setProgress(progress_int);
                    }
                });
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(Utils.getResourceIdByName("R.layout.fragment_robot_updating"), container, false);
        mUpdateProgressText = (TextView) root.findViewById(Utils.getResourceIdByName("R.id.id_update_progress_text"));
        mProgressBar = (ProgressBar) root.findViewById(Utils.getResourceIdByName("R.id.id_update_progressbar"));

        // The screen starts at 0%. The listener registered next replaces the current one each time
        // the view is created, so a recreated view gets the progress again.
        mUpdateProgressText.setText(getString(Utils.getResourceIdByName("R.string.txt_c_updating"), "0%"));
        // 注册进度回调
        DalmeliaConnector.getConnector().setSendFileListener(mSendFileCallback);
        return root;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 发送未结束时, 视图销毁后只保留结束任务的回调
        if (!mSendEnded) {
            // For example, when the view closes mid-send, the flag is still false. The task-ending
            // listener takes over, and this callback, which touches views, stops receiving calls.
            DalmeliaConnector.getConnector().setSendFileListener(Stm32UpdateFragment.END_TASK_WHEN_SENT);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        LogMgr.d(">>>> AddRobotUpdatingFragment onStop");
    }

    @Override
    public void onClick(View view) {

    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
}
