/*
 * Downloads a list of files given as a JSON array of URLs, copies each one to a connected robot,
 * and then tells the robot the new JSON version. GetDataList parses the URLs and queues the
 * downloads in batches. The downloader listener records each file in downLoadMap and queues the
 * next batch. Once every URL is recorded and the user has tapped update, files are checked and
 * sent one at a time, and each robot callback removes its URL from newList before moving to the
 * next. Progress, retries, the format countdown and the final result all go through message codes
 * on handler, and the result toast closes the host activity.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.ane.threeExtensionContext;
import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.qt.QTJni;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain.DownLoadStatus;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain.GetJsonFileInterface;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain.LoadFileInfo;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.DownLoadPath;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.SendFileUtils;
import com.dalmelia.apdemo.updateAndSyncFile.utils.DownLoadUtils;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.MyToast;
import com.dalmelia.apdemo.util.Utils;
import com.example.mylibrary.utils.FileUtils;
import com.example.mylibrary.utils.JsonUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.simple.OnSimpleFileDownloadStatusListener;

public class SyncRobotFileFragment extends Fragment {

	String args;
	/**
	 * Guards startSendFile so the check-and-send chain starts once; later calls to sendFile start
	 * nothing after the first transfer begins.
	 */
	boolean isFirst = true;
	String savePath = null;
	String jsonSavePath = null;
	/**
	 * URLs still to be sent to the robot. initData fills it from list and each confirmed file is
	 * removed, so progress is listLenght minus its size.
	 */
	List<String> newList = new ArrayList<String>();
	/**
	 * Downloaded files keyed by URL. A duplicate key overwrites its entry, so the size counts
	 * distinct URLs, and sendFile waits until it equals list.size().
	 */
	Map<String, LoadFileInfo> downLoadMap = new HashMap<String, LoadFileInfo>();
	/**
	 * Set only by the update button; sendFile does nothing until it is true, so downloads can
	 * finish before the user confirms.
	 */
	boolean isStartSendFile = false;
	// 设置json版本的最大尝试次数
	int jsonVersionTime = 3;
	ReceiveRobotBackReceiver receiveRobotBack;
	LoadFileInfo loadFileInfo = null;
	Button hint_not_update;
	Button hint_update;
	private FragmentDialogActivity fragmentDialogActivity;
	private TextView textView;
	String stName;
	private ProgressBar progressBar;
	private LocalBroadcastManager localBroadcastManager;

	// 分批下载，loadMaxNumber为每批最大数
	int index = 0;
	/**
	 * index holds the last batch number already queued and currentIndex holds the batch that the
	 * map size has reached; initDownLoadUrl queues a new batch only when currentIndex passes
	 * index.
	 */
	int currentIndex = 0;
	int loadMaxNumber = 10;
	String version;
	String language;
	RelativeLayout hint_update_layout;
	RelativeLayout sync_update;

	// 这个fragment暂停时，就关闭页面
	@Override
	public void onPause() {
		super.onPause();
		if (fragmentDialogActivity != null) {
			fragmentDialogActivity.finish();
		}
	}

	// 加入格式化机器人操作
	private TextView formatText;
	private RelativeLayout formatLayout;
	/**
	 * Seconds left in the format countdown; message 5 lowers it once per second and gives up at
	 * zero.
	 */
	int formatTime = 90;

	/**
	 * Called from newInstance before attachment, so args is set before onAttach passes it to
	 * GetDataList.
	 */
	private void initRobotFileFragment(String arg) {
		this.args = arg;
		index = 0;
		isStartSendFile = false;
		receiveRobotBack = new ReceiveRobotBackReceiver();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof FragmentDialogActivity) {
			fragmentDialogActivity = (FragmentDialogActivity) activity;
			// Parsing and download queueing run off the main thread. If the host is not a
			// FragmentDialogActivity, nothing is loaded and localBroadcastManager stays null.
			new GetDataList().execute(args);
			localBroadcastManager = LocalBroadcastManager
					.getInstance(fragmentDialogActivity);
			currentJsonVersion = ScanQRAsyncTask.getAsyncTask()
					.getBrainDMediaVersion(fragmentDialogActivity);

		}
	}

	String currentJsonVersion;

	class GetDataList extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... arg) {
			String s = arg[0];
			// An empty or missing argument returns true without setting savePath, and
			// onPostExecute treats that as a failure; an empty parsed list returns false and ends
			// the same way.
			if (s == null || s.isEmpty()) {
				return true;
			}
			list = (List<String>) JsonUtil.toObject(s, new TypeToken<List<String>>() {
			}.getType());
			listLenght = list != null ? list.size() : 0;
			if (list != null && list.size() > 0) {
				initData();
				savePath = DownLoadPath.getDownLoadAudio(getActivity());
				jsonSavePath = DownLoadPath.getJsonFile(getActivity());
				String jsonFileName = DownLoadPath.getJsonFileName(getActivity());
				language = SendFileUtils.getJsonLanguage(jsonFileName);
				version = SendFileUtils.getJsonVersion(jsonFileName);
				// Queues only the first batch here; later batches are queued from the download
				// listener as files are recorded.
				initDownLoadUrl(true);
				LogMgr.d("---mp3 下载路径--》" + savePath + "保存json版本--》"
						+ version);
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Any path problem sends result message 1 with false, which shows the failure toast
			// and closes the activity.
			if (result == null || savePath == null || savePath.equals("0")
					|| !result) {
				LogMgr.d("---下载保存路径出错了路径--》" + savePath);
				sendMessage(false);
			} else {
				setDownLoadStatus(0);
			}
		}
	}

	public SyncRobotFileFragment() {
		jsonVersionTime = 3;
		formatTime = 90;
	}

	/**
	 * Both actions are robot replies read by ReceiveRobotBackReceiver; it is registered in onStart
	 * and removed only in onDestroy.
	 */
	private void registBroadCastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("set_robot_json_version");
		intentFilter.addAction("format_robot");
		localBroadcastManager.registerReceiver(receiveRobotBack, intentFilter);
	}

	private void unRegistBroadCastReceiver() {
		localBroadcastManager.unregisterReceiver(receiveRobotBack);
	}

	/**
	 * On success the JSON file path goes to Qt, to Flash and to any GetJsonFileInterface set on
	 * ScanQRAsyncTask. In both cases a toast is shown and the host activity is closed, which ends
	 * the screen.
	 */
	private void updateState(boolean isVisible) {
		int txtId = Utils.getResourceIdByName("R.string.txt_sync_update_failed");

		if (isVisible) {
			String jsonFile = DownLoadPath.getJsonFile(getActivity());
			/** 给Qt发信号，json地址 */
			QTJni.SendSignal("onGetJsonPathSuccess", jsonFile);
			/** 通知flash json文件获取成功 */
			threeExtensionContext.Instance().NotifyFlash("onGetJsonFileSuccess",
					jsonFile);
			ScanQRAsyncTask.getAsyncTask();
			GetJsonFileInterface g = ScanQRAsyncTask.getJsonFileInterface;
			if (g != null) {
				g.onSuccess(jsonFile);
			}
			txtId = Utils.getResourceIdByName("R.string.txt_sync_update_success");
		}
		MyToast.makeText(fragmentDialogActivity,
				fragmentDialogActivity.getResources().getString(txtId),
				Toast.LENGTH_SHORT).show();
		fragmentDialogActivity.finish();
	}

	public static SyncRobotFileFragment newInstance(String args) {
		SyncRobotFileFragment fragment = new SyncRobotFileFragment();
		fragment.initRobotFileFragment(args);
		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();
		registBroadCastReceiver();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FileDownloader
				.registerDownloadStatusListener(mOnFileDownloadStatusListener);
		getArguments();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unRegistBroadCastReceiver();
		FileDownloader
				.unregisterDownloadStatusListener(mOnFileDownloadStatusListener);
		TaskManager.getTaskManager().endTask();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(Utils.getResourceIdByName("R.layout.fragment_sync_robot_updating"),
				container, false);
		textView = (TextView) view
				.findViewById(Utils.getResourceIdByName("R.id.id_sync_update_progress_text"));
		progressBar = (ProgressBar) view
				.findViewById(Utils.getResourceIdByName("R.id.id_sync_update_progressbar"));
		stName = fragmentDialogActivity.getString(Utils.getResourceIdByName("R.string.txt_sync_text"));
		initSyncHint(view);
		initFormatView(view);
		// Shows 0 of listLenght until the first file is confirmed on the robot.
		setDownLoadStatus(0);
		return view;
	}

	private void initSyncHint(View view) {
		hint_update_layout = (RelativeLayout) view
				.findViewById(Utils.getResourceIdByName("R.id.sync_hint_update_layout"));
		sync_update = (RelativeLayout) view
				.findViewById(Utils.getResourceIdByName("R.id.id_sync_update_relative"));
		hint_not_update = (Button) view.findViewById(Utils.getResourceIdByName("R.id.sync_hint_not_update"));
		hint_update = (Button) view.findViewById(Utils.getResourceIdByName("R.id.sync_hint_update"));
		// The screen opens on the confirmation prompt; the progress layout appears only after the
		// user taps update.
		hint_update_layout.setVisibility(View.VISIBLE);
		sync_update.setVisibility(View.GONE);
		hint_not_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining clears the shared sync flag before closing.
				ActivityConfigs.isUpdateSyncFile = false;
				getActivity().finish();
			}
		});
		hint_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isStartSendFile = true;
				hint_update_layout.setVisibility(View.GONE);
				sync_update.setVisibility(View.VISIBLE);
				setDownLoadStatus(0);
				// If the downloads are not complete yet, sendFile returns, and the transfer starts
				// later from the download listener's own call to sendFile.
				sendFile();
			}
		});
	}

	private void initFormatView(View view) {
		formatText = (TextView) view
				.findViewById(Utils.getResourceIdByName("R.id.id_sync_format_message_text"));
		formatLayout = (RelativeLayout) view
				.findViewById(Utils.getResourceIdByName("R.id.id_sync_format_layout"));
	}

	private void startFormatRobot() {
		formatLayout.setVisibility(View.VISIBLE);
		hint_update_layout.setVisibility(View.GONE);
		sync_update.setVisibility(View.GONE);
		// Message 5 starts a countdown that ticks every second until the robot's format reply
		// arrives as message 6 or formatTime reaches zero.
		handler.sendEmptyMessage(5);
	}

	private void setDownLoadStatus(int num) {
		// Message 7 carries the count of files already on the robot, and the handler shows it
		// against listLenght.
		Message message = handler.obtainMessage(7, num);
		handler.sendMessage(message);
	}

	List<String> list;
	int listLenght;

	private void initData() {
		LogMgr.d("DownLoadAudio : 开始下载音频文件");
		newList.clear();
		String url;
		// Copies each URL so newList can be used up as a send queue, while list keeps the full set
		// for size checks and batch indexing.
		for (int i = 0; i < list.size(); i++) {
			url = list.get(i);
			newList.add(url);
		}
	}

	// 以新的下载地址从新为保存内部记录的下载内容赋值
	private void putLoadFileInfoToMap(String key, DownloadFileInfo info) {
		// A new object is made on each call, and its status is always NOT_DOWNLOAD, whatever the
		// listener reports.
		loadFileInfo = new LoadFileInfo();
		loadFileInfo.setFilePath(info.getFilePath());
		String fileName = getFileName(info.getUrl());
		// 如果url和下载地址对应的名字不一致，删除
		if (!fileName.equals(info.getFileName())) {
			FileUtils.delete(DownLoadPath.getDownLoadAudio(getActivity()) + "/"
					+ info.getUrl());
		}
		loadFileInfo.setFileName(fileName);
		loadFileInfo.setStatus(DownLoadStatus.NOT_DOWNLOAD.getValue());
		loadFileInfo.setUri(info.getUrl());
		downLoadMap.put(key, loadFileInfo);
	}

	/***
	 * 下载路径名字
	 * 
	 * @param Url
	 *            下载url
	 * @return url最后一段
	 */
	private String getFileName(String Url) {
		System.out.println("down-Url-加入队列->" + savePath + "-->" + Url);
		// For example, a/b/c.mp3 splits into three parts and c.mp3 is returned. Trailing empty
		// parts are dropped by split, so a/b/ gives b, and a lone slash gives an empty array and
		// null.
		String[] str = Url.split("/");
		return str != null && str.length > 0 ? str[str.length - 1] : null;
	}

	// 设置下载文件保存所需要
	private void setMapPut(DownloadFileInfo fileInfo, int status) {
		String url = fileInfo.getUrl();
		LogMgr.d("setMapPut-->" + fileInfo.getFilePath());
		if (fileInfo.getFilePath() == null) {
			LogMgr.d("setMapPut-->" + fileInfo.getFilePath());
		}
		// The prepared and the completed callbacks both land here, so a URL is stored twice and
		// the second entry replaces the first.
		putLoadFileInfoToMap(url, fileInfo);
		LogMgr.d("downLoadMap.size()-->" + downLoadMap.size() + "list.size()"
				+ list.size() + "--->" + url);
		// Tries to start the transfer after every record, since this is where downLoadMap can
		// first reach list.size().
		sendFile();
	}

	/**
	 * 文件下载回调
	 */
	private OnFileDownloadStatusListener mOnFileDownloadStatusListener = new OnSimpleFileDownloadStatusListener() {

		@Override
		public void onFileDownloadStatusWaiting(DownloadFileInfo fileInfo) {
			System.out.println("down-Url-0->" + fileInfo.getUrl() + "-->"
					+ fileInfo.getStatus());
		}

		@Override
		public void onFileDownloadStatusPreparing(DownloadFileInfo fileInfo) {
			System.out.println("down-Url-1->" + fileInfo.getUrl() + "-->"
					+ fileInfo.getStatus());
		}

		@Override
		public void onFileDownloadStatusPrepared(DownloadFileInfo fileInfo) {
			System.out.println("down-Url-2->" + fileInfo.getUrl() + "-->"
					+ fileInfo.getStatus());
			// A file counts toward downLoadMap as soon as it is prepared, before its bytes arrive;
			// only the folder count check in sendFile waits for the files themselves.
			setMapPut(fileInfo, DownLoadStatus.DOWN_LOADING.getValue());
			initDownLoadUrl(false);
		}

		@Override
		public void onFileDownloadStatusDownloading(DownloadFileInfo fileInfo,
				float downloadSpeed, long remainingTime) {
		}

		@Override
		public void onFileDownloadStatusCompleted(DownloadFileInfo fileInfo) {
			// A completed callback with status 8 restarts the download of the same URL into its
			// file path instead of recording it.
			if (fileInfo.getStatus() == 8) {
				System.out.println("down-Url-8->" + fileInfo.getUrl() + "-->"
						+ fileInfo.getStatus());
				DownLoadUtils.statrLoad(fileInfo.getUrl(),
						fileInfo.getFilePath(), null);
			} else {
				setMapPut(fileInfo, DownLoadStatus.DOWNLOAD_FINISH.getValue());
				initDownLoadUrl(false);
			}
		}

		/**
		 * 下载失败时重新下载
		 */
		@Override
		public void onFileDownloadStatusFailed(String url,
				DownloadFileInfo fileInfo,
				FileDownloadStatusFailReason failReason) {
			super.onFileDownloadStatusFailed(url, fileInfo, failReason);
			// Failed downloads are restarted at once, with no retry limit.
			DownLoadUtils.statrLoad(url, savePath, null);
			LogMgr.d(">>>> onFileDownloadStatusFailed url = " + url);
		}
	};

	private void sendFile() {
		// Starts only when every URL is recorded and the user has confirmed. The file counts of
		// the audio folder and the JSON folder must then together reach the URL count; for
		// example, 12 URLs need at least 12 files across both folders.
		if (list != null && downLoadMap.size() == list.size() && isStartSendFile) {
			List<String> sizeMp3 = FileUtils.getFolderSizeList(new File(
					savePath));
			int folderSizeList = FileUtils.getFolderSizeList(
					new File(jsonSavePath)).size();
			if (sizeMp3.size() + folderSizeList < list.size()) {
				return;
			}
			// Always begins with the first pending URL; the robot callbacks carry on with the
			// rest.
			String url = newList.get(0);
			startSendFile(getMap(url));
		}
	}

	private boolean setSendFilsInfo() {
		// For example, 12 URLs with 3 still pending shows 9 of 12; the return value tells callers
		// whether the queue is empty.
		int size = listLenght - newList.size();
		setDownLoadStatus(size);
		return newList.size() == 0;
	}

	private void startSendFile(LoadFileInfo filePathInfo) {
		LogMgr.d("开始发送--startSendFile");
		try {
			ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
			// Only the first call starts the chain; a later sendFile from another download
			// callback is ignored.
			if (isFirst) {
				isFirst = false;
				checkBrianDFileExsit(0, filePathInfo);
			}
		} catch (Exception e) {
			LogMgr.d("发送文件时出错" + e.toString());
			e.printStackTrace();
		}

	}

	private void setRobotJsonVersion() {
		// The delayed message 4 acts as a timeout. If the robot's reply does not clear it within
		// 1.5 seconds, the handler retries until jsonVersionTime runs out. A send that fails at
		// once triggers the retry immediately.
		handler.removeMessages(4);
		// 如果1.5秒之内没有收到json版本结果，就重试
		handler.sendEmptyMessageDelayed(4, 1500);
		if (!SendFileUtils.setRobotJsonVersion(version, language)) {
			LogMgr.d("设置json版本出错了 ");
			handler.removeMessages(4);
			handler.sendEmptyMessage(4);
		}
	}

	// 检查机器人上的文件，需要时发送到机器人
	private void checkBrianDFileExsit(int currentRobortType,
			final LoadFileInfo UrlInfo) {
		// Stops the chain once the host is gone.
		if (fragmentDialogActivity == null
				|| fragmentDialogActivity.isFinishing()) {
			return;
		}
		String filePath = UrlInfo.getFilePath();
		final String fileName = UrlInfo.getFileName();
		final String loadUrl = UrlInfo.getUri();
		final int type = currentRobortType;
		// With no local path the chain stops here and the sync is reported as failed.
		if (filePath == null) {
			LogMgr.d("---filePath---" + filePath + "fileName--> " + fileName
					+ "UrlInfo--> " + loadUrl);
			sendMessage(false);
			return;
		} else {
			LogMgr.d("-12--filePath---" + filePath + "fileName--> " + fileName
					+ "UrlInfo--> " + loadUrl);
		}
		// Asks the robot whether this file is already present; Utils.isBrainDFileExist judges the
		// reply.
		TCPAsyncTask.getAsyncTask().checkBrianDFileExsit(currentRobortType,
				17, filePath, fileName, new SendFileAsyncTask.SendFileCallBack() {

					@Override
					public void updateProgress(float progress,
							String savePathName) {

					}

					@Override
					public void onSuccess(byte[] readBuffer, String savePath) {
						LogMgr.d("onSuccess-->"
								+ Utils.bytesToString(readBuffer,
										readBuffer.length) + "-->"
								+ readBuffer.length);
						// 机器人上没有该文件时，发送文件到机器人
						if (!Utils.isBrainDFileExist(readBuffer)) {
							sendFileToRobot(type, loadUrl, savePath, fileName);
						} else if (newList != null && newList.size() > 0) {
							// A file already on the robot is skipped: its URL leaves the queue and
							// progress advances without a send.
							newList.remove(loadUrl);
							if (setSendFilsInfo()) {
								try {
									// Pauses before setting the JSON version when the last file
									// was already on the robot.
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								setRobotJsonVersion();
							} else {
								LogMgr.d("sendFileToRobot onSuccess----->"
										+ savePath);
								checkBrianDFile(type);
								LogMgr.d(readBuffer != null ? readBuffer
										.toString() : null);
							}

						}
					}

					@Override
					public void onFailure(int statusCode, String error_msg,
							String savePath) {
						LogMgr.d("checkBrianDFileExsit--onFailure>" + error_msg.toString());
						// A failed check ends the sync as failed, with no retry.
						sendMessage(false);
					}
				});
	}

	private void sendFileToRobot(final int currentRobortType,
			final String url, final String filePath, final String fileName) {
		SendFileUtils.sendFileToRobot(currentRobortType, filePath, fileName,
				new SendFileAsyncTask.SendFileCallBack() {

					@Override
					public void updateProgress(float progress,
							String savePathName) {
						LogMgr.d("updateProgress-->" + progress);
					}

					@Override
					public void onSuccess(byte[] readBuffer, String savePath) {
						// Each success removes the URL that was sent, then either finishes with
						// the JSON version or checks the next queued URL.
						newList.remove(url);
						if (setSendFilsInfo()) {
							// 全部发送完成后，设置json版本
							setRobotJsonVersion();
						} else {
							LogMgr.d("sendFileToRobot onSuccess----->"
									+ savePath);
							checkBrianDFile(currentRobortType);
							LogMgr.d(readBuffer != null ? readBuffer.toString()
									: null);
						}

					}

					@Override
					public void onFailure(int statusCode, String error_msg,
							String filePath) {
						LogMgr.d("onFailure-->" + statusCode + "--->"
								+ error_msg);
						// Status 2 retries the same file after one second through message 8.
						// Status 21 asks the robot to format and waits for its reply. Any other
						// status fails the sync.
						if (statusCode == 2) {
							// 1秒后重新发送
							Map<String, String> map = new HashMap<String, String>();
							map.put("FILE-URL", url);
							map.put("FILE-PATH", filePath);
							map.put("FILE-NAME", fileName);
							Message message = handler.obtainMessage(8, map);
							// Message 8 resends with robot type 0, not with the type passed in
							// here.
							handler.sendMessageDelayed(message, 1000);
						} else if (statusCode == 21) {
							if (SendFileUtils.sendFormatCommand()) {
								startFormatRobot();
							} else {
								// If the format command cannot be sent, the format failure path
								// runs at once.
								sendFormatMessage(0);
							}
						} else {
							sendMessage(false);
						}
					}
				});
	}

	/**
	 * Message 6 ends the format countdown; arg1 of 1 means success and any other value means
	 * failure.
	 */
	private void sendFormatMessage(int state) {
		Message message = handler.obtainMessage();
		message.arg1 = state;
		message.what = 6;
		handler.sendMessage(message);
	}

	private void checkBrianDFile(int currentRobortType2) {
		try {
			// Waits 100 ms, then checks the next queued URL using the entry recorded for it in
			// downLoadMap.
			Thread.sleep(100);
			String url = newList.get(0);
			checkBrianDFileExsit(currentRobortType2, downLoadMap.get(url));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public class ReceiveRobotBackReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 得到广播中设置的信息
			Bundle bundle = intent.getExtras();
			if (intent.getAction().equals("set_robot_json_version")) {
				byte[] b = bundle
						.getByteArray("set_robot_json_version");
				LogMgr.d("设置机器人型号----->" + (b != null ? Utils.bytesToString(b, b.length) : null));
				// Only a reply of at least 12 bytes whose byte at offset 11 equals 1 counts as
				// success; it cancels the pending retry and reports success through message 3.
				if (b != null && b.length >= 12 && b[11] == 1) {
					handler.removeMessages(4);
					handler.sendEmptyMessage(3);
				} else {
					// Any other reply cancels both pending messages and fails the sync.
					handler.removeMessages(4);
					handler.removeMessages(3);
					sendMessage(false);
				}
			} else if (intent.getAction().equals("format_robot")) {
				byte[] b = bundle.getByteArray("format_robot");
				LogMgr.d("格式化机器资源----->" + (b != null ? Utils.bytesToString(b, b.length) : null));
				// Replies shorter than 15 bytes are ignored, which leaves the countdown running.
				if (b != null && b.length >= 15) {
					// 值大于等于2表示格式化成功
					int type = Utils.bytesToInt2(b, 11);
					if (type >= 2) {
						sendFormatMessage(1);
					} else {
						sendFormatMessage(0);
					}

				}
			}
		}
	}

	public LoadFileInfo getMap(String url) {
		return downLoadMap.get(url);
	}

	// 分批加入下载队列，true为第一批
	private void initDownLoadUrl(boolean isFirstLoad) {
		// When list.size() is at most loadMaxNumber, loadMaxNumber shrinks to that size, and this
		// also changes the batch arithmetic below.
		if (isFirstLoad) {
			currentIndex = 0;
			if (list.size() <= loadMaxNumber) {
				loadMaxNumber = list.size();
			}
			for (int i = 0; i < loadMaxNumber; i++) {
				if (list.size() > i) {
					String url = list.get(i);
					System.out.println("down-Url-加入队列->" + savePath + "-->"
							+ url);
					DownLoadUtils.statrLoad(url, savePath, null);
				}
			}
		} else {
			// For example, with 25 URLs and batches of 10, reaching 10 entries gives batch 1 and
			// queues URLs 10 to 19. Reaching 20 gives batch 2 and queues 20 to 24, bounded by
			// list.size(). Map sizes between boundaries repeat a batch number, and the index check
			// turns those calls into no-ops.
			currentIndex = downLoadMap.size() / loadMaxNumber;
			if (currentIndex <= index) {
				return;
			}
			index = currentIndex;
			System.out.println("down-Url-加入队列-downLoadMap-->"
					+ downLoadMap.size() + "-->" + currentIndex);
			for (int i = currentIndex * loadMaxNumber; i < (currentIndex + 1)
					* loadMaxNumber; i++) {
				if (list.size() > i) {
					String url = list.get(i);
					System.out.println("down-Url-加入队列->" + savePath + "-->"
							+ url);
					DownLoadUtils.statrLoad(url, savePath, null);
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Resets the last queued batch, so a later record can queue batches again from the start.
		index = 0;
	}

	/**
	 * Routes the result through message 1 so that updateState runs on the handler's thread.
	 */
	private void sendMessage(boolean isVisible) {
		Message message = handler.obtainMessage();
		message.what = 1;
		Bundle bundle = new Bundle();
		bundle.putBoolean("isSucceed", isVisible);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				boolean isSucceed = msg.getData().getBoolean("isSucceed");
				updateState(isSucceed);
			} else if (msg.what == 3) {
				updateState(true);
			} else if (msg.what == 4) {
				// Starting from 3, the third timeout drops it to 0, so the version is sent at most
				// three times before failure.
				jsonVersionTime--;
				if (jsonVersionTime > 0) {
					setRobotJsonVersion();
				} else {
					updateState(false);
				}
			} else if (msg.what == 5) {
				if (fragmentDialogActivity == null
						|| getActivity() == null) {
					return;
				}

				// The countdown gives up after formatTime ticks, about 90 seconds with the
				// default, and a failure toast then closes the activity.
				if (formatTime <= 0) {
					int id = Utils.getResourceIdByName("R.string.format_robot_resources_failure_text");
					MyToast.makeText(fragmentDialogActivity, getText(id),
							Toast.LENGTH_LONG).show();
					fragmentDialogActivity.finish();
					return;
				} else {
					formatTime--;
					handler.sendEmptyMessageDelayed(5, 1000);
				}
				int state = Utils.getResourceIdByName("R.string.format_robot_resources_text");
				formatText.setText(String.format(getActivity().getResources()
						.getString(state), formatTime));

			} else if (msg.what == 6) {
				handler.removeMessages(5);
				int id;
				if (msg.arg1 == 1) {
					id = Utils.getResourceIdByName("R.string.format_robot_resources_succeed_text");
				} else {
					id = Utils.getResourceIdByName("R.string.format_robot_resources_failure_text");
				}
				try {
					if (fragmentDialogActivity != null
							&& !fragmentDialogActivity.isFinishing()) {
						MyToast.makeText(fragmentDialogActivity, getText(id),
								Toast.LENGTH_LONG).show();
						fragmentDialogActivity.finish();
						// Clearing the reference makes a later message 6 skip the toast and the
						// finish.
						fragmentDialogActivity = null;
					}
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}

			} else if (msg.what == 7) {
				int totalDownload = (Integer) msg.obj;
				// stName is a format string that takes the done count and the total.
				textView.setText(String.format(stName, totalDownload, listLenght));
				progressBar.setMax(listLenght);
				progressBar.setProgress(totalDownload);
			} else if (msg.what == 8) {
				Map<String, String> map = (Map<String, String>) msg.obj;
				String url = map.get("FILE-URL");
				String filePath = map.get("FILE-PATH");
				String fileName = map.get("FILE-NAME");
				// Carries out the delayed resend scheduled for status 2 in sendFileToRobot.
				sendFileToRobot(0, url, filePath, fileName);
			}
		}

	};
}
