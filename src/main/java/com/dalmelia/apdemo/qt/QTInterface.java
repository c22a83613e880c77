/*
 * Static bridge that exposes robot scanning, TCP, file sending, update checking, app launching and
 * analytics calls to native code. init stores a context and fetches the shared scan, TCP and
 * send-file tasks, so it must run before any method that uses those fields. Several methods guard
 * against the null state and return -1, null or false, while others call the tasks directly.
 * Callback objects for file sending, playback and JSON path lookup turn events into strings passed
 * to QTJni.SendSignal, mostly on the "result" signal with a prefix naming the event. checkUpdate
 * queries a server on its own thread and, when an update is reported, starts a download whose
 * listener only logs.
 */
package com.dalmelia.apdemo.qt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.download.DownLoadTask;
import com.dalmelia.apdemo.interfaced.DownloadEventCallback;
import com.dalmelia.apdemo.interfaced.RobotPlayerListener;
import com.dalmelia.apdemo.updateAndSyncFile.enums.TaskEnum;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.AppUpdateTask;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain.GetJsonFileInterface;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Parse;
import com.dalmelia.apdemo.util.Utils;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.util.List;

public class QTInterface {
	/**
	 * Shared task instances obtained in init; they stay null until init runs, which is what the
	 * null checks below test for.
	 */
	private static ScanQRAsyncTask mScanTask = null;
	private static TCPAsyncTask mTcpTask = null;
	private static SendFileAsyncTask mSendFileTask = null;
	/**
	 * Context kept from init for the download task and for the analytics resume and pause calls.
	 */
	private static Context mContext = null;
	/**
	 * Each task is fetched before it is initialised; the send-file task is initialised without a
	 * context.
	 */
	public static void init(Context context) {
		mContext = context;
		mScanTask = ScanQRAsyncTask.getAsyncTask();
		mTcpTask = TCPAsyncTask.getAsyncTask();
		mSendFileTask=SendFileAsyncTask.getAsyncTask();
		mScanTask.init(mContext);
		mSendFileTask.init();
		DalmeliaConnector.initialize(mContext);

    }
	public static void startScan(int type, String ssid) {
		if(mScanTask != null) {
			mScanTask.startScan(type, ssid);
		}
	}
	public static void setType(int type) {
		if(mScanTask != null) {
			mScanTask.setType(type);
		}
	}
	public static void offLineConnect(Context context) {
		if(mScanTask != null) {
			mScanTask.offLineConnect(context);
		}
	}

    public static void closeService() {
        if(mScanTask != null) {
            mScanTask.closeService();
        }
    }
	public static void closeScan() {
		if(mScanTask != null) {
			mScanTask.closeScan();
		}
	}
	public static String getRobotIP() {
		if(mScanTask != null) {
			return mScanTask.getRobotIP();
		}
		return null;
	}
	/**
	 * -1 here means init has not run.
	 */
	public static int getType() {
		if( mScanTask != null ) {
			return mScanTask.getType();	
		}
		return -1;
	}
	public static int getConnectedRobotType() {
		if( mScanTask != null ) {
			return mScanTask.getConnectedRobotType();
		}
		return -1;
	}
	
	//is brainD connected
	public static boolean getKeepLiveConnetState() {
		if( mTcpTask != null) {
			return mTcpTask.getKeepLiveConnetState();
		}
		return false;
	}

	public static int getBrainVersion() {
		if (mTcpTask != null) {
			return mTcpTask.getBrainVersion();
		}
		return -1;
	}
	
	/**
	 * Unlike the guarded getters above, this calls the scan task without a null check, so init
	 * must run first.
	 */
	public static final void setAutoReconnect(boolean autoReconnect) {
		mScanTask.setAutoReconnect(autoReconnect);
	}

	public static boolean isAutoReconnect() {
		return mScanTask.isAutoReconnect();
	}

	/**
	 * Shared by sendFile and sendFile2C0, so both report on the same "result" signal. The success
	 * payload is the returned bytes turned into a string by Utils.bytesToString over their full
	 * length; no message includes filePath.
	 */
	private static SendFileAsyncTask.SendFileCallBack mSendFileCallBack = new SendFileAsyncTask.SendFileCallBack() {

		@Override
		public void onSuccess(final byte[] data, String filePath) {
			QTJni.SendSignal("result",
					"onSendFileSuccess:" + Utils.bytesToString(data, data.length));
		}

		@Override
		public void onFailure(int i, String s, String filePath) {
			// Code 3 with text "timeout", for example, gives "onSendFileFailure:3,timeout".
			QTJni.SendSignal("result",
					"onSendFileFailure:" + i + "," + s);
		}

		@Override
		public void updateProgress(float progress, String filePath) {
			QTJni.SendSignal("result",
					"onSendFileProgress:" + progress);
		}
	};

