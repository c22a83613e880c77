/*
 * Hosts one of two Wi-Fi setup fragments, chosen by the "activity_action" extra, and binds to
 * DalmeliaService so the fragment can use it. init builds the service connection and starts
 * binding, and initView puts the fragment in place. Binding is asynchronous, so the service is
 * pushed into the current fragment when the connection arrives, and fragments can also pull it
 * through getDalmeliaService. onDestroy unbinds the same connection.
 */
package com.dalmelia.apdemo.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.dalmelia.apdemo.R;
import com.dalmelia.apdemo.activity.Base.BaseActivity;
import com.dalmelia.apdemo.brainb.fragment.BrainBAddRobotConfirmHotspotFragment;
import com.dalmelia.apdemo.brainb.fragment.BrainBAddRobotConfirmWifiFragment;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;

import java.util.Map;

/**
 * BrainB设置wifi.
 */

@SuppressWarnings ( "ALL" )
public class BrainBSettingWifiActivity extends BaseActivity implements OnFragmentInteractionListener {

    private static final String TAG = "BrainBSettingWifiActivity Test";
    // Holds the fragment last chosen by switchFragment. The service connection reads it to decide
    // which fragment receives the service.
    Fragment fragment;//代表管理当前fragment
    private DalmeliaService dalmeliaService;
    // Read once in init. It defaults to true when "is_first_use" has never been stored.
    private boolean isFirstUseApp;
    private ServiceConnection mServiceConnection;
    private int idMainFrameLayout;

    @Override
    public void init()
    {
        super.init();
        setContentView(R.layout.scan_6_brain_b_setting_wifi_activity);
        isFirstUseApp = SharedPreferencesUtils.getBoolean(this, "is_first_use", true);
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared on disconnect, so getDalmeliaService returns null until the service is
                // bound again.
                dalmeliaService = null;
            }
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                dalmeliaService = ((DalmeliaService.DalmeliaBinder) service).getService();
                if (fragment != null && dalmeliaService != null) {
                    // Only these two fragment types accept the service. Fragments switched in
                    // after the connection are not given it here; they can obtain it through
                    // getDalmeliaService.
                    if (fragment instanceof BrainBAddRobotConfirmHotspotFragment) {
                        ((BrainBAddRobotConfirmHotspotFragment) fragment).setDalmeliaService(dalmeliaService);
                    } else if (fragment instanceof BrainBAddRobotConfirmWifiFragment) {
                        ((BrainBAddRobotConfirmWifiFragment) fragment).setDalmeliaService(dalmeliaService);
                    }
                }
            }
        };
        idMainFrameLayout = R.id.id_main_frame_layout;
        // BIND_AUTO_CREATE creates the service if it is not running. The connection object is kept
        // in a field so onDestroy can unbind exactly this binding.
        bindService(new Intent(getApplicationContext(), DalmeliaService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    @Override
    public void initView() {
        super.initView();
        // The launching intent must carry extras; a missing "activity_action" key reads as 0.
        int extrasFragment = getIntent().getExtras().getInt("activity_action");
        switchFragment(extrasFragment, null);
    }
    //切换Fragment
    public void switchFragment(int switch_fm, Map<String,Object> dataMap) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Code 1014 selects the Wi-Fi confirmation fragment and 1015 the hotspot one. Any other
        // code keeps whatever the fragment field already holds, which is null on the first call.
        if (switch_fm == 1014) {
            fragment = BrainBAddRobotConfirmWifiFragment.newInstance(dataMap);
        } else if (switch_fm == 1015) {
            fragment = BrainBAddRobotConfirmHotspotFragment.newInstance(dataMap);
        }
        // replace removes the fragment currently in the frame before adding the new one. commit is
        // asynchronous, so the fragment attaches on a later main-thread pass.
        transaction.replace(idMainFrameLayout, fragment);
        transaction.show(fragment);
        transaction.commit();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        LogMgr.d("#### ScanC0Activity onStop");
        //反注册
        try {
            // unbindService throws IllegalArgumentException if the connection is not bound, so the
            // call is wrapped to keep onDestroy from failing.
            unbindService( mServiceConnection );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    // Returns null before the first connection and after a disconnect.
    public DalmeliaService getDalmeliaService() {
        return dalmeliaService;
    }

    public boolean isFirstUseApp() {
        return isFirstUseApp;
    }
}
