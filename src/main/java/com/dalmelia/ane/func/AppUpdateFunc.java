/*
 * Passes the calling context's activity to the AppUpdate singleton's init and always returns null,
 * whatever the arguments.
 */
package com.dalmelia.ane.func;

import android.app.Activity;

import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.util.AppUpdate;
import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class AppUpdateFunc implements FREFunction{

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		Activity act;
		// If getActivity throws IllegalStateException, the trace is printed and init is skipped.
		try {
			act = ctx.getActivity();
			LogMgr.d("#### FREFunction:AppUpdateFunc");
			AppUpdate.getInstance().init(act);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return null;
	}

}
