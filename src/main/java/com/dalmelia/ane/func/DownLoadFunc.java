/*
 * Passes a download request from AIR to a DownLoadTask and returns at once; the result reaches AIR
 * later as an event. The callback only logs start, progress and errors. On success it sends the
 * path to AIR and then opens the installer with the file name AIR gave. Any exception is printed
 * and null goes back to AIR.
 */
package com.dalmelia.ane.func;

import android.app.Activity;

import com.dalmelia.ane.threeExtensionContext;
import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.download.DownLoadTask;
import com.dalmelia.apdemo.interfaced.DownloadEventCallback;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.util.UpdateAppDownLoadUtils;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/**
 * AIR 'F2A_LoadApk': [0] url, [1] file name: downloads the apk into the app upgrade folder, sends onDownloadSuccess (level = path) and opens the installer.
 */
public class DownLoadFunc implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		try {
			Activity act = ctx.getActivity();
			// Checked first because the task, the connector and the installer all need the
			// activity; AIR gets this text instead of a result.
			if (act == null) {
				return FREObject.newObject("Activity null");
			}
			LogMgr.d("#### FREFunction:DownLoadFunc");
			// With fewer than two arguments the error text is returned before any task is created.
			if (args == null || args.length < 2) {
				return FREObject.newObject("arguments num error");
			}
			final String url = args[0].getAsString();
			final String fileName = args[1].getAsString();
			DalmeliaConnector.initialize(act);
			// A final copy that the anonymous callback below can capture for the installer call.
			final Activity activity = act;
			// The file is saved in the folder that PathUtils.getAppUpgradeDir gives for this
			// activity.
			DownLoadTask task = new DownLoadTask(act, url, fileName, 0, PathUtils.getAppUpgradeDir(act));
			task.setDownloadListener(new DownloadEventCallback() {
				@Override
				public void onStart() {
					LogMgr.d("#### FREFunction:DownLoadFunc onStart " + url);
				}

				@Override
				public void onProgress(int progress) {
					LogMgr.d("#### FREFunction:DownLoadFunc onProgress " + progress);
				}

				@Override
				public void onError(int code) {
					LogMgr.d("#### FREFunction:DownLoadFunc onError " + code);
				}

				@Override
				public void onSuccess(String path) {
					// AIR is told first, then the installer is opened with the captured activity
					// and the file name from AIR.
					threeExtensionContext.Instance().NotifyFlash("onDownloadSuccess", path);
					UpdateAppDownLoadUtils.installApk(activity, fileName);
				}
			});
			// "Start" goes back right after start(); AIR hears of success only through
			// onDownloadSuccess, and errors reach only the log.
			task.start();
			return FREObject.newObject("Start");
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
