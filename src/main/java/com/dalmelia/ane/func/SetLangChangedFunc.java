/*
 * Stores the language number from AIR in the shared CallbackConfig.CurrLang and then calls
 * InitLgDic. It returns "OK", or an error text for a missing or out-of-range argument.
 */
package com.dalmelia.ane.func;

import android.app.Activity;

import com.dalmelia.apdemo.util.CallbackConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/**
 * AIR 'SetLangChanged': [0] the language the AS3 side switched to (0 Simplified Chinese, 1 English, 2 Traditional Chinese); the library's texts follow it.
 */
public class SetLangChangedFunc implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try {
			Activity act = ctx.getActivity();
			if (act == null) {
				return FREObject.newObject("Activity null");
			}
			LogMgr.d("#### FREFunction:SetLangChangedFunc");
			if (args == null || args.length < 1) {
				return FREObject.newObject("error:length0");
			}
			int lang = args[0].getAsInt();
			// Only 0, 1 and 2 pass; e.g. 3 returns "error:lang 3" and leaves the stored language
			// unchanged.
			if (lang < 0 || lang > 2) {
				return FREObject.newObject("error:lang " + lang);
			}
			// The new value is stored before InitLgDic is called, and that order is kept.
			CallbackConfig.CurrLang = lang;
			CallbackConfig.InitLgDic();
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
