/*
 * Sends protocol frames such as heartbeats to the robot over TCP and hands the replies to
 * registered listeners. A lazily created singleton owns a small thread pool: startSendMessage
 * builds a frame with DataProcess.buildProtocol and passes it to ClientDataProcess.sendMsg
 * together with resultCallback. Replies come back through resultCallback and are wrapped as
 * Message objects (what 1 for success, 2 for failure). These go to a HandlerUtils built on the
 * main looper, whose handler is installed by setHandler in the constructor and fans out to the
 * listeners. close and closeAndReconnect shut the channel and pool and drop the singleton, so the
 * next getAsyncTask call builds a fresh instance.
 */
package com.dalmelia.apdemo.control;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.interfaced.TCPResultCallback;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.HandlerUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Description:发送消息、心跳
 */

public class SendMessageAsyncTask {

    /**
     * Set to null by close and closeAndReconnect, which is what lets getAsyncTask create a new
     * instance afterwards.
     */
    private static SendMessageAsyncTask asyncTask;
    private static final String TAG = "SendMessageAsyncTask";
    /**
     * callback only gets replies whose bytes 5 and 6 are 0xA0 0x04, and appListCallback only 0xA3
     * 0x01; each slot holds one listener, and a later registration replaces the earlier one.
     */
    private SendMessageCallBack callback, appListCallback;
    private SendFileAsyncTask.SendFileCallBack sendFileCallBack;
    private static HandlerThread handlerThread;
    private Handler threadHandler;
    private ThreadPoolExecutor executor;
    /**
     * Listeners here receive every success and failure with no filtering by reply bytes.
     */
    private List<SendMessageCallBack> defaultCallbackList;
    private int waitCount = 0;


    /**
     * Creates the instance on first use, and again after close has cleared it.
     */
    public static SendMessageAsyncTask getAsyncTask() {
        if (null == asyncTask) {
            asyncTask = new SendMessageAsyncTask();
        }
        return asyncTask;
    }

