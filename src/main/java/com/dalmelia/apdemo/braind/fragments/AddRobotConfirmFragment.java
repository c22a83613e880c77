/*
 * Guides the user through preparing a robot for Wi-Fi setup as a swipeable page sequence. It shows
 * a single go-to-settings page when the phone has no Wi-Fi connection and a two-step instruction
 * sequence otherwise. onAttach must run before onCreateView because it captures the host
 * ScanC0Activity, reads the indicator sizes and builds the Wi-Fi helper that initViewPage relies
 * on. initViewPage rebuilds the adapter and the dot indicator row together, and the network
 * listener reruns it whenever the service reports a connectivity change. Clicks and onResume hand
 * navigation back to the host through switchFragment with numeric screen codes, and a Handler
 * drives a blinking prompt that onDestroy stops.
 */
package com.dalmelia.apdemo.braind.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.apdemo.activity.Base.BaseActivity;
import com.dalmelia.apdemo.activity.Base.BaseFragment;
import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.brainb.domain.NetworkChangesListening;
import com.dalmelia.apdemo.braind.EspWifiAdminSimple;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.braind.adapters.CollocatePagerAdapter;
import com.dalmelia.apdemo.braind.util.BraindUtils;
import com.dalmelia.apdemo.domain.CollocateWifi;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ResourcesUtils;
import com.dalmelia.apdemo.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The fragment keeps non-default constructors, but onAttach reassigns the host activity, so the
 * activity-taking constructor is not the only way mScanActivity gets set.
 */
@SuppressLint("ValidFragment")
public class AddRobotConfirmFragment extends BaseFragment implements View.OnClickListener {

    private ImageView mBtnBack;
    private OnFragmentInteractionListener mListener;
    private String tag;

    EspWifiAdminSimple mWifiAdmin;

    /**
     * Static, so every instance shares the map last passed to the map constructor or newInstance.
     */
    static Map<String, Object> args;

    private ViewPager mViewPage;

    private Button mBtnNext;
    CollocatePagerAdapter collocatePagerAdapter;

    /**
     * Set either by the constructor or in onAttach, and used for navigation and for building the
     * Wi-Fi helper.
     */
    private ScanC0Activity mScanActivity;
    private DalmeliaService dalmeliaService;

    public DalmeliaService getDalmeliaService() {
        return dalmeliaService;
    }

    /**
     * Connectivity callbacks reach this fragment only once a service has been injected here, and
     * onDestroy removes the same listener from that service.
     */
    public void setDalmeliaService(DalmeliaService dalmeliaService) {
        this.dalmeliaService = dalmeliaService;
        addWorkChangeListening();
    }
    public AddRobotConfirmFragment() {
    }
    public AddRobotConfirmFragment(ScanC0Activity scanC0Activity) {
        mScanActivity=scanC0Activity;
    }
    public AddRobotConfirmFragment(Map<String, Object> map) {
        args =map;
    }

    public static AddRobotConfirmFragment newInstance(Map<String, Object> map) {
        return new AddRobotConfirmFragment(map) ;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a ScanC0Activity host overwrites mScanActivity. Any host must implement
        // OnFragmentInteractionListener, or attaching fails with a RuntimeException.
        if(activity instanceof ScanC0Activity){
            mScanActivity = (ScanC0Activity) activity;
        }
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // Read here, before onCreateView, because initPlan sizes each indicator dot as width by
        // width with a leftGap left margin.
        width = (int) getActivity().getResources().getDimension(Utils.getResourceIdByName("R.dimen.dp_5"));
        leftGap = (int) getActivity().getResources().getDimension(Utils.getResourceIdByName("R.dimen.dp_4"));
        // Built from mScanActivity. initViewPage and onClick take the not-connected path only when
        // this helper exists and reports no connection.
        mWifiAdmin=new EspWifiAdminSimple(mScanActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Utils.getResourceIdByName("R.layout.scan_6_collocate_wifi"), container, false);
        mBtnBack = (ImageView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_back_btn"));
        mViewPage = (ViewPager) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_viewPage"));
        mBtnNext = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_result_add_robot"));
        left_move_btn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_left_move_btn"));
        right_move_btn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_right_move_btn"));
        plan_layout = (LinearLayout) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_plan_layout"));
        hotspot_connect_text_view = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_brain_d_hotspot_text_view"));

        change_connect_type_layout  = (RelativeLayout) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_change_connect_type_layout"));
        // Reassigns mBtnBack to the back button inside the title view that BraindUtils adds, so
        // the click listener below is attached to that button.
        mBtnBack = (ImageView) BraindUtils.addTitleIView(getActivity(),view,true)
                .findViewById(Utils.getResourceIdByName("R.id.scan_6_back_btn"));
        mBtnBack.setOnClickListener(this);
        hotspot_connect_text_view.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);
        left_move_btn.setOnClickListener(this);
        right_move_btn.setOnClickListener(this);
        // This runs before the two visibility calls below, so on first display those calls decide
        // arrow visibility, whatever initViewPage set.
        initViewPage();
        registerTouchListener(mScanActivity);
        left_move_btn.setVisibility(View.GONE);
        right_move_btn.setVisibility(View.VISIBLE);


        return view;
    }

