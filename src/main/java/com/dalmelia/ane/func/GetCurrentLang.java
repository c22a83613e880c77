/*
 * Calls Utils.SetCurrLang to refresh the shared CallbackConfig.CurrLang and returns that value to
 * AIR as a decimal string, e.g. 1 becomes "1"; any exception prints its trace and gives null.
 */
package com.dalmelia.ane.func;

import android.app.Activity;

import com.dalmelia.apdemo.util.CallbackConfig;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/**
 * AIR 'GetLocalLg': the device language as CallbackConfig.CurrLang (0 Simplified Chinese, 1 English, 2 Traditional Chinese), as text.
 */
public class GetCurrentLang implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try {
			Activity act = ctx.getActivity();
			if (act == null) {
				return FREObject.newObject("Activity null");
			}
			LogMgr.d("#### FREFunction:GetCurrentLang");
			// Must run before CurrLang is read on the next line, otherwise AIR would get whatever
			// value was stored last.
			Utils.SetCurrLang(act);
			return FREObject.newObject(String.valueOf(CallbackConfig.CurrLang));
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
