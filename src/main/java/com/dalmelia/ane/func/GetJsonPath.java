/*
 * Starts a request for the robot's system-info JSON through the connector and returns "OK"
 * straight away. The saved file path reaches AIR later as the onGetJsonFileSuccess event sent
 * through the shared extension context. A failure is only logged, so AIR gets no event in that
 * case.
 */
package com.dalmelia.ane.func;

import android.app.Activity;

import com.dalmelia.ane.threeExtensionContext;
import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain.GetJsonFileInterface;
import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/**
 * AIR 'F2A_GetJsonPath': asks for the robot system-info JSON; the path comes later as event onGetJsonFileSuccess.
 */
public class GetJsonPath implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try {
			Activity act = ctx.getActivity();
			if (act == null) {
				return FREObject.newObject("Activity null");
			}
			LogMgr.d("#### FREFunction:GetJsonPath");
			DalmeliaConnector.initialize(act);
			DalmeliaConnector.getConnector().getRobotJsonPath(new GetJsonFileInterface() {
				@Override
				public void onSuccess(String saveFilePath) {
					// The path goes through the singleton extension context rather than this
					// call's ctx, because the call has already returned by then.
					threeExtensionContext.Instance().NotifyFlash("onGetJsonFileSuccess", saveFilePath);
				}

				@Override
				public void onFailure(String message) {
					LogMgr.d("#### FREFunction:GetJsonPath onFailure " + message);
				}
			});
			// "OK" only means the request was made, not that a file exists.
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
