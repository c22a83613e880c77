/*
 * Runs Utils.reScanFile on a folder chosen by AIR and falls back to the default path when no
 * usable argument is given. It returns "OK" once the call returns.
 */
package com.dalmelia.ane.func;

import android.app.Activity;

import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/**
 * AIR 'F2A_RefreshFiles': [0] optional folder under external storage (default "dalmelia/scratch/"): media-scans its files.
 */
public class RefreshFilesFunc implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try {
			Activity act = ctx.getActivity();
			if (act == null) {
				return FREObject.newObject("Activity null");
			}
			LogMgr.d("#### FREFunction:RefreshFilesFunc");
			String dir = "dalmelia/scratch/";
			// A missing argument, a null object, a null string or an empty string all keep the
			// default, e.g. a call with "" scans dalmelia/scratch/.
			if (args != null && args.length > 0 && args[0] != null) {
				String arg = args[0].getAsString();
				if (arg != null && !arg.isEmpty()) {
					dir = arg;
				}
			}
			Utils.reScanFile(act, dir);
			return FREObject.newObject("OK");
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
