/*
 * Opens a URI built from the second and third Flash arguments with a VIEW intent and reports
 * whether the launch succeeded. The result is "1" or "0" followed by the path, so the caller can
 * split off the first character as the status; null comes back when the arguments cannot be read.
 */
package com.dalmelia.ane.func;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class StartAppFunc implements FREFunction
{

	@Override
	public FREObject call(FREContext context, FREObject[] objects) {
		
		try {
			Activity activity = context.getActivity(); 
			if (activity==null) {
				return FREObject.newObject("Activity null");
			}
			
			LogMgr.d("#### FREFunction:StartAppFunc ");
			
			String pkgname = objects[0].getAsString();
			String httpName = objects[1].getAsString();
			String path = objects[2].getAsString();
			
			String isSuccess = "0";
			
			try {
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(httpName+path));
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("action", pkgname+"://");
				activity.startActivity(intent);
				
				isSuccess = "1";
			} catch (Exception e) {
				isSuccess = "0";
			}
			
			return  FREObject.newObject(isSuccess+path);
		} catch (FREWrongThreadException e) {
		}catch (IllegalStateException i) {
			i.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
