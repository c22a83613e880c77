/*
 * Handles Flash's brain-D firmware actions, chosen by an integer code in the first argument. Code
 * 101 closes the update dialog, 102 asks a server whether a robot series and version has a newer
 * file, and 103 shows a dialog offering to send a file at a given path. The version check runs on
 * its own thread. When the server answers with code "1", the named file is downloaded into the
 * app's upgrade directory and success reaches Flash as onDownloadSuccess. mContext and
 * updateDialog carry state from one call to the next.
 */
package com.dalmelia.ane.func;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalmelia.ane.threeExtensionContext;
import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.download.DownLoadTask;
import com.dalmelia.apdemo.interfaced.DownloadEventCallback;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.updateAndSyncFile.utils.SendFileUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Parse;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.BaseDialog;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CheckeBrainDUpdateFunc implements FREFunction {

	/**
	 * These action codes are compared against args[0] in call; any other code runs nothing and
	 * returns a null string.
	 */
	private static final int ACTION_CLOSE_DIALOG = 101;
	private static final int ACTION_CHECK_BRAIN_D_VERSION = 102;
	private static final int ACTION_CHECK_OPEN_UPDATE_DIALOG = 103;
	/**
	 * Holds the activity from the most recent call, stored before any action runs; the background
	 * check and the dialog read it later.
	 */
	private Context mContext;
	/**
	 * Holds the dialog most recently built by showStm32UpdateNotifyDialog; each show replaces it,
	 * so action 101 can close only the newest one.
	 */
	private BaseDialog updateDialog;
	private String callResult;
	/**
	 * The check thread sets this from the server's FileName; it is then used as both the download
	 * name and the input to the path check.
	 */
	public String fileName;
	public String mSavePath;

	/**
	 * One listener serves every download task this instance starts: only success reaches Flash,
	 * while start, progress and error are just logged.
	 */
	private DownloadEventCallback downloadEventCallback = new DownloadEventCallback(){

		@Override
		public void onStart() {
			LogMgr.d("#### FREFunction:DownloadEventCallback : onStart()");
		}

		@Override
		public void onProgress(int progress) {
			LogMgr.d("#### FREFunction:DownloadEventCallback onProgress() progress = " + progress );	
		}

		@Override
		public void onError(int errCode) {
			LogMgr.d("#### FREFunction:DownloadEventCallback onError code = " + errCode );	
		}

			@Override
			public void onSuccess(String filePath) {
				LogMgr.d("#### FREFunction:DownloadEventCallback onSuccess() path = " + filePath);
				// Flash receives the downloaded file's path as the parameter of the
				// onDownloadSuccess event.
				threeExtensionContext.Instance().NotifyFlash("onDownloadSuccess", filePath);
			}
	};
			
	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		// This stays null if any listed exception is caught, so Flash then receives null instead
		// of a status string.
		FREObject resObj = null;

		try {
			Activity act = ctx.getActivity();
			if(act==null)
			{
				return FREObject.newObject("error:activity is null");
			}
			mContext = act;
	
			LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc arg1.length = " + args.length);

			String resStr = "";
			if (args.length > 0) {
				int action = args[0].getAsInt();
				LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc action = " + action);

				// The result defaults to "call success". Action 103 and unknown codes set it to
				// null, and action 102 with the wrong argument count sets "param num error".
				resStr = "call success";
				if (action == ACTION_CLOSE_DIALOG) {
					LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc ");
					closeStm32UpdateDialog();
				} else if (action == ACTION_CHECK_OPEN_UPDATE_DIALOG) {
					// Action 103 expects the file path in args[1].
					showStm32UpdateNotifyDialog(args[1].getAsString());
					resStr = null;
				} else if (action == ACTION_CHECK_BRAIN_D_VERSION) {
					// Action 102 needs exactly three arguments: action, series and version.
					// Example: (102, series, version) starts the thread and returns "call success"
					// before the check finishes.
					if (args.length == 3) {
						String type = args[1].getAsString();
						String version = args[2].getAsString();
						LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc robotType = " + type + "  version = " + version);
						checkUpdate(type, version);
					} else {
						resStr = "param num error";
					}
				} else {
					resStr = null;
				}
			} else {
				resStr = "arguments num error";
			}
			resObj = FREObject.newObject(resStr);

		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} 

		return resObj;
	}


	/**
	 * Queries the update server on a new thread and returns immediately. The only result comes
	 * through the download listener; errors are printed and dropped.
	 */
	private void checkUpdate(final String robottype, final String version) {

		new Thread(new Runnable() {

			@Override
			public void run() {

				JSONObject jsonObject = null;

				// The robot series and version become the series and verName query parameters.
				final String url = "http://admin.vendor.example:81/api/stm/?series=" + robottype + "&verName="
						+ version;

				LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc url = " + url);

				HttpGet httpRequest = new HttpGet(url);
				// Each check creates a fresh client, and the finally block shuts down its
				// connection manager whatever the outcome.
				final DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
					// Only an HTTP 200 response is parsed; any other status ends the check without
					// notice.
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						String resubackbuf = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						jsonObject = new JSONObject(resubackbuf);
						LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
						// A true code field marks a failed request. optBoolean returns false when
						// the field is missing, so a missing field is read as success.
						boolean codeBool = jsonObject.optBoolean("code");
						LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc codeBool = " + codeBool);
						if (codeBool) {
							Log.e("errordata", "获取数据请求错误");
						} else {
							LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
							// optJSONObject yields null when data is absent or not an object, and
							// that skips the rest of the check.
							JSONObject jsondata = jsonObject.optJSONObject("data");
							LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
							if (null != jsondata) {
								// jsondata.get throws JSONException for a missing key; the outer
								// catch prints it and the check ends.
								fileName = Parse.getInstance().isNull(jsondata.get("FileName"));
								String code = Parse.getInstance().isNull(jsondata.get("code"));
								String verName = Parse.getInstance().isNull(jsondata.get("verName"));
								String fileLen = Parse.getInstance().isNull(jsondata.get("FileLen"));
								// The checksum is parsed as a long and handed to the download task
								// along with the file name.
								long fileCrc = Parse.getInstance().parseLong(jsondata.get("FileCrc"));
								Log.e("errordata", "获取数据请求成功");

								LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc code = " + code);

								// Only a data code of "1" means a newer version exists; any other
								// value ends the check.
								if(code.equals("1"))
								{
									/**
									* 检测到有新版本可供升级
									*/
									String filePath = PathUtils.getAppUpgradeDir(ScanQRAsyncTask.getAsyncTask().mContext);
									// The server's file name must resolve inside the upgrade
									// directory before it is used in the URL and save path. For
									// example, "../x.bin" is rejected and only logged.
									if (!isFileInDir(filePath, fileName)) {
										LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc invalid fileName = " + fileName);
										return;
									}
									// The download URL is a fixed base with the checked file name
									// appended.
									String downloadUtl = "http://file.vendor.example:81/stmfile/" + fileName;

									LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc downloadUtl = " + downloadUtl);
									/**
									* 调用下载模块接口 ，启动连接和下载
									*/
									DownLoadTask task = new DownLoadTask(mContext, downloadUtl, fileName, fileCrc, filePath);
									task.setDownloadListener(downloadEventCallback);
									task.start();
								}							
							}
						}
					} 
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
				
			} // end run
		}).start();


	}


	/**
	 * Returns true only if name, resolved against dirPath and canonicalized, lies strictly inside
	 * that directory; a null or empty name gives false. The separator is added to base before the
	 * prefix test. Example: base /d/up and name "../up2/f" give /d/up2/f, which lacks the prefix
	 * /d/up/ and fails. A name such as "." resolves to the directory itself and also fails.
	 */
	private static boolean isFileInDir(String dirPath, String name) throws IOException {
		if (name == null || name.length() == 0) {
			return false;
		}
		File dir = new File(dirPath);
		// getCanonicalPath resolves ".." segments and symbolic links and may throw IOException,
		// which the catch in checkUpdate absorbs.
		String base = dir.getCanonicalPath();
		String target = new File(dir, name).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Shows a dialog built from a named layout. Its Update button dismisses the dialog, sends
	 * onBrainDNewVersion with the path to Flash and, if the file exists, sends it to the brain
	 * over the connector. Cancel only dismisses the dialog.
	 */
	public void showStm32UpdateNotifyDialog(final String path) {
		LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc path= " + path);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
		// The layout and button ids are looked up by name at run time through
		// Utils.getResourceIdByName.
		View layout = inflater.inflate(Utils.getResourceIdByName("R.layout.dialog_brain_d_new_version_notify"), null);
		LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
		updateDialog = new BaseDialog(mContext);
		LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
		updateDialog.setContentView(layout);
		updateDialog.show();
		// Touches outside the dialog do not dismiss it.
		updateDialog.setCanceledOnTouchOutside(false);
		LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
		TextView cancle = (TextView) layout.findViewById(Utils.getResourceIdByName("R.id.id_btn_cancel"));
		TextView confirm = (TextView) layout.findViewById(Utils.getResourceIdByName("R.id.id_btn_update"));
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
				updateDialog.dismiss();
				LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
				// Flash is told of the choice even when no file exists at path.
				threeExtensionContext.Instance().NotifyFlash("onBrainDNewVersion", path);
				File file = new File(path);
				if (file.exists()) {

					DalmeliaConnector.initialize(mContext);
					// The transfer's app type and format both come from the robot type that the
					// scan task reports as connected.
					int robotType = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
					DalmeliaConnector.getConnector().sendFile2BrainD(SendFileUtils.getAppType(robotType), SendFileUtils.getFormat(robotType), path, file.getName());
				}

			}

		});
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
				updateDialog.dismiss();
			}
		});

	}



	/**
	 * Dismisses only when a dialog exists and is showing, so action 101 does nothing when no
	 * dialog was opened.
	 */
	private void closeStm32UpdateDialog() {
		if (null != updateDialog && updateDialog.isShowing()) {
			LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
			updateDialog.dismiss();
		}

	}



}
