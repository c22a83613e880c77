/*
 * Shared dialog-style activity whose layout and buttons depend on the integer "type" extra. Type 1
 * is a toast layout, 2 a Wi-Fi name and password form, 3 a prompt with one confirm button, and 4 a
 * confirm/cancel choice that tears down connections. It binds to DalmeliaService in onStart and
 * unbinds in onStop, and each button handler checks the service for null because binding may not
 * have completed. A local broadcast can close it, and onStop always calls finish, so it does not
 * remain once hidden. finish also sets the cancel flag, closes the QR scan when the app is in the
 * background, and plays the theme's close animation.
 */
package com.dalmelia.apdemo.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelia.apdemo.activity.Base.BaseActivity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.braind.util.BraindUtils;
import com.dalmelia.apdemo.control.ClientDataProcess;
import com.dalmelia.apdemo.control.MessageHandler;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.util.WIFIUtils;

import java.util.List;

/**
 * 公用dialog activity
 */
@SuppressWarnings ( "ALL" )
public class DialogActivity extends BaseActivity {


    // Same object as this. It is kept so anonymous listeners can pass the activity as a Context.
    private Context mContext;
    private DalmeliaService dalmeliaService;
    // Remains 0 when the intent has no extras; in that case no layout is set.
    private int uiType;
    private ServiceConnection mServiceConnection;
    // Both animation ids are filled by initAnim and stay 0 when the theme defines no close
    // animations.
    private int activityCloseEnterAnimation;
    private int activityCloseExitAnimation;

    private KillActivityReceiver killActivityReceiver;
    //广播
    private LocalBroadcastManager localBroadcastManager;

    @Override
    @SuppressWarnings ( "deprecation" )
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // When an existing task was only brought to the front, the activity closes at once without
        // building views, the receiver or the service connection. onStart is then not reached, and
        // finish runs with both animation ids still 0, which means no transition.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        // 加载资源包
        Utils.updateLanguage(this);
        mContext = this;

