/*
 * Feeds a ViewPager with one inflated page per CollocateWifi, built at construction and filled
 * each time a page is instantiated. Pages of type SET_WIFI show a go-to-settings area and record
 * it for getGoSettingRelativeLayout. Clicking it notifies the optional listener, opens the system
 * Wi-Fi settings and, on Android P and above, finishes the Activity context. Their message is then
 * formatted with the hotspot name from getRobotMainTypeAndSSidName.
 */
package com.dalmelia.apdemo.braind.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.domain.CollocateWifi;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class CollocateBrainDPagerAdapter extends PagerAdapter {

    /**
     * Indexed like collocateWifis and sized once in the constructor, so getCount stays at the
     * starting list size.
     */
    List<View> views = new ArrayList<View>();
    Context context;
    List<CollocateWifi> collocateWifis;
    RelativeLayout relativeLayoutGoSetting;
    OnSettingListener onSettingListener;
    /**
     * Set as a side effect of getRobotMainTypeAndSSidName; holds the last name it built.
     */
    public String robotMainType = null;

    /**
     * Gives "Dalmelia-" plus the main robot name, e.g. "Dalmelia-X". If the lookup throws, it returns
     * "" and robotMainType keeps its earlier value.
     */
    public String getRobotMainTypeAndSSidName() {
        // Returned only when the lookup throws, so callers get "" instead of an exception.
        String s = "";
        try {
            //已命名的Main机器人的名字
             robotMainType = RobotClass.getMainRobotByValue2(RobotEnum.getRobotType(ScanQRAsyncTask.getAsyncTask().getType())).getName();

             robotMainType = "Dalmelia-"+robotMainType;

        } catch (Exception e) {
            e.printStackTrace();
            return s;
        }
        return robotMainType;
    }




    /**
     * The list must be non-null. An empty list gives a pager with zero pages.
     */
    public CollocateBrainDPagerAdapter(Context context, List<CollocateWifi> collocateWifis) {

        this.context = context;
        this.collocateWifis = collocateWifis;
        for (int i = 0; i < collocateWifis.size(); i++) {
            int id = Utils.getResourceIdByName("R.layout.scan_6_brain_d_collocate_viewpage");
            View view = LayoutInflater.from(context).inflate(id, null);
            views.add(view);
        }
    }


    public RelativeLayout getGoSettingRelativeLayout() {
        return relativeLayoutGoSetting;
    }

    public void setRelativeLayoutGoSetting(RelativeLayout relativeLayoutGoSetting) {
        this.relativeLayoutGoSetting = relativeLayoutGoSetting;
    }

    public OnSettingListener getOnSettingListener() {
        return onSettingListener;
    }

    public void setOnSettingListener(OnSettingListener onSettingListener) {
        this.onSettingListener = onSettingListener;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View   view = views.get(position);
        // The same View object is reused for a position. A View that already has a parent cannot
        // be added again, so it is removed first; removeView does nothing if the container does
        // not hold it.
        container.removeView(view);
        container.addView(view);
        initView(container, view, position);


        return view;
    }

    private void initView(ViewGroup container, View view, int position) {
        // A new holder is built on every instantiate. The container tag ends up holding the holder
        // of the last page instantiated, not the current page.
        ViewHolder holder = new ViewHolder();

        holder.indexBtm = (Button) view.findViewById( Utils.getResourceIdByName("R.id.scan_6_index_number_btm"));
        holder.message = (TextView) view.findViewById( Utils.getResourceIdByName("R.id.scan_6_index_message_text"));
        holder.gifView = (GifImageView) view.findViewById( Utils.getResourceIdByName("R.id.scan_6_collocate_gif"));
        holder.title = (TextView) view.findViewById( Utils.getResourceIdByName("R.id.scan_6_index_title_prompt_text"));


        holder.hotspot_pws_text = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_hotspot_pws_text"));
        holder.relativeLayoutGoSetting = (RelativeLayout) view.findViewById( Utils.getResourceIdByName("R.id.scan_6_collocate_go_to_setting_layout"));
        container.setTag(holder);


        CollocateWifi wifi = collocateWifis.get(position);
        if (collocateWifis != null) {
            holder.indexBtm.setText(wifi.getIndex() + "");
            holder.message.setText(wifi.getMessage());
            holder.title.setText(wifi.getTitleMessage());

            // A resource id of 0 means no GIF, so the page keeps whatever image it already had.
            if (wifi.getGifResId() != 0) {
                holder.gifView.setImageResource(wifi.getGifResId());
            }
        }

        // The page type is compared with the enum constant's name as a String, so it must match
        // SET_WIFI exactly.
        if (wifi.getPageType().equals(CollocateWifi.PageType.SET_WIFI.name())) {
            holder.relativeLayoutGoSetting.setVisibility(View.VISIBLE);

            // With a single page, the step number is hidden; with several, each page keeps its
            // number.
            if (collocateWifis.size()==1){
                holder.indexBtm.setVisibility(View.GONE);
            }
            // If several pages are SET_WIFI, the one instantiated last is what
            // getGoSettingRelativeLayout returns.
            setRelativeLayoutGoSetting(holder.relativeLayoutGoSetting);
            holder.relativeLayoutGoSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onSettingListener!=null){
                        // The listener runs before the settings screen is opened, so it sees the
                        // state before the Activity may be finished.
                        onSettingListener.onClock(v);
                    }

                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    context.startActivity(intent);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                && context instanceof  Activity ){
                            ((Activity) context).finish();
                        }

                }
            });

            int resId = Utils.getResourceIdByName("R.string.text_6_brain_d_hotspot_pws");
            // The password text is a format resource with its argument fixed in code.
            holder.hotspot_pws_text.setText(context.getResources().getString(resId, "12345678"));

            // Overrides the message set above. getMessage() is used as a format string resource
            // here, with the argument "Dalmelia-X-xxx", or "-xxx" when the name lookup fails.
            holder.message.setText(context.getResources().getString(wifi.getMessage(), getRobotMainTypeAndSSidName() + "-xxx"));


        }


    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page leaves the container but stays in views, so instantiateItem can reuse it later.
        View view = views.get(position);
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Pages are their own keys, so identity comparison is enough.
        return view == o;
    }

    /**
     * Looked-up child views of one page, so initView can fill them by field.
     */
    private class ViewHolder {
        public Button indexBtm;
        public TextView message;
        public TextView title;

        public GifImageView gifView;
        public RelativeLayout relativeLayoutGoSetting;

        public TextView hotspot_pws_text;

    }


    /**
     * Called from the go-to-settings click before the Wi-Fi settings screen is opened.
     */
    public interface OnSettingListener {

        void onClock(View v);
    }
}
