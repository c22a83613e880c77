/*
 * Checks the activity, initializes the connector and hands the activity to its openWifiSettings,
 * returning "OK" once that call returns. Any exception prints its trace and sends null back to
 * AIR.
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
 * AIR 'F2A_OpenWifiSettings': opens the system Wi-Fi settings.
 */
public class OpenWifiSettings implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try {
			Activity act = ctx.getActivity();
			if (act == null) {
				return FREObject.newObject("Activity null");
			}
			LogMgr.d("#### FREFunction:OpenWifiSettings");
			DalmeliaConnector.initialize(act);
			DalmeliaConnector.getConnector().openWifiSettings(act);
			return FREObject.newObject("OK");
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
