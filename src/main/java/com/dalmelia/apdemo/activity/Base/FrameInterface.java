/*
 * Fragment setup contract. initView must build and return the fragment's root view, which
 * BaseFragment hands straight back to the framework.
 */
package com.dalmelia.apdemo.activity.Base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

interface FrameInterface {

    void init();

    View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    void initDate();

}
