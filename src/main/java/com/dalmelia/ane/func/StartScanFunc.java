/*
 * Flash-callable function that sets the global platform value to 1 and then starts the shared
 * connector's scan. It answers "OK", "Activity null", or null when an exception is caught.
 */
package com.dalmelia.ane.func;

import android.app.Activity;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class StartScanFunc implements FREFunction
{

	@Override
	public FREObject call(FREContext context, FREObject[] objects) {
		
		try {
			Activity activity = context.getActivity(); 
			if (activity==null) {
				return FREObject.newObject("Activity null");
			}
			
			// PLATFORM is assigned before startScan, so anything reading GlobalConfig while the
			// scan starts sees 1.
			GlobalConfig.PLATFORM = 1;
			LogMgr.d("#### FREFunction:StartScanFunc  GlobalConfig.PLATFORM = "+GlobalConfig.PLATFORM);
			
			DalmeliaConnector.getConnector().startScan();
			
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
