/*
 * Runs the robot discovery and connect screen of the scan flow. Attaching starts a handler loop
 * that sends one info request per second, ten in all, while a registered UDP callback turns valid
 * replies into robot beans and posts them to the handler, which adds new ones to the list adapter.
 * Picking a robot arms an 18-second failure timeout and schedules a one-shot timer task that, half
 * a second later, hands the robot's IP to the scan task and sends a heartbeat through the
 * activity's service. Global flags in GlobalConfig and MessageThread are written along the way,
 * and stopping or detaching clears the attached flag so late replies are dropped.
 */
package com.dalmelia.apdemo.braind.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.apdemo.activity.Base.BaseActivity;
import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.braind.OnFragmentInteractionListener;
import com.dalmelia.apdemo.braind.adapters.RobotIpAdapter;
import com.dalmelia.apdemo.braind.util.AdapterUtils;
import com.dalmelia.apdemo.braind.util.BraindUtils;
import com.dalmelia.apdemo.braind.util.CoUtils;
import com.dalmelia.apdemo.control.ClientDataProcess;
import com.dalmelia.apdemo.control.MessageHandler;
import com.dalmelia.apdemo.control.MessageThread;
import com.dalmelia.apdemo.dialog.ShowMessagDialog;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.MyToast;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.CustomPromptView;

import java.net.InetAddress;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifImageView;

/**
 * Scan-result screen. It sends repeated UDP info requests, lists the robots that answer and starts
 * a heartbeat connection to the one the user picks. Handler message 0 drives the probe loop, 1
 * carries a found robot, 2 is the 18-second connect timeout and 3 shows the prompt again.
 */
@SuppressLint("ValidFragment")
public class ScanResultFragment extends Fragment implements View.OnClickListener {

	private OnFragmentInteractionListener mListener;
	private CustomPromptView customPromptView;
	private Button addRbot;
	private TextView hotspot_connect_text_view;
	private ImageView mBtnBack;
	private ListView mRobotListView;
	private RobotIpAdapter adapter;

	private GifImageView state_image;
	private ImageView find_robot_image;
	private RelativeLayout find_robot_layout;
	private TextView find_robot_text;
	private RelativeLayout not_find_robot_layout;
	private LayoutInflater inflater;
	private View layout;
	private ScanC0Activity mScanActivity;
	private ShowMessagDialog showMessagDialog;
	private AnimationDrawable mAnimation;
	/**
	 * Map handed to newInstance; onResume copies it into the activity's robotMap.
	 */
	private Map<String, Object> mArgs;
	/**
	 * Info requests still to send in the probe loop; doSearchRobot resets it to 10 and each
	 * message 0 uses one.
	 */
	private int sendTimes = 10;
	/**
	 * Gate for the UDP callback: set by doSearchRobot, cleared by stopScanRobot, so replies after
	 * stop, detach or state save are ignored.
	 */
	private boolean isAttached = false;
	private RelativeLayout change_connect_type_layout;
	/**
	 * IP taken from the factory args; a discovered robot with this IP is marked selected before it
	 * is added to the list.
	 */
	private String selectRobotIp = null;
	/**
	 * One-shot timer for the heartbeat; stopTimer cancels and nulls it together with task so the
	 * next connect builds fresh ones.
	 */
	Timer timer = null;
	TimerTask task = null;

	public ScanResultFragment() {
		stopTimer();
	}

	private void setArgs(Map<String, Object> args) {
		mArgs = args;
	}

	private Map<String, Object> getArgs() {
		return mArgs;
	}

