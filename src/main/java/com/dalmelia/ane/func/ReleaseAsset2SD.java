/*
 * Reads an asset folder and a target folder from AIR and passes both to the connector's
 * releaseFile2SdCard, returning "OK" as soon as that call returns. No event reports when the copy
 * ends, and any exception prints its trace and gives null.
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
 * AIR 'F2A_ReleaseAsset2SD': [0] asset folder, [1] folder under external storage: copies the assets there in the background.
 */
public class ReleaseAsset2SD implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try {
			Activity act = ctx.getActivity();
			if (act == null) {
				return FREObject.newObject("Activity null");
			}
			LogMgr.d("#### FREFunction:ReleaseAsset2SD");
			// Checked before either argument is read, so a one-argument call gets the error text
			// rather than an exception.
			if (args == null || args.length < 2) {
				return FREObject.newObject("arguments num error");
			}
			String assetPath = args[0].getAsString();
			String sdcardPath = args[1].getAsString();
			DalmeliaConnector.initialize(act);
			DalmeliaConnector.getConnector().releaseFile2SdCard(assetPath, sdcardPath);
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
