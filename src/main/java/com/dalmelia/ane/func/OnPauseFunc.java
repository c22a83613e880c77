/*
 * Called by AIR when the app goes to the background. After initializing the connector it reports
 * the pause to MobclickAgent and then disconnects all robot connections, returning "OK".
 * OnResumeFunc is the matching call.
 */
package com.dalmelia.ane.func;

import android.app.Activity;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.umeng.analytics.MobclickAgent;
import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/**
 * AIR 'F2A_OnPause': the app went to the background: drop every connection.
 */
public class OnPauseFunc implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try {
			Activity act = ctx.getActivity();
			if (act == null) {
				return FREObject.newObject("Activity null");
			}
			LogMgr.d("#### FREFunction:OnPauseFunc");
			DalmeliaConnector.initialize(act);
			// Kept paired with MobclickAgent.onResume in OnResumeFunc.
			MobclickAgent.onPause(act);
			DalmeliaConnector.getConnector().disconnectAll();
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
