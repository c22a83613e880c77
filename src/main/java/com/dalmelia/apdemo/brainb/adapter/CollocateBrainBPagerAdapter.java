/*
 * Supplies a ViewPager with one page per CollocateWifi item, inflating every page view up front in
 * the constructor and binding data each time a page is instantiated. instantiateItem reattaches
 * the cached view and fills its index number, title, message and animation from the item at the
 * same position. Pages typed SET_WIFI show a settings panel; the adapter keeps the latest such
 * panel for callers, and a click on it notifies the optional OnSettingListener before opening the
 * system Wi-Fi settings screen. Views are never recreated, so the page count is fixed by the list
 * size given at construction.
 */
package com.dalmelia.apdemo.brainb.adapter;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.apdemo.R;
import com.dalmelia.apdemo.domain.CollocateWifi;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * @Description: 模块配置页面适配器
 */
public class CollocateBrainBPagerAdapter extends PagerAdapter {

    Context context;            //上下文
    /**
     * One inflated view per data item, index-aligned with collocateWifis; getCount returns its
     * size.
     */
    List<View> views = new ArrayList<>();           //页面集合
    List<CollocateWifi> collocateWifis;             //数据集合
    /**
     * Panel of the most recently bound SET_WIFI page; stays null until such a page is
     * instantiated.
     */
    RelativeLayout relativeLayoutGoSetting;    // 前往设置界面按钮布集
    OnSettingListener onSettingListener;

    /**
     * 获取当前的前往设置界面按钮布集
     *
     * @return
     */
    public RelativeLayout getGoSettingRelativeLayout() {
        return relativeLayoutGoSetting;
    }

    /**
     * 设置前往设置界面按钮布集
     *
     * @param relativeLayout 当前显示的添加网络按钮布集
     */
    public void setRelativeLayoutGoSetting(RelativeLayout relativeLayout) {
        this.relativeLayoutGoSetting = relativeLayout;
    }

    public OnSettingListener getOnSettingListener() {
        return onSettingListener;
    }

    public void setOnSettingListener(OnSettingListener onSettingListener) {
        this.onSettingListener = onSettingListener;
    }

    /**
     * 创建页面并初始化视图
     *
     * @param context  上下文
     * @param datalist 页面数据和
     */
    public CollocateBrainBPagerAdapter(Context context, List<CollocateWifi> datalist) {
        this.context = context;
        this.collocateWifis = datalist;
        // The list size fixes how many pages exist; inflating with a null parent means the page
        // root has no layout params from a parent.
        for (int i = 0; i < datalist.size(); i++) {
            View myView = LayoutInflater.from(context).inflate(R.layout.scan_6_collocate_viewpage, null);
            views.add(myView);
        }
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View myView = views.get(position);
        // The cached view may still be attached from an earlier instantiation, and adding a view
        // that already has a parent throws, so it is detached first.
        container.removeView(myView);
        container.addView(myView);
        initView(container, myView, position);
        // Returning the view itself lets isViewFromObject match pages by identity.
        return myView;
    }

    /**
     * 加载页面数据
     *
     * @param container ViewGroup
     * @param myView    添加的view
     * @param postion   页码
     */
    private void initView(ViewGroup container, View myView, int postion) {
        // A fresh holder is filled on every bind and stored on the container's tag, so the tag
        // reflects whichever page was bound last.
        ViewHolder holder = new ViewHolder();
        holder.indexBtm = (Button) myView.findViewById(R.id.scan_6_index_number_btm);
        holder.message = (TextView) myView.findViewById(R.id.scan_6_index_message_text);
        holder.gifView = (GifImageView) myView.findViewById(R.id.scan_6_collocate_gif);
        holder.title = (TextView) myView.findViewById(R.id.scan_6_index_title_prompt_text);
        holder.relativeLayoutGoSetting = (RelativeLayout) myView.findViewById(R.id.scan_6_collocate_go_to_setting_layout);
        container.setTag(holder);

        final CollocateWifi collocateWifi = collocateWifis.get(postion);
        if (collocateWifi.getPageType().equals(CollocateWifi.PageType.SET_WIFI.name())){
            holder.relativeLayoutGoSetting.setVisibility(View.VISIBLE);
            // With a single page the index number button is hidden.
            if (collocateWifis.size() == 1){
                holder.indexBtm.setVisibility(View.GONE);
            }
            setRelativeLayoutGoSetting(holder.relativeLayoutGoSetting);
            holder.relativeLayoutGoSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onSettingListener != null){
                        // The listener runs before the settings activity starts, so the host can
                        // record the trip before it is paused.
                        onSettingListener.onClock(v);
                    }
                    context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            });
        }
        if (collocateWifis != null) {
            // Concatenating with an empty string passes text; passing the int alone would make
            // setText treat it as a resource id.
            holder.indexBtm.setText(collocateWifi.getIndex() + "");
            holder.message.setText(collocateWifi.getMessage());
            holder.title.setText(collocateWifi.getTitleMessage());
            // Zero means no animation, so the view keeps whatever image its layout gives it.
            if (collocateWifi.getGifResId() != 0){
                holder.gifView.setImageResource(collocateWifi.getGifResId());
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; it stays in views for reuse when the page is instantiated again.
        container.removeView(views.get(position));
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    /**
     * Groups the child views looked up for one page during initView.
     */
    private class ViewHolder {
        public ImageView image;             //图片
        public TextView title;              //标题
        public TextView message;            //消息
        public Button indexBtm;             //按钮
        public GifImageView gifView;        //动图
        public RelativeLayout relativeLayoutGoSetting;
    }

    /**
     * 前往设置界面按钮 接口
     */
    public interface OnSettingListener {
        /**
         * 调用前去设置回调方法
         * @param view
         */
        void onClock(View view);
    }
}
