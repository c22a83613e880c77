/*
 * Runs a robot-setup flow inside a single frame layout, swapping in fragments chosen by integer
 * action codes. The first code comes from the launching intent's "activity_action" extra, and
 * later codes come from local broadcasts. onStart binds DalmeliaService and registers
 * KillActivityReceiver, and onStop undoes both and dismisses any dialog, so both live only while
 * the activity is started. Each broadcast is forwarded to uiHandler, which maps its action to a
 * fragment switch, a reconnect dialog, a success toast or finish(). The bound service is handed to
 * the confirm fragments both when they are created and when the binding arrives, because either
 * can happen first.
 */
package com.dalmelia.apdemo.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.dalmelia.apdemo.activity.Base.BaseActivity;
import com.dalmelia.apdemo.braind.EspWifiAdminSimple;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.braind.fragments.AddRobotConfirmFragment;
import com.dalmelia.apdemo.braind.fragments.AddRobotConfirmHotspotFragment;
import com.dalmelia.apdemo.braind.fragments.AddRobotConnectingFragment;
import com.dalmelia.apdemo.braind.fragments.AddRobotInputWifiInfoFragment;
import com.dalmelia.apdemo.braind.fragments.AddRobotUdpUpdatingFragment;
import com.dalmelia.apdemo.braind.fragments.AddRobotUpdatingFragment;
import com.dalmelia.apdemo.braind.fragments.ScanResultFragment;
import com.dalmelia.apdemo.braind.fragments.UpgrageRobotFailedFragment;
import com.dalmelia.apdemo.braind.fragments.UpgrageRobotSuccessFragment;
import com.dalmelia.apdemo.control.MessageHandler;
import com.dalmelia.apdemo.dialog.ShowMessagAllDialog;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.ShowMovePointToast;

import java.util.HashMap;
import java.util.Map;

public class ScanC0Activity extends BaseActivity implements OnFragmentInteractionListener {
    /**
     * Container id resolved by name in onCreate; every replace in switchFragment targets it.
     */
    private int idMainFrameLayout = 0;
    public EspWifiAdminSimple mWifiAdmin;
    /**
     * True from onStop until the next onStart or onResume. switchFragment checks it so that no
     * fragment transaction is committed once the state may already be saved, where commit() would
     * throw IllegalStateException.
     */
    private boolean isOnSaveInstanceState = false;
    public Map<String, Object> robotMap;
    /**
     * Null until onServiceConnected runs and again after a disconnect, so getDalmeliaService() and
     * the confirm fragments can receive null.
     */
    private DalmeliaService dalmeliaService;
    private LocalBroadcastManager localBroadcastManager;
    private KillActivityReceiver killActivityReceiver;

