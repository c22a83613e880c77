/*
 * Tells Flash whether the package named by the first argument is installed, as the string "1" or
 * "0". A missing activity gives "Activity null", and any caught exception gives null.
 */
package com.dalmelia.ane.func;

import android.app.Activity;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class CheckAppExistFunc implements FREFunction{

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try {
			Activity act = ctx.getActivity();
			if(act==null)
			{
				return FREObject.newObject("Activity null");
			}
			LogMgr.d("#### FREFunction:CheckAppExistFunc ");
			// With an empty argument array, args[0] throws ArrayIndexOutOfBoundsException, and the
			// final catch turns that into a null return.
			String packageName = args[0].getAsString();
			DalmeliaConnector.getConnector();
			DalmeliaConnector.initialize(act);
			boolean isInstalled = DalmeliaConnector.getConnector().isAppInstalled(packageName);
			LogMgr.d("#### FREFunction:CheckAppExistFunc isInstalled = " + isInstalled);
			return FREObject.newObject(isInstalled?"1" : "0");
		} catch (FREWrongThreadException e) 
		{
			
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
