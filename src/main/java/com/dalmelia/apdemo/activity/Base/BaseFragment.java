/*
 * Fragment base whose onCreateView returns, unchanged, the root view built by the subclass's
 * initView. onActivityCreated then calls the abstract initData. It does not call init or initDate
 * from FrameInterface, which subclasses must still implement.
 */
package com.dalmelia.apdemo.activity.Base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment implements FrameInterface {
    View mInitView;
    /**
     * No-op default of the package-level TouchListener type.
     */
    public TouchListener touchListener = new TouchListener() {
        @Override
        public void onTouchEvent(MotionEvent event) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInitView = initView(inflater, container, savedInstanceState);
        return mInitView;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    public <T extends View> T getID(int id) {
        // Searches the host activity's whole view tree, not just this fragment's view. getActivity
        // returns null while the fragment is detached, so call this only while it is attached.
        return (T) super.getActivity().findViewById(id);
    }

    protected abstract void initData();
}
