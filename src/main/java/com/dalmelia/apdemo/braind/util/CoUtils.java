/*
 * Sends the phone's local IP to robots by repeated UDP broadcast and parses their UDP replies into
 * RobotBean objects. Both steps branch on the robot family of the type held by ScanQRAsyncTask,
 * which sets how many broadcasts are sent and which command byte a reply must carry.
 */
package com.dalmelia.apdemo.braind.util;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

import java.net.InetAddress;

public class CoUtils {
	
	
	/**
	 * <p>@Description发送回应，告知手机ip<p>
	 */
	public static void setMessageToRobotGetInfo(){
		byte[] phoneip=Utils.getLocalIp();
		Utils.getBroadCastIP(Utils.getLocalHostIp());
		LogMgr.d("#### getLocalHostIp = " + Utils.getLocalHostIp());
		LogMgr.d("#### getLocalHostIp = " + Utils.bytesToString(phoneip, phoneip.length));
		// Repeat counts by family: C 5, M 16, S 32, COMM 80, any other type 5; the count is the
		// last argument to sendMore.
		int sendCount = 0;
		if (RobotClass.isCBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())) {
			sendCount = 5;
		} else if (RobotClass.isMBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())) {
			sendCount = 16;
		}else if (RobotClass.isSBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())) {
			sendCount = 32;
		}else if (RobotClass.isCOMMBranDRobot(ScanQRAsyncTask.getAsyncTask().getType())) {
			sendCount = 80;
		} else {
			sendCount = 5;
		}
		RobotEnum sendRobotType= RobotClass.getSendRobotType(ScanQRAsyncTask.getAsyncTask().getType());
		LogMgr.d(">>>> BRAIN_TYPE = " + sendRobotType.getValue());
		// The payload is the phone IP bytes, tagged with the value of the send type that
		// RobotClass maps from the current type.
		UDPAsyncTask.getAsyncTask().sendMore(GlobalConfig.BROADCAST_IP, 7777, 
				9999, phoneip, 
				sendRobotType.getValue(), 0, sendCount );
	}
	
	
	/**
	 * 获取robot信息
	 * 
	 * @param ipFrom
	 * @param data
	 * @return
	 */
	public static RobotBean getRobotInfo(InetAddress ipFrom, byte[] data) {
		// Replies shorter than 16 bytes are dropped, since byte 15 is read below.
		if (data == null || data.length < 16) {
			return null;
		}
		// 获取当前机器人类型
		int type = ScanQRAsyncTask.getAsyncTask().getType();
		// Byte 4 of the reply holds the robot type value compared against the enum values below.
		int robotHex = data.length > 12 ? Utils.byte2Int(data[4]) : 0;

		boolean isProcessOk = false;
		if (RobotClass.isCBranDRobot(type)) {
			int broadcastByte = Utils.byte2Int(data[5]);
			int command = Utils.byte2Int(data[6]);
			// A reply is accepted only when byte 5 is 160 and byte 6 equals the family's command:
			// C 5, M 16, S 32, H 80.
			if (broadcastByte == 160 && command == 5) {
				isProcessOk = true;
			}
		} else if (RobotClass.isMBranDRobot(type)) {
			int broadcastByte = Utils.byte2Int(data[5]);
			int command = Utils.byte2Int(data[6]);
			if (broadcastByte == 160 && command == 16
					&& RobotClass.matchRobotType(robotHex, type)) {
				isProcessOk = true;
			}
		} else if (RobotClass.isSBranDRobot(type)) {
			int broadcastByte = Utils.byte2Int(data[5]);
			int command = Utils.byte2Int(data[6]);
			if (broadcastByte == 160 && command == 32) {
				isProcessOk = true;
			}
		} else if (RobotClass.isHBranDRobot(type)) {
			int broadcastByte = Utils.byte2Int(data[5]);
			int command = Utils.byte2Int(data[6]);
			if (broadcastByte == 160 && command == 80) {
				// Because && binds tighter than ||, this accepts H1 or H2 for any H-family type,
				// but H0 only when the current type is also H0.
				if (type == RobotEnum.H0.getValue() && robotHex == RobotEnum.H0.getValue()
						|| robotHex == RobotEnum.H1.getValue() || robotHex == RobotEnum.H2.getValue()) {
					isProcessOk = true;

				} 

			}
		}

		// A type outside all four families, or a reply failing its check, returns null.
		RobotBean robotBean = null;
		if (isProcessOk) {

			byte[] temp = DataProcess.getData(data);
			String version = "";
			// The version needs more than four payload bytes and is built from the first four;
			// otherwise it stays empty.
			if (temp != null && temp.length > 4) {
				version = DataProcess.byte4ToVersionFomart(new byte[] { temp[0], temp[1], temp[2], temp[3] });
			}
			// data[15] is read as an unsigned byte, like the other bytes.
			robotBean = new RobotBean(ipFrom.getHostAddress(), Integer.valueOf(Utils.byte2Int(data[15])), version, "", robotHex);
		}

		return robotBean;
	}

}
