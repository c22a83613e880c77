/*
 * Netty handler for the file channel. On activation it publishes its context as
 * ClientDataProcess's ctx02, sets isConnect and starts SendFileAsyncTask.sendFileMessage. Each
 * inbound buffer is copied into a byte array and passed to ClientDataProcess.fileData. On
 * inactivity or an exception it closes the channel, clears ctx02 and reports the remote port to
 * the static TCPConnectState listener. showtext0 gains "1" for each connect and "0" for each drop
 * or error.
 */
package com.dalmelia.apdemo.control;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.data.DataBuffer;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class FileHandler extends ChannelHandlerAdapter {


    private InetSocketAddress socket;
    private SocketAddress address;
    /**
     * volatile so that a write made on the Netty event-loop thread is visible to other threads
     * that read the flag.
     */
    public static volatile boolean isConnect = false;
    /**
     * Static, so one listener is shared by every handler instance; while it is null, no state
     * callbacks are made.
     */
    public static TCPConnectState connectState;

    /**
     * Copies the readable bytes into a new array so the data outlives the buffer. The finally
     * block releases msg even when processing throws, because this handler consumes the message
     * and does not pass it on.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        address = ctx.channel().remoteAddress();
        socket = (InetSocketAddress) address;
        ByteBuf buf = null;
        try {
            buf = (ByteBuf) msg;
            byte[] infoBuf = new byte[buf.readableBytes()];
            buf.readBytes(infoBuf);
            ClientDataProcess.getDataProcess().fileData(infoBuf);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (buf != null) {
                buf.clear();
            }
            ReferenceCountUtil.release(msg);
        }
    }

    /**
     * Clears ctx02 so senders stop using this context; the port reported is the remote port of the
     * channel.
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        LogMgr.e("channelInactive");

        isConnect = false;
        address = ctx.channel().remoteAddress();
        socket = (InetSocketAddress) address;
        ctx.channel().close();
        ClientDataProcess.getDataProcess().setCtx02(null);
        DataBuffer.showtext = "中断了";
        DataBuffer.showtext0 = DataBuffer.showtext0 + "0";
        LogMgr.e("端口号 " + socket.getPort() + " 中断连接了");
        if (connectState != null) {
            connectState.channelInactiveTCP(socket.getPort());
        }
    }

    /**
     * Same cleanup as channelInactive; in addition, when APP_TYPE is 8 it also closes the TCP
     * task.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        super.exceptionCaught(ctx, cause);
        LogMgr.e("exceptionCaught:" + cause.getMessage());
        isConnect = false;
        cause.printStackTrace();
        address = ctx.channel().remoteAddress();
        socket = (InetSocketAddress) address;
        ctx.channel().close();
        ClientDataProcess.getDataProcess().setCtx02(null);
        DataBuffer.showtext = "异常了";
        DataBuffer.showtext0 = DataBuffer.showtext0 + "0";
        LogMgr.e("端口号 " + socket.getPort() + " 连接异常");
        if (connectState != null) {
            connectState.exceptionCaughtTCP(socket.getPort());
        }
        if (GlobalConfig.APP_TYPE == 8) {
            TCPAsyncTask.getAsyncTask().close();
        }
    }

    /**
     * ctx02 is stored before sendFileMessage is called, so the context is already in place when
     * that call runs.
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        LogMgr.d("channelActive");
        isConnect = true;
        address = ctx.channel().remoteAddress();
        socket = (InetSocketAddress) address;
        ClientDataProcess.getDataProcess().setCtx02(ctx);
        DataBuffer.showtext = "连接了";
        DataBuffer.showtext0 = DataBuffer.showtext0 + "1";
        LogMgr.d("端口号 " + socket.getPort() + " 连接上了");
        SendFileAsyncTask.getAsyncTask().sendFileMessage();
        if (connectState != null) {
            connectState.channelActiveTCP(socket.getPort());
        }
    }


    public static void setTCPConnectState(TCPConnectState mTCPConnectState) {
        connectState = mTCPConnectState;
    }

    //暴露出去接口
    public interface TCPConnectState {
        /**
         * Every caller in FileHandler passes the remote port here, despite the parameter name.
         */
        void channelInactiveTCP(int type);

        void exceptionCaughtTCP(int type);

        void channelActiveTCP(int type);
    }


}
