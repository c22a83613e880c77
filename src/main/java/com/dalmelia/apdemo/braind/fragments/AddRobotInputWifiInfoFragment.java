/*
 * Collects the Wi-Fi network name and password for a C0 robot and sends them to the device with an
 * Esptouch task that runs on a background thread. Each resume fills the name from the host
 * activity's Wi-Fi admin and enables Next only when a name was read. Next either opens the phone's
 * Wi-Fi settings and finishes the activity when no Wi-Fi is connected, or shows a progress dialog
 * and starts the task with name, connected BSSID and password. When the task finishes, the first
 * result's host address goes to screen 1003; otherwise a retry toast or a failure dialog is shown.
 * onDestroy closes the dialogs and cancels the task.
 */
package com.dalmelia.apdemo.braind.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.braind.EspWifiAdminSimple;
import com.dalmelia.apdemo.braind.EsptouchTask;
import com.dalmelia.apdemo.braind.IEsptouchResult;
import com.dalmelia.apdemo.braind.IEsptouchTask;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.braind.util.BrainDDialogUtils;
import com.dalmelia.apdemo.braind.util.BraindUtils;
import com.dalmelia.apdemo.dialog.ShowMessagDialog;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.DialogFragmentUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.ShowMovePointToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * <h1>C0机器人 input Wifi fragment</h1>
 */
@SuppressLint("ValidFragment")
public class AddRobotInputWifiInfoFragment extends Fragment implements View.OnClickListener {

    private ImageView mBtnBack;
    private Button mBtnNext;
    private EditText mTextSsid;
    private EditText mEditWifiPass;
    /**
     * Set in onAttach only when the host is a ScanC0Activity; onResume, onClick, the dialog
     * helpers and the task all go through it.
     */
    private ScanC0Activity mScanActivity;
    private LayoutInflater mInflater;
    private OnFragmentInteractionListener mListener;

    /**
     * Holds the task started by the most recent Next press, so onDestroy can cancel it; each press
     * replaces the reference.
     */
    private EsptouchAsyncTask espTask;

    public AddRobotInputWifiInfoFragment() {
        // Required empty public constructor
    }


