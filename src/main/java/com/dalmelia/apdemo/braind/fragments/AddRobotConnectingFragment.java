/*
 * Shows a spinning image while a robot connection is in progress. onAttach keeps the host as a
 * ScanC0Activity when it is one and requires it to implement OnFragmentInteractionListener.
 * onCreateView inflates the layout and finds the image. onResume starts a rotation loaded through
 * the host activity, and onStop clears it, so the spinner runs only while the fragment is in the
 * foreground. onButtonPressed forwards a Uri to the host until onDetach clears the listener.
 */
package com.dalmelia.apdemo.braind.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.util.Utils;

import java.util.Map;

@SuppressLint("ValidFragment")
public class AddRobotConnectingFragment extends Fragment implements View.OnClickListener {

    private OnFragmentInteractionListener mListener;

    private ImageView imageView;
    private ScanC0Activity mScanActivity;

    /**
     * The map is not passed on: each call returns a new instance built with the no-argument
     * constructor.
     */
    public static AddRobotConnectingFragment newInstance(
            Map<String, Object> stringObjectMap) {
        return new AddRobotConnectingFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ScanC0Activity) {
            mScanActivity = (ScanC0Activity) (activity);
        }
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            // A host that lacks the listener interface makes the attach fail here.
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                Utils.getResourceIdByName("R.layout.fragment_connect_robot_loading"),
                container, false);
        imageView = (ImageView) view.findViewById(Utils.getResourceIdByName("R.id.progressBar"));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The animation is loaded through the host activity, and a linear interpolator makes it
        // turn at a constant speed, so the spin does not speed up or slow down.
        Animation rotateAnimation = AnimationUtils.loadAnimation(mScanActivity, Utils.getResourceIdByName("R.anim.wifi_loading_dialog_rotate"));
        LinearInterpolator ll = new LinearInterpolator();
        rotateAnimation.setInterpolator(ll);
        if(rotateAnimation != null){
            imageView.startAnimation(rotateAnimation);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onStop() {
        super.onStop();
        if(imageView != null){
            // Clearing the animation stops the rotation, and the next onResume starts a fresh one.
            imageView.clearAnimation();
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
