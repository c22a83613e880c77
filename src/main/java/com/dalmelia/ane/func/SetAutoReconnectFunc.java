/*
 * Turns the connector's automatic reconnect on or off from an integer sent by AIR and returns
 * "OK". A call with no argument gets "error:length0", and any exception prints its trace and
 * returns null.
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
 * AIR 'F2A_SetAutoReconnect': [0] int, non-zero turns automatic reconnecting on, 0 off.
 */
public class SetAutoReconnectFunc implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try {
			Activity act = ctx.getActivity();
			if (act == null) {
				return FREObject.newObject("Activity null");
			}
			LogMgr.d("#### FREFunction:SetAutoReconnectFunc");
			// The connector is not touched on this path.
			if (args == null || args.length < 1) {
				return FREObject.newObject("error:length0");
			}
			int reconnectFlag = args[0].getAsInt();
			DalmeliaConnector.initialize(act);
			// Any non-zero value counts as on, so 1 and -1 both give true and only 0 gives false.
			DalmeliaConnector.getConnector().setAutoReconnect(reconnectFlag != 0);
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
