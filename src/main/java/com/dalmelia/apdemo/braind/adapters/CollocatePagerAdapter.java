/*
 * Feeds a ViewPager with one page per CollocateWifi, inflated once in the constructor and filled
 * in initView on each instantiate. SET_WIFI pages always hide the step number and show an area
 * that opens the system Wi-Fi settings, with no listener or finish. setGif reloads a page's GIF
 * through the holder that initView stores on the page view. It therefore has an effect only after
 * that page has been instantiated at least once.
 */
package com.dalmelia.apdemo.braind.adapters;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.apdemo.domain.CollocateWifi;
import com.dalmelia.apdemo.util.Utils;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class CollocatePagerAdapter extends PagerAdapter {

    /**
     * Built once from the starting list, so the page count does not follow later changes to
     * collocateWifis.
     */
    List<View> views = new ArrayList<View>();
    Context context;
    List<CollocateWifi> collocateWifis;
    RelativeLayout relativeLayoutGoSetting;



    public RelativeLayout getGoSettingRelativeLayout() {
        return relativeLayoutGoSetting;
    }

    public void setRelativeLayoutGoSetting(RelativeLayout relativeLayoutGoSetting) {
        this.relativeLayoutGoSetting = relativeLayoutGoSetting;
    }
    public List<CollocateWifi> getCollocateWifis() {
        return collocateWifis;
    }

    /**
     * Replacing the list does not rebuild pages. The new list must have at least as many items as
     * views, or initView and setGif fail on get(position).
     */
    public void setCollocateWifis(List<CollocateWifi> collocateWifis) {
        this.collocateWifis = collocateWifis;
    }




    public CollocatePagerAdapter(Context context, List<CollocateWifi> collocateWifis) {

        this.context = context;
        this.collocateWifis = collocateWifis;
        for (int i = 0; i < collocateWifis.size(); i++) {

            View view = LayoutInflater.from(context).inflate(Utils.getResourceIdByName("R.layout.scan_6_collocate_viewpage"), null);
            views.add(view);
        }
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View view = views.get(position);
        // The reused View must leave any earlier parent before addView, or addView throws
        // IllegalStateException.
        container.removeView(view);
        container.addView(view);
        initView(container, view, position);

        return view;
    }

    private void initView(ViewGroup container, View view, int position) {
        ViewHolder holder = new ViewHolder();

        holder.indexBtm = (Button) view.findViewById( Utils.getResourceIdByName("R.id.scan_6_index_number_btm"));
        holder.message = (TextView) view.findViewById( Utils.getResourceIdByName("R.id.scan_6_index_message_text"));
        holder.gifView = (GifImageView) view.findViewById( Utils.getResourceIdByName("R.id.scan_6_collocate_gif"));
        holder.title = (TextView) view.findViewById( Utils.getResourceIdByName("R.id.scan_6_index_title_prompt_text"));

        holder.relativeLayoutGoSetting = (RelativeLayout) view.findViewById( Utils.getResourceIdByName("R.id.scan_6_collocate_go_to_setting_layout"));
        container.setTag(holder);
        // setGif reads the holder from the page view
        view.setTag(holder);


        CollocateWifi wifi = collocateWifis.get(position);

        if (wifi.getPageType().equals(CollocateWifi.PageType.SET_WIFI.name())) {
            holder.relativeLayoutGoSetting.setVisibility(View.VISIBLE);
            // The number is hidden on every SET_WIFI page, whatever the list size.
            holder.indexBtm.setVisibility(View.GONE);
            // With several SET_WIFI pages, the last one instantiated is the one kept.
            setRelativeLayoutGoSetting(holder.relativeLayoutGoSetting);

            holder.relativeLayoutGoSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    context.startActivity(intent);

                }
            });


        }
        // Text and GIF are filled after the SET_WIFI setup, for every page type.
        if (collocateWifis != null) {
            holder.indexBtm.setText(wifi.getIndex() + "");
            holder.message.setText(wifi.getMessage());
            holder.title.setText(wifi.getTitleMessage());

            // A GIF id of 0 leaves the previous image in place.
            if (wifi.getGifResId() != 0) {
                holder.gifView.setImageResource(wifi.getGifResId());
            }
        }

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view stays in views for reuse; only its container link is dropped.
        View view = views.get(position);
        container.removeView(view);
    }

    /**
     * Reloads the GIF of the page at position. Before that page has been instantiated its tag
     * holds no holder, so nothing happens.
     */
    public  void setGif(int position){
        View view = views.get(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder!=null&&collocateWifis.size()>0){

            // Clearing the drawable first makes the next setImageResource load the resource anew
            // even when the id is the same as before.
            holder.gifView.setImageDrawable(null);
            holder.gifView.setImageResource(collocateWifis.get(position).getGifResId());



        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Each page View is also the object returned by instantiateItem, so identity matches them.
        return view == o;
    }

    /**
     * Lets setGif reach the page's views through the page tag without looking them up again.
     */
    private class ViewHolder {
        public Button indexBtm;
        public TextView message;
        public TextView title;

        public GifImageView gifView;
        public RelativeLayout relativeLayoutGoSetting;

    }
}