    public static AddRobotInputWifiInfoFragment newInstance(Map<String, Object> bundle) {
        LogMgr.d("#### fragment newInstance");
        AddRobotInputWifiInfoFragment fragment = new AddRobotInputWifiInfoFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        LogMgr.d("#### fragment onAttach");
        // The cast is optional, but the listener check is not: any host without
        // OnFragmentInteractionListener makes attach throw.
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
        LogMgr.d("#### fragment onCreate");
        // Created before any view exists because onClick uses it for the connection check;
        // onResume and onClick read the SSID and BSSID from the activity's admin instead.
        espWifiAdmin = new EspWifiAdminSimple(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogMgr.d("#### fragment onCreateView");
        mInflater = inflater;
        View root = inflater.inflate(Utils.getResourceIdByName("R.layout.scan_6_robot_input_wifi"), container, false);
        mBtnNext = (Button) root.findViewById(Utils.getResourceIdByName("R.id.scan_6_input_wifi_btn_next"));
        mTextSsid = (EditText) root.findViewById(Utils.getResourceIdByName("R.id.scan_6_input_wifi_name"));
        mEditWifiPass = (EditText) root.findViewById(Utils.getResourceIdByName("R.id.scan_6_input_wifi_psw"));

        // At SDK 26 and below both fields use IME_NULL; above 26 the keyboard shows a Done action.
        if (Build.VERSION.SDK_INT <= 26) {
            mTextSsid.setImeOptions(EditorInfo.IME_NULL);
            mEditWifiPass.setImeOptions(EditorInfo.IME_NULL);
        } else {
            mTextSsid.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mEditWifiPass.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        // addTitleIView adds the title bar to root and returns it, so the back button is looked up
        // in the title view and not in root.
        View title = BraindUtils.addTitleIView(getActivity(), root, true);
        mBtnBack = (ImageView) title.findViewById(Utils.getResourceIdByName("R.id.scan_6_back_btn"));
        mBtnBack.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume. A null SSID clears the field and disables Next, so the task
        // cannot start without a network name.
        String wifissid = mScanActivity.getEspWifiAdmin().getWIFISSID();
        if (wifissid != null) {
            mTextSsid.setText(wifissid);
            mBtnNext.setEnabled(true);
        } else {
            mTextSsid.setText("");
            mBtnNext.setEnabled(false);
        }

    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogMgr.d("#### fragment onDetach");
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // Ids are resolved by name on each click; Back sends the host to screen 1004.
        if (view.getId() == Utils.getResourceIdByName("R.id.scan_6_back_btn")) {
            mScanActivity.switchFragment(1004, null);
        } else if (view.getId() == Utils.getResourceIdByName("R.id.scan_6_input_wifi_btn_next")) {

            // Without a Wi-Fi connection no configuration is tried: the settings screen opens and
            // the scan activity is finished.
            if (!espWifiAdmin.isConnectWifi()) {
                //跳转到 手机WiFi设置
                DialogFragmentUtils.startActivity(DialogFragmentConstants.FRAGMENT_WIFI_SETING, mScanActivity);
                mScanActivity.finish();
                return;
            }


            /**
             * Get WIFISSID
             * 获取 WIFISSID
             */
            String wifiSsid = mTextSsid.getText().toString();
            /**
             * Get wifi password
             * 获取 wifi 密码
             */
            String wifiPassword = mEditWifiPass.getText().toString();
            /**
             * Get wifiConnectedBssid
             * 获取 wifiConnectedBssid
             */
            String mWifiConnectedBssid = mScanActivity.getEspWifiAdmin().getWifiConnectedBssid();

            // Null values become empty strings. The BSSID comes from the activity's admin and not
            // from a field, so it is always the connected network's BSSID, whatever name is typed.
            startConnecting(wifiSsid == null ? "" : wifiSsid, mWifiConnectedBssid == null ? "" : mWifiConnectedBssid, wifiPassword == null ? "" : wifiPassword);

            /**
             * Hide the input state
             * 隐藏输入键盘
             */
            InputMethodManager imm = (InputMethodManager) mScanActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden after the task is queued, using the clicked button's window
            // token.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        }
    }


    /**
     * The fragment's own Wi-Fi admin, created in onCreate and read only by the connection check in
     * onClick.
     */
    EspWifiAdminSimple espWifiAdmin;

    /**
     * Shows the dialog first, then runs a new task with four strings in the order doInBackground
     * reads them: SSID, BSSID, password and result count. The count travels as the text "1" and is
     * parsed back to 1.
     */
    private void startConnecting(String wifiSsid, String wificonnectedbssid, String wifiPassword) {

        showConfigDialog();
        espTask = new EsptouchAsyncTask(mScanActivity);
        String apSsid = wifiSsid;
        String apBssid = wificonnectedbssid;
        String apPassword = wifiPassword;
        String taskResultCountStr = Integer.toString(1);
        LogMgr.d(">>>> startConnecting apSsid = " + apSsid + "  apBssid = " + apBssid);
        espTask.execute(apSsid, apBssid, apPassword,
                taskResultCountStr);
    }

    /**
     * Keeps the activity passed at construction for onPostExecute. Because it is an inner class,
     * it also calls the fragment's dialog and switch helpers.
     */
    private class EsptouchAsyncTask extends AsyncTask<String, Void, List<IEsptouchResult>> {

        private final Object mLock = new Object();
        private IEsptouchTask mEsptouchTask;
        ScanC0Activity activity;

        public EsptouchAsyncTask(ScanC0Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<IEsptouchResult> doInBackground(String... params) {
            int taskResultCount = -1;
            // The lock covers only reading the parameters and building mEsptouchTask;
            // executeForResults runs outside it. params must hold four entries, the last one a
            // decimal integer.
            synchronized (mLock) {
                String apSsid = params[0];
                String apBssid = params[1];
                String apPassword = params[2];
                String taskResultCountStr = params[3];
                taskResultCount = Integer.parseInt(taskResultCountStr);
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword,
                        getActivity());
            }
            List<IEsptouchResult> resultList = null;
            // A RuntimeException is printed and leaves resultList null, which onPostExecute treats
            // as no result: the dialog closes and a retry toast appears.
            try {
                resultList = mEsptouchTask.executeForResults(taskResultCount);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            return resultList;
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            // Once the activity is gone or finishing, no UI work is done here; the dialog is left
            // to onDestroy.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            IEsptouchResult firstResult;
            if (result == null) {
                dismissConfigDialog();
                new ShowMovePointToast(activity).makeText(
                        0, Utils.getResourceIdByName("R.string.txt_c_please_anew_config"), false);
                return;
            }

            // check whether the task is cancelled
            firstResult = result.get(0);
            // Only the first result decides the outcome. If it is cancelled, no branch runs and
            // nothing is shown.
            if (!firstResult.isCancelled()) {
                if (firstResult.isSuc()) {
                    StringBuilder sb = new StringBuilder();
                    String RobotIP = null;
                    // The loop breaks after the first entry, so RobotIP is the first result's host
                    // address and only one line is logged.
                    for (IEsptouchResult resultInList : result) {
                        sb.append("Esptouch success, bssid = "
                                + resultInList.getBssid()
                                + ",InetAddress = "
                                + resultInList.getInetAddress()
                                .getHostAddress() + "\n");
                        RobotIP = resultInList.getInetAddress().getHostAddress();
                        break; //第一个直接跳出
                    }
                    LogMgr.d("#### IEsptouchResult = " + sb.toString());
                    Map<String, Object> mArgs = new HashMap<String, Object>();
                    // The IP reaches screen 1003 under BUNDLE_KEY_ROBOT_IP. The dialog is closed
                    // before the success toast and the switch.
                    mArgs.put(ActivityConfigs.BUNDLE_KEY_ROBOT_IP, RobotIP);

                    dismissConfigDialog();
                    showConfigScuccess();
                    switchFragment(1003, mArgs);
                } else {
                    dismissConfigDialog();
                    BrainDDialogUtils.showConfigFailed(getActivity());
                }

            }
        }

    }

    /**
     * Created lazily by showConfigDialog and set to null by dismissConfigDialog, so each run after
     * a dismissal builds a new dialog.
     */
    ShowMessagDialog showMessagDialog;

    private void showConfigDialog() {
        // Without a ScanC0Activity host no dialog is built or shown.
        if (mScanActivity == null) {return;}
        if (showMessagDialog == null) {
            showMessagDialog = new ShowMessagDialog(mScanActivity);
        }
        if (showMessagDialog != null) {
            showMessagDialog.showDialog();
            showMessagDialog.setMessage(Utils.getResourceIdByName("R.drawable.braind_icon_connection"),
                    Utils.getResourceIdByName("R.string.txt_c_config"), true);
        }
    }

    private void dismissConfigDialog() {
        if (showMessagDialog != null && showMessagDialog.isShowing()) {
            // The dialog is dismissed while it shows, also when the activity is finishing. The
            // reference is cleared in every case.
            showMessagDialog.dismissDiolog();
        }
        showMessagDialog = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the dialogs here keeps them from outliving the fragment.
        dismissConfigDialog();
        BrainDDialogUtils.dismissMessageDialog();
        // cancel(true) may interrupt the background thread. By AsyncTask's contract, onPostExecute
        // is not called for a cancelled task, so no switch or toast follows.
        if (espTask != null) {
            espTask.cancel(true);
        }
    }

    private void switchFragment(int index, Map<String, Object> bundle) {
        // Forwards only while the current activity is a ScanC0Activity, but the call still goes
        // through mScanActivity, which onAttach set.
        if (getActivity() instanceof ScanC0Activity) {
            mScanActivity.switchFragment(index, bundle);
        }
    }


    private void showConfigScuccess() {
        // Icon and text are resolved by name; the toast is built on the host activity.
        ShowMovePointToast mShowMovePointToast = new ShowMovePointToast(mScanActivity);
        mShowMovePointToast.makeText(Utils.getResourceIdByName("R.drawable.braind_icon_success"),
                Utils.getResourceIdByName("R.string.txt_brain_d_config_success"), false);
    }
}
