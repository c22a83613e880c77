/*
 * Runs a three-page guided screen for connecting to a robot over its hotspot: parallel arrays of
 * gif, title and message resource names become ViewPager pages, with a dot indicator and
 * left/right buttons kept in step with the selected page. Overlay guides appear on pages not yet
 * dismissed, tracked by a per-page "0"/"1" flag string saved in shared preferences. The start
 * button checks the phone is on Wi-Fi, then sends the connected SSID and a fixed password to
 * DalmeliaService, whose success callback saves a connected flag and finishes the activity. Pages
 * are rebuilt on return from system Wi-Fi settings and when the service reports a network
 * connection.
 */
package com.dalmelia.apdemo.brainb.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.apdemo.activity.BrainBSettingWifiActivity;
import com.dalmelia.apdemo.brainb.adapter.CollocateBrainBPagerAdapter;
import com.dalmelia.apdemo.brainb.domain.NetworkChangesListening;
import com.dalmelia.apdemo.brainb.util.BrainBUtils;
import com.dalmelia.apdemo.braind.EspWifiAdminSimple;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.domain.CollocateWifi;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.AnimationUtils;
import com.dalmelia.apdemo.util.MyToast;
import com.dalmelia.apdemo.util.ResourcesUtils;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.OverlayView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * BrainB 添加机器人确定热点 页面
 */
@SuppressLint("ValidFragment")
public class BrainBAddRobotConfirmHotspotFragment extends Fragment implements View.OnClickListener{
    private Button mBtnStartConn;
    private Button left_move_btn, right_move_btn;
    private View lineView;                                      //线
    private ImageView mBtnBack;
    private ImageView mBtnHelp;
    private int leftGap;                                        //左间距
    private LinearLayout plan_layout;                           //页导航布集
    private TextView mBtnSwitchConn;
    /**
     * Created in onAttach; the start button uses it to check for a Wi-Fi connection and read the
     * SSID.
     */
    EspWifiAdminSimple mWifiAdmin;
    /**
     * Set to 3 in initViewPage; drives both the page loop and the number of indicator dots.
     */
    private int pageNumber;

    private BrainBSettingWifiActivity brainBSettingWifiActivity;
    private DalmeliaService dalmeliaService;
    /**
     * Loaded from the "is_connect_hotspot" preference; when true the start button stays visible on
     * every page instead of only the last.
     */
    private boolean isConnectWifi;
    private boolean isShowGuide;                        // 是否需要显示引导
    private String tag;

    // 页面引导的布局
    int[] views;
    // 当前引导点是否显示过
    String[] isShowGuideTag = {"0", "0", "0"};
    // 用于显示引导点
    private OverlayView mWifiOverlay;


    private TextView collocate_title_text;                     //标题
    private ViewPager mViewPage;                                    //页面对象

    private int width;                                  //页导航控件的宽


    public DalmeliaService getDalmeliaService() {
        return dalmeliaService;
    }

    public void setDalmeliaService(DalmeliaService dalmeliaService) {
        this.dalmeliaService = dalmeliaService;
        // Registers the network listener as soon as a service is set; passing null stores null and
        // registers nothing.
        addWorkChangeListening();
    }

    public BrainBAddRobotConfirmHotspotFragment() {
    }

    @SuppressLint("ValidFragment")
    public BrainBAddRobotConfirmHotspotFragment(Map<String, Object> args) {
        // args is static, so each construction replaces the map seen by every instance of this
        // fragment.
        BrainBAddRobotConfirmHotspotFragment.args = args;
    }

    static Map<String, Object> args;

    public static BrainBAddRobotConfirmHotspotFragment newInstance(Map<String, Object> args) {
        BrainBAddRobotConfirmHotspotFragment fragment = new BrainBAddRobotConfirmHotspotFragment(args);
        return fragment;
    }