	public static void sendFile(int type,int fileType,
								   String sourcePath, String targetPath, boolean autoClose) {
		mSendFileTask.sendFile(type, fileType, sourcePath, targetPath, autoClose, mSendFileCallBack);
	}


	/**
	 * Goes through the TCP task instead of the send-file task, but reports through the same
	 * callback.
	 */
	public static void sendFile2C0(int fileType, int target, String sourcePath, String targetPath ) {
		mTcpTask.sendFile2BrainD(fileType, target, sourcePath, targetPath, mSendFileCallBack);
	}

	/**
	 * 检测更新
	 *
	 * @param robottype
	 * @param curVersion
	 */
	public static void checkUpdate(final String robottype, final String curVersion) {
		// The network work runs on a new thread so the caller is not blocked; results surface only
		// in logs and the download listener.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The query carries the robot series and the current version name as parameters.
				String geturl = "http://admin.store.example:81/api/stm/?series="
						+ robottype + "&verName=" + curVersion;// 获取更新地址

				LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc url = " + geturl);
				HttpGet httpGet = new HttpGet(geturl);
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					HttpResponse httpResponse = httpClient
							.execute(httpGet);
					LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
					// Any status other than 200 is dropped without a message.
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						String result;
						result = EntityUtils.toString(
								httpResponse.getEntity(), "UTF-8");
						JSONObject jsr;
						jsr = new JSONObject(result);
						LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
						// A true "code" field marks a request error; a missing or false field
						// means the data object is read.
						boolean codeBool = jsr.optBoolean("code");
						LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc codeBool = " + codeBool);
						if (codeBool) {
							Log.e("errordata", "获取数据请求错误");
						} else {
							LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");

							JSONObject jso = jsr.optJSONObject("data");
							LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
							String FileName = null;
							String downloadUtl = null;
							String code = null;
							String verName = null;
							String FileLen = null;
							long FileCrc = 0;
							// Without a data object nothing is downloaded.
							if(jso != null)
							{
								FileName = Parse.getInstance().isNull(jso.get("FileName"));// 升级包名称
								code = Parse.getInstance().isNull(jso.get("code"));
								verName = Parse.getInstance().isNull(jso.get("verName"));// 版本
								FileLen = Parse.getInstance().isNull(jso.get("FileLen"));
								FileCrc = Parse.getInstance().parseLong(jso.get("FileCrc"));

								Log.e("errordata", "获取数据请求成功");
								LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc code = " + code);

								// Only code "1" starts a download: the response's file name is
								// appended to a fixed base address, and its CRC is passed to the
								// downloader.
								if (code.equals("1")) {
									downloadUtl = "http://file.store.example:81/stmfile/"+FileName;
									LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc downloadUtl = " + downloadUtl);
									String downloadPath = PathUtils.BRAIN_D_UPGRADE;
									//新建下载器
									DownLoadTask downLoadTask = new DownLoadTask(mContext, downloadUtl, FileName, FileCrc, downloadPath);
									downLoadTask.setDownloadListener(downloadEventCallback);
									downLoadTask.start();
								}
							}
						}

					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					// Releases the client's connections whether the request succeeded or threw.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}

	/**
	 * Download listener for checkUpdate; it logs each event and passes nothing back to callers.
	 */
	private static DownloadEventCallback downloadEventCallback = new DownloadEventCallback() {
		@Override
		public void onStart() {
			LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc onStart = ");
		}

		@Override
		public void onProgress(int progress) {
			LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc progress = " + progress);
		}

		@Override
		public void onError(int code) {
			LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc onError = " + code);
		}

		@Override
		public void onSuccess(String downloadPath) {
			LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc onSuccess = " + downloadPath);
		}
	};

	public static boolean openApp(Context context,String packageName,String packageUrl, String url){

		Intent sourceAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(packageUrl+"://"+packageName));
		LogMgr.e("OPENAPP: sourceAppPackage ="+packageName);
		LogMgr.e("TTTT: url ="+url);
		sourceAppIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		sourceAppIntent.putExtra("action", packageName+"://");
		List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(sourceAppIntent,   PackageManager.MATCH_DEFAULT_ONLY);
		if(resolveInfoList.size() > 0 ){
			// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
			if( !(context instanceof Activity)){
				sourceAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(sourceAppIntent);
			return true;
		}
		return false;
	}

	/**
	 * Unlike openApp, this does not query for a handler first, and it returns true once
	 * startActivity returns.
	 */
	public static boolean openUrl(Context context, String url){
		LogMgr.e("44444: url ="+url);
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		context.startActivity(intent);
		return true;
	}

	/**
	 * Turns debug logging on and automatic activity duration tracking off, then starts the agent
	 * with the given key and the normal scenario type.
	 */
	public static void initUMClickSDK( Context context, String AppKey) {
		MobclickAgent.setDebugMode(true);
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(context, AppKey, "Sample Apps", MobclickAgent.EScenarioType.E_UM_NORMAL));
		MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);
	}

	/**
	 * Uses the context saved by init, so these calls depend on init having run and should be
	 * paired with the host's own resume and pause.
	 */
	public static void onUMengSDKResume(){
		MobclickAgent.onResume(mContext);
	}
	public static void onUMengSDKPause(){
		MobclickAgent.onPause(mContext);
	}

	public static boolean isPad(Context context) {
		// True for large and extra-large screens, because the masked size values rise with screen
		// size.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void openWifiSettings(Context context) {
		if(mScanTask != null) {
			mScanTask.openWifiSettings(context);
		}
	}

	public static final void playAudio( String path) {
		// The player is looked up on each call; nothing happens when the scan task has none.
		if (mScanTask.getRobotLivePlayer() != null) {
			mScanTask.getRobotLivePlayer().play(path);
		}
	}

	public static final void stopPlay() {
		if (mScanTask.getRobotLivePlayer() != null) {
			mScanTask.getRobotLivePlayer().stop();
		}
	}

	/**
	 * Sends start, progress and end as "onStart:", "onProgress:<time>" and "onEnd:" on the
	 * "result" signal and drops every other event; totalTime is not sent.
	 */
	private static RobotPlayerListener robotPlayerListener = new RobotPlayerListener() {
		@Override
		public void onStart(int totalTime) {
			QTJni.SendSignal("result", "onStart:");
		}

		@Override
		public void onProgress(int currentTime) {
			QTJni.SendSignal("result", "onProgress:" + currentTime);
		}

		@Override
		public void onPause() {
		}

		@Override
		public void onContinue() {
		}

		@Override
		public void onStop() {

		}

		@Override
		public void onEnd() {
			QTJni.SendSignal("result", "onEnd:");
		}

		@Override
		public void onError(int errorType, String message) {
		}

		@Override
		public void onTransforStart() {

		}

		@Override
		public void onTransforSuccess() {

		}

		@Override
		public void onFileNotExist() {

		}
	};

	/**
	 * Reports the JSON path lookup on its own two signal names, with the path or the failure
	 * message as data.
	 */
	private static GetJsonFileInterface getJsonFileInterface = new GetJsonFileInterface() {
		@Override
		public void onSuccess(String jsonFilePath) {
			QTJni.SendSignal("onGetJsonPathSuccess", jsonFilePath);
		}

		@Override
		public void onFailure(String msg) {
			QTJni.SendSignal("onGetJsonPathFailure", msg);
		}
	};

	public static void getRobotJsonPath(){
		mScanTask.getRobotJsonPath(getJsonFileInterface);
	}

	public static String getFUpdatePath(int type, String version){
		return mScanTask.getFUpdatePath(type, version);
	}

	public static final String getRobotSN() {
		return GlobalConfig.ROBOT_SN;
	}
	/**
	 * Queues an app update task on the shared task manager, then starts processing the queue.
	 */
	public static void AppUpdate(){
		TaskManager taskManager = TaskManager.getTaskManager();
		AppUpdateTask appUpdateTask = new AppUpdateTask(TaskEnum.APP_UPDATE);
		taskManager.addTask(appUpdateTask);
		taskManager.startDoTask();
	}
	public static void setLogLevel(int level){
		// Writes a static field in GlobalConfig.
		GlobalConfig.LOG_LEVEL = level;
	}

	public static void isOpenFileSync(boolean isOpen){
		GlobalConfig.IS_OPEN_FILE_SYNC = isOpen ;
	}

	public static void reSetAppType(int type){
		mScanTask.setAppType(type);
	}

	public static void releaseFile2SdCard(String targetPackageName, String targetFilePath){
		mScanTask.releaseFile2SdCard(targetPackageName, targetFilePath);
	}
}
