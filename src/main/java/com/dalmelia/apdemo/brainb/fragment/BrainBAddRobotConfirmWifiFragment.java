/*
 * Walks the user through putting a robot on Wi-Fi with a ViewPager of guide pages, a row of
 * indicator dots, arrow buttons and a first-time hint overlay. onAttach caches the host activity,
 * the dot sizes and a Wi-Fi helper. onCreateView builds the pages, one settings page when the
 * phone is off Wi-Fi or three guide pages otherwise, and then sets up the overlay from a stored
 * comma-separated "seen" string. A network listener, registered through setDalmeliaService,
 * rebuilds the pages on every connectivity change. onResume rebuilds them after a trip to system
 * settings and closes the activity once the TCP keep-alive link is up.
 */
package com.dalmelia.apdemo.brainb.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.apdemo.R;
import com.dalmelia.apdemo.activity.BrainBSettingWifiActivity;
import com.dalmelia.apdemo.activity.ScanActivity;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.brainb.adapter.CollocateBrainBPagerAdapter;
import com.dalmelia.apdemo.brainb.domain.NetworkChangesListening;
import com.dalmelia.apdemo.brainb.util.BrainBUtils;
import com.dalmelia.apdemo.braind.EspWifiAdminSimple;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.domain.CollocateWifi;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ResourcesUtils;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.apdemo.view.OverlayView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BrainBAddRobotConfirmWifiFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
@SuppressLint("ValidFragment")
public class BrainBAddRobotConfirmWifiFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = "BrainBAddRobotConfirmWifiFragment Test";
    /**
     * Static, so every instance shares this map, and each construction through newInstance
     * replaces it for all of them.
     */
    static Map<String,Object> args;
    private TextView mSwitchConnect;
    private OverlayView mWifiOverlay;
    private OnFragmentInteractionListener mListener;
    private ViewPager mViewPage;
    private Button mBtnStartConn;
    private View lineView;
    private Button left_move_btn;
    private Button right_move_btn;
    private LinearLayout plan_layout;
    /**
     * Pixel size of each indicator dot, read once in onAttach and used by initPlan.
     */
    private int width;
    /**
     * Left margin in pixels placed before each dot.
     */
    private int leftGap;
    private DalmeliaService dalmeliaService;
    private ImageView mBtnBack;
    private ImageView mBtnHelp;
    /**
     * Placeholder of three zeros until initViewPage fills it with guide layout ids. It is indexed
     * by page position to choose the overlay content.
     */
    int []views = new int[3];
    /**
     * True while the overlay was opened from the help button, so tapping it does not mark that
     * page's guide as seen. Any page change clears it.
     */
    boolean isHelp = false;
    /**
     * Persisted flag, set to true in onResume once the keep-alive connection reports up.
     */
    private boolean isConnectWifi;
    CollocateBrainBPagerAdapter collocatePagerAdapter;
    String []imageId;
    int []message;
    int []title;
    EspWifiAdminSimple mWifiAdmin;
    private boolean isShowGuide;
    /**
     * Set by the adapter's settings callback. onResume reads and clears it so only the resume
     * after settings rebuilds the pages.
     */
    boolean isToSetting = false;

    public BrainBAddRobotConfirmWifiFragment(Map<String,Object> args) {
        BrainBAddRobotConfirmWifiFragment.args = args;
    }
    public BrainBAddRobotConfirmWifiFragment(BrainBSettingWifiActivity brainBSettingWifiActivity){
        this.brainBSettingWifiActivity = brainBSettingWifiActivity;
    }
    public BrainBAddRobotConfirmWifiFragment() {
    }
    private BrainBSettingWifiActivity brainBSettingWifiActivity;


    public DalmeliaService getDalmeliaService() {
        return dalmeliaService;
    }

    /**
     * Registers the network listener at once, so a null service here fails in
     * addWorkChangeListening. onDestroy removes the same listener.
     */
    public void setDalmeliaService(DalmeliaService dalmeliaService) {
        this.dalmeliaService = dalmeliaService;
        addWorkChangeListening();
    }

    private int pageNumber;
    private String tag;
    int maxPage = 0;
    /**
     * One "0"/"1" flag per guide page, where "1" means the hint overlay for that page was already
     * dismissed. initOverlayView replaces it from shared preferences.
     */
    String []isShowGuideTag = new String[]{"0","0","0"};

    public static BrainBAddRobotConfirmWifiFragment newInstance(Map<String, Object> args) {
        BrainBAddRobotConfirmWifiFragment fragment = new BrainBAddRobotConfirmWifiFragment(args);
        return fragment;
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The Wi-Fi helper below is built from this field, so it gets null when the host is
        // another activity and no constructor supplied one.
        if(activity instanceof BrainBSettingWifiActivity){
            brainBSettingWifiActivity = ((BrainBSettingWifiActivity) activity);
        }
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            // Any host that does not implement the listener fails here, at attach time, not later
            // at first use.
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // getDimension returns pixels as a float; the cast truncates it.
        width = (int) getActivity().getResources().getDimension(R.dimen.dp_5);
        leftGap = (int)getActivity().getResources().getDimension(R.dimen.dp_4);
        mWifiAdmin = new EspWifiAdminSimple(brainBSettingWifiActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scan_6_brain_b_setting_wifi, container, false);
        mSwitchConnect = (TextView) view.findViewById(R.id.scan_6_collocate_switch_conn);
        mViewPage = (ViewPager)view.findViewById(R.id.scan_6_collocate_viewPage);
        mBtnStartConn = (Button)view.findViewById(R.id.scan_6_start_scan);
        lineView = (View) view.findViewById(R.id.scan_6_tag_line_view);

        left_move_btn = (Button) view.findViewById(R.id.scan_6_collocate_left_move_btn);
        right_move_btn = (Button)view.findViewById(R.id.scan_6_collocate_right_move_btn);

        plan_layout = (LinearLayout)view.findViewById(R.id.scan_6_collocate_plan_layout);

        mWifiOverlay = (OverlayView)view.findViewById(R.id.scan_6_brain_b_wifi_overlay);

        // Listeners are wired before initViewPage, which may hide some of these same views.
        initTitleView(view);
        mSwitchConnect.setOnClickListener(this);
        mBtnStartConn.setOnClickListener(this);
        left_move_btn.setOnClickListener(this);
        right_move_btn.setOnClickListener(this);
        // Must run before initOverlayView, because it fills views; otherwise views[0] would still
        // be 0 when the overlay adds its first child.
        initViewPage();

        initOverlayView();

        // These run after both init calls, so the arrows always start with left hidden and right
        // shown, whatever page count initViewPage chose.
        mViewPage.setCurrentItem(0);
        left_move_btn.setVisibility(View.GONE);
        right_move_btn.setVisibility(View.VISIBLE);

        return view;
    }

    private void initTitleView(View view) {
        View titleView = BrainBUtils.addTitleIView(getActivity(),view);
        mBtnBack = (ImageView) titleView.findViewById(R.id.scan_6_back_btn);
        mBtnHelp = (ImageView) titleView.findViewById(R.id.scan_6_collocate_help);
        mBtnBack.setOnClickListener(this);
        mBtnHelp.setOnClickListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    private void initOverlayView()
    {
        // With no stored value the default "0,0,0" marks all three guide hints unseen. Indexing by
        // page position expects at least three entries.
        isShowGuideTag = BrainBUtils.stringToStringArra(
                SharedPreferencesUtils.getString(getActivity(),
                        "is_show_wifi_guide", "0,0,0"));
        isConnectWifi = SharedPreferencesUtils.getBoolean(getActivity(),"is_connect_wifi",false);
        // With the stored connected flag, the start button appears only if the phone is on Wi-Fi
        // right now.
        if (isConnectWifi){
            if(mWifiAdmin != null && mWifiAdmin.isConnectWifi()){
                mBtnStartConn.setVisibility(View.VISIBLE);
            }
            isShowGuide = false;
        }
        if(isShowGuideTag[0].equals("0")){
            mWifiOverlay.setVisibility(View.VISIBLE);
            mWifiOverlay.addChild(views[0]);
        }else{
            mWifiOverlay.setVisibility(View.GONE);
        }
        // A tap marks the current page's hint seen and saves the whole array. For example,
        // dismissing page 0's first-time hint turns {"0","0","0"} into {"1","0","0"} before it is
        // stored. Hints opened through help leave the flags untouched.
        mWifiOverlay.setOnTouchListener(new OverlayView.OnTouchListener() {
            @Override
            public void onClick(int tag) {
                int currentItem = mViewPage.getCurrentItem();
                if(isShowGuideTag[currentItem].equals("0") && !isHelp){
                    isShowGuideTag[currentItem] = "1";
                    SharedPreferencesUtils.putString(getActivity(),
                            "is_show_wifi_guide",BrainBUtils.stringArrayToString(isShowGuideTag));
                    if(mViewPage.getCurrentItem() == views.length - 1){
                        isShowGuide = false;
                    }
                }
            }
        });
    }


    /**
     * Adds one square dot of width by width pixels with leftGap on its left. Only index 0 starts
     * highlighted, matching the first page shown.
     */
    private void initPlan(int index)
    {
        ImageView imageView = new ImageView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,width);
        params.setMargins(leftGap,0,0,0);
        imageView.setAdjustViewBounds(true);
        if(index == 0){
            imageView.setImageResource(R.drawable.scan_6_collocate_wifi_index_true);
        }else{
            imageView.setImageResource(R.drawable.scan_6_collocate_wifi_index_false);
        }
        imageView.setLayoutParams(params);
        plan_layout.addView(imageView);
    }

    private void initData(){
        // The null check builds the arrays once, so later rebuilds from network changes or
        // onResume reuse them.
        if(title == null || title.length <= 0){
            String []name = new String[]{
                    "R.drawable.scan_6_gif_brain_b_open_robot_",
                    "R.drawable.scan_6_gif_brain_b_open_robot_setting_",
                    "R.drawable.scan_6_gif_brain_b_open_robot_setting_wifi_"
            };
            // Each entry is later split on dots at position 1 (resource type) and position 2
            // (resource name), so an entry shaped "R.drawable.x" resolves as drawable "x".
            imageId = ResourcesUtils.assembleResName(getActivity(),name,name.length);
            title = new int[]{
                    R.string.text_6_brain_b_title_2,R.string.text_6_brain_b_title_3,
                    R.string.text_6_brain_b_title_4
            };
            message = new int[]{
                    R.string.text_6_brain_b_index_2,R.string.text_6_brain_b_index_3,
                    R.string.text_6_brain_b_index_4
            };
        }
    }


    /**
     * Runs on first view creation, after returning from settings and on each network change. It
     * rebuilds the page list, the dots and a new adapter, so the pager returns to page 0 each
     * time.
     */
    private void initViewPage()
    {
        initData();
        views =new int[]{
                R.layout.scan_6_brain_b_wifi_guide_1,R.layout.scan_6_brain_b_wifi_guide_2,
                R.layout.scan_6_brain_b_wifi_guide_3
        };
        List<CollocateWifi> list = new ArrayList<>();
        // Off Wi-Fi gives one settings page with no arrows, dots or start button. A null helper
        // falls through to the three-page branch.
        if(mWifiAdmin != null && !mWifiAdmin.isConnectWifi()){
            pageNumber = 1;
            left_move_btn.setVisibility(View.GONE);
            right_move_btn.setVisibility(View.GONE);
            plan_layout.setVisibility(View.GONE);
            mBtnStartConn.setVisibility(View.GONE);
        }else{
            left_move_btn.setVisibility(View.GONE);
            right_move_btn.setVisibility(View.VISIBLE);
            plan_layout.setVisibility(View.VISIBLE);
            pageNumber = 3;
        }
        // Clears the old dots so repeated rebuilds do not add extra ones.
        if(plan_layout.getChildCount() != 0){
            plan_layout.removeAllViews();
        }
        for (int i = 0; i < pageNumber; i++) {
            CollocateWifi collocateWifi = new CollocateWifi();
            collocateWifi.setIndex(i+1);
            // Page count picks the content: the single page uses fixed settings resources, while
            // the three-page case reads title, imageId and message at the same index i.
            if(pageNumber == 1){
                collocateWifi.setPageType(CollocateWifi.PageType.SET_WIFI.name());
                collocateWifi.setTitleMessage(getActivity().getString(R.string.text_6_brain_b_wifi_setting));
                collocateWifi.setGifResId(R.drawable.scan_6_gif_setting_wifi_cn);
                collocateWifi.setMessage(R.string.text_6_brain_b_open_robot_hotspot_setting_wifi_message);
                list.add(collocateWifi);
            }else{
                collocateWifi.setTitleMessage(getActivity().getString(title[i]));
                String s = imageId[i];
                // The dot is escaped because split takes a regular expression, where a bare dot
                // matches any character.
                String []name = s.split("\\.");
                collocateWifi.setGifResId(getResource(name[2],name[1]));
                collocateWifi.setMessage(message[i]);
                list.add(collocateWifi);
            }
            initPlan(i);
        }
        collocatePagerAdapter = new CollocateBrainBPagerAdapter(getActivity(), list);
        mViewPage.setAdapter(collocatePagerAdapter);
        mViewPage.setCurrentItem(0);
        // The adapter reports a settings tap here; the flag makes the next onResume rebuild for
        // the new Wi-Fi state.
        collocatePagerAdapter.setOnSettingListener(new CollocateBrainBPagerAdapter.OnSettingListener() {
            @Override
            public void onClock(View view) {
                isToSetting = true;
            }
        });
        mViewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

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
                // Without the stored connected flag, the start button shows only on the last guide
                // page, found from imageId's length of three.
                if(!isConnectWifi){
                    if(imageId.length -1 == position){
                        mBtnStartConn.setVisibility(View.VISIBLE);
                    }else {
                        mBtnStartConn.setVisibility(View.GONE);
                    }
                }

                // Shows the overlay again for any page whose hint is still unseen, so each page's
                // hint returns until it is tapped.
                if(isShowGuideTag[position].equals("0")){
                    mWifiOverlay.addChild(views[position]);
                    mWifiOverlay.setVisibility(View.VISIBLE);
                }

                // Highlights the dot whose index equals the selected position and dims the rest.
                for(int i = 0,count = plan_layout.getChildCount(); i < count; i++){
                    ImageView imageView = (ImageView)plan_layout.getChildAt(i);
                    if(i == position) {
                        imageView.setImageResource(R.drawable.scan_6_collocate_wifi_index_true);
                    }else{
                        imageView.setImageResource(R.drawable.scan_6_collocate_wifi_index_false);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();
        // isToSetting is cleared here, so only the resume after settings rebuilds the pages.
        if (isToSetting) {
            isToSetting = false;
            initViewPage();
        }
        // Once the keep-alive link is up, the flag is stored so later visits treat the robot as
        // connected, and this screen closes.
        if(TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()){
            SharedPreferencesUtils.putBoolean(getActivity(),"is_connect_wifi", true);
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
    }


    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in setDalmeliaService; with no service set, nothing was
        // registered.
        if(dalmeliaService != null){
            dalmeliaService.removeNetworkChangesListenings(networkChangesListening);
        }
    }


    /**
     * Both events rebuild the pages, so the page count follows whether the phone is currently on
     * Wi-Fi.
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

    private void addWorkChangeListening(){
        dalmeliaService.addNetworkChangesListening(networkChangesListening);
    }

    /**
     * Each message 1 toggles the adapter's go-setting layout and posts another in 500 ms, making
     * it blink. The loop stops only when the adapter returns null.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1){
                RelativeLayout goSetting = collocatePagerAdapter.getGoSettingRelativeLayout();
                if(goSetting != null){
                    if(goSetting.getVisibility() == View.GONE){
                        goSetting.setVisibility(View.VISIBLE);
                    }else{
                        goSetting.setVisibility(View.GONE);
                    }
                    handler.sendEmptyMessageDelayed(1,500);
                }
            }
        }
    };
    /**
     * Looks up a resource id by name and type in the app's package; getIdentifier returns 0 when
     * no such resource exists.
     */
    public int getResource(String variableName,String ResourceType){
        Context ctx = getActivity().getApplicationContext();
        return getResources().getIdentifier(variableName,ResourceType,ctx.getPackageName());
    }


    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.scan_6_back_btn){
            getActivity().finish();
        }else if(v.getId() == R.id.scan_6_start_scan){
            Intent intent = new Intent(getActivity(), ScanActivity.class);
            getActivity().startActivity(intent);
        }else if(v.getId() == R.id.scan_6_collocate_switch_conn){
            ((BrainBSettingWifiActivity)getActivity()).switchFragment(1015, null);
        }else if(v.getId() == R.id.scan_6_collocate_help){
            // Setting isHelp first keeps the overlay tap from marking this page's hint seen.
            isHelp = true;
            mWifiOverlay.setVisibility(View.VISIBLE);
            mWifiOverlay.addChild(views[mViewPage.getCurrentItem()]);
        }else if(v.getId() == R.id.scan_6_collocate_left_move_btn){
            moveViewPage(-1);
        }else if(v.getId() == R.id.scan_6_collocate_right_move_btn){
            moveViewPage(1);
        }
    }
    /**
     * Moves by index pages: left only when above page 0. The right check compares against the
     * pager's child view count, not the adapter's page count, and ViewPager clamps setCurrentItem
     * to the last page.
     */
    private void moveViewPage(int index){
        int currentItem = mViewPage.getCurrentItem();
        if(index<0 && currentItem> 0){
            mViewPage.setCurrentItem(currentItem+index);
        }else if(index > 0 && mViewPage.getChildCount() != currentItem){
            mViewPage.setCurrentItem(currentItem+index);
        }
    }
}
