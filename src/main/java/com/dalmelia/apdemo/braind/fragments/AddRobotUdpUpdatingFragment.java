/*
 * Starts a UDP file transfer to the robot as soon as the fragment is attached, and shows its
 * progress. onAttach reads the program type, file format and path from the host activity's intent
 * extras, stops the TCP task's keep-alive listening, stops the shared UdpFileTransfor and sends
 * the file with this fragment's callback. The callback updates the text and the bar on the UI
 * thread. It moves the host to screen 1012 on success or 1013 on failure.
 */
package com.dalmelia.apdemo.braind.fragments;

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
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.stm32.api.UdpFileTransfor;

import java.util.Map;

/**
 *
 * <h1>更新机器人界面</h1>
 */
public class AddRobotUdpUpdatingFragment extends Fragment implements View.OnClickListener  {

    private OnFragmentInteractionListener mListener;

    private ProgressBar      mProgressBar;
    private TextView         mUpdateProgressText;
    private ScanC0Activity mScanActivity;

    public static AddRobotUdpUpdatingFragment newInstance(Map<String, Object> bundle) {
        AddRobotUdpUpdatingFragment fragment = new AddRobotUdpUpdatingFragment();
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
        // The host intent must carry extras; APP_TYPE and FILE_FORMAT read as 0 when absent.
        Bundle bundle = context.getIntent().getExtras();
        //程序类型
        int appType = bundle.getInt("APP_TYPE");
        //文件类型
        int fileFormat = bundle.getInt("FILE_FORMAT");
        //文件路径
        String filePath = bundle.getString("FILE_PATH");
        //关闭AsyncTask连接TCP监听线程
        TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();

        // The shared transfer is stopped first so the new send starts from a stopped state.
        UdpFileTransfor ft = UdpFileTransfor.getInstance();
        ft.stop();
        //发送文件数据
        ft.sendFile((byte) appType, (byte) fileFormat, filePath, mSendFileCallback);
        LogMgr.d(">>>> filePath = " + bundle.getString("FILE_PATH"));
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }


    /**
     * 发送文件数据的回调接口类
     */
    private SendFileAsyncTask.SendFileCallBack mSendFileCallback = new SendFileAsyncTask.SendFileCallBack() {

        @Override
        public void onFailure(int progress, final String fileName, String speed) {
            LogMgr.d(">>>> updating onFailure = ");

            // Failure sends the host to screen 1013; progress, file name and speed are not read.
            mScanActivity.switchFragment(1013, null);
        }

        @Override
        public void onSuccess(byte[] addr, String fileName) {
            LogMgr.d(">>>> updating onSuccess = ");
            // Success sends the host to screen 1012; the address and file name are not read.
            mScanActivity.switchFragment(1012, null);
        }


        @Override
        public void updateProgress(float progress, String fileName) {
            // The float is cut, not rounded: 99.9 shows as 99%.
            final int progress_int = (int) progress;
            LogMgr.d(">>>> updating progress = " + progress_int);
            // Updates are dropped before attach or after detach, since getString needs an attached
            // fragment.
            if(mScanActivity == null || !isAdded()){
                return;
            }

                    // Views are only touched on the UI thread, since the call may come from the
                    // transfer thread.
                    mScanActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The format string receives the percent as text, so 45 shows as
                            // "45%".
                            mUpdateProgressText.setText(getString(Utils.getResourceIdByName("R.string.txt_c_updating"),
                                    progress_int + "%"));
                            mProgressBar.setProgress(progress_int);
                        }
                    });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(Utils.getResourceIdByName("R.layout.fragment_robot_updating"), container, false);
        mUpdateProgressText = (TextView) root.findViewById(Utils.getResourceIdByName("R.id.id_update_progress_text"));
        mProgressBar = (ProgressBar) root.findViewById(Utils.getResourceIdByName("R.id.id_update_progressbar"));

        // The screen shows 0% until the first progress call arrives.
        mUpdateProgressText.setText(getString(Utils.getResourceIdByName("R.string.txt_c_updating"), "0%"));
        return root;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onStop() {
        super.onStop();
        LogMgr.d(">>>> AddRobotUdpUpdatingFragment onStop");
    }


    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
}