	/**
	 * Use this factory method to create a new instance of this fragment using the provided parameters.
	 * 
	 * @param args
	 *            arguments, optionally holding the IP of the robot to preselect.
	 * @return A new instance of fragment ScanResultFragment.
	 */
	public static ScanResultFragment newInstance(Map<String, Object> args) {
		ScanResultFragment fragment = new ScanResultFragment();
		fragment.setArgs(args);
		// With null args no robot is preselected and onResume leaves the activity's robotMap as it
		// was.
		if (args != null) {
			if (args.containsKey(ActivityConfigs.BUNDLE_KEY_ROBOT_IP)) {
				fragment.selectRobotIp = (String) args.get(ActivityConfigs.BUNDLE_KEY_ROBOT_IP);
			} else {
				if (args.containsKey(ActivityConfigs.BUNDLE_KEY_NOT_ROBOT_IP)) {
				}
			}

		}

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogMgr.d("#### ScanResultFragment onAttach()");
		// mScanActivity is set only for a ScanC0Activity host, and onCreateView, onResume, the
		// click handler and message 2 call into it directly.
		if (activity instanceof ScanC0Activity) {
			mScanActivity = (ScanC0Activity) activity;
		}
		if (activity instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) activity;
		} else {
			throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
		// Discovery starts at attach time, before onCreateView has built the adapter, so on the
		// first attach the list clear in doSearchRobot is skipped.
		doSearchRobot();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		// The layout and adapter are built once and kept in fields; a recreated view returns the
		// same layout, while the touch listener is registered again on every call.
		if (layout == null) {
			layout = inflater.inflate(Utils.getResourceIdByName("R.layout.scan_6_collocate_result"), container, false);

			addRbot = (Button) layout.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_result_add_robot"));
			mRobotListView = (ListView) layout.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_result_listView"));
			find_robot_image = (ImageView) layout.findViewById(Utils.getResourceIdByName("R.id.scan_6_find_robot_image"));
			state_image = (GifImageView) layout.findViewById(Utils.getResourceIdByName("R.id.scan_6_state_image"));
			find_robot_text = (TextView) layout.findViewById(Utils.getResourceIdByName("R.id.text_6_find_robot_text"));
			hotspot_connect_text_view = (TextView) layout.findViewById(Utils.getResourceIdByName("R.id.scan_6_brain_d_hotspot_text_view"));
			customPromptView = (CustomPromptView) layout.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_result_custom_view"));
			not_find_robot_layout = (RelativeLayout) layout.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_result_not_find_robot_layout"));
			find_robot_layout = (RelativeLayout) layout.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_result_find_robot_layout"));
			change_connect_type_layout = (RelativeLayout) layout.findViewById(Utils.getResourceIdByName("R.id.scan_6_change_connect_type_layout"));
			View titleLayout = BraindUtils.addTitleIView(getActivity(), layout, true);
			mBtnBack = (ImageView) titleLayout.findViewById(Utils.getResourceIdByName("R.id.scan_6_back_btn"));
			mBtnBack.setOnClickListener(this);
			addRbot.setOnClickListener(this);
			hotspot_connect_text_view.setOnClickListener(this);

			adapter = new RobotIpAdapter(getActivity());
			adapter.setOnItemButtOnClickListener(onItemButtOnClickListener);
			adapter.setOnItemCheckedListner(onItemCheckedListener);
			mRobotListView.setAdapter(adapter);
		}
		registerTouchListener(mScanActivity);
		showAnimation();
		BraindUtils.showHotspotText(change_connect_type_layout);
		LogMgr.d("closeAllSocket开始 主动断开连接2" + MessageHandler.isConnected);
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		LogMgr.d("#### ScanResultFragment onResume()");
		if (getArgs() != null) {
			mScanActivity.robotMap = getArgs();
		}
	}