    private void registerTouchListener(final ScanC0Activity scanC0Activity) {
        scanC0Activity.registerMyTouchListener(new BaseActivity.TouchListener() {
            @Override
            public void onTouchEvent(MotionEvent event) {

            }
        });

    }

    @Override
    public void init() {

    }

    /**
     * 移动按钮
     */
    private Button left_move_btn, right_move_btn;
    /**
     * Holds one indicator dot per page, and onPageSelected uses its child count as the page count.
     */
    private LinearLayout plan_layout;
    /**
     * 进度条参数
     */
    private int width, leftGap;

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /***
     * 初始化进度条
     */
    private void initPlan(int i) {
        // Builds one dot. Index 0 gets the selected drawable and every later index the unselected
        // one, matching the ViewPager opening on page 0.
        ImageView view = new ImageView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        params.setMargins(leftGap, 0, 0, 0);
        view.setAdjustViewBounds(true);
        if (i == 0) {
            view.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_true"));
        } else {
            view.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_false"));
        }
        view.setLayoutParams(params);
        plan_layout.addView(view);
    }

    /**
     * Parallel arrays of resource names: entries 0 and 1 feed the two-step sequence, and entry 2
     * feeds the single settings page.
     */
    String title[];
    String message[];
    String imageId[];
    private void initPageData() {
        // Built only once, so later rebuilds of the pages reuse the same arrays.
        if (title == null || title.length <= 0) {
            String imageName[] = new String[]{"R.drawable.scan_6_gif_brain_d_open_robot_",
                    "R.drawable.scan_6_gif_brain_d_start_configure_",
                    "R.drawable.scan_6_gif_setting_wifi_"};


            // imageId is produced from these prefixes by ResourcesUtils, and initViewPage indexes
            // it the same way as title and message.
            imageId = ResourcesUtils.assembleResName(getActivity(), imageName, 2);
            title = new String[]{"R.string.text_6_brain_d_title_2", "R.string.text_6_brain_d_title_3",
                    "R.string.text_6_brain_b_wifi_setting"};
            message = new String[]{"R.string.text_6_brain_d_index_2", "R.string.text_6_brain_d_index_3",
                    "R.string.text_6_brain_b_open_robot_hotspot_setting_wifi_message"};
        }
    }

    @Override
    protected void initData() {
    }

