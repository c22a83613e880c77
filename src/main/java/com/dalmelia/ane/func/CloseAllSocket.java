/*
 * Drops every connection held by the connector when Flash calls F2A_CloseAllSocket, after
 * initializing it with the current activity. It returns "sucess", or null if getting the activity
 * or creating the result throws.
 */
package com.dalmelia.ane.func;

import android.app.Activity;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class CloseAllSocket implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try{
			Activity act = ctx.getActivity();
			LogMgr.d("#### FREFunction:CloseAllSocket");
			DalmeliaConnector.initialize(act);
			DalmeliaConnector.getConnector().disconnectAll();
			return FREObject.newObject("sucess");
		}
		catch (FREWrongThreadException e) 
		{
			
		}catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return null;
	}
}