	private void registerTouchListener(ScanC0Activity activity) {
		activity.registerMyTouchListener(new BaseActivity.TouchListener() {

			@Override
			public void onTouchEvent(MotionEvent event) {
				// Dropping the pending message 3 restarts the countdown, so touches at 0 s and 7 s
				// bring the prompt back at 17 s, not 10 s.
				handler.removeMessages(3);
				if (customPromptView != null) {
					customPromptView.setVisibility(View.GONE);
				}
				handler.sendEmptyMessageDelayed(3, 10 * 1000);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		LogMgr.d("#### ScanResultFragment onPause");

	}

	public interface OnItemButtOnClickListener {
		void onItemButtonOnClicked(RobotBean robot);
	}

	/**
	 * Row button handler: a selected robot also shows the green-light prompt, and the connect
	 * starts whether or not the row is selected.
	 */
	private OnItemButtOnClickListener onItemButtOnClickListener = new OnItemButtOnClickListener() {
		public void onItemButtonOnClicked(RobotBean robot) {

			if (robot.isSelected) {
				customPromptView.setVisibility(View.VISIBLE);
				customPromptView.setMessage(Utils.getResourceIdByName("R.string.text_6_select_robot_green_light_flash"));
			}
			connectToRobotByIp(robot);
		}

	};

	public interface OnItemCheckedListener {
		void onItemChecked(RobotBean robot);
	}

	/**
	 * Row check handler: shows the prompt for a selected robot and cancels the pending message 3,
	 * but starts no connection.
	 */
	private OnItemCheckedListener onItemCheckedListener = new OnItemCheckedListener() {
		public void onItemChecked(RobotBean robot) {
			if (robot.isSelected) {
				customPromptView.setVisibility(View.VISIBLE);
				customPromptView.setMessage(Utils.getResourceIdByName("R.string.text_6_select_robot_green_light_flash"));
			}
			handler.removeMessages(3);
		}
	};

	/**
	 * Removing message 2 before posting it keeps one timeout pending, so a second connect tap
	 * restarts the full 18-second window.
	 */
	private void connectToRobotByIp(RobotBean robot) {
		MessageThread.isScanConnectByUser = true;
		showLoadingDialog();
		startTimerSendHeartBeat(robot);
		handler.removeMessages(2);
		handler.sendEmptyMessageDelayed(2, 18 * 1000);
	}

	/**
	 * Returns null until onCreateView has created the adapter.
	 */
	public RobotBean getRobotByIp(String ip) {
		if (adapter != null) {
			return adapter.getRobotByIp(ip);
		}
		return null;
	}

	/**
	 * 开启定时器发送心跳包
	 * 
	 * @param robot
	 */
	private void startTimerSendHeartBeat(final RobotBean robot) {
		// The task reads IS_BRAIN_D_STOP_CONNECT again when it runs, so if the flag is set during
		// the 500 ms delay no heartbeat is sent and auto-reconnect is turned off.
		GlobalConfig.IS_CONNECT_AGAIN = true;
		ScanQRAsyncTask.getAsyncTask().setAutoReconnect(true);
		GlobalConfig.IS_BRAIN_D_STOP_CONNECT = false;
		TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
		final DalmeliaService service = mScanActivity.getDalmeliaService();
		// A cancelled Timer cannot schedule again and a TimerTask runs only once, so both are
		// cancelled and nulled here and rebuilt below.
		stopTimer();
		if (task == null) {
			task = new TimerTask() {
				@Override
				public void run() {
					// When the service already reports this IP as connected, all connections are
					// closed first so the heartbeat starts a new one.
					if (service.isConnected(robot.ip)) {
						service.closeAllConnection();
					}
					ScanQRAsyncTask.getAsyncTask().setRobotIP(robot.ip);
					LogMgr.d(">>>> TCP  init...  ip = " + GlobalConfig.ROBOT_IP);
					if (!GlobalConfig.IS_BRAIN_D_STOP_CONNECT) {
						service.sendHeartBeatMessage(robot);
					} else {
						ScanQRAsyncTask.getAsyncTask().setAutoReconnect(false);
					}
				}

			};
		}
		if (service != null) {
			service.notifyOnStartConnect();
		}
		if (timer == null) {
			timer = new Timer();
		}
		// The task runs once, 500 ms later, on the Timer's own background thread rather than the
		// main thread.
		timer.schedule(task, 500);
	}

	/**
	 * Unlike the bean overload, this one neither sets isScanConnectByUser nor arms the 18-second
	 * timeout.
	 */
	public void connectToRobotByIp(String ip) {
		showLoadingDialog();
		startTimerSendHeartBeat(adapter.getRobotByIp(ip));
	}

	private void showLoadingDialog() {
		LogMgr.d("#### ScanResultFragment showLoadingDialog()");
		// A new dialog is made on every call; any earlier one is dismissed first, so only the
		// latest stays on screen.
		dismissLoadingDialog();
		showMessagDialog = new ShowMessagDialog(getActivity(), Utils.getResourceIdByName("R.drawable.braind_icon_connection"),
				Utils.getResourceIdByName("R.string.txt_brain_d_connection_d"), true);
		showMessagDialog.showDialog();
	}

	/**
	 * Does nothing if no dialog was ever created.
	 */
	public void dismissLoadingDialog() {
		if (showMessagDialog != null) {
			showMessagDialog.dismissDiolog();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dismissLoadingDialog();
		handler.removeMessages(2);
		stopTimer();
	}

	/**
	 * Can be called repeatedly; each call only acts on whatever is still set.
	 */
	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		stopScanRobot();
		mListener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Probing stops before the state is saved.
		stopScanRobot();
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		// Ends probing, shows the not-found state if the list is empty and unregisters the UDP
		// callback; the next doSearchRobot registers it again.
		super.onStop();
		LogMgr.d("#### ScanResultFragment onStop()");
		stopScanRobot();
		showScanResultLayout();
		UDPAsyncTask.getAsyncTask().removeUDPResultCallback(udpResultCallback);
	}

	@Override
	public void onClick(View v) {
		// View ids are resolved at run time by name, so the id is compared in an if chain rather
		// than a switch.
		int i = v.getId();

		if (i == Utils.getResourceIdByName("R.id.scan_6_back_btn")) {
			// Back finishes the host activity and then ends probing.
			mScanActivity.finish();

			stopScanRobot();
		} else if (i == Utils.getResourceIdByName("R.id.scan_6_collocate_result_add_robot")) {
			// Probing stops before the activity switches to another fragment by its code.
			stopScanRobot();
			mScanActivity.switchFragment(1004, null);

		} else if (i == Utils.getResourceIdByName("R.id.scan_6_brain_d_hotspot_text_view")) {
			stopScanRobot();
			mScanActivity.switchFragment(1014, null);
		}
		else if (i == Utils.getResourceIdByName("R.id.id_btn_connect")) {// 连接

			// Connect button: nothing happens without a selection, a robot with status 1 only gets
			// a toast, and any other status starts the connect.
			RobotBean item = adapter.getSelectedItem();
			if(item==null){
				
			}else{
				if (item.status == 1) {
					MyToast.makeText(mScanActivity, getText(Utils.getResourceIdByName("R.id.txt_inavailable")), 1).show();
				} else {
					connectToRobotByIp(item);

				}
			}
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message 0 re-posts itself after 1 s while sends remain: from 10, requests go out at
			// about 0 to 9 s, and the pass at about 10 s shows the result layout.
			if (msg.what == 0) {
				if (sendTimes > 0) {
					sendTimes--;
					CoUtils.setMessageToRobotGetInfo();
					handler.sendEmptyMessageDelayed(0, (long) 1000);

				} else {
					showScanResultLayout();
				}
			} else if (msg.what == 1) {
				// The found layout replaces the not-found one even when the message carries no
				// bean.
				not_find_robot_layout.setVisibility(View.GONE);
				find_robot_layout.setVisibility(View.VISIBLE);
				RobotBean bean = (RobotBean) msg.obj;
				
				if (bean != null) {
					customPromptView.setVisibility(View.VISIBLE);
					customPromptView.setMessage(Utils.getResourceIdByName("R.string.text_6_select_robot_green_light_flash"));
					// Each reply re-arms the prompt to show again 10 s later.
					handler.sendEmptyMessageDelayed(3, 10 * 1000);
					// The name is derived from the type before the list check, and only beans not
					// already in the list are added.
					bean.name = getRobotNameByType(bean.type);
					if (!adapter.getDataList().contains(bean)) {
						if (bean.ip.equals(selectRobotIp)) {
							bean.isSelected = true;
						}
						adapter.addRobot(bean);
						find_robot_text.setText(Utils.getResourceIdByName("R.string.text_6_find_robot"));
						find_robot_image.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_find_robot_image"));
					}
				}
			} else if (msg.what == 2) {
				// On timeout the scan is closed, the dialog dismissed, reconnect disabled, a
				// failure prompt shown, the data-process timer closed and the activity finished.
				try {
					ScanQRAsyncTask.getAsyncTask().closeScan();
					dismissLoadingDialog();

					GlobalConfig.IS_CONNECT_AGAIN = false;
					String title = getResources().getString(Utils.getResourceIdByName("R.string.connect_failure_no_reconnect"));
					mScanActivity.getDalmeliaService().showPromptDialog(title, 1);
					ClientDataProcess.getDataProcess().closeTimer();
					getActivity().finish();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}
			} else if (msg.what == 3) {
				// Ten seconds without a touch: the prompt shows again.
				customPromptView.setVisibility(View.VISIBLE);
			}
		}

	};

	

	/**
	 * Replies are filtered here, and each accepted one is posted to the handler as message 1
	 * rather than touching views in the callback.
	 */
	private UDPAsyncTask.UDPResultCallback udpResultCallback = new UDPAsyncTask.UDPResultCallback() {

		@Override
		public void onSuccess(InetAddress address, int port, byte[] data) {
			LogMgr.d("closeAllSocket开始 主动断开连接3" + MessageHandler.isConnected);
			// Replies that arrive after stopScanRobot are dropped.
			if (!isAttached) {
				return;
			}
			// Replies from source ports 40004 and 8686 are dropped.
			if (port == 40004 || port == 8686) {
				return;
			}
			if (!Utils.isValidateData(data)) {
				return;
			}

			LogMgr.d("#### udpResultCallback  onSuccess InetAddress = " + (address == null ? null : address.getHostAddress()) + " "
					+ "data = " + Utils.bytesToString(data, data.length));

			if (address == null) {
				return;
			}

			// Payloads shorter than 15 bytes are ignored.
			if (data.length >= 15) {
				handler.sendMessage(handler.obtainMessage(1, CoUtils.getRobotInfo(address, data)));
			}
		}

		@Override
		public void onFailure(String str) {
			LogMgr.d("#### udpResultCallback  onFailure string = " + str);
		}
	};

	/**
	 * Resets the send counter, opens the attach gate, empties the list, registers the UDP callback
	 * and runs the first probe right away.
	 */
	private void doSearchRobot() {
		sendTimes = 10;
		isAttached = true;
		if (adapter != null) {
			adapter.clearList();
		}

		UDPAsyncTask.getAsyncTask().addUDPResultCallback(udpResultCallback);
		handler.sendEmptyMessage(0);
	}

	private void showAnimation() {
	}

	/**
	 * Chooses a name format by robot family; the M family maps "1_1" to "1" and "2_1" to "2"
	 * before formatting.
	 */
	private String getRobotNameByType(int type) {
		String robotName = "";
		try {
			String name = AdapterUtils.getRobotType(RobotEnum.getRobotType(type).getName());
			if (RobotClass.isCBranDRobot(type)) {
				robotName = getString(Utils.getResourceIdByName("R.string.text_6_brain_d_robot_c"), name);
			} else if (RobotClass.isMBranDRobot(type)) {
				if (name.equals("1_1")) {
					name = "1";
				} else if (name.equals("2_1")) {
					name = "2";
				}
				robotName = getString(Utils.getResourceIdByName("R.string.text_6_brain_d_robot_m"), name);
			} else if (RobotClass.isSBranDRobot(type)) {
				robotName = getString(Utils.getResourceIdByName("R.string.text_6_brain_d_robot_s"), name);
			} else if (RobotClass.isHBranDRobot(type)) {
				robotName = getString(Utils.getResourceIdByName("R.string.text_6_brain_d_robot_h"), name);
			}

		} catch (Exception e) {
		}
		return robotName;
	}

	/**
	 * The UDP callback stays registered; only the isAttached gate and the pending probe message
	 * stop discovery.
	 */
	private void stopScanRobot() {
		isAttached = false;
		handler.removeMessages(0);
	}

	/**
	 * Ends the probe loop and switches to the not-found state only when the list is empty;
	 * otherwise the found layout stays.
	 */
	private void showScanResultLayout() {
		handler.removeMessages(0);
		if (mAnimation != null) {
			mAnimation.stop();
		}
		if (adapter.getDataList() == null || adapter.getDataList().isEmpty()) {
			not_find_robot_layout.setVisibility(View.VISIBLE);
			find_robot_layout.setVisibility(View.GONE);
			state_image.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_not_find_robot_hint_image"));
			find_robot_text.setText(Utils.getResourceIdByName("R.string.text_6_not_find_robot"));
			find_robot_image.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_not_find_robot_image"));
			customPromptView.setVisibility(View.VISIBLE);
		}
	}
}
