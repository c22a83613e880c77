/*
 * Receives the events of the long-lived control connection: each new channel gets its own
 * instance, while the connection flags and the listener are static and read by other classes.
 * channelActive publishes the context to ClientDataProcess, marks the connection as up and tells
 * the listener; channelInactive and exceptionCaught clear that context and the flags and reset the
 * scan task's progress. channelRead copies every frame into a byte array and hands it to
 * ClientDataProcess, then watches for the first heartbeat reply on this connection to save the
 * version and choose the heartbeat timer.
 */
package com.dalmelia.apdemo.control;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.data.DataBuffer;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * TCP接受数据
 *
 */
public class MessageHandler extends ChannelHandlerAdapter {

    private SocketAddress address;
    private InetSocketAddress socket;
    /**
     * Set by channelActive and cleared on disconnect or error; MessageThread.isOpen reports it.
     */
    public static boolean isConnected = false;
    public static boolean isConnecting = false;
    /**
     * When false, channelInactive skips the listener callback; exceptionCaught never calls it.
     */
    public static boolean isReceive = false;//是否是自动回连
    //连接上后是否还未收到心跳应答
    private boolean isFirstConnect = false;

    /**
     * Static, so one listener serves every connection; setTCPConnectState replaces it rather than
     * adding another.
     */
    private static TCPConnectState connectState;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        LogMgr.e(">>>>ChannelHandler channelRead 收到数据");
        address = ctx.channel().remoteAddress();
        socket = (InetSocketAddress) address;
        ByteBuf result = null;
        try {
            result = (ByteBuf) msg;
            // Copies exactly the readable bytes of one decoded frame, so the array holds the whole
            // frame including its four-byte header.
            byte[] data = new byte[result.readableBytes()];
            result.readBytes(data);
            // Data is processed before the heartbeat check, so every frame reaches
            // ClientDataProcess whether or not it is a heartbeat reply.
            ClientDataProcess.getDataProcess().messageData(data);
            connetSuccess(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Releases the frame buffer once its bytes are copied; only the copy in data is passed
            // on.
            ReferenceCountUtil.release(msg);
            result.clear();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        isConnected = false;
        isConnecting = false;
        isConnecting = false;
        LogMgr.e(">>>>ChannelHandler channelInactive 网络被动断开");
        address = ctx.channel().remoteAddress();
        socket = (InetSocketAddress) address;
        ctx.channel().close();
        // Clears the context stored by channelActive so ClientDataProcess no longer holds this
        // closed connection.
        ClientDataProcess.getDataProcess().setCtx01(null);
        DataBuffer.showtext = "中断了";
        // showtext0 grows by one character per event, 1 on connect and 0 on disconnect or error,
        // e.g. "1010" after two sessions.
        DataBuffer.showtext0 += "0";
        LogMgr.e("端口号 " + socket.getPort() + " 中断连接了");
        // 在中断连接时将后台的连接状态和连接跳转复位
        ScanQRAsyncTask.getAsyncTask().setProgrammeRun(-1);
        LogMgr.e("中断连接了:" + TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());
        // The listener hears of a passive disconnect only when isReceive is set.
        if (connectState != null && isReceive) {
            connectState.channelInactiveTCP(socket.getPort());
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Resets the same state as channelInactive but never notifies the listener.
        super.exceptionCaught(ctx, cause);
        isConnected = false;
        isConnecting = false;
        isConnecting = false;
        LogMgr.e(">>>>ChannelHandler exceptionCaught 网络异常");
        cause.printStackTrace();
        address = ctx.channel().remoteAddress();
        socket = (InetSocketAddress) address;
        ctx.channel().close();
        ClientDataProcess.getDataProcess().setCtx01(null);
        DataBuffer.showtext = "异常了";
        DataBuffer.showtext0 += "0";
        LogMgr.e("端口号 " + socket.getPort() + " 连接异常");
        // 在中断连接时将后台的连接状态和连接跳转复位
        ScanQRAsyncTask.getAsyncTask().setProgrammeRun(-1);
        LogMgr.e("连接异常了:" + TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());

    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        LogMgr.e(">>>>ChannelHandler channelActive 建立网络连接");
        isConnected = true;
        isConnecting = false;
        isConnecting = false;
        // Per instance, so each new connection waits for its own first heartbeat reply.
        isFirstConnect = true;//连接上后第一次需要设置心跳
        address = ctx.channel().remoteAddress();
        socket = (InetSocketAddress) address;
        // Publishes this context so ClientDataProcess has the live connection; it is cleared again
        // on disconnect or error.
        ClientDataProcess.getDataProcess().setCtx01(ctx);
        DataBuffer.showtext = "连接了";
        DataBuffer.showtext0 += "1";
        LogMgr.d("端口号 " + socket.getPort() + " 连接上了");
        LogMgr.d("channelActive connectState:" + connectState);
        // IS_RECONNECT goes true on every connect and is set false by MessageThread.closeChannel.
        GlobalConfig.IS_RECONNECT = true;
        if (connectState != null) {
            connectState.channelActiveTCP(socket.getPort());
        }
    }

    public static void setTCPConnectState(TCPConnectState connect) {
        connectState = connect;
    }

    //TCP连接状态回调
    public interface TCPConnectState {
        /**
         * TCP连接成功回调
         * @param port
         */
        void channelActiveTCP(int port);

        /**
         * TCP中断回调
         * @param port
         */
        void channelInactiveTCP(int port);
    }

    //连接成功后第一次收到心跳应答时保存版本并设置心跳计时
    private void connetSuccess(byte[] data) {
        // Acts once per connection: after the first heartbeat reply isFirstConnect stays false
        // until a new channelActive.
        if (isFirstConnect) {
            if (data != null) {
                if (isHeartBearResp(data)) {
                    isFirstConnect = false;
                    DalmeliaService.service.saveBrainVersion(GlobalConfig.BRAIN_VERSION);
                    // A true result starts the periodic timer; false closes any running timer.
                    if (ClientDataProcess.getDataProcess().getBrainVersion()) {//新版本开启定时器
                        ClientDataProcess.getDataProcess().startTimer();
                    } else {
                        LogMgr.e("老版本心跳不计时");
                        //老版本心跳设置后，清除定时器
                        ClientDataProcess.getDataProcess().closeTimer();
                    }
                }
            }
        }
    }

    //判断是否是心跳应答命令
    private boolean isHeartBearResp(byte[] datas) {
        // Needs at least seven bytes; a shorter frame throws here and channelRead's catch absorbs
        // it. Matches five fixed byte pairs at offsets 5 and 6, each with 0xa0 first.
        if ((datas[5] == (byte) 0xa0 && datas[6] == (byte) 0x04) ||
                (datas[5] == (byte) 0xa0 && datas[6] == (byte) 0x06) ||
                (datas[5] == (byte) 0xa0 && datas[6] == (byte) 0x12)||
                (datas[5] == (byte) 0xa0 && datas[6] == (byte) 0x22)||
                (datas[5] == (byte) 0xa0 && datas[6] == (byte) 0x52)){
            return true;
        }
        return false;
    }

}
