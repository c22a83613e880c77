/*
 * Tells Flash whether the app is in the foreground, as a Boolean from Utils.isAppOnForeground; a
 * null activity counts as not in the foreground.
 */
package com.dalmelia.ane.func;

import android.app.Activity;

import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class GetAppStatus implements FREFunction{

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		LogMgr.d("#### FREFunction:GetAppStatus");
		Activity act;
		boolean isActive = false;
		act = ctx.getActivity();
		if (act != null) {
			isActive = Utils.isAppOnForeground(act);
		}
		LogMgr.d("#### FREFunction:GetAppStatus isActive = " + isActive);
		FREObject fobj = null;

		try {
			// A wrong-thread error leaves fobj null, so Flash then receives null rather than
			// false.
			fobj = FREObject.newObject(isActive);
		} catch (FREWrongThreadException e) {
		}
		return fobj;
	}

}
