/*
 * Passes the robot type and firmware version from AIR to the connector's getFUpdatePath and
 * returns the path, with null turned into an empty string. Fewer than two arguments gives an error
 * text, and any exception prints its trace and returns null.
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
 * AIR 'F2A_GetFireWareFile': [0] robot type, [1] the robot's firmware version: the path of a newer local F firmware file, "" when there is none.
 */
public class GetFUpdatePath implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try {
			Activity act = ctx.getActivity();
			if (act == null) {
				return FREObject.newObject("Activity null");
			}
			LogMgr.d("#### FREFunction:GetFUpdatePath");
			if (args == null || args.length < 2) {
				return FREObject.newObject("arguments num error");
			}
			// A non-integer value makes getAsInt throw; the generic catch handles it and the call
			// returns null.
			int robotType = args[0].getAsInt();
			String version = args[1].getAsString();
			// The connector is initialized with the activity before getConnector is used.
			DalmeliaConnector.initialize(act);
			String path = DalmeliaConnector.getConnector().getFUpdatePath(robotType, version);
			return FREObject.newObject(path == null ? "" : path);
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