    /**
     * The fragment most recently committed by switchFragment; the service callback, the reconnect
     * dialog and uiHandler each check its type before casting it.
     */
    public Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogMgr.d("#### ScanC0Activity onCreate");
        super.onCreate(savedInstanceState);
        Utils.updateLanguage(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(Utils.getResourceIdByName("R.layout.activity_c0"));
        idMainFrameLayout = Utils.getResourceIdByName("R.id.id_main_frame_layout");
        // getInt returns 0 when the key is missing, and no branch in switchFragment matches 0.
        int fragment_action = getIntent().getExtras().getInt("activity_action");
        mWifiAdmin = new EspWifiAdminSimple(this);
        Map<String, Object> dataMap = new HashMap<String, Object>();
        // Without Wi-Fi, fall back to the add-robot confirmation unless the hotspot flow was requested
        if (!mWifiAdmin.isConnectWifi() && fragment_action != 1014) {
            fragment_action = 1004;
        }

        // Built once per onCreate and reused by every bind in onStart and every unbind in onStop.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                dalmeliaService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                dalmeliaService = ((DalmeliaService.DalmeliaBinder) binder).getService();
                // A confirm fragment created before the binding completed was given null in
                // switchFragment; this passes it the live service once it exists.
                if (fragment != null && dalmeliaService != null) {
                    if (fragment instanceof AddRobotConfirmFragment) {
                        ((AddRobotConfirmFragment) fragment).setDalmeliaService(dalmeliaService);
                    } else if (fragment instanceof AddRobotConfirmHotspotFragment) {
                        ((AddRobotConfirmHotspotFragment) fragment).setDalmeliaService(dalmeliaService);
                    }
                }
            }
        };

        // Only created here; registration happens in onStart so it follows the started lifetime.
        killActivityReceiver = new KillActivityReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // isOnSaveInstanceState is still false at this point, so the first transaction is
        // committed.
        switchFragment(fragment_action, dataMap);
    }

    private ServiceConnection mServiceConnection;

    @Override
    protected void onStart() {
        super.onStart();
        isOnSaveInstanceState = false;
        Intent intentService = new Intent(getApplicationContext(), DalmeliaService.class);
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives asynchronously in
        // onServiceConnected.
        bindService(intentService, mServiceConnection, BIND_AUTO_CREATE);
        registBroadCastReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnSaveInstanceState = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // peekDecorView returns null before the window has a decor view, and then there is no
        // keyboard to hide.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any touch that reaches the activity itself closes the soft keyboard, for example
            // after typing into a fragment's input field.
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogMgr.d("#### ScanC0Activity onStop");
        // Set before the teardown so a broadcast still queued in uiHandler cannot commit a
        // transaction.
        isOnSaveInstanceState = true;
        try {
            unbindService(mServiceConnection);
            unRegistBroadCastReceiver();
            dismissMessageDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogMgr.d("#### ScanC0Activity onDestroy");
    }

    public void switchFragment(int fragment_action, Map<String, Object> dataMap) {
        // While stopped no fragment is shown. Codes 1012 and 1013, which uiHandler sends on
        // upgrade success and failure, finish the activity instead, and every other code is
        // dropped.
        if (isOnSaveInstanceState) {
            if (fragment_action == 1012) {
                finish();
            } else if (fragment_action == 1013) {
                finish();
            }
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Each code builds one fragment from dataMap. For 1004 and 1014 the current service is
        // passed at once, and it may still be null until onServiceConnected supplies it.
        if (fragment_action == 1004) {
            fragment = AddRobotConfirmFragment.newInstance(dataMap);
            ((AddRobotConfirmFragment) fragment).setDalmeliaService(dalmeliaService);
        } else if (fragment_action == 1005) {
            fragment = AddRobotInputWifiInfoFragment.newInstance(dataMap);
        } else if (fragment_action == 1003) {
            LogMgr.d("closeAllSocket开始 主动断开连接1" + MessageHandler.isConnected);
            fragment = ScanResultFragment.newInstance(dataMap);
        } else if (fragment_action == 1009) {
            fragment = AddRobotConnectingFragment.newInstance(dataMap);
        } else if (fragment_action == 1011) {
            fragment = AddRobotUpdatingFragment.newInstance(dataMap);
        } else if (fragment_action == 1015) {
            fragment = AddRobotUdpUpdatingFragment.newInstance(dataMap);
        } else if (fragment_action == 1012) {
            fragment = UpgrageRobotSuccessFragment.newInstance(dataMap);
        } else if (fragment_action == 1013) {
            fragment = UpgrageRobotFailedFragment.newInstance(dataMap);
        } else if (fragment_action == 1014) {
            fragment = AddRobotConfirmHotspotFragment.newInstance(dataMap);
            ((AddRobotConfirmHotspotFragment) fragment).setDalmeliaService(dalmeliaService);
        }
        // replace removes whatever is in the container and adds the new fragment. commit() only
        // queues the transaction, which then runs on a later main-thread pass.
        fragmentTransaction.replace(idMainFrameLayout, fragment);
        fragmentTransaction.show(fragment);
        fragmentTransaction.commit();
    }


    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Recreates the Wi-Fi helper if the public field was cleared, so callers always get a non-null
     * instance.
     */
    public EspWifiAdminSimple getEspWifiAdmin() {
        if (mWifiAdmin == null) {
            mWifiAdmin = new EspWifiAdminSimple(this);
        }
        return mWifiAdmin;
    }

    public DalmeliaService getDalmeliaService() {
        return dalmeliaService;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming KEYCODE_BACK keeps the back key from finishing the activity, so it closes
            // only through the finish() calls in this class or through code outside it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does no work itself. It wraps the intent in a message with what = 0 and posts it to
     * uiHandler, so every action is handled later on the handler's thread, after the current
     * broadcast dispatch returns.
     */
    public class KillActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogMgr.d(">>>> KillActivityReceiver action = " + action + "  context = " + context.getClass());
            Message emptyMessage = uiHandler.obtainMessage(0, intent);
            LogMgr.d(">>>> KillActivityReceiver action start handler 1= " + action);
            uiHandler.sendMessage(emptyMessage);
        }
    }

    /**
     * Lists the actions KillActivityReceiver receives; uiHandler acts only on actions that pass
     * this filter.
     */
    private void registBroadCastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED);
        intentFilter.addAction(ActivityConfigs.BROADCAST_EVENT_SHOW_LOADINGACTIVITY);
        intentFilter.addAction(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_SUCCESS);
        intentFilter.addAction(ActivityConfigs.BROADCAST_EVENT_KILL_SCANC0ACTIVITY);
        intentFilter.addAction(ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_SUCCESS);
        intentFilter.addAction(ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_FAILED);
        localBroadcastManager.registerReceiver(killActivityReceiver, intentFilter);
    }

    private void unRegistBroadCastReceiver() {
        localBroadcastManager.unregisterReceiver(killActivityReceiver);
    }

    /**
     * At most one dialog is tracked; showConnectFialedDialog dismisses the previous one before
     * replacing the reference.
     */
    ShowMessagAllDialog showMessagAlleDialog;

    /**
     * robotIp may be null, and then OK only closes the dialog without reconnecting.
     */
    private void showConnectFialedDialog(final String robotIp) {
        dismissMessageDialog();
        showMessagAlleDialog = new ShowMessagAllDialog(this);
        showMessagAlleDialog.showDialog();
        showMessagAlleDialog.setShowText(
                getResources().getString(Utils.getResourceIdByName("R.string.connect_failure")),
                getResources().getString(Utils.getResourceIdByName("R.string.txt_reconnect")), null);
        showMessagAlleDialog.setDiaLogOnClickListener(new ShowMessagAllDialog.DiaLogOnClickListener() {
            @Override
            public void okClick() {
                if (robotIp != null) {
                    // The retry runs only if the scan list is still the current fragment when the
                    // user taps OK.
                    if (fragment instanceof ScanResultFragment) {
                        ((ScanResultFragment) fragment).connectToRobotByIp(robotIp);
                    }
                }
                dismissMessageDialog();
            }

            @Override
            public void cancelClick() {
                dismissMessageDialog();
            }
        });
    }

    private void dismissMessageDialog() {
        // Dismisses only a dialog that is showing and only while the activity is not already
        // finishing.
        if (showMessagAlleDialog != null && showMessagAlleDialog.isShowing() && !isFinishing()) {
            showMessagAlleDialog.dismissMessageDialog();
        }
    }

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that
     * constructs the activity.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // action defaults to "", so a message whose obj is not an Intent matches no branch.
            String action = "";
            Intent intent = null;
            if (msg.obj instanceof Intent) {
                intent = (Intent) msg.obj;
                action = intent.getAction();
            }
            LogMgr.d(">>>> KillActivityReceiver action start handler 2= " + action);
            if (ActivityConfigs.BROADCAST_EVENT_KILL_SCANC0ACTIVITY.equals(action)) {
                dismissMessageDialog();
                finish();
            } else if (ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED.equals(action)) {
                String robotIp = null;
                if (intent != null) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        robotIp = bundle.getString(ActivityConfigs.BUNDLE_KEY_ROBOT_IP);
                    }
                }
                LogMgr.d(">>>> robotIp = " + robotIp);
                ScanResultFragment scanResultFragment = null;
                // The loading dialog is closed before the retry prompt is offered.
                if (fragment instanceof ScanResultFragment) {
                    scanResultFragment = (ScanResultFragment) fragment;
                    scanResultFragment.dismissLoadingDialog();
                }
                // 显示出重新连接dialog
                if (scanResultFragment != null && scanResultFragment.getRobotByIp(robotIp) != null) {
                    showConnectFialedDialog(robotIp);
                }
            } else if (ActivityConfigs.BROADCAST_EVENT_SHOW_LOADINGACTIVITY.equals(action)) {
                // Passes a null dataMap, so the connecting fragment is created without data.
                switchFragment(1009, null);
            } else if (ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY.equals(action)) {
                if (fragment instanceof ScanResultFragment) {
                    ((ScanResultFragment) fragment).dismissLoadingDialog();
                }
            } else if (ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_SUCCESS.equals(action)) {
                LogMgr.d(">>>> KillActivityReceiver action start handler 3= " + action);
                // Uses the application context because the activity finishes right after the toast
                // is made.
                ShowMovePointToast showMovePointToast = new ShowMovePointToast(ScanC0Activity.this.getApplicationContext());
                showMovePointToast.makeText(
                        Utils.getResourceIdByName("R.drawable.braind_icon_success"),
                        Utils.getResourceIdByName("R.string.connect_success"),
                        false);
                dismissMessageDialog();
                finish();
            } else if (ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_SUCCESS.equals(action)) {
                // Upgrade results reach switchFragment here, so if the activity is stopped they
                // finish it instead of showing a result fragment.
                switchFragment(1012, null);
            } else if (ActivityConfigs.BROADCAST_EVENT_ROBOT_UPGRAGE_FAILED.equals(action)) {
                switchFragment(1013, null);
            }
            super.handleMessage(msg);
        }
    };
}
