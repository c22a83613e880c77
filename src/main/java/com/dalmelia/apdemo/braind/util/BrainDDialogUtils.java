/*
 * Shows one reconfiguration-failure dialog at a time on a ScanC0Activity, keeping the dialog and
 * its activity in static fields that dismissMessageDialog clears. A new call first closes any
 * earlier dialog, and both buttons close it, with the confirm button then switching the activity
 * to fragment 1004.
 */
package com.dalmelia.apdemo.braind.util;

import android.app.Activity;

import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.dialog.ShowMessagAllDialog;
import com.dalmelia.apdemo.util.Utils;

public class BrainDDialogUtils {
	/**
	 * 记录开启的对话框对象
	 */
	static ShowMessagAllDialog showMessagAlleDialog;
	
	static ScanC0Activity scanC0Activity;

	/**
	 * 显示C配网失败对话框
	 * @param context
	 */
	public static void showConfigFailed(Activity context){
		if(context == null)
			return;
		// The cast throws ClassCastException for any other Activity, so callers must pass a
		// ScanC0Activity.
		ScanC0Activity activity = ((ScanC0Activity)context);
		if(activity.isFinishing())
			return;
			
		// 先关闭之前的对话框
		dismissMessageDialog();
		scanC0Activity = activity;
		
		showMessagAlleDialog = new ShowMessagAllDialog(context);
		showMessagAlleDialog.showDialog();
		
		String title = context.getResources().getString(Utils.getResourceIdByName("R.string.txt_c_config_faile"));
		String message = context.getResources().getString(Utils.getResourceIdByName("R.string.txt_to_reconfigure"));
		
		showMessagAlleDialog.setShowText(title,message,null);
		
		//设置监听
		showMessagAlleDialog.setDiaLogOnClickListener(new ShowMessagAllDialog.DiaLogOnClickListener() {
			
			@Override
			public void okClick() {
				// The activity is read into a local first, because dismissMessageDialog sets
				// scanC0Activity to null before the fragment switch.
				ScanC0Activity activity = scanC0Activity;
				dismissMessageDialog();
				// 跳转重新配置界面
				activity.switchFragment(1004, null);
			}
			
			@Override
			public void cancelClick() {
				dismissMessageDialog();
			}
		});

		
	}

	/**
	 * 关闭之前的配网失败对话框
	 */
	public static void dismissMessageDialog(){
		// The dialog is dismissed if showing, and the stored references are always cleared.
		if(showMessagAlleDialog!=null&&showMessagAlleDialog.isShowing()){
			showMessagAlleDialog.dismissMessageDialog();
		}
		showMessagAlleDialog = null;
		scanC0Activity = null;
	}
}
