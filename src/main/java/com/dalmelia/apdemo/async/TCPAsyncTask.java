/*
 * A singleton facade that the app uses to reach a connected robot over the message link and the
 * file link. The heartbeat builders pack the app type, the app version and a fixed protocol
 * version into a payload, pick a second command byte from the robot type held by ScanQRAsyncTask,
 * and pass the result to sendMessage, which forwards only while MessageThread is open. The
 * file-send calls check that same link, then hand off to SendFileAsyncTask over TCP, or to
 * UdpFileTransfor when the robot type and the cached STM32 version support UDP. Parsers for robot
 * replies write versions, language and motor state into GlobalConfig fields, which the getters
 * read back. getSTM32Version(byte[]) fills the version that sendFile2BrainD tests, and
 * getBrainVersion(byte[]) fills the value that getFileType compares, so those replies must be
 * parsed before the file calls rely on them.
 */
package com.dalmelia.apdemo.async;

import com.dalmelia.apdemo.control.ClientDataProcess;
import com.dalmelia.apdemo.control.FileThread;
import com.dalmelia.apdemo.control.MessageThread;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask.SendFileCallBack;
import com.dalmelia.apdemo.control.SendMessageAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.interfaced.MessageUpdateTest;
import com.dalmelia.apdemo.interfaced.TCPResultCallback;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.stm32.api.UdpFileTransfor;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class TCPAsyncTask {
	//单例对象
	private static TCPAsyncTask asyncTask = new TCPAsyncTask();
	private TCPAsyncTask() {
	}
	public static TCPAsyncTask getAsyncTask() {
		return asyncTask;
	}
	
	/**
	 * A one-shot hook: getSTM32Version(byte[]) calls addUpdateTask after parsing a version reply
	 * and then clears the listener, so it must be set again before each reply it should react to.
	 */
	public interface UpdateListening {
		void addUpdateTask();
	}
	
	UpdateListening updateListening;
	
	public void setUpdateListening(UpdateListening listening) {
		updateListening = listening;
	}
	
	/**
	 * Null callbacks are ignored here and in removeTcpListener; the listener is kept by
	 * ClientDataProcess, so it receives the common TCP results of every caller.
	 */
	public void addTcpListener(TCPResultCallback callback) {
		if(callback != null) {
			ClientDataProcess.getDataProcess().addCommonTcpListener(callback);
		}
	}
	
	public void removeTcpListener(TCPResultCallback callback) {
		if(callback != null) {
			ClientDataProcess.getDataProcess().removeCommonListener(callback);
		}
	}
	
	/**
	 * Shared by every sendKeepLiveMessage call for BranD robots; each call schedules one more
	 * delayed task on it, and it is recreated only if a caller has set it to null.
	 */
	public Timer brainDHeartBeatTimer = new Timer();
	/**
	 * 发送心跳确认包
	 */
	public void sendKeepLiveConfirmMessage() {
		// When the link is down, SendMessageAsyncTask is reinitialised and no packet is sent.
		if(!getKeepLiveConnetState()){
			SendMessageAsyncTask.getAsyncTask().init();
			LogMgr.e("!!!! TCP disconnected");
			return;
		}
		
		// Layout of the 10 bytes: byte 0 is the app type, bytes 1-4 are the app version, bytes 5-8
		// are the protocol version and byte 9 is zero; the offsets rely on versionToByte4
		// returning four bytes.
		byte[] data = new byte[10];
		data[0] = (byte) GlobalConfig.APP_TYPE; // match APP heart beat
		byte[] appVersion = DataProcess.versionToByte4(GlobalConfig.APP_VERSION);
		System.arraycopy(appVersion, 0, data, 1, appVersion.length);
		byte[] protocolVersion = DataProcess.versionToByte4("2.1.2.14");
		System.arraycopy(protocolVersion, 0, data, 5, protocolVersion.length);
		data[9] = 0x00;
		
		int cmd2 = 0x02;
		
		// The second command byte depends on the scanned robot type: 0x07, 0x12, 0x22 or 0x52 for
		// the four branded kinds and 0x02 for all others, while the first command byte is always
		// 0x00.
		if(RobotClass.isCBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())){
			cmd2 = 0x07;
		}else if(RobotClass.isMBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())){
			cmd2 = 0x12;
		}else if(RobotClass.isSBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())){
			cmd2 = 0x22;
		}else if(RobotClass.isCOMMBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())){
			cmd2 = 0x52;
		}else{
			cmd2 = 0x02;
		}
		LogMgr.d(">>>>> sendKeepLiveConfirmMessage cmd1 = 0 cmd2 = " + 0 + " data = " + Utils.bytesToString(data));
		sendMessage(data, 0x00, cmd2);
	}
	/**
	 * 发送心跳
	 */
	public void sendKeepLiveMessage() {
		if(!getKeepLiveConnetState()){
			return ;
		}
		// The first ten bytes match the confirm message; bytes 10-12 are filled only for BranD
		// robots, so other robots send three trailing zero bytes.
		byte[] data = new byte[13];
		data[0] = (byte) GlobalConfig.APP_TYPE; // match APP heart beat
		byte[] appVersion = DataProcess.versionToByte4(GlobalConfig.APP_VERSION);
		System.arraycopy(appVersion, 0, data, 1, appVersion.length);
		byte[] protocolVersion = DataProcess.versionToByte4("2.1.2.14");
		System.arraycopy(protocolVersion, 0, data, 5, protocolVersion.length);
		data[9] = 0x00;
		int cmd2 = 0x04;
		
		if(RobotClass.isBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())){
			byte[] data1 = new byte[3];
			//附加本机IP尾号、心跳序号和APP操作状态
			int index = GlobalConfig.BRAIND_HEARDBEAT_INDEX;
			// The sequence number is capped so that it fits one unsigned byte; for example 300 is
			// sent as 255, where a plain cast would have sent 44.
			if(index > 255){
				index = 255;
			}
			// Byte 10 carries the suffix of the local IP, byte 11 the heartbeat index and byte 12
			// the app operation state.
			data1[0] = (byte)Utils.getLocalIpSuffix(Utils.getLocalHostIp());
			data1[1] = (byte)index;
			data1[2] = (byte) GlobalConfig.APP_OPS_STATE;
			System.arraycopy(data1, 0, data, 10, data1.length);
			
			// The state is cleared once it has been copied into the packet, so each operation
			// state is reported in one heartbeat only.
			GlobalConfig.APP_OPS_STATE = 0;
			
			if(RobotClass.isCBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())){
				cmd2 = 0x07;
			}else if(RobotClass.isMBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())){
				cmd2 = 0x12;
			}else if(RobotClass.isSBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())){
				cmd2 = 0x22;
			}else if(RobotClass.isCOMMBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())){
				cmd2 = 0x52;
			}else{
				cmd2 = 0x04;
			}
			// The anonymous TimerTask needs a final copy of cmd2; data is captured as it stands
			// when the task is built.
			final int sendCmd2 = cmd2;
	        TimerTask heartBeatTask = new TimerTask() {

				@Override
				public void run() {
					sendMessage(data, 0x00, sendCmd2);
				}
			};
			if(brainDHeartBeatTimer == null) {
				brainDHeartBeatTimer = new Timer();
			}
			// BranD heartbeats go out 2000 ms later on the timer's thread rather than at once; the
			// link state is checked at call time, not when the task runs.
			brainDHeartBeatTimer.schedule(heartBeatTask, 2000L);
		}else{
			// Non-BranD robots get the heartbeat at once with cmd2 0x04.
			sendMessage(data, 0x00, cmd2);
		}
	}
	/**
	 * 添加TCP消息回调
	 */
	public void addMessageCallBackListener(com.dalmelia.apdemo.control.SendMessageAsyncTask.SendMessageCallBack messageCallBack) {
		if(messageCallBack == null){
			return;
		}
		SendMessageAsyncTask.getAsyncTask().addMessageCallBackListener(messageCallBack);
	}
	/**
	 * 发送消息(带回调)
	 * */
	@Deprecated
	public void sendMessage(byte[] data , int cmd1 , int cmd2 , com.dalmelia.apdemo.control.SendMessageAsyncTask.SendMessageCallBack messageCallBack) {
		LogMgr.d(">>>>> sendMessage = " + MessageThread.isOpen());
		// When the link is closed the message is dropped and only logged; the callback is not told
		// of the failure.
		if(MessageThread.isOpen()){
			SendMessageAsyncTask.getAsyncTask().startSendMessage(data , cmd1 , cmd2 , messageCallBack);
		}else{
			LogMgr.e("没有建立连接");
		}
	}
	/**
	 * 发送消息
	 * */
	public void sendMessage(byte[] data , int cmd1 , int cmd2) {
		LogMgr.d(">>>>> sendMessage = " + MessageThread.isOpen());
		if(MessageThread.isOpen()){
			SendMessageAsyncTask.getAsyncTask().startSendMessage(data , cmd1 , cmd2);
		}else{
			LogMgr.e("没有建立连接");
		}
	}
	/** 
	 * <font color='red'>发送文件，已经废弃</font><br/>
	 * */
	public void sendFileMessage(byte[] filePath, int brainType,SendFileCallBack fileCallBack) {
		// Code 6 is the "not connected" failure used by every file method here; fileCallBack is
		// used without a null check.
		if(!getKeepLiveConnetState()){
			LogMgr.e("没有和机器人建立连接，不能发送文件");
			fileCallBack.onFailure(6, "没有和机器人建立连接，不能发送文件", null);
			return;
		}
	}
	/**
	 * <font id='red'>发送文件，已经废弃</font><br/>
	 * */
	@Deprecated
	public void sendFileMessage(int brainType3, int fileType, String filePath,
			SendFileCallBack fileCallBack) {
		// The file must exist locally (failure code 3) before the name is chosen; the connection
		// is checked later by the overload called next.
		File file = new File(filePath);
		if(!file.exists()){
			LogMgr.e("文件不存在");
			fileCallBack.onFailure(3, "文件不存在",filePath);
			return ;
		}
		// A result of 9 makes the remote name go under "/Dalmelia/Debug/"; any other result sends
		// the bare file name.
		if(getFileType(brainType3) == 9) {
			sendFileMessage(brainType3, fileType, filePath, "/Dalmelia/Debug/" + file.getName(), fileCallBack);
		} else {
			sendFileMessage(brainType3, fileType, filePath, file.getName(), fileCallBack);
		}
	}
	/**
	 * 发送文件
	 * @param brainType3 脑壳类型
	 * @param fileType 文件类型
	 * @param filePath 文件路径
	 * @param fileCallBack 回调
	 * */
	public void sendFileMessage(int brainType3, int fileType , String filePath , String fileName,SendFileCallBack fileCallBack) {
		if(!getKeepLiveConnetState()){
			LogMgr.e("没有和机器人建立连接，不能发送文件");
			fileCallBack.onFailure(6, "没有和机器人建立连接，不能发送文件", filePath);
			return;
		}
		// SendFileAsyncTask is reinitialised before each send; false asks for no forced
		// replacement, whereas sendFileMessageCompelRetransmission passes true.
		SendFileAsyncTask.getAsyncTask().init();
		SendFileAsyncTask.getAsyncTask().sendFile(brainType3, fileType, filePath, fileName,false,fileCallBack);
	}
	
	/**
	 * 发送文件
	 * @param brainType3 脑壳类型
	 * @param fileType 文件类型
	 * @param filePath 文件路径
	 * @param fileName 文件名称
	 * @param fileCallBack 回调
	 * */
	public void sendFile2BrainD(int brainType3, int fileType , String filePath , String fileName,SendFileCallBack fileCallBack) {
		if(!getKeepLiveConnetState()){
			LogMgr.e("没有和机器人建立连接，不能发送文件");
			if(fileCallBack != null){
				fileCallBack.onFailure(6, "没有和机器人建立连接，不能发送文件", filePath);
			}
			return;
		}
		// UDP is used when the connected robot type and GlobalConfig.STM32_VERSION allow it, so
		// the version reply must already have been parsed; any older combination falls back to
		// TCP.
		if(Utils.isSupportUdpVerBrianD(ScanQRAsyncTask.getAsyncTask().getConnectedRobotType(), GlobalConfig.STM32_VERSION)){
			//移除掉原本的回调
			ClientDataProcess.getDataProcess().removeSendFileCallback();
			//脑子升级
			if(Utils.isBrainDUpdateCmd(brainType3)){
				// A brain upgrade goes through the UDP upgrade dialog opened after the scan
				// activity is closed; fileCallBack is not passed on in that case.
				ScanQRAsyncTask.getAsyncTask().closeUpgradeDialog(ActivityConfigs.BROADCAST_EVENT_KILL_SCANC0ACTIVITY);
				ScanQRAsyncTask.getAsyncTask().showUdpUpgreadSTM32Dialog(brainType3, fileType, filePath);
			}else{
				// This sets IS_CANCEL_KEEP_LIVE during the UDP transfer; recoverKeepLiveListening
				// clears it and restarts the heartbeat clock.
				getAsyncTask().cancelKeepLiveListening();
				UdpFileTransfor updFileTransfor = UdpFileTransfor.getInstance();
				// Any UDP transfer already running is stopped before the new one starts.
				updFileTransfor.stop();
				updFileTransfor.sendFile((byte)brainType3, (byte)fileType, filePath, fileCallBack);
			}
		}else{
			SendFileAsyncTask.getAsyncTask().init();
			// On the TCP path this overload always asks for forced replacement.
			SendFileAsyncTask.getAsyncTask().sendFile2C0(brainType3, fileType, filePath, fileName,true, fileCallBack);
		}
	}
	
	/**
	 * 发送文件
	 * @param brainType3 脑壳类型
	 * @param fileType 文件类型
	 * @param filePath 文件路径
	 * @param fileName 文件名称
	 * @param compel 是否强制替换文件
	 * @param fileCallBack 回调
	 * */
	public void sendFile2BrainD(int brainType3, int fileType , String filePath , String fileName , boolean compel,SendFileCallBack fileCallBack) {
		if(!getKeepLiveConnetState()){
			LogMgr.e("没有和机器人建立连接，不能发送文件");
			if(fileCallBack != null){
				fileCallBack.onFailure(6, "没有和机器人建立连接，不能发送文件", filePath);
			}
			return;
		}
		if(Utils.isSupportUdpVerBrianD(ScanQRAsyncTask.getAsyncTask().getConnectedRobotType(), GlobalConfig.STM32_VERSION)){
			//移除掉原本的回调
			ClientDataProcess.getDataProcess().removeSendFileCallback();
			//脑子升级
			if(Utils.isBrainDUpdateCmd(brainType3) && compel){
				ScanQRAsyncTask.getAsyncTask().closeUpgradeDialog(ActivityConfigs.BROADCAST_EVENT_KILL_SCANC0ACTIVITY);
				ScanQRAsyncTask.getAsyncTask().showUdpUpgreadSTM32Dialog(brainType3, fileType, filePath);
			}else{
				getAsyncTask().cancelKeepLiveListening();
				UdpFileTransfor updFileTransfor = UdpFileTransfor.getInstance();
				updFileTransfor.stop();
				updFileTransfor.sendFile((byte)brainType3, (byte)fileType, filePath, fileCallBack);
			}
		}else{
			SendFileAsyncTask.getAsyncTask().init();
			SendFileAsyncTask.getAsyncTask().sendFile2C0(brainType3, fileType, filePath, fileName,compel, fileCallBack);
		}
	}
	
	/**
	 * 添加文件传输监听器
	 * <br/>
	 * 所有TCP协议的文件传输回调，都会调用这个listener，因此如果要区分事件，则需要自行判断
	 * */
	public void setSendFileCallback(SendFileCallBack listener) {
		// A single listener receives every TCP file-transfer callback; a new one replaces the old,
		// and null clears it, as stopSendFileTask does.
		SendFileAsyncTask.getAsyncTask().setSendFileListener(listener);
	}
	
	/**
	 * 检查文件是否已经存在
	 * @param brainType3 脑壳类型
	 * @param fileType 文件类型
	 * @param filePath 文件路径
	 * @param fileName 文件名称
	 * */
	public void checkFileExsit(int brainType3, int fileType, String filePath,
			String fileName, SendFileCallBack fileCallBack) {
		if(!getKeepLiveConnetState()){
			LogMgr.e("没有和机器人建立连接，不能发送文件");
			fileCallBack.onFailure(6, "没有和机器人建立连接，不能发送文件", filePath);
			return;
		}
		SendFileAsyncTask.getAsyncTask().init();
		// Same connection check and init as a send, but it asks only whether the file exists,
		// without forced replacement.
		SendFileAsyncTask.getAsyncTask().checkFileExist(brainType3, fileType, filePath, fileName, false, fileCallBack);
	}

	public void checkBrianDFileExsit(int brainType3, int fileType,
			String filePath, String fileName, SendFileCallBack fileCallBack) {
		if(!getKeepLiveConnetState()){
			LogMgr.e("没有和机器人建立连接，不能发送文件");
			fileCallBack.onFailure(6, "没有和机器人建立连接，不能发送文件", filePath);
			return;
		}
		SendFileAsyncTask.getAsyncTask().init();
		SendFileAsyncTask.getAsyncTask().checkBrainDFileExist(brainType3, fileType, filePath, fileName, fileCallBack);
		
	}
	public void sendFileMessageCompelRetransmission(int brainType3,
			int fileType, String filePath, SendFileCallBack fileCallBack) {
		File file = new File(filePath);
		if(!file.exists()){
			LogMgr.e("文件不存在");
			fileCallBack.onFailure(3, "文件不存在", filePath);
			return ;
		}
		// Same naming rule as sendFileMessage: a result of 9 puts the remote name under the debug
		// directory.
		if(getFileType(brainType3) == 9) {
			sendFileMessageCompelRetransmission(brainType3, fileType, filePath, "/Dalmelia/Debug/" + file.getName(), fileCallBack);
		} else {
			sendFileMessageCompelRetransmission(brainType3, fileType, filePath, file.getName(), fileCallBack);
		}
	}
	/**
	 * 强制重传文件
	 * @param brainType3 脑壳类型
	 * @param fileType 文件类型
	 * @param filePath 文件路径
	 * @param fileCallBack 回调
	 * */
	public void sendFileMessageCompelRetransmission(int brainType3,
			int fileType, String filePath, String fileName,
			SendFileCallBack fileCallBack) {
		if(!getKeepLiveConnetState()){
			LogMgr.e("没有和机器人建立连接，不能发送文件");
			fileCallBack.onFailure(6, "没有和机器人建立连接，不能发送文件", filePath);
			return;
		}
		SendFileAsyncTask.getAsyncTask().init();
		// true forces the remote copy to be replaced even if it already exists.
		SendFileAsyncTask.getAsyncTask().sendFile(brainType3, fileType, filePath, fileName,true,fileCallBack);
	}
	/**
	 * 暂停文件传输
	 * @param listener 这个回调将会传入FileThread中进行唤醒。即：如果不是这个对象，则不唤醒
	 * */
	public void pauseSendFile(TCPResultCallback listener) {
		SendFileAsyncTask.getAsyncTask().pauseSendFile(listener);
	}
	/**
	 * 取消文件传输，将会关闭整个FILE_THREAD
	 * @param listener 这个回调将会传入FileThread中进行唤醒。即：如果不是这个对象，则不唤醒
	 * */
	public void cancelSendFile(TCPResultCallback listener) {
		// The transfer is cancelled for this listener first, and then the whole TCP file task is
		// stopped.
		SendFileAsyncTask.getAsyncTask().cancelSendFile(listener);
		SendFileAsyncTask.getAsyncTask().stopSendFile();
	}
	/**
	 * 停止发送文件，将会注销掉所有回调
	 * */
	public void stopSendFileTask() {
		// The listener is cleared before stopping, so callbacks from the TCP transfer and the UDP
		// transfer being shut down do not reach the old listener.
		setSendFileCallback(null);
		SendFileAsyncTask.getAsyncTask().stopSendFile();
		UdpFileTransfor updFileTransfor = UdpFileTransfor.getInstance();
		updFileTransfor.stop();
	}
	
	/**
	 * Only logic type 8 on robot types 1, 2 or 3 is remapped: it returns 8 when BRAIN_VERSION is
	 * above 35, 26 or 8 in turn, else 9. For example, type 2 with version 20 gives 9, and an
	 * unparsed version (-1) always gives 9; any other input is returned unchanged.
	 */
	private int getFileType(int brianLogicType){
		if(ScanQRAsyncTask.getAsyncTask().getType() == 1 && brianLogicType == 8){
			if(getBrainVersion() > 35){
				return 8;
			}else{
				return 9;
			}
		}else if(ScanQRAsyncTask.getAsyncTask().getType() == 2 && brianLogicType == 8){
			
			if(getBrainVersion() > 26){
				return 8;
			}else{
				return 9;
			}
		}else if(ScanQRAsyncTask.getAsyncTask().getType() == 3 && brianLogicType == 8){
			
			if(getBrainVersion() > 8){
				return 8;
			}else{
				return 9;
			}
		}else{
			return brianLogicType;
		}
	}
	
	/**
	 * 返回keeplive的链接状态
	 * */
	public boolean getKeepLiveConnetState(){
		// The connection state is just whether MessageThread's channel is open; the file channel
		// is not considered.
		return MessageThread.isOpen();
	}
	/**
	 * 获取 stm32版本
	 * */
	public String getSTM32Version() {
		return GlobalConfig.STM32_VERSION;
	}
	/**
	 * 获取 stm32版本
	 * */
	public String getSTM32Version(byte[] data) {
        // The version is first set to all 255s, which remains the result when a reply is too short
        // and no cached BranD version exists.
        GlobalConfig.STM32_VERSION = "255.255.255.255";
		if(RobotClass.isBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())){
			// For BranD the first four bytes hold the version, which is also cached in
			// GlobalConfig and in ScanQRAsyncTask for later short replies.
			if(data.length >= 8) {
				byte[] temp = new byte[4];
				System.arraycopy(data, 0, temp, 0, temp.length);
				GlobalConfig.STM32_VERSION = DataProcess.byte4ToVersionFomart(temp);
				GlobalConfig.BRAIN_D_STM32_VERSION = GlobalConfig.STM32_VERSION;
				ScanQRAsyncTask.getAsyncTask().setConnectedBrainDVersion(GlobalConfig.STM32_VERSION);
			} else {
				/**
				 * 数据不足时使用已缓存的版本号
				 */
				if(GlobalConfig.BRAIN_D_STM32_VERSION == null) {
					GlobalConfig.BRAIN_D_STM32_VERSION = ScanQRAsyncTask.getAsyncTask().getConnectedBrainDVersion();
				}
				
				if(GlobalConfig.BRAIN_D_STM32_VERSION != null) {
					GlobalConfig.STM32_VERSION = GlobalConfig.BRAIN_D_STM32_VERSION;
				}
			}
		}else{
			// Other robots carry the version in bytes 3-6 and use byte4ToVersion rather than the
			// BranD formatter; shorter replies keep the all-255 value.
			if(data.length >= 7) {
				byte[] temp = new byte[4];
				System.arraycopy(data, 3, temp, 0, temp.length);
				GlobalConfig.STM32_VERSION = DataProcess.byte4ToVersion(temp);
			}
			
		}
		
		// The hook fires at most once per registration, after STM32_VERSION has its new value.
		if(updateListening != null) {
			updateListening.addUpdateTask();
			setUpdateListening(null);
		}
		return GlobalConfig.STM32_VERSION;
	}
	/**
	 * 心跳处理
	 * @param data
	 */
	public void processHeartBeat(byte[] data){
		// Only BranD heartbeats are read: the language is byte 2 of a 7-byte reply and byte 4 of
		// any other length.
		if(RobotClass.isBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())){
			//获取Brain的Language
			int len = 7;
			if(data.length == len){
				GlobalConfig.BRAIN_D_LANGUAGE = data[2];
			}else{
				GlobalConfig.BRAIN_D_LANGUAGE = data[4];
			}
		}
	}
	/**
	 * 脑子系统版本
	 * */
	public int getBrainVersion() {
		return GlobalConfig.BRAIN_VERSION;
	}
	/**
	 * 脑子系统版本(int)
	 * */
	public int getBrainVersion(byte[] data) {
		// Reset to -1 first; BranD replies leave it at -1, and other replies of three or more
		// bytes read bytes 1-2 as an int.
		GlobalConfig.BRAIN_VERSION = -1;
		if(RobotClass.isBranDRobot(ScanQRAsyncTask.getAsyncTask().getConnectedRobotType())){
			
		}else{
			if(data.length >= 3) {
				byte[] temp = new byte[2];
				System.arraycopy(data, 1, temp, 0, temp.length);
				GlobalConfig.BRAIN_VERSION = DataProcess.byteToInt(temp, 0);
			}
		}
		
		return GlobalConfig.BRAIN_VERSION;
	}
	/**
	 * 脑子meta json文件版本
	 * */
	public void getBrainJsonVersion(byte[] data) {
		// Replies under 8 bytes leave the JSON version null and ScanQRAsyncTask untouched; bytes
		// 6-7 give the software version and, when there are at least 11 bytes, bytes 9-10 add the
		// meta version, e.g. 12 and 3 become "12_3".
		GlobalConfig.BRAIN_JSON_VERSION = null;
		if(data.length >= 8) {
			byte[] soft_version_temp = new byte[2];
			byte[] meta_version_temp = new byte[2];
			System.arraycopy(data, 6, soft_version_temp, 0, soft_version_temp.length);
			if(data.length >= 11) {
				System.arraycopy(data, 9, meta_version_temp, 0, meta_version_temp.length);

				GlobalConfig.BRAIN_JSON_VERSION = DataProcess.byteToInt(soft_version_temp, 0) + "_" + DataProcess.byteToInt(meta_version_temp, 0);
			} else {
				GlobalConfig.BRAIN_JSON_VERSION = "" + DataProcess.byteToInt(soft_version_temp, 0);
			}
			LogMgr.d("brain json 文件版本号---》" + GlobalConfig.BRAIN_JSON_VERSION);
			ScanQRAsyncTask.getAsyncTask().setBrainDMediaVersion(GlobalConfig.BRAIN_JSON_VERSION);
		}
	}
	/**
	 * 获取代码运行状态
	 * @param data
	 * @return
	 */
	public int getProgrammeRun(byte[] data) {
		// Byte 0 equal to 1 means running (1); any other value is stored as 0, so the -1 set first
		// never survives.
		ScanQRAsyncTask.getAsyncTask().setProgrammeRun(-1);
		if(data[0] == 1) {
			ScanQRAsyncTask.getAsyncTask().setProgrammeRun(1);
		}else{
			ScanQRAsyncTask.getAsyncTask().setProgrammeRun(0);
		}
		return ScanQRAsyncTask.getAsyncTask().getProgrammeRun();
	}
	/**
	 * 获取电机保护状态
	 * */
	public int getMotorProtectionState(byte[] data) {
		LogMgr.d(">>>> getMotorProtectionState = " + Utils.bytesToString(data));
		// The state stays -1 unless the reply has at least 8 bytes; BranD robots carry it in byte
		// 5, others in byte 7.
		GlobalConfig.MOTOR_PROTECTION_STATE = -1;
		if(RobotClass.isBranDRobot(ScanQRAsyncTask.getAsyncTask().getConnectedRobotType())){
			if(data.length >= 8) {
				GlobalConfig.MOTOR_PROTECTION_STATE = data[5];
			}
		}else{
			if(data.length >= 8) {
				GlobalConfig.MOTOR_PROTECTION_STATE = data[7];
			}
		}
		
		return GlobalConfig.MOTOR_PROTECTION_STATE;
	}
	/**
	 * 获取电机保护状态
	 * @return
	 */
	public int getMotorProtectionState() {
		return GlobalConfig.MOTOR_PROTECTION_STATE;
	}
	/**
	 * 返回文件传输的链接状态<br/>
	 * true 已连接
	 * */
	public boolean getFileConnetState() {
		return FileThread.isOpen();
	}
	/**
	 * 关闭传输文件和心跳
	 * */
	public void close() {
		// File tasks are stopped before the keep-alive link and the file channel are closed;
		// closeAndReconnect skips that first step.
		stopSendFileTask();
		closeKeepLive();
		closeFileConnet();
	}
	/**
	 * 关闭传输文件和心跳、并且重新连接
	 * */
	public void closeAndReconnect() {
		closeKeepLiveAndReconnect();
		closeFileConnet();
	}
	/**
	 * 关闭keepLive
	 * */
	public void closeKeepLive() {
		// IS_CONNECT_AGAIN is set before the link closes, here and in closeKeepLiveAndReconnect.
		GlobalConfig.IS_CONNECT_AGAIN = true;
		SendMessageAsyncTask.close();
	}
	/**
	 * 关闭keepLive,并且重新连接
	 * */
	public void closeKeepLiveAndReconnect() {
		GlobalConfig.IS_CONNECT_AGAIN = true;
		SendMessageAsyncTask.closeAndReconnect();
	}
	
	/**
	 * 关闭keepLive监听(不会关闭TCP链接)
	 */
	
	public void cancelKeepLiveListening() {
		// The TCP link stays open; only the flag that recoverKeepLiveListening clears is set.
		GlobalConfig.IS_CANCEL_KEEP_LIVE = true;
		LogMgr.d("#### recoverKeepLiveListening called 监听心跳");
	}
	/**
	 * 恢复心跳监听
	 */
	public void recoverKeepLiveListening(){
		LogMgr.d("#### recoverKeepLiveListening called");
		GlobalConfig.IS_CANCEL_KEEP_LIVE = false;
		// The last heartbeat time is reset to now, so the time spent paused is not counted against
		// the timeout of 8 set on the next line.
		ClientDataProcess.getDataProcess().setLastReceiveHeartTime(System.currentTimeMillis());
        ClientDataProcess.getDataProcess().setKeepLiveTimeout(8);
	}
	/**
	 * 关闭File链接
	 * */
	public void closeFileConnet() {
		// Only the file channel is closed; the message link and running transfer tasks are left
		// alone.
		FileThread.closeChannel();
	}
	
	/**
	 * Public, so other code may read it; setTCPConnectState is the only writer here.
	 */
	public MessageUpdateTest connectState;
	/**
	 * 连接状态,Update
	 * @param connectState
	 */
	public void setTCPConnectState(MessageUpdateTest connectState) {
		this.connectState = connectState;
	}


}