        // The receiver and manager are created here so that onStart can register them.
        killActivityReceiver = new KillActivityReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        mServiceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                dalmeliaService = ((DalmeliaService.DalmeliaBinder)service).getService();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        //修改dialogActivity为无状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The animation ids are read before the layout is built, so every later finish uses the
        // theme's close transition.
        initAnim();
        // 设置contentView
        initDialogView();

    }

    @Override
    protected void onStart() {
        // 绑定服务
        bindService(new Intent(getApplicationContext(), DalmeliaService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
        registBroadCastReceiver();
        super.onStart();
    }

    // Any touch not consumed by a child hides the soft keyboard. peekDecorView returns null if the
    // window decor has not been created yet.
    public boolean onTouchEvent(MotionEvent event) {
        View v = getWindow().peekDecorView();
        if (v != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    // 取出关闭动画
    private void initAnim() {
        // The lookup has two steps: first resolve the theme's windowAnimationStyle resource, then
        // read the close enter and exit animations from that style.
        int[] windowAttr = {android.R.attr.windowAnimationStyle};
        TypedArray ta = getTheme().obtainStyledAttributes(windowAttr);
        int windowAnimationStyle = ta.getResourceId(0, 0);
        // Each TypedArray is recycled before the next one is obtained.
        ta.recycle();
        ta = getTheme().obtainStyledAttributes(windowAnimationStyle,
                new int[] {android.R.attr.activityCloseEnterAnimation,
                        android.R.attr.activityCloseExitAnimation});
        activityCloseEnterAnimation = ta.getResourceId(0, 0);
        activityCloseExitAnimation = ta.getResourceId(1, 0);
        ta.recycle();
    }

    // 加载布局
    private void initDialogView() {
        Utils.closeKeyboard(this);
        Bundle bundle = getIntent().getExtras();
        // Returning here also skips the full-screen setLayout below.
        if (bundle == null) {
            return;
        }
        uiType = bundle.getInt("type");
        switch (uiType) {
            case 1:
                // Layout and view ids are resolved from name strings at run time through Utils
                // rather than taken from R.
                setContentView(Utils.getResourceIdByName("R.layout.braind_toast_layout"));
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                View view =
                        factory.inflate(Utils.getResourceIdByName("R.layout.scan_6_robot_input_wifi"),
                                null);
                setContentView(view);
                // A missing "wifiName" is null, and setText(null) shows an empty field.
                String wifiName = bundle.getString("wifiName");
                showWifiDialog(wifiName, view);
                break;
            case 3:
                setContentView(
                        Utils.getResourceIdByName("R.layout.confirm_prompt_dialog_new"));
                String connection_message = bundle.getString("message");
                int errorType = bundle.getInt("errorType");
                LogMgr.d("3message:" + connection_message);
                showPromptDialog(connection_message, errorType);
                break;
            case 4:
                setContentView(
                        Utils.getResourceIdByName("R.layout.confirm_select_dialog_new"));
                showSelectDialog(bundle);
                break;
        }
        Window window = getWindow();
        // The window is forced to full size, overriding the theme's dialog sizing.
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * 显示输入WIFI密码弹框.
     * @param wifiName wifi名称
     * @param contentView 弹框内容业展示页面
     */
    private void showWifiDialog(String wifiName, View contentView)
    {
        // isNext is reset when the form opens and set true only by the Next button, so it records
        // whether Next was pressed.
        ActivityConfigs.isNext = false;
        final EditText etWifiName = (EditText)findViewById(Utils.getResourceIdByName("R.id.scan_6_input_wifi_name"));
        final EditText etWifiPas = (EditText)findViewById(Utils.getResourceIdByName("R.id.scan_6_input_wifi_psw"));
        final Button btnNext = (Button)findViewById(Utils.getResourceIdByName("R.id.scan_6_input_wifi_btn_next"));
        // The title bar is added to the content view at run time, so the back button is found
        // inside it rather than in the form layout.
        View titleView = BraindUtils.addTitleIView(this, contentView, true);
        final ImageView backView = (ImageView)titleView.findViewById(Utils.getResourceIdByName("R.id.scan_6_back_btn"));
        etWifiName.setText(wifiName);
        etWifiName.requestFocus();
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityConfigs.isNext = true;
                String wifiPsd = etWifiPas.getText().toString().trim();
                if (dalmeliaService != null) {
                    // The dialog closes before the service is given the credentials. The name
                    // sent is the current text of the name field, including any edit.
                    finish();
                    dalmeliaService.next(etWifiName.getText().toString(), wifiPsd);
                }
            }
        };
        // Back notifies the service only if it is bound, but it always closes the dialog.
        OnClickListener backClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dalmeliaService != null) {
                    dalmeliaService.nextBack();
                }
                finish();
            }
        };
        btnNext.setOnClickListener(onClickListener);
        backView.setOnClickListener(backClickListener);
    }

    // 取消按钮的点击事件处理
    private final OnClickListener btnCancelListener =
            new OnClickListener() {
                @SuppressWarnings ( "unused" )
                public void onClick(View v) {
                    if (dalmeliaService != null) {
                        dalmeliaService.cancelReconnect();
                    }
                    finish();
                }
            };

    private int getWiFIType(String ssid) {
        int security = 0;
        WifiManager wiFiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wiFiManager.startScan()) {
            List<ScanResult> wiFiList = wiFiManager.getScanResults();
            LogMgr.d("ssid:" + ssid);
            for (int i = 0; i < wiFiList.size(); i++) {
                ScanResult scanResult = wiFiList.get(i);
                if (scanResult.SSID != null && scanResult.SSID.equals(ssid)) {
                    security = WIFIUtils.getSecurity(scanResult.capabilities);
                    break;
                }
            }
        }
        return security;
    }

    // 初始化更新警告对话框
    private void showSelectDialog(Bundle bundle) {
        // The bundle carries a resource name, not text. Utils turns the name into an id, and the
        // id is resolved to the localized string.
        String messageName = bundle.getString(ActivityConfigs.BUNDLE_KEY_MESSAGE);
        String message = (mContext.getResources()
                .getString(Utils.getResourceIdByName(messageName)));
        LogMgr.d("4  message:" + message);
        String appVersion = bundle.getString(ActivityConfigs.BUNDLE_KEY_APP_VERSION);
        // appType and appVersion are captured here but written to GlobalConfig only when confirm
        // is pressed.
        int appType = bundle.getInt(ActivityConfigs.BUNDLE_KEY_APP_TYPE);
        OnClickListener onCliClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                LogMgr.d("closeAllSocket开始 主动断开连接" + MessageHandler.isConnected);
                // Pressing confirm stops the data-process timer and marks the next heartbeat as
                // the first. Connections are closed before the new app type and version are
                // stored.
                ClientDataProcess.getDataProcess().closeTimer();
                ScanQRAsyncTask.getAsyncTask().isFirstHeartBeat = true;

                if (dalmeliaService != null) {
                    dalmeliaService.closeAllConnection();
                }
                GlobalConfig.APP_TYPE = appType;
                GlobalConfig.APP_VERSION = appVersion;
                GlobalConfig.IS_CARRY_OUT_OFF = false;
                GlobalConfig.IS_CONNECT_AGAIN = false;
                GlobalConfig.IS_RECONNECT = false;
                GlobalConfig.IS_BRAIN_D_STOP_CONNECT = true;
                // The version is also persisted under "app_version", so it outlives the process,
                // unlike the GlobalConfig fields.
                SharedPreferencesUtils.putString(mContext, "app_version", GlobalConfig.APP_VERSION);
                GlobalConfig.IS_CARRY_OUT_OFF = false;
                // Auto-reconnect is disabled so the closed connections are not reopened.
                ScanQRAsyncTask.getAsyncTask().setAutoReconnect(false);
                ClientDataProcess.getDataProcess().closeTimer();
                finish();
            }
        };

        TextView tvContent = (TextView)findViewById(Utils.getResourceIdByName("R.id.tv_confirm_content"));
        View btnConfirm = findViewById(Utils.getResourceIdByName("R.id.btn_confirm"));
        View btnCancel = findViewById(Utils.getResourceIdByName("R.id.btn_cancel"));
        tvContent.setText(message);
        btnConfirm.setOnClickListener(onCliClickListener);
        btnCancel.setOnClickListener(btnCancelListener);
    }

    // 初始化提示对话框
    private void showPromptDialog(String connection_message, int errorType) {
        TextView message = (TextView)findViewById(Utils.getResourceIdByName("R.id.tv_confirm_content"));
        Button btnConfirm = (Button)findViewById(Utils.getResourceIdByName("R.id.btn_confirm"));
        message.setText(connection_message);
        // 默认聚焦确认按钮
        btnConfirm.requestFocus();
        OnClickListener onClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirm disables auto-reconnect and removes the service's pending timeout before
                // closing.
                ScanQRAsyncTask.getAsyncTask().setAutoReconnect(false);
                // 把超时移除
                if (dalmeliaService != null) {
                    dalmeliaService.cancelWifi40STimeout();
                }
                finish();
            }
        };
        btnConfirm.setOnClickListener(onClickListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 反注册
        unbindService(mServiceConnection);
        unRegistBroadCastReceiver();
        // Finishing here closes the dialog whenever another activity covers it or the app goes to
        // the background.
        finish();
    }

    @SuppressWarnings ( "deprecation" )
    @Override
    public void finish() {
        super.finish();
        // The flag is set on every close path: Next, back, cancel, confirm, broadcast and onStop.
        ActivityConfigs.isCancel = true;
        LogMgr.d(">>>> DialogActivity onFinish");

        // The QR scan is closed only when the app is no longer in the foreground; a dialog closed
        // in the foreground leaves the scan running.
        if (!Utils.isAppOnForeground(this)) {
            LogMgr.d(">>>> DialogActivity onFinish closeScan");
            ScanQRAsyncTask.getAsyncTask().closeScan();
        }
        // The call must follow super.finish to replace the exit transition. It uses the ids from
        // initAnim.
        overridePendingTransition(activityCloseEnterAnimation,
                activityCloseExitAnimation);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showWIFILoadingDialog() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(getBaseContext(), DialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        intent.putExtras(bundle);
        getApplicationContext().startActivity(intent);
    }

    /**
     * 注册广播接收器
     */
    private void registBroadCastReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        // Only the kill action is registered, so no other broadcast reaches this receiver.
        intentFilter.addAction(ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY);
        localBroadcastManager.registerReceiver(killActivityReceiver, intentFilter);
    }

    private void unRegistBroadCastReceiver()
    {
        localBroadcastManager.unregisterReceiver(killActivityReceiver);
    }

    /**
     * 广播接收器
     */
    public class KillActivityReceiver extends BroadcastReceiver {

        /**
         * Calls the outer activity's finish, so a kill broadcast also sets the cancel flag, may
         * close the scan, and plays the close animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogMgr.d(">>>> KillActivityReceiver action = " + action + "  context = " + context.getClass());
            if (ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY.equals(action)) {
                finish();
            }
        }
    }
}
