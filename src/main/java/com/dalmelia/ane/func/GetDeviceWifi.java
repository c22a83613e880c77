/*
 * Asks the application-wide WifiManager for the current connection and returns its SSID to AIR as
 * plain text. A missing manager, missing connection info or a null SSID all give an empty string.
 */
package com.dalmelia.ane.func;

import android.app.Activity;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/**
 * AIR 'F2A_GetDeviceWifi': the SSID of the Wi-Fi the device is connected to, "" when none.
 */
public class GetDeviceWifi implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try {
			Activity act = ctx.getActivity();
			if (act == null) {
				return FREObject.newObject("Activity null");
			}
			LogMgr.d("#### FREFunction:GetDeviceWifi");
			WifiManager wifiManager = (WifiManager) act.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
			// Android reports the SSID wrapped in double quotes, so "\"Lab\"" becomes Lab; every
			// quote is removed, including any inside the name.
			String ssid = info == null || info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
			// Android's placeholder for an SSID it can't read is mapped to empty too, so AIR sees
			// one value for "no network".
			if ("<unknown ssid>".equals(ssid)) {
				ssid = "";
			}
			return FREObject.newObject(ssid);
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
