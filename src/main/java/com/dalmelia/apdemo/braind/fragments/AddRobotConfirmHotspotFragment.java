/*
 * Connects the phone to a robot through the robot's own Wi-Fi hotspot after a code has been
 * scanned. onAttach stops scanning and takes the service and a Wi-Fi helper from the host
 * activity. onCreateView builds a one-page guide pager and, on a first visit, a guide overlay.
 * onResume shows the connect button only while the phone is joined to a matching hotspot. A tap on
 * connect registers a state callback, stores the robot IP and type on the shared ScanQRAsyncTask,
 * shows a progress dialog, arms an 18-second timeout and starts the connection. Either the success
 * callback or the timeout finishes the activity, and onDetach cancels the timeout and drops the
 * callback.
 */
package com.dalmelia.apdemo.braind.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.brainb.util.BrainBUtils;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.braind.EspWifiAdminSimple;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.braind.adapters.CollocateBrainDPagerAdapter;
import com.dalmelia.apdemo.control.ClientDataProcess;
import com.dalmelia.apdemo.control.MessageThread;
import com.dalmelia.apdemo.dialog.ShowMessagDialog;
import com.dalmelia.apdemo.domain.CollocateWifi;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.AnimationUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.MyToast;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.OverlayView;
import com.ta.utdid2.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 扫码, 进入该页面连接APhotspot
 */
