/*
 * Sends UDP commands to the robot through the shared SendBroadcastThread and passes received UDP
 * replies on to registered listeners. Each of the sendOnceBroadcast, sendOnceReceiveMore and
 * sendMore families ends in one overload that does the work; the overloads taking robot, cmdType
 * and cmd first wrap the payload with DataProcess.buildProtocol, and the others fill in
 * GlobalConfig.BROADCAST_IP or TIMEOUT. That final overload sends only when TCPAsyncTask reports a
 * live keep-alive connection or the send port is 7777. Replies arrive through notifyOnSuccess and
 * notifyOnFailure, which drop repeated packets using the static PACKAGE_INDEX and route the rest
 * to the callback list and the separate camera listener. The instance is a lazily created
 * singleton, so every caller shares one callback list.
 */
package com.dalmelia.apdemo.async;

import com.dalmelia.apdemo.control.ClientDataProcess;
import com.dalmelia.apdemo.control.SendBroadcastThread;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class UDPAsyncTask {

    public static final int TIMEOUT = 2000;// 超时时间(ms)
    public static boolean receivedResponse = false;
    /**
     * Byte 10 of the last packet checked by isSameUdpPackage. It starts at -1, which no byte value
     * can equal, so the first packet is never taken as a repeat.
     */
    public static int PACKAGE_INDEX = -1;
    public static int MAX_TIME = 15;
    /**
     * Listeners for replies other than command 40004. Every change and every iteration holds both
     * the instance lock, through the synchronized methods, and the class lock.
     */
    private List<UDPResultCallback> callbacks = new ArrayList<>();
    private static UDPAsyncTask asyncTask;
    /**
     * A single listener that is replaced rather than added to. It alone receives command 40004 and
     * also gets every other reply after the list does.
     */
    private UDPResultCallback mCamaraListener;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call, so callbacks registered anywhere are seen by every sender.
     */
    public static UDPAsyncTask getAsyncTask() {
        if (asyncTask == null) {
            asyncTask = new UDPAsyncTask();
        }
        return asyncTask;
    }

    private UDPAsyncTask() {
    }

    public void sendOnceBroadcast(int sendPort, int receivePort, byte[] data) {
        sendOnceBroadcast(GlobalConfig.BROADCAST_IP, sendPort, receivePort,data);
    }
    public void sendOnceBroadcast(byte[] data,int robotEnum,int cmdType,int cmd) {
        // Uses fixed ports, 7777 for sending and 9999 for receiving. Because port 7777 also passes
        // the connection check below, this overload sends even before the keep-alive connection is
        // up.
        sendOnceBroadcast(7777, 9999, data,robotEnum, cmdType, cmd);
    }
    public void sendOnceBroadcast(int sendPort, int receivePort, byte[] data,int robotEnum,int cmdType,int cmd){
        sendOnceBroadcast(GlobalConfig.BROADCAST_IP, sendPort, receivePort,data,robotEnum, cmdType, cmd);
    }
    public void sendOnceBroadcast(String udpIp, int sendPort, int receivePort, byte[] data, int robotEnum, int cmdType, int cmd) {
        // robotEnum is mapped through RobotClass.getSendRobotType, so the header carries the
        // mapped main type and not the raw id. When no mapping exists, nothing is sent and only an
        // error is logged. cmdType and cmd are cast to bytes, so only their low 8 bits reach the
        // packet.
        RobotEnum robotType = RobotClass.getSendRobotType(robotEnum);
        LogMgr.d(">>>> sendOnceBroadcast braintype ="+robotEnum);
        if(robotType!=null){
            int mainType = robotType.getValue();
            LogMgr.d(">>>> sendOnceBroadcast mainType ="+mainType);
            byte[] bytesToSend = DataProcess.buildProtocol((byte) mainType, (byte) cmdType, (byte) cmd, data);
            LogMgr.d(">>>> sendOnceBroadcast bytesToSend ="+ Utils.bytesToString(bytesToSend));
            sendOnceBroadcast(udpIp, sendPort, receivePort, bytesToSend);
        }else{
            LogMgr.e(">>>> sendOnceBroadcast brian type is null");
        }
    }


    public void sendOnceBroadcast(String udpIp, int sendPort, int receivePort, byte[] data) {
        sendOnceBroadcast(udpIp,sendPort,receivePort,data,TIMEOUT);
    }

    public void sendOnceBroadcast(String udpIp, int sendPort, int receivePort, byte[] data,int timeOut) {
        // Sending goes ahead when the TCP keep-alive connection is up, or for port 7777 in any
        // case. Otherwise the data is dropped with a log line, and no failure callback fires.
        boolean isSend = TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()||7777 == sendPort;
        if (isSend) {
            SendBroadcastThread.getBroadcastThread().sendOnce(udpIp,sendPort, receivePort, data,timeOut);

        } else {
            LogMgr.e("没有和机器人建立连接，不能发送命令");
        }
    }

    /**
     * 向指定UDP端口发送指定数据
     *
     */
    public void sendOnceReceiveMore(int sendPort, int receivePort, byte[] data, int robotEnum, int cmdType, int cmd) {
        sendOnceReceiveMore(GlobalConfig.BROADCAST_IP, sendPort, receivePort,data,robotEnum, cmdType, cmd);
    }

    public void sendOnceReceiveMore(String udpIp, int sendPort, int receivePort, byte[] data, int robotEnum, int cmdType, int cmd, int timeout) {
        // Unlike sendOnceBroadcast, robotEnum is cast straight to a byte with no RobotClass
        // mapping, so the value passed goes into the header as it is.
        byte[] bytesToSend = DataProcess.buildProtocol((byte) robotEnum, (byte) cmdType, (byte) cmd, data);
        sendOnceReceiveMore(udpIp, sendPort, receivePort, bytesToSend, timeout);
    }

    public void sendOnceReceiveMore(String udpIp, int sendPort, int receivePort, byte[] data, int robotEnum, int cmdType, int cmd) {
        byte[] bytesToSend = DataProcess.buildProtocol((byte) robotEnum, (byte) cmdType, (byte) cmd, data);
        sendOnceReceiveMore(udpIp, sendPort, receivePort, bytesToSend);
    }

    public void sendOnceReceiveMore(String udpIp, int sendPort, int receivePort, byte[] data) {
        sendOnceReceiveMore(udpIp, sendPort, receivePort, data,TIMEOUT);
    }

    public void sendOnceReceiveMore(String udpIp, int sendPort, int receivePort, byte[] data, int timeout) {
        boolean isSend = TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()||7777 == sendPort;
        if (isSend) {
            SendBroadcastThread.getBroadcastThread().receiveMore(udpIp, sendPort, receivePort, data, timeout);
        } else {
            LogMgr.e("没有和机器人建立连接，不能发送命令");
        }
    }

    /**
     * 向指定UDP端口发送指定数据
     *
     * @param data 发送的数据
     */
    public void sendMore(byte[] data, int sendPort, int receivePort, int robotEnum, int cmdType, int cmd) {
        sendMore(GlobalConfig.BROADCAST_IP,sendPort,receivePort,data,robotEnum, cmdType, cmd);
    }

    public void sendMore(String udpIp, int sendPort, int receivePort, byte[] data, int robotEnum, int cmdType, int cmd) {
        byte[] bytesToSend = DataProcess.buildProtocol((byte) robotEnum, (byte) cmdType, (byte) cmd, data);
        sendMore(udpIp, sendPort, receivePort, bytesToSend);
    }

    public void sendMore(String udpIp, int sendPort, int receivePort, byte[] data){
        sendMore(udpIp,sendPort,receivePort,data,TIMEOUT);
    }
    public void sendMore(String udpIp, int sendPort, int receivePort, byte[] data,int timeout) {
        boolean isSend = TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()||7777 == sendPort;
        if (isSend) {
            SendBroadcastThread.getBroadcastThread().sendMore(udpIp, sendPort, receivePort, data, timeout);
        } else {
            LogMgr.e("没有和机器人建立连接，不能发送命令");
        }
    }

    /**
     * 关闭所有Socket
     */
    public void closeAllSocket() {
        SendBroadcastThread.getBroadcastThread().closeAllSocket();
        // Besides closing the sockets, this also stops the ClientDataProcess timer, which
        // closeSocket does not do.
        ClientDataProcess.getDataProcess().closeTimer();
    }

    /**
     * 关闭指定socket连接
     */
    public void closeSocket(int remotePort) {
        SendBroadcastThread.getBroadcastThread().closeSocket(remotePort);
    }


    /**
     * 添加十位UDP回调到集合中
     */
    @Deprecated
    public synchronized void addScanQRCallBack(UDPResultCallback callback) {
        // Null callbacks and duplicates (compared by equals) are ignored, so a listener registered
        // twice still gets each reply once.
        if (callback != null && callbacks != null) {
            if (!callbacks.contains(callback)) {
                synchronized (UDPAsyncTask.class) {
                    callbacks.add(callback);
                }
            }
        }
    }

    /**
     * 添加Camara数据回调
     */
    public void addCamaraResultCallback(UDPResultCallback callback) {
        this.mCamaraListener = callback;
    }


    /**
     * 添加UDP回调到集合中
     */
    public synchronized void addUDPResultCallback(UDPResultCallback callback) {
        if (callback != null && callbacks != null) {
            if (!callbacks.contains(callback)) {
                synchronized (UDPAsyncTask.class) {
                    callbacks.add(callback);
                }
            }
        }
        LogMgr.d(">>>> addUDPResultCallback called "+callbacks.size());

    }

    /**
     * 从集合中移除十位回调
     */
    @Deprecated
    public synchronized void removeScanQRCallBack(UDPResultCallback callback) {
        if (callback != null && callbacks != null && callbacks.size() > 0) {
            synchronized (UDPAsyncTask.class) {
                callbacks.remove(callback);
            }
        }
    }

    /**
     * 从集合中移除回调
     */
    public synchronized void removeUDPResultCallback(UDPResultCallback callback) {
        if (callback != null && callbacks != null && callbacks.size() > 0) {
            synchronized (UDPAsyncTask.class) {
                callbacks.remove(callback);
            }
        }
    }

    /**
     * 清空所有数据
     */
    public synchronized void clear() {
        // Only the list is cleared; the camera listener set by addCamaraResultCallback stays in
        // place.
        if (callbacks != null) {
            synchronized (UDPAsyncTask.class) {
                callbacks.clear();
            }
        }
    }

    /**
     * A packet counts as a repeat when it starts with bytes 0xAA 0x55 and its byte 10 equals the
     * index stored from the previous packet. An index of 0 never counts as a repeat. Null packets,
     * packets shorter than 11 bytes and packets with another header pass through and leave
     * PACKAGE_INDEX unchanged. Example: with two packets indexed 5 in a row, the first is
     * delivered and 5 is stored, then the second is dropped. A packet indexed 0 between them would
     * store 0, and the second 5 would then be delivered.
     */
    private boolean isSameUdpPackage(byte[] data) {
        int length = 11;
        if (data != null && data.length >= length) {
            if (data[0] != (byte) 0xAA || data[1] != (byte) 0x55) {
                return false;
            }
            int index = Utils.byte2Int(data[10]);
            if (index != 0 && index == PACKAGE_INDEX) {
                return true;
            }
            PACKAGE_INDEX = index;
        }
        return false;
    }


    /**
     * 接收到UDP返回值后
     *
     * @param ip       返回IP
     * @param commond  命令版本
     * @param response 返回值
     */
    public synchronized void notifyOnSuccess(InetAddress ip,final int commond, final byte[] response) {
        // The early return happens only when the list is empty and no camera listener is set as
        // well. It runs before isSameUdpPackage, so while there are no listeners PACKAGE_INDEX is
        // not updated.
        if ((callbacks == null || callbacks.size() == 0) && mCamaraListener == null) {
            return;
        }
        if (isSameUdpPackage(response))
            return;
        // Command 40004 goes only to the camera listener; listeners in the list never see it.
        if (commond == 40004)  //Camara类指令号：0x9c44
        {
            if (mCamaraListener != null) {
                mCamaraListener.onSuccess(ip,commond,response);
            }
        } else {
            // Callbacks run on the caller's thread while both locks are held, so a callback that
            // blocks delays every other notification and every registration.
            synchronized (UDPAsyncTask.class) {
                for (UDPResultCallback callback : callbacks) {
                    callback.onSuccess(ip,commond, response);
                }
            }
            if (mCamaraListener != null) {
                mCamaraListener.onSuccess(ip,commond, response);
            }
        }

    }

    public synchronized void notifyOnFailure(String response) {
        // Unlike notifyOnSuccess, this returns whenever the list is empty, even if a camera
        // listener is set. The camera listener therefore hears failures only while at least one
        // list callback is registered.
        if (callbacks == null || callbacks.size() == 0) {
            return;
        }
        synchronized (UDPAsyncTask.class) {
            for (UDPResultCallback callback : callbacks) {
                callback.onFailure(response);
            }
        }
        if (mCamaraListener != null) {
            mCamaraListener.onFailure(response);
        }
    }

    /**
     * onSuccess receives the sender address, the command number and the response bytes as passed
     * to notifyOnSuccess. onFailure receives a message string.
     */
    public interface UDPResultCallback {
        void onSuccess(InetAddress ip,int commond, byte[] response);

        void onFailure(String response);
    }
}