    private OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BrainBSettingWifiActivity){
            brainBSettingWifiActivity = (BrainBSettingWifiActivity) activity;
        }
        // A host lacking OnFragmentInteractionListener fails here with a RuntimeException before
        // the service is read.
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // Reads the service directly rather than through setDalmeliaService, so this path
        // registers no network listener.
        dalmeliaService = brainBSettingWifiActivity.getDalmeliaService();

        // width sizes each indicator dot square and leftGap spaces the dots apart.
        width = (int)getActivity().getResources().getDimension(Utils.getResourceIdByName("R.dimen.dp_5"));
        leftGap = (int)getActivity().getResources().getDimension(Utils.getResourceIdByName("R.dimen.dp_4"));
        mWifiAdmin = new EspWifiAdminSimple(brainBSettingWifiActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so onClick can animate the settings panel; onClick still checks it for
        // null.
        animationUtils = new AnimationUtils();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every layout, view and string id in this class is looked up by name through
        // Utils.getResourceIdByName.
        View view = inflater.inflate(Utils.getResourceIdByName("R.layout.scan_6_brain_b_setting_wifi"), container, false);
        mBtnStartConn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_start_scan"));
        left_move_btn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_left_move_btn"));
        right_move_btn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_right_move_btn"));
        mViewPage = (ViewPager) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_viewPage"));
        mBtnSwitchConn = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_switch_conn"));
        collocate_title_text = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_title_text"));
        lineView = view.findViewById(Utils.getResourceIdByName("R.id.scan_6_tag_line_view"));
        plan_layout = (LinearLayout) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_plan_layout"));
        mWifiOverlay = (OverlayView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_brain_b_wifi_overlay"));

        mBtnSwitchConn.setText(Utils.getResourceIdByName("R.string.text_6_brain_b_wifi_connect"));
        mBtnStartConn.setText(Utils.getResourceIdByName("R.string.text_6_connect"));
        collocate_title_text.setText(Utils.getResourceIdByName("R.string.text_6_brain_b_hotspot_connect"));
        initTitleView(view);
        mBtnSwitchConn.setOnClickListener(this);
        mBtnStartConn.setOnClickListener(this);
        left_move_btn.setOnClickListener(this);
        right_move_btn.setOnClickListener(this);

        // Builds adapter and dots first; initOverlayView needs the views array that initViewPage
        // assigns.
        initViewPage();
        mViewPage.setCurrentItem(0);
        initOverlayView();
        //初始化显示该显示的导航按钮
        left_move_btn.setVisibility(View.GONE);
        right_move_btn.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * 设置 头 部
     *
     * @param view 当前 Fragment 根布集
     */
    private void initTitleView(View view) {
        // 添加头部控件布集
        View addTitleIView = BrainBUtils.addTitleIView(getActivity(), view);
        // 返回
        mBtnBack = (ImageView) addTitleIView.findViewById(Utils.getResourceIdByName("R.id.scan_6_back_btn"));
        // 帮助
        mBtnHelp = (ImageView)addTitleIView.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_help"));

        mBtnBack.setOnClickListener(this);
        mBtnHelp.setOnClickListener(this);
    }

    // 动画工具
    AnimationUtils animationUtils;

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Only clears the scan callback if it is still this fragment's, leaving one set by another
        // screen untouched.
        if (dalmeliaService != null
                && dalmeliaService.connStateCallback4Scan == connectStateChangeCallback) {
            dalmeliaService.connStateCallback4Scan = null;
        }
    }

    /**
     * 页面在 ViewPage 中所处的页码表示条
     *
     * @param postion 页码
     */
    private void initPlan(int postion) {
        //自定一个显示页码图片的imageview控件
        ImageView imageview = new ImageView(getActivity());
        //给自定义控件一些布局设置
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        //设置左边距
        params.setMargins(leftGap, 0, 0, 0);
        //设置imageview控件的自适应界限
        imageview.setAdjustViewBounds(true);
        // Page 0 gets the selected dot because the pager starts there; onPageSelected swaps the
        // images afterwards.
        if (postion == 0) {
            //先设置自定义页码图片imageview控件的显示图片为选中的页码图片
            imageview.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_true"));
        } else {
            //先设置自定义页码图片imageview控件的显示图片为未选中的页码图片
            imageview.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_false"));
        }
        //最后给自定的页码图片imageview控件还有布局
        imageview.setLayoutParams(params);
        //最后把显示页码的imageview控件添加进布局导航条中
        plan_layout.addView(imageview);
    }


    //从Wifi设置界面返回显示该接口
    @Override
    public void onResume() {
        super.onResume();
        // Set by the settings-panel click or any page scroll; the pages are rebuilt and the pager
        // jumps to index 2, the Wi-Fi settings step, since a new adapter would otherwise start at
        // 0.
        if(isToSetting){
            initViewPage();
            mViewPage.setCurrentItem(2);
        }
    }

    String [] imageId;
    String[] message;
    String[] title;

    private void initData() {
        // Arrays are filled only once; later rebuilds reuse them.
        if (title == null || title.length <= 0) {
            String[] robotNames = new String[]{"R.drawable.scan_6_gif_brain_b_open_robot_","R.drawable.scan_6_gif_brain_b_open_robot_hotspot_","R.drawable.scan_6_gif_setting_wifi_"};
            // imageId is derived from three base names by ResourcesUtils; its length decides which
            // page becomes the SET_WIFI page.
            imageId = ResourcesUtils.assembleResName(getActivity(),robotNames,2);

            // title, message and imageId are parallel, entry i describing page i.
            title = new String[]{"R.string.text_6_brain_b_title_2","R.string.text_6_brain_b_open_robot_hotspot","R.string.text_6_brain_b_wifi_setting"};
            message = new String[]{"R.string.text_6_brain_b_index_2","R.string.text_6_brain_b_open_robot_hotspot_message","R.string.text_6_brain_b_open_robot_hotspot_setting_wifi_message"};
        }

    }

    //页面数量
    public int maxPage ;
    boolean isHelp = false;
    boolean isToSetting = false;

    CollocateBrainBPagerAdapter collocatePagerAdapter;
    /**
     * 初始化页面配置
     */
    private void initViewPage() {
        //设置各个模块图片资源
        initData();
        // Two guide layouts serve three pages: page 0 uses views[0], page 2 uses views[1], and
        // page 1 has none.
        views = new int[]{
                Utils.getResourceIdByName("R.layout.scan_6_brain_b_hotspot_guide_1"),
                Utils.getResourceIdByName("R.layout.scan_6_brain_b_hotspot_guide_2")
        };

        List<CollocateWifi> datalist = new ArrayList<>();
        //初始化显示该显示的导航按钮
        left_move_btn.setVisibility(View.VISIBLE);
        right_move_btn.setVisibility(View.VISIBLE);
        plan_layout.setVisibility(View.VISIBLE);
        // Indexes title, message and imageId up to 2, so those arrays must hold at least three
        // entries.
        pageNumber = 3;

        //清除原有页面所有页码
        if (plan_layout.getChildCount() != 0) {
            plan_layout.removeAllViews();
        }
        for (int i = 0; i < pageNumber; i++) {
            CollocateWifi collocateWifi = new CollocateWifi();
            collocateWifi.setIndex(i + 1);
            // With three image names, i == 2 marks the last page as SET_WIFI, which shows the
            // settings panel.
            if (imageId.length - 1 == i){
                collocateWifi.setPageType(CollocateWifi.PageType.SET_WIFI.name());
            }
            // Titles are resolved to text now, while messages are stored as resource ids.
            collocateWifi.setTitleMessage(getActivity().getString(Utils.getResourceIdByName(title[i])));
            collocateWifi.setGifResId(Utils.getResourceIdByName(imageId[i]));
            collocateWifi.setMessage(Utils.getResourceIdByName(message[i]));
            datalist.add(collocateWifi);
            //初始化自定义页码图片
            initPlan(i);
        }
        // 创建页面集合 刷新ViewPager

        collocatePagerAdapter = new CollocateBrainBPagerAdapter(getActivity(), datalist);
        mViewPage.setAdapter(collocatePagerAdapter);
        collocatePagerAdapter.setOnSettingListener(new CollocateBrainBPagerAdapter.OnSettingListener() {
            @Override
            public void onClock(View view) {
                // Read in onResume to decide whether to rebuild and jump to the settings page.
                isToSetting = true;
            }
        });
        // This setter keeps a single listener, so repeated rebuilds replace it rather than
        // stacking listeners.
        mViewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Any scroll also sets the flag, so swiping alone makes the next resume rebuild
                // the pages.
                isToSetting = true;
            }

            //页面滑动时候，判断该显示的控件
            @Override
            public void onPageSelected(int position) {
                isHelp = false;
                if (position == 0) {
                    left_move_btn.setVisibility(View.GONE);
                    right_move_btn.setVisibility(View.VISIBLE);
                } else if (plan_layout.getChildCount() - 1 == position) {
                    left_move_btn.setVisibility(View.VISIBLE);
                    right_move_btn.setVisibility(View.GONE);
                } else {
                    left_move_btn.setVisibility(View.VISIBLE);
                    right_move_btn.setVisibility(View.VISIBLE);
                }
                // Until connected, the start button appears only on the last page; once connected
                // initOverlayView already made it visible.
                if (!isConnectWifi) {
                    if (imageId.length - 1 == position) {
                        mBtnStartConn.setVisibility(View.VISIBLE);
                    } else {
                        mBtnStartConn.setVisibility(View.GONE);
                    }
                }
                // Page 1 has no guide. Example: first visit to position 2 with its flag "0" adds
                // views[1] and shows the overlay.
                if (isShowGuideTag[position].equals("0") && position != 1) {
                    if (position == 2) {
                        mWifiOverlay.addChild(views[1]);
                    } else {
                        mWifiOverlay.addChild(views[position]);
                    }
                    mWifiOverlay.setVisibility(View.VISIBLE);
                }
                // Marks only the dot at the selected position as selected.
                for (int i = 0; i < plan_layout.getChildCount(); i++) {
                    ImageView imageView = (ImageView) plan_layout.getChildAt(i);
                    if (i == position) {
                        imageView.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_true"));
                    } else {
                        imageView.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_false"));
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

 //网络变化监听
   NetworkChangesListening networkChangesListening = new NetworkChangesListening() {
        @Override
        public void connectNetwork() {
            // A new network connection rebuilds the pages; losing the network changes nothing
            // here.
            initViewPage();
        }

        @Override
        public void offNetwork() {

        }
    };

   //连接状态回调
    private ConnectStateChangeCallback connectStateChangeCallback = new ConnectStateChangeCallback() {
        @Override
        public void onStartConnect() {

        }

        @Override
        public void onFailure(int what, String msg) {
        }

        @Override
        public void onSuccess(int number, String from) {
            // The callback can arrive after the fragment has left its activity, so nothing runs
            // without a live, unfinished activity.
            if (getActivity() != null && !getActivity().isFinishing()){
                if (dalmeliaService != null){
                    // Clears the service's scan callback before the screen closes.
                    dalmeliaService.connStateCallback4Scan = null;
                }
                // Saved so initOverlayView shows the start button on every page next time.
                SharedPreferencesUtils.putBoolean(getActivity(),"is_connect_hotspot",true);
                getActivity().finish();
            }
        }

        @Override
        public void onDiscontinue(int number) {

        }



        @Override
        public void onKeepLive(byte[] bytes) {

        }
    };

    //页面销毁移除网络监听
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dalmeliaService != null){
            // This removes the listener added in setDalmeliaService.
            dalmeliaService.removeNetworkChangesListenings(networkChangesListening);
        }
    }

    /**
     * 添加网络变化监听
     */
    private void addWorkChangeListening() {
        if(dalmeliaService != null){
            dalmeliaService.addNetworkChangesListening(networkChangesListening);
        }
    }

    /**
     * 界面引导图层显示状态
     */
    private void initOverlayView() {
        // The default "0,0,0" gives one unseen flag per page.
        isShowGuideTag = BrainBUtils.stringToStringArra(SharedPreferencesUtils.getString(getActivity(), "is_show_hotspot_guide", "0,0,0"));
        isConnectWifi = SharedPreferencesUtils.getBoolean(getActivity(), "is_connect_hotspot", false);
        if (isConnectWifi) {
            mBtnStartConn.setVisibility(View.VISIBLE);
            isShowGuide = false;
        }
        // On launch the first page's guide shows unless its flag was already saved as "1".
        if (isShowGuideTag[0].equals("0")) {
            mWifiOverlay.setVisibility(View.VISIBLE);
            mWifiOverlay.addChild(views[0]);
        } else {
            mWifiOverlay.setVisibility(View.GONE);
        }
        // 点击屏幕关闭响应的页面引导
        mWifiOverlay.setOnTouchListener(new OverlayView.OnTouchListener() {
            @Override
            public void onClick(int childCount) {
                int currentItem = mViewPage.getCurrentItem();
                // A tap marks the current page's guide as seen and saves all flags, but only when
                // the overlay came from a first visit; overlays opened through help leave the
                // flags alone.
                if (isShowGuideTag[currentItem].equals("0") && !isHelp) {
                    isShowGuideTag[currentItem] = "1";
                    SharedPreferencesUtils.putString(getActivity(), "is_show_hotspot_guide", BrainBUtils.stringArrayToString(isShowGuideTag));
                    // views.length is 2, so this matches only when the current item is index 2,
                    // the last page.
                    if (mViewPage.getCurrentItem() == views.length) {
                        isShowGuide = false;
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_back_btn")){
            getActivity().finish();
        } else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_start_scan")) { // 开始连接
            // Without Wi-Fi the user sees a toast, is moved to page 2 and the settings panel is
            // animated instead of connecting.
            if(!mWifiAdmin.isConnectWifi()) {
                String message = getActivity().getResources().getString(Utils.getResourceIdByName("R.string.text_6_not_connect_network_please_connect_wifi"));
                MyToast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                mViewPage.setCurrentItem(2);
                if(animationUtils != null) {
                    animationUtils.startAnimation(collocatePagerAdapter.getGoSettingRelativeLayout());
                }
                return;
            }
            // 热点密码固定为 12345678
            String connectSSID = mWifiAdmin.getWifiConnectedSsid();
            String pwd = "12345678";
            // The key is the SSID and password joined by a comma, sent with the callback that
            // handles success.
            String keyValue = connectSSID+","+pwd;
            ((BrainBSettingWifiActivity)getActivity()).getDalmeliaService().connectRobotByQRCode(keyValue, connectStateChangeCallback);
        }else if(v.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_help")){
            // Marks the overlay as help-opened so a tap does not save it as seen; onPageSelected
            // resets this.
            isHelp = true;
            if (mViewPage.getCurrentItem() == 0){
                mWifiOverlay.setVisibility(View.VISIBLE);
                mWifiOverlay.addChild(views[0]);
            }else if(mViewPage.getCurrentItem() == 2){
                mWifiOverlay.setVisibility(View.VISIBLE);
                mWifiOverlay.addChild(views[1]);
            }

        } else if(v.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_switch_conn")){
            // 切换连接方式
            ((BrainBSettingWifiActivity) getActivity()).switchFragment(1014,null);
        }else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_settings")) {
            getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_left_move_btn")) {
            moveViewPage(-1);
        }else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_right_move_btn")) {
            moveViewPage(1);
        }
    }

    /**
     * toward is -1 or 1; for example on item 0, -1 does nothing, while 1 moves to item 1 when the
     * pager's child count differs from the current item.
     */
    private void moveViewPage(int toward) {
        int currentItem = mViewPage.getCurrentItem();
        if (toward < 0 && currentItem > 0) {
            mViewPage.setCurrentItem(currentItem + toward);
        } else if (toward > 0 && mViewPage.getChildCount() != currentItem) {
            mViewPage.setCurrentItem(currentItem + toward);
        }
    }
}
