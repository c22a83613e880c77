/*
 * Returns this app's versionName to Flash as a string and also shows it in a short toast. A
 * missing application context, package manager, package info or version name makes it return null
 * without a toast.
 */
package com.dalmelia.ane.func;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class GetAppDataFunc implements FREFunction{

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		Activity act = ctx.getActivity();
		Context con = act.getApplicationContext();
		if(con==null)
		{
			return null;
		}
		LogMgr.d("#### FREFunction:GetAppDataFunc");
		PackageManager pm = con.getPackageManager();
		if(pm == null)
			return null;
		String name = null;
		try {
			// Flag 1 is PackageManager.GET_ACTIVITIES; only versionName is read from the result,
			// and a NameNotFoundException leaves name null.
			name = pm.getPackageInfo(con.getPackageName(), 1).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		if(name==null)
		{
			return null;
		}
		FREObject fobj = null;
		try {
			fobj = FREObject.newObject(name);
		} catch (FREWrongThreadException e) {
		}
		// The toast is shown even when creating the FREObject failed and null is returned.
		Toast.makeText(act, name, Toast.LENGTH_SHORT).show();
		return fobj;
	}

}
