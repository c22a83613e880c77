/*
 * Shows a Wi-Fi prompt inside a FragmentDialogActivity: confirm opens the system Wi-Fi settings
 * and closes the host, and cancel only closes it. A message given to setMessage replaces the
 * content text when the fragment resumes.
 */
package com.dalmelia.apdemo.braind.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalmelia.apdemo.activity.Base.BaseFragment;
import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.util.Utils;

import java.util.Map;

@SuppressLint("ValidFragment")
public class SetingWifiFragment extends BaseFragment {

	private FragmentDialogActivity fragmentDialogActivity;
	private TextView mMessageText;
	private String mMessage = null;

	/**
	 * The args map is ignored.
	 */
	public static SetingWifiFragment newInstance(Map<String, Object> args) {
		SetingWifiFragment fragment = new SetingWifiFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof FragmentDialogActivity) {
			fragmentDialogActivity = (FragmentDialogActivity) activity;
		}
	}

	@Override
	public View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates through the host from onAttach with no parent, so this needs a
		// FragmentDialogActivity host.
		View view = LayoutInflater.from(fragmentDialogActivity).inflate(Utils.getResourceIdByName("R.layout.seting_wifi_dialog"), null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		mMessageText = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.seting_wifi_content"));
		Button confirmBtn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.seting_wifi_confirm"));
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				fragmentDialogActivity.startActivity(intent);
				// The host finishes right after launching settings, so the dialog is gone when the
				// user comes back.
				fragmentDialogActivity.finish();
			}
		});

		Button cancelBtn = (Button) view.findViewById(Utils.getResourceIdByName("R.id.seting_wifi_cancel"));
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fragmentDialogActivity.finish();
			}
		});
	}
	@Override
	protected void initData() {

	}
	@Override
	public void init() {
	}

	/**
	 * Only stored; the text view is updated at the next onResume.
	 */
	public void setMessage(String message) {
		mMessage = message;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A null message keeps the layout's own text.
		if (mMessage != null) {
			mMessageText.setText(mMessage);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void initDate() {
		
	}

}
