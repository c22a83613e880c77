/*
 * Flash-callable native function that forwards one integer flag to the shared connector. The
 * caller gets "Activity null" when no activity is attached, and null when reading the argument or
 * the connector call throws.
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
 * Flash entry point that hands its first integer argument to DalmeliaConnector.setOpsFlag and
 * returns "OK".
 */
public class SetOptionFlagFunc implements FREFunction
{

	@Override
	public FREObject call(FREContext context, FREObject[] objects) {
		
		try {
			Activity activity = context.getActivity(); 
			if (activity==null) {
				return FREObject.newObject("Activity null");
			}
			
			LogMgr.d("#### FREFunction:SetAutoReconnectFunc ");
			
			// objects[0] must exist. A missing argument throws ArrayIndexOutOfBoundsException,
			// which the generic catch swallows, so null is returned.
			int reconnectFlag = objects[0].getAsInt();
		    
		    DalmeliaConnector.getConnector().setOpsFlag( reconnectFlag );
			
			return  FREObject.newObject("OK");
		} catch (FREWrongThreadException e) {
		}catch (IllegalStateException i) {
			i.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
