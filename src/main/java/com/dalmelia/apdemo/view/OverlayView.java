/*
 * A full-size overlay that steps through a list of layout resources, one per tap. addChild stores
 * the layout ids and inflates the first into the content container. Each click on the container
 * advances currentIndex, inflates the next layout in place of the previous one, and hides the
 * overlay after the last. The nested OnTouchListener gets the new index after every click.
 */
package com.dalmelia.apdemo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalmelia.apdemo.R;

public class OverlayView extends RelativeLayout {
    private RelativeLayout contentLayout;

    private int[] viewIds;

    /**
     * Index of the layout currently shown; it can run past the end of viewIds after the final
     * click.
     */
    private int currentIndex = 0;

    private View currentView;

    private RelativeLayout.LayoutParams parames;

    public OverlayView(Context context) {
        super(context);
        inflatLayout(context);
    }

    public OverlayView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflatLayout(context);
    }

    public OverlayView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        inflatLayout(context);
    }

    /**
     * The parameter is the nested OverlayView.OnTouchListener, so this overloads
     * View.setOnTouchListener instead of replacing View's touch handling.
     */
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    OnTouchListener onTouchListener = null;

    private void inflatLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_overlay, this);
        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        parames = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three ids, clicks give indexes 1 and 2 and inflate those layouts; the third
                // click gives 3, hides the overlay and reports 3 to the listener. With no ids set,
                // the index still grows and nothing is inflated.
                currentIndex++;

                if (viewIds != null
                        && currentIndex >= viewIds.length) {
                    setVisibility(GONE);
                } else {
                    setUpView(currentIndex);
                }
                if (onTouchListener != null) {
                    onTouchListener.onClick(currentIndex);
                }

            }
        });
    }

    /**
     * Ids of 0 or below are ignored; any positive id replaces the whole list with that single
     * layout and restarts at index 0.
     */
    public void addChild(int viewId) {
        if (viewId > 0) {
            viewIds = new int[1];
            viewIds[0] = viewId;
            currentIndex = 0;
            setUpView(currentIndex);
        }
    }



    /**
     * Out-of-range indexes do nothing, so an overlay hidden after the last layout stays hidden.
     * Otherwise the previous layout is removed before the new one is added, so the container holds
     * one child.
     */
    private void setUpView(int index) {
        if(this.viewIds!=null
                && viewIds.length>index) {
            if (currentView != null) {
                contentLayout.removeView(currentView);
            }
            setVisibility(VISIBLE);

            currentIndex = index;
            currentView = LayoutInflater.from(getContext()).
                    inflate(viewIds[index], null);
            currentView.setLayoutParams(parames);
            contentLayout.addView(currentView);

        }

    }

    /**
     * Null or empty arrays are ignored. The array is stored as given, so later changes to it
     * affect which layouts are shown.
     */
    public void addChild(int[] childViews) {
        if (childViews != null && childViews.length > 0) {

            viewIds = childViews;
            currentIndex = 0;
            setUpView(currentIndex);
        }
    }


    public interface OnTouchListener {
        void onClick(int pos);
    }
}
