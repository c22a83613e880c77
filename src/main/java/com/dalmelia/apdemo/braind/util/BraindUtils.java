/*
 * Builds the header area of a screen by inflating one of two navigation layouts into a fixed
 * container, chosen by the robot type read from the shared ScanQRAsyncTask. The C-start type also
 * gets its own background drawable on the outer view, and the inflated header view is returned so
 * callers can work with its children.
 */
package com.dalmelia.apdemo.braind.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

/**
 * 界面控制的工具类
 * 
 *
 */
public class BraindUtils {

	/**
	 * 在通用头部页面的基础上加入不同页面的头部
	 * 
	 * @param v
	 * @param isCStartRepair
	 */
	public static View addTitleIView(Context context, View v, boolean isCStartRepair) {
		// Clearing the container first means repeated calls replace the header instead of stacking
		// several.
		LinearLayout titleL = (LinearLayout) v.findViewById(Utils.getResourceIdByName("R.id.scan_6_title_layout"));
		titleL.removeAllViews();	
		
		View parentV = null;
		// 获取当前机器人类型
		int type = ScanQRAsyncTask.getAsyncTask().getType();
		RobotEnum.getRobotType(type);
		if (RobotClass.isBranCRobot(type)) {// C起始机
			parentV = LayoutInflater.from(context).inflate(Utils.getResourceIdByName("R.layout.scan_6_c_navigation_layout"), null);
			// Only this branch sets a background, so other types keep whatever background the view
			// already had.
			v.setBackgroundResource(Utils.getResourceIdByName("R.drawable.scan_6_c_bg"));
		} else {
			parentV = LayoutInflater.from(context).inflate(Utils.getResourceIdByName("R.layout.scan_6_m_navigation_layout"), null);
		}
		titleL.addView(parentV);

		return parentV;
	}

	/**
	 * 判断当前主机是否为C，界面不做改动
	 * 
	 * @param titleV
	 */
	public static void showHotspotText(View titleV) {

		// 获取当前机器人类型
		int type = ScanQRAsyncTask.getAsyncTask().getType();
		RobotEnum mainRobotEnum = RobotClass.getMainRobotByValue2(RobotEnum.getRobotType(type));
		if (mainRobotEnum.equals(RobotEnum.C)) {
		} else {
		}
	}
	
}