    private SendMessageAsyncTask() {
        // Field initializers run before the constructor body, so handler already exists when
        // setHandler installs the dispatch logic on it.
        setHandler();
        defaultCallbackList = new ArrayList<>();
        // The static handlerThread is replaced each time an instance is built; close quits
        // whichever one was started last.
        handlerThread = new HandlerThread("SendMessageAsyncTask");
        handlerThread.start();
        threadHandler = new Handler(Looper.getMainLooper());
        // Because the LinkedBlockingDeque is unbounded, extra tasks wait in the queue instead of
        // growing the pool, so at most the two core threads run sends.
        executor = new ThreadPoolExecutor(2, 4, 2L, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
    }

    /**
     * 创建tcp连接，正在连接时不重复创建
     */
    public void init() {
        // A connect is skipped while MessageHandler reports one in progress, so repeated calls do
        // not open parallel connections.
        if (MessageHandler.isConnecting) {
            LogMgr.d(TAG + "正在创建tcp连接请勿重复创建" + MessageHandler.isConnecting);
            return;
        }
        // buildConnect runs on its own thread so the caller is not blocked while the socket is set
        // up.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new MessageThread(GlobalConfig.ROBOT_IP).buildConnect();
            }
        }).start();
        LogMgr.d(TAG + "创建tcp连接" + MessageHandler.isConnecting);
    }

    /**
     * Same as addMessageCallBackListener, except it recreates the list if it is null; a listener
     * already present is not added twice.
     */
    public void addTcpListener(SendMessageCallBack callBack) {
        if (defaultCallbackList == null) {
            defaultCallbackList = new ArrayList<>();
        }
        if (defaultCallbackList.contains(callBack)) {
            return;
        }
        defaultCallbackList.add(callBack);
    }

    public void removeTcpListener(SendMessageCallBack callBack) {
        // Removing from a null or empty list is a no-op.
        if (defaultCallbackList != null && !defaultCallbackList.isEmpty()) {
            defaultCallbackList.remove(callBack);
        }
    }

    @Deprecated
    public void setMessageCallBackListener(int mainType, int childType, SendMessageCallBack callBack) {
        // Comparing with byte casts works here because 0x00, 0x02, 0x09 and 0x01 are below 0x80
        // and keep their int values. So (0, 2) selects the callback slot, (9, 1) the
        // appListCallback slot, and anything else goes to the shared list.
        if (mainType == (byte) 0x00 && childType == (byte) 0x02) {
            callback = callBack;
        } else if (mainType == (byte) 0x09 && childType == (byte) 0x01) {
            appListCallback = callBack;
        } else {
            //避免重复添加监听
            if (defaultCallbackList.contains(callBack)){
                return;
            }
            defaultCallbackList.add(callBack);
        }
    }


    public void addMessageCallBackListener(SendMessageCallBack callBack){
        if (defaultCallbackList.contains(callBack)){
            return;
        }
        defaultCallbackList.add(callBack);
    }

    /**
     * 发送消息
     */
    public void startSendMessage(final byte[] data, final int mainType, final int childType) {
        // Waits up to five rounds of 500 ms (about 2.5 s) on the calling thread for threadHandler,
        // and returns without sending if it is still null after the fifth try.
        waitCount = 0;
        LogMgr.d(">>>> startSendMessage i =" + waitCount);
        while (threadHandler == null && waitCount < 5) {
            LogMgr.d(">>>> startSendMessage i =" + waitCount);
            waitCount++;
            try {
                LogMgr.e("threadHandler循环发送心跳");
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (waitCount >= 5) {
                return;
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked inside the task, so a send queued before keep-alive was cancelled is
                // still dropped when it runs.
                if (GlobalConfig.IS_CANCEL_KEEP_LIVE) {
                    LogMgr.d(">>>> startSendMessage GlobalConfig.IS_CANCEL_KEEP_LIVE =" + GlobalConfig.IS_CANCEL_KEEP_LIVE);
                    LogMgr.e("心跳超时时间已取消1");
                    return;
                }
                RobotEnum mainType1 = RobotClass.getSendRobotType(ScanQRAsyncTask.getAsyncTask().getType());
                // The frame's type byte defaults to the scanned type. It is replaced by the
                // RobotEnum value when getSendRobotType maps it. The (byte) cast keeps only the
                // low 8 bits, so for example 0x1A3 would be sent as 0xA3.
                int type = ScanQRAsyncTask.getAsyncTask().getType();
                if (mainType1 != null) {
                    type = mainType1.getValue();
                    LogMgr.d(">>>> startSendMessage mainType =" + type + "  ScanQRAsyncTask.getAsyncTask().getType() =" + ScanQRAsyncTask.getAsyncTask().getType());
                }
                byte[] heartData = DataProcess.buildProtocol((byte) type, (byte) mainType, (byte) childType, data);
                byte[] tempCopy = new byte[11];
                System.arraycopy(heartData, 0, tempCopy, 0, tempCopy.length);
                LogMgr.d("#### 发送心跳：" + Utils.bytesToString(heartData, heartData.length));
                // The reply or error for this send arrives through resultCallback and is then
                // routed by the handler, not returned here.
                ClientDataProcess.getDataProcess().sendMsg(heartData, resultCallback);
            }
        });
    }

    @Deprecated
    public void startSendMessage(final byte[] data, final int mainType, final int childType, final SendMessageCallBack callback1) {
        // A null callback1 registers nothing; the send still happens, and results go to whatever
        // listeners are already registered.
        if (null != callback1) {
            //保存最近一次设置的回调
            if (mainType == (byte) 0x00 && childType == (byte) 0x02) {
                callback = callback1;
            } else if (mainType == (byte) 0x09 && childType == (byte) 0x01) {
                appListCallback = callback1;
            } else {
                // A callback that is already in the list is not added again.
                if (!defaultCallbackList.contains(callback1)) {
                    defaultCallbackList.add(callback1);
                }
            }
        }
        waitCount = 0;
        while (threadHandler == null && waitCount < 5) {
            waitCount++;
            try {
                LogMgr.e("threadHandler循环发送心跳");
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (waitCount >= 5) {
                return;
            }
        }
        // Unlike the three-argument overload, this task does not check
        // GlobalConfig.IS_CANCEL_KEEP_LIVE before sending.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RobotEnum mainType1 = RobotClass.getSendRobotType(ScanQRAsyncTask.getAsyncTask().getType());
                LogMgr.d(">>>> startSendMessage ScanQRAsyncTask.getAsyncTask().getType() =" + ScanQRAsyncTask.getAsyncTask().getType());
                int type = ScanQRAsyncTask.getAsyncTask().getType();
                if (mainType1 != null) {
                    type = mainType1.getValue();
                    LogMgr.d(">>>> startSendMessage mainType =" + type);
                }
                byte[] heartData = DataProcess.buildProtocol((byte) type, (byte) mainType, (byte) childType, data);
                byte[] tempCopy = new byte[11];
                System.arraycopy(heartData, 0, tempCopy, 0, tempCopy.length);
                LogMgr.d("#### 发送心跳：" + Utils.bytesToString(heartData, heartData.length));
                ClientDataProcess.getDataProcess().sendMsg(heartData, resultCallback);
            }
        });
    }

    /*以下为tcp请求回调*/
    TCPResultCallback resultCallback = new TCPResultCallback() {
        // ClientDataProcess may call these from its own thread; each result is turned into a
        // Message so that listeners are invoked through the main-looper handler.
        @Override
        public void onSuccess(byte[] result) {
            sendSuccess(result);
        }

        @Override
        public void onFailure(String failMsg) {
            sendFailure(failMsg);
        }
    };

    HandlerUtils handler = new HandlerUtils(Looper.getMainLooper());

    /**
     * what = 1 marks a successful reply, and the raw byte[] frame travels in obj.
     */
    private void sendSuccess(byte[] content) {
        Message message = new Message();
        message.what = 1;
        message.obj = content;
        handler.sendMessage(message);
    }

    /**
     * what = 2 marks a failure, and the error text travels in obj as a String.
     */
    private void sendFailure(String errMsg) {
        Message message = new Message();
        message.what = 2;
        message.obj = errMsg;
        handler.sendMessage(message);
    }

    private void channelInactive(int channelId) {
        Message message = new Message();
        message.what = 3;
        message.obj = channelId;
        handler.sendMessage(message);
    }

    private void setHandler() {
        handler.setHandler(new HandlerUtils.IHandler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // Indexing bytes 5 and 6 assumes every successful reply is at least 7
                        // bytes long; a shorter array would throw here before any listener is
                        // called.
                        if (callback != null && ((byte[]) msg.obj)[5] == (byte) 0xa0 && ((byte[]) msg.obj)[6] == (byte) 0x04) {
                            callback.onSuccess((byte[]) msg.obj);
                        }
                        if (appListCallback != null && ((byte[]) msg.obj)[5] == (byte) 0xa3 && ((byte[]) msg.obj)[6] == (byte) 0x01) {
                            appListCallback.onSuccess((byte[]) msg.obj);
                        }
                        // Listeners in the list get every reply, including ones that also matched
                        // callback or appListCallback above.
                        if (defaultCallbackList != null && !defaultCallbackList.isEmpty()) {
                            for (SendMessageCallBack callBack : defaultCallbackList) {
                                callBack.onSuccess((byte[]) msg.obj);
                            }
                        }
                        break;
                    case 2:
                        // Failures carry no frame, so every registered listener is told about
                        // every failure regardless of which message it cared about.
                        if (callback != null) {
                            callback.onFailure((String) msg.obj);
                        }
                        if (appListCallback != null) {
                            appListCallback.onFailure((String) msg.obj);
                        }
                        if (defaultCallbackList != null && !defaultCallbackList.isEmpty()) {
                            for (SendMessageCallBack callBack : defaultCallbackList) {
                                callBack.onFailure((String) msg.obj);
                            }
                        }
                        break;
                    case 3:
                        if (callback != null && ((byte[]) msg.obj)[5] == (byte) 0xa0 && ((byte[]) msg.obj)[6] == (byte) 0x04) {
                            callback.channelInactive((int) msg.obj);
                        }
                        if (appListCallback != null && ((byte[]) msg.obj)[5] == (byte) 0xa3 && ((byte[]) msg.obj)[6] == (byte) 0x01) {
                            appListCallback.channelInactive((int) msg.obj);
                        }
                        if (defaultCallbackList != null && !defaultCallbackList.isEmpty()) {
                            for (SendMessageCallBack callBack : defaultCallbackList) {
                                callBack.channelInactive((int) msg.obj);
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * 心跳回调监听接口
     */
    public interface SendMessageCallBack {
        /**
         * Receives the whole reply frame as delivered by the TCP layer, on the main looper.
         */
        void onSuccess(byte[] result);

        void onFailure(String failMsg);

        /**
         * Receives an integer channel id.
         */
        void channelInactive(int id);
    }

    /**
     * Closes the TCP channel and quits the handler thread. It then shuts down the executor, which
     * still finishes tasks already queued but rejects new ones, and clears the singleton so the
     * next getAsyncTask builds a new pool.
     */
    public static void close() {
        MessageThread.closeChannel();
        if (handlerThread != null) {
            handlerThread.quit();
        }
        if (asyncTask != null) {
            asyncTask.executor.shutdown();
        }
        asyncTask = null;
    }


    public static void closeAndReconnect() {
        // Identical to close except that the channel is closed through closeChannelAndReconnect;
        // callers then get a fresh instance from getAsyncTask.
        MessageThread.closeChannelAndReconnect();
        if (handlerThread != null) {
            handlerThread.quit();
        }
        if (asyncTask != null) {
            asyncTask.executor.shutdown();
        }
        asyncTask = null;
    }

}