    /**
     * Either 1 or 2. It decides both how many pages the adapter gets and how many indicator dots
     * are added.
     */
    int pageNumber;
    private void initViewPage() {
        initPageData();
        List<CollocateWifi> list = new ArrayList<>();
        // Example: with the helper present and no Wi-Fi, pageNumber is 1 and the arrows, dots and
        // Next button are hidden; otherwise two pages are shown, with only the right arrow
        // visible.
        if (mWifiAdmin != null && !mWifiAdmin.isConnectWifi()) {
            pageNumber = 1;
            left_move_btn.setVisibility(View.GONE);
            right_move_btn.setVisibility(View.GONE);
            plan_layout.setVisibility(View.GONE);
            mBtnNext.setVisibility(View.GONE);
        } else {
            left_move_btn.setVisibility(View.GONE);
            right_move_btn.setVisibility(View.VISIBLE);
            plan_layout.setVisibility(View.VISIBLE);
            mBtnNext.setVisibility(View.VISIBLE);
            pageNumber = 2;
        }

        // Clears dots from an earlier build, since this method reruns on every network change and
        // would otherwise keep appending dots.
        if (plan_layout.getChildCount() != 0) {
            plan_layout.removeAllViews();
        }
        // Example for two pages: i=0 gives index 1 built from title[0], message[0] and imageId[0],
        // and i=1 gives index 2 built from entry 1. In the one-page case, i=0 takes entry 2 and is
        // tagged SET_WIFI, which onResume checks for.
        for (int i = 0; i < pageNumber; i++) {
            CollocateWifi collocateWifi = new CollocateWifi();
            collocateWifi.setIndex(i + 1);
            if (pageNumber == 1) {
                collocateWifi.setPageType(CollocateWifi.PageType.SET_WIFI.name());
                collocateWifi.setTitleMessage(getActivity().getString(Utils.getResourceIdByName(title[2])));
                collocateWifi.setGifResId(Utils.getResourceIdByName((imageId[2])));
                collocateWifi.setMessage(Utils.getResourceIdByName(message[2]));
                list.add(collocateWifi);
            }else {
                collocateWifi.setTitleMessage(getActivity().getString(Utils.getResourceIdByName(title[i])));
                collocateWifi.setGifResId(Utils.getResourceIdByName((imageId[i])));
                collocateWifi.setMessage(Utils.getResourceIdByName(message[i]));
                list.add(collocateWifi);
            }
            /**
             * 初始化页卡指示
             */
            initPlan(i);
        }
        // A fresh adapter replaces the previous one, and the handler and onResume read whichever
        // adapter is current.
        collocatePagerAdapter = new CollocatePagerAdapter(getActivity(), list);
        mViewPage.setAdapter(collocatePagerAdapter);
        mViewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {//判断当前的页面位置是否现实左边或右边的指示按钮
                // Example with two dots: position 0 shows only the right arrow, and position 1
                // equals childCount minus 1 and shows only the left. The last branch covers middle
                // pages of longer sequences.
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

                collocatePagerAdapter.setGif(position);

                // Repaints every dot so that only the one at the selected position uses the
                // selected drawable.
                for (int j = 0; j < plan_layout.getChildCount(); j++) {
                    ImageView indicatorView = (ImageView) plan_layout.getChildAt(j);
                    if (j == position) {
                        indicatorView.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_true"));
                    } else {
                        indicatorView.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_collocate_wifi_index_false"));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Runs on every rebuild, after the adapter is set, passing the connection-type area to
        // BraindUtils.
        BraindUtils.showHotspotText(change_connect_type_layout);
    }

    /**
     * Both connect and disconnect rebuild the pages, so the layout switches between the one-page
     * and two-page forms as the connection changes.
     */
    NetworkChangesListening networkChangesListening = new NetworkChangesListening() {
        @Override
        public void connectNetwork() {
            initViewPage();
        }

        @Override
        public void offNetwork() {
            initViewPage();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the blink loop, which would otherwise keep reposting itself every 500 ms and
        // touching the adapter after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        if(dalmeliaService!=null){
            dalmeliaService.removeNetworkChangesListenings(networkChangesListening);
        }
    }


    private void addWorkChangeListening() {
        if(dalmeliaService!=null){
            dalmeliaService.addNetworkChangesListening(networkChangesListening);
        }
    }

    @Override
    public void onResume() {
        // Only the one-page form has a SET_WIFI page, so the size-1 check also guarantees a page
        // type was set. If Wi-Fi is connected by the time the fragment resumes, the host is asked
        // to switch to screen 1003.
        if(collocatePagerAdapter!=null){
            if(collocatePagerAdapter.getCollocateWifis().size()==1){
                CollocateWifi collocateWifi = collocatePagerAdapter.getCollocateWifis().get(0);
                if(collocateWifi!=null){
                    if(collocateWifi.getPageType().equals(CollocateWifi.PageType.SET_WIFI.name())){
                        if(mWifiAdmin!=null &&  mWifiAdmin.isConnectWifi()){
                            mScanActivity.switchFragment(1003,null);
                        }
                    }
                }
            }
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Back switches to screen 1003, the same target onResume uses once Wi-Fi is connected.
        if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_back_btn")) {
            ((ScanC0Activity)getActivity()).switchFragment(1003,null);
        } else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_result_add_robot")) {
            // Without Wi-Fi, Next starts the blink loop instead of moving on, and removing pending
            // message 1 first keeps repeated taps from starting overlapping loops. With Wi-Fi, or
            // with no helper, the host moves to screen 1005.
            if(mWifiAdmin!=null &&  !mWifiAdmin.isConnectWifi()){
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1,300);
            }else {
                ((ScanC0Activity)getActivity()).switchFragment(1005,null);
            }
        } else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_left_move_btn")) {
            moveViewPage(-1);
        } else if(v.getId()==Utils.getResourceIdByName("R.id.scan_6_brain_d_hotspot_text_view")){
            // The hotspot text switches the host to screen 1014, a connection path separate from
            // the Next button.
            mScanActivity.switchFragment(1014, null);
        } else if (v.getId() == Utils.getResourceIdByName("R.id.scan_6_collocate_right_move_btn")) {
            moveViewPage(1);
        }
    }

    /**
     * Each message 1 toggles the adapter's go-setting layout between visible and gone, then
     * reposts itself after 500 ms. For example, after a tap the first toggle comes at 300 ms, then
     * at 800 ms, 1300 ms and so on, until onDestroy clears the queue or the adapter returns no
     * layout.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1){
                RelativeLayout goSettingRelativeLayout = collocatePagerAdapter.getGoSettingRelativeLayout();
                if(goSettingRelativeLayout!=null){
                    if(goSettingRelativeLayout.getVisibility()==View.GONE){
                        goSettingRelativeLayout.setVisibility(View.VISIBLE);
                    }else {
                        goSettingRelativeLayout.setVisibility(View.GONE);
                    }
                    handler.sendEmptyMessageDelayed(1,500);
                }
            }
        }
    };
    /**
     * 来回移动ViewPage
     *
     * @param distance 方向
     */
    private void moveViewPage(int distance) {
        int position = mViewPage.getCurrentItem();
        // Left moves only from a page above 0. Right moves while the ViewPager's child count
        // differs from the current item. In both cases the target is position plus distance.
        if (distance < 0 && position > 0) {
            mViewPage.setCurrentItem(position + distance);
        } else if (distance > 0 && mViewPage.getChildCount() != position) {
            mViewPage.setCurrentItem(position + distance);
        }
    }

    @Override
    public void initDate() {

    }

    private TextView hotspot_connect_text_view;
    private RelativeLayout change_connect_type_layout;

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

}
