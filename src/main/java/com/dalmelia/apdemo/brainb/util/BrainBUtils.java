/*
 * Converts version values between a String array and comma-joined text. It also fills the title
 * slot of a screen with a navigation header chosen by robot type. addTitleIView reads that type
 * from the shared ScanQRAsyncTask instance, so a scan task must exist before it is called.
 */
package com.dalmelia.apdemo.brainb.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dalmelia.apdemo.R;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.RobotClass;

public class BrainBUtils {



    /**
     * Puts a comma between items and none after the last one, so {"1","2","3"} gives "1,2,3", one
     * item gives just that item, and an empty array gives "".
     */
    public static String stringArrayToString(String[] version) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < version.length; i++) {
            stringBuffer.append(version[i] + ((version.length - 1) == i ? "" : ","));
        }
        return stringBuffer.toString();
    }


    public static String[] stringToStringArra(String version) {
        // Null or empty input falls back to three zeros. Otherwise the result has as many items as
        // the comma split gives, so "1,2" yields two, not three.
        String[] defaultstring = {"0", "0", "0"};
        if (!TextUtils.isEmpty(version)) {
            defaultstring = version.split(",");
        }
        return defaultstring;
    }


    public static View addTitleIView(Context   context,  View view) {
        LinearLayout linearLayoutTitleLayout = (LinearLayout) view.findViewById(R.id.scan_6_title_layout);

        // Clears earlier headers so repeated calls do not stack them in the title layout.
        linearLayoutTitleLayout.removeAllViews();
        View addTitleIView = LayoutInflater.from(context).inflate(R.layout.scan_6_brain_b_m_navigation_layout, null);
        int asyncRobotType = ScanQRAsyncTask.getAsyncTask().getType();
        RobotEnum.getRobotType(asyncRobotType);
        boolean robotBranCRobot = RobotClass.isBranCRobot(asyncRobotType);
        // For this robot family the default header inflated above is replaced and the whole passed
        // view gets a different background. Other types keep the default header and background.
        if (robotBranCRobot){
            addTitleIView = LayoutInflater.from(context).inflate(R.layout.scan_6_brain_b_c_navigation_layout, null);
            view.setBackgroundResource(R.drawable.scan_6_c_bg);
        }
        linearLayoutTitleLayout.addView(addTitleIView);
        return addTitleIView;
    }
}
