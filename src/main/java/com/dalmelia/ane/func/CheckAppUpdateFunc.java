/*
 * Starts an app update check for the package name in the first argument by passing it and the
 * activity to AppUpdate's init. It returns "Start" at once, so the check's outcome is not part of
 * the return value.
 */
package com.dalmelia.ane.func;

import android.app.Activity;

import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.util.AppUpdate;
import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class CheckAppUpdateFunc implements FREFunction{

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		LogMgr.d("#### FREFunction:CheckAppUpdateFunc");
		Activity act = ctx.getActivity();

		try {
			if(act==null)
			{
				return FREObject.newObject("act is null");
			}
			else
			{
				String packageName = args[0].getAsString();
				LogMgr.d("#### FREFunction:CheckAppUpdateFunc packageName = " + packageName);
				AppUpdate.getInstance().init(act,packageName);
				return FREObject.newObject("Start");
			}
		} catch (FREWrongThreadException e) {
		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		}
		return null; 
	}

}
