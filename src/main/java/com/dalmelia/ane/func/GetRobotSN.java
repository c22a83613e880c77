/*
 * Initializes the connector with the activity, reads the robot serial number and returns it to
 * AIR, with null turned into an empty string so the normal path gives text. Any exception prints
 * its trace and returns null.
 */
package com.dalmelia.ane.func;

import android.app.Activity;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/**
 * AIR 'F2A_GetRobotSN': the connected robot's serial number, "" when not known.
 */
public class GetRobotSN implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try {
			Activity act = ctx.getActivity();
			if (act == null) {
				return FREObject.newObject("Activity null");
			}
			LogMgr.d("#### FREFunction:GetRobotSN");
			DalmeliaConnector.initialize(act);
			String sn = DalmeliaConnector.getConnector().getRobotSN();
			return FREObject.newObject(sn == null ? "" : sn);
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