@SuppressLint("ValidFragment")
public class AddRobotConfirmHotspotFragment extends Fragment implements
        View.OnClickListener {

    private String tag;
    private OnFragmentInteractionListener mListener;
    private TextView mBtnSwitchConn;
    private TextView collocate_title_text;
    private ImageView mBtnBack;
    private ImageView mBtnHelp;
    private Button mBtnStartConn;
    private Button left_move_btn;
    private Button right_move_btn;
    private ViewPager mViewPage;
    private LinearLayout plan_layout;
    // 次动画效果类
    AnimationUtils animationUtils ;
    // 视图切换类
    CollocateBrainDPagerAdapter collocatePagerAdapter;

    private ShowMessagDialog showMessagDialog;// 进度条dialog
    private ScanC0Activity scanC0Activity;
    private DalmeliaService dalmeliaService;
    private OverlayView mWifiOverlay;
    private RelativeLayout change_connect_type_layout;
    private View mBtnSetting;
    private int width;
    private int leftGap;
    private int pageNumber;
    EspWifiAdminSimple mWifiAdmin;
    boolean isHelp = false;
    /**
     * Static, so every instance shares one map, and each call to the map constructor replaces it.
     */
    static Map<String, Object> args;
    private View lineView;
    private boolean isShowGuide;
    private boolean isConnectWifi;
    String[] imageId;
    String[] title ;
    String[] message;
    int[] views;
    List<CollocateWifi> collocateWifis = null;
    /**
     * Replaced in initOverlayView by the flags saved in preferences, and indexed by the pager's
     * current item.
     */
    String[] isShowGuideTag = {"0","0","0"}; //每页代表的遮罩层状态,0代表未显示遮罩层,1代表已显示遮罩层

    public DalmeliaService getDalmeliaService() {
        return dalmeliaService;
    }

    public void setDalmeliaService(DalmeliaService dalmeliaService) {
        this.dalmeliaService = dalmeliaService;
    }


    /**
     * The map goes to the constructor, which stores it in the static args field and not in the
     * fragment's argument bundle.
     */
    public static AddRobotConfirmHotspotFragment newInstance(
            Map<String, Object> stringObjectMap) {
        return new AddRobotConfirmHotspotFragment(stringObjectMap);
    }

    public AddRobotConfirmHotspotFragment(Map<String, Object> stringObjectMap) {
        args = stringObjectMap;
    }

    /**
     * The framework uses this no-argument constructor when it re-creates the fragment, so args
     * keeps whatever the last map constructor stored.
     */
    public AddRobotConfirmHotspotFragment() {

    }

    /**
     * Throws RuntimeException if the host does not implement OnFragmentInteractionListener, and
     * reads the service from the host cast as ScanC0Activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // 关闭扫描
        ScanQRAsyncTask.getAsyncTask().closeScan();

        if (activity instanceof ScanC0Activity) {
            scanC0Activity = (ScanC0Activity) activity;
        }
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        dalmeliaService = scanC0Activity.getDalmeliaService();
        // getDimension returns pixels for the current density, so width is the side of one
        // indicator dot and leftGap is its left margin, both used by initPlan.
        width = (int) getActivity().getResources().getDimension(Utils.getResourceIdByName("R.dimen.dp_5"));
        leftGap = (int)getActivity().getResources().getDimension(Utils.getResourceIdByName("R.dimen.dp_4"));
        // The helper reads the current SSID and Wi-Fi state for onResume and onClick.
        mWifiAdmin = new EspWifiAdminSimple(scanC0Activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        animationUtils = new AnimationUtils();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                Utils.getResourceIdByName("R.layout.scan_6_brain_d_setting_wifi"),
                container, false);
        // 设置ConnectBtn
        mBtnStartConn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_start_connect"));
        left_move_btn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_left_move_btn"));
        right_move_btn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_right_move_btn"));
        mViewPage = (ViewPager) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_viewPage"));
        mBtnSwitchConn = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_switch_conn"));
        collocate_title_text = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_title_text"));
        lineView = (View) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_tag_line_view"));
        plan_layout = (LinearLayout) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_plan_layout"));
        change_connect_type_layout = (RelativeLayout) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_change_connect_type_layout"));
        // 遮罩层
        mWifiOverlay = (OverlayView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_brain_b_wifi_overlay"));
        mBtnSwitchConn.setText(Utils.getResourceIdByName("R.string.text_6_brain_b_wifi_connect"));
        // 设置ConnectBtn
        mBtnStartConn.setText(Utils.getResourceIdByName("R.string.text_6_connect"));
        collocate_title_text.setText(Utils.getResourceIdByName("R.string.text_6_brain_b_hotspot_connect"));
        mBtnSetting = view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_go_to_setting_layout"));

        // 统一返回栏
        initTitleView(view);
        // In this class, only this button and the back button are given this fragment as their
        // click listener.
        mBtnStartConn.setOnClickListener(this);
        // initViewPage must run before initOverlayView, because the overlay reads views[0], which
        // initViewPage fills.
        initViewPage();
        //初始化ViewPage
        mViewPage.setCurrentItem(0);
        //遮罩层
        initOverlayView();
        left_move_btn.setVisibility(View.GONE);
        right_move_btn.setVisibility(View.GONE);
        mBtnSwitchConn.setVisibility(View.GONE);
        // This runs after initOverlayView, so a saved is_connect_hotspot flag does not leave the
        // button visible. Only onResume decides its visibility from the SSID.
        mBtnStartConn.setVisibility(View.GONE);
        return view;
    }


    /**
     * Adds the shared title bar to the inflated view, routes the back button to onClick and hides
     * the help icon if the bar has one.
     */
    private void initTitleView(View view) {
        View titleView = BrainBUtils.addTitleIView(getActivity(), view);
        // 设置返回按钮
        mBtnBack = (ImageView) titleView.findViewById(Utils.getResourceIdByName("R.id.scan_6_back_btn"));
        // 设置help
        mBtnHelp = (ImageView) titleView.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_help"));
        mBtnBack.setOnClickListener(this);
        if(mBtnHelp!=null){
            mBtnHelp.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Removes the pending 18-second timeout so it cannot finish the activity after this
        // fragment is gone.
        handler.removeMessages(2);
        // The callback is cleared only if it is still this fragment's, so a callback registered
        // later by another screen stays in place.
        if (dalmeliaService != null
                && dalmeliaService.connStateCallback4Scan == connectStateChangeCallback) {
            dalmeliaService.connStateCallback4Scan = null;
        }
    }

    /**
     * 根据内容加载计划
     */
    private void initPlan(int position) {
        ImageView plan_view = new ImageView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        params.setMargins(leftGap, 0, 0, 0);
        plan_view.setAdjustViewBounds(true);
        if ( position == 0) {
            plan_view.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_true"));
        } else {
            plan_view.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_false"));
        }
        plan_view.setLayoutParams(params);
        plan_layout.addView(plan_view);
    }

    @Override
    public void onResume() {
        super.onResume();
        initUIBySSID();
    }

    private void initUIBySSID() {
        String ssid = mWifiAdmin.getWifiConnectedSsid();
        // Case-insensitive prefix match, so "DALMELIA_K1" matches. A null or empty SSID hides the
        // button.
        if (!StringUtils.isEmpty(ssid) && ssid.toLowerCase().startsWith("dalmelia_k")) {
            if(mBtnStartConn!=null){
                mBtnStartConn.setVisibility(View.VISIBLE);
            }
        } else {
            if(mBtnStartConn!=null ){
                mBtnStartConn.setVisibility(View.GONE);
            }
        }
    }


    /**
     * 初始化数据
     */
    private void initData() {
        // The defaults are filled only while title is empty, so the arrays survive view
        // re-creation and stay at one entry each. That gives one guide page.
        if (title == null || title.length <= 0) {
            imageId = new String[]{ "R.drawable.kt2_connect_wifi" };
            title = new String[]{"R.string.text_6_brain_b_wifi_setting"};
            message = new String[]{"R.string.text_6_brain_d_hotspot_content_message_index_3"};
        }
    }

    /**
     * 加载ViewPage
     */
    private void initViewPage() {
        if (getActivity() ==null) {
            return;
        }
        initData();
        // Two overlay layouts. initOverlayView shows only views[0], and the overlay listener
        // compares the page index with views.length, which is 2.
        views = new int[]{Utils.getResourceIdByName("R.layout.scan_6_brain_b_hotspot_guide_1"),
                Utils.getResourceIdByName("R.layout.scan_6_brain_b_hotspot_guide_2")};
        // 计数
        int i = 0;
        collocateWifis = new ArrayList<>();
        plan_layout.setVisibility(View.VISIBLE);

        // With the defaults above, pageNumber is 1, so the loop builds a single CollocateWifi with
        // index 1.
        pageNumber = title==null ? 0 : title.length;
        // 加载计划内容
        if (plan_layout.getChildCount() != 0) {
            plan_layout.removeAllViews();
        }
        for (i = 0; i < pageNumber; i++) {
            CollocateWifi collocateWifi = new CollocateWifi();
            // 页码
            collocateWifi.setIndex(i + 1);
            // 最后一页设为WiFi设置页
            if ((imageId.length - 1) == i) {
                collocateWifi.setPageType(CollocateWifi.PageType.SET_WIFI.name());
            }
            // The title is resolved to text here, while the gif and message are passed on as
            // resource ids for the adapter to load.
            collocateWifi.setTitleMessage(getActivity().getString(Utils.getResourceIdByName(title[i])));
            collocateWifi.setGifResId(Utils.getResourceIdByName(imageId[i]));
            collocateWifi.setMessage(Utils.getResourceIdByName(message[i]));
            collocateWifis.add(collocateWifi);
        }
        collocatePagerAdapter = new CollocateBrainDPagerAdapter(getActivity(), collocateWifis);
        mViewPage.setAdapter(collocatePagerAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //遮罩层
    private void initOverlayView(){
        // The flags are stored as one comma-separated string of three values, with "0,0,0" as the
        // default, and are parsed back into the array each time the view is built.
        isShowGuideTag = BrainBUtils.stringToStringArra(SharedPreferencesUtils.getString(getActivity(), "is_show_hotspot_guide", "0,0,0"));
        isConnectWifi = SharedPreferencesUtils.getBoolean(getActivity(),"is_connect_hotspot",false);
        if(isConnectWifi){
            mBtnStartConn.setVisibility(View.VISIBLE);
            isShowGuide = false;
        }
        // The overlay starts on views[0] only when the first page has not yet been marked as seen.
        if(isShowGuideTag[0].equals("0")){
            mWifiOverlay.setVisibility(View.VISIBLE);
            mWifiOverlay.addChild(views[0]);
        } else {
            mWifiOverlay.setVisibility(View.GONE);
        }

        // A tap marks the current page as seen while help mode is off, then writes the whole array
        // back so the next visit skips that page's overlay.
        mWifiOverlay.setOnTouchListener(new OverlayView.OnTouchListener() {
            @Override
            public void onClick(int index) {
                int currenIndex = mViewPage.getCurrentItem();
                //是否显示过遮罩层
                if(isShowGuideTag[currenIndex].equals("0") && !isHelp){
                    isShowGuideTag[currenIndex]="1";
                    SharedPreferencesUtils.putString(getActivity(),"is_show_hotspot_guide",BrainBUtils.stringArrayToString(isShowGuideTag));
                    if (mViewPage.getCurrentItem() == views.length) {
                        isShowGuide = false;
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        //返回
        if (view.getId() == Utils.getResourceIdByName("R.id.scan_6_back_btn")) {
            getActivity().finish();
        } else if (view.getId() == Utils.getResourceIdByName("R.id.scan_6_start_connect")) {
            // With no Wi-Fi, the user gets a toast, and the adapter's go-to-settings area of the
            // SET_WIFI page is animated to point at it.
            if(!mWifiAdmin.isConnectWifi()){
                Resources resources = getActivity().getResources();
                String stringLocation = resources.getString(Utils.getResourceIdByName("R.string.text_6_not_connect_network_please_connect_wifi"));
                MyToast.makeText(getActivity(), stringLocation, Toast.LENGTH_LONG).show();
                //连接wifi动画
                if(animationUtils !=null){
                    animationUtils.startAnimation(collocatePagerAdapter.getGoSettingRelativeLayout());
                }
            } else {
                String ssidStatic = mWifiAdmin.getWifiConnectedSsid();
                // An SSID made only of whitespace counts as not connected and gets the "connect to
                // robot hotspot" toast.
                if(ssidStatic != null && !"".equals(ssidStatic.trim())){
                    // 获取连接wifi热点ip地址
                    String ip = Utils.getLocalIpEndWith("1");
                    // 连接机器
                    GlobalConfig.BRAIN_TYPE = SharedPreferencesUtils.getInt(getContext(),
                            "type", GlobalConfig.BRAIN_TYPE);
                    // The robot type comes from the type already recorded on the shared scan task.
                    // connectToRobotByIp reads back only the bean's IP and type.
                    RobotEnum robotEnum = RobotClass.getSendRobotType(ScanQRAsyncTask.getAsyncTask().getType());
                    RobotBean robotBean = new RobotBean(ip, 0, "0.0.0.0", robotEnum.getName(), robotEnum.getValue());
                    connectToRobotByIp(robotBean);
                } else {
                    MyToast.makeText(getActivity(), getResources().getString(Utils.getResourceIdByName("R.string.text_6_brain_d_please_connect_robot_hotspot")), Gravity.CENTER).show();
                }
            }

        } else if (view.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_help")) {
        } else if(view.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_switch_conn")) {
        } else if (view.getId() == Utils.getResourceIdByName("R.id.scan_6_settings")) {
            // This action string is the standard Android action for the system Wi-Fi settings
            // screen.
            getActivity().startActivity(new Intent("android.settings.WIFI_SETTINGS"));
        }else if(view.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_left_move_btn")){
            moveViewPage(-1);
        }else if(view.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_right_move_btn")){
            moveViewPage(1);
        }
    }

    private void moveViewPage(int directionFlag) {
    }

    /**
     * The steps run in order. The button is disabled against repeat taps until the timeout
     * re-enables it, and the callback is registered before the connection starts so a fast success
     * is not missed. The IP and type are stored on the shared task that offLineConnect uses, then
     * the dialog and the timeout are set up before the attempt begins.
     */
    private void connectToRobotByIp(RobotBean robotBean) {
        if (getActivity() != null) {
            getActivity()
                    .findViewById(
                            Utils.getResourceIdByName("R.id.scan_6_start_connect")).setEnabled(false);
        }
        // Resets the stop flag, so the connect attempt is not treated as stopped.
        GlobalConfig.IS_BRAIN_D_STOP_CONNECT = false;
        // A failed attempt cleared it; offLineConnect sends nothing without it.
        GlobalConfig.IS_CONNECT_AGAIN = true;
        if (dalmeliaService != null) {
            dalmeliaService.connStateCallback4Scan = connectStateChangeCallback;
        }
        ScanQRAsyncTask.getAsyncTask().setRobotIP(robotBean.getIp());
        ScanQRAsyncTask.getAsyncTask().setType(robotBean.getType());
        MessageThread.isScanConnectByUser = true;
        showLoadingDialog();
        // 启动定时器，如果18秒之内未连接上，连接失败。
        handler.sendEmptyMessageDelayed(2, 18000L);
        ScanQRAsyncTask.getAsyncTask().setAutoReconnect(true);
        ScanQRAsyncTask.getAsyncTask().offLineConnect();
    }

    /**
     * Only onSuccess acts. It unregisters itself, saves is_connect_hotspot for initOverlayView,
     * closes the dialog and finishes the activity. The pending timeout is then removed by onDetach
     * when the finishing activity detaches this fragment.
     */
    private ConnectStateChangeCallback connectStateChangeCallback = new ConnectStateChangeCallback() {
        @Override
        public void onStartConnect() {

        }

        @Override
        public void onSuccess(int apiLevel, String robotVersionName) {
            //连接Brain-D成功
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (dalmeliaService != null) {
                    dalmeliaService.connStateCallback4Scan = null;
                }
                SharedPreferencesUtils.putBoolean(getActivity(),"is_connect_hotspot",true);
                dismissLoadingDialog();
                getActivity().finish();
            }
        }

        @Override
        public void onFailure(int apiLevel, String robotVersionName) {
        }

        @Override
        public void onKeepLive(byte[] data) {
        }

        @Override
        public void onDiscontinue(int apiLevel) {

        }
    };
    /**
     * Created without a Looper, so the Handler binds to the thread that builds the fragment and
     * runs handleMessage there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // This is the timeout armed in connectToRobotByIp. It undoes that method's setup
                // in reverse: it re-enables the button, stops the scan task, closes the dialog and
                // clears IS_CONNECT_AGAIN, which the next connect sets back to true.
                case 2:
                    try {
                        if (getActivity() != null) {
                            getActivity()
                                    .findViewById(
                                            Utils.getResourceIdByName("R.id.scan_6_start_connect"))
                                    .setEnabled(true);
                        }
                        // 连接机器人失败，取消匹配动画
                        ScanQRAsyncTask.getAsyncTask().closeScan();
                        // 取消进度框
                        dismissLoadingDialog();
                        // 连接失败,不再连接
                        GlobalConfig.IS_CONNECT_AGAIN = false;
                        // The failure prompt is shown through the service, not this fragment, so
                        // it can outlast the activity finished two lines below.
                        scanC0Activity.getDalmeliaService().showPromptDialog(
                                getResources().getString(
                                        Utils.getResourceIdByName("R.string.connect_failure_no_reconnect")),
                                1);
                        ClientDataProcess.getDataProcess().closeTimer();
                        getActivity().finish();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Each call creates a new dialog and overwrites the field, so dismissLoadingDialog closes only
     * the most recent one.
     */
    private void showLoadingDialog() {
        LogMgr.d("#### ScanResultFragment showLoadingDialog()");
        showMessagDialog = new ShowMessagDialog(getActivity(),
                Utils.getResourceIdByName("R.drawable.braind_icon_connection"),
                Utils.getResourceIdByName("R.string.txt_brain_d_connection_d"), true);
        showMessagDialog.showDialog();
    }
    Timer timer = null;
    TimerTask task = null;

    /**
     * The null checks let this run when nothing is scheduled, and clearing both fields lets a
     * second call do nothing.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public void dismissLoadingDialog() {
        if (showMessagDialog != null) {
            showMessagDialog.dismissDiolog();
        }
    }
}
