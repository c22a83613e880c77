/*
 * Opens the long-lived control connection to the given host on port 10086 and blocks the calling
 * thread for as long as that connection stays open. A global cancel flag can stop the attempt
 * before any socket is made, and MessageHandler.isConnecting marks the attempt as in progress. The
 * live channel is kept in a static field so the static close methods can end it from any thread,
 * which lets buildConnect return and shut down its event loop. A failed connect started by the
 * user sends a failure broadcast, reports to the scan task and closes the UDP sockets.
 */
package com.dalmelia.apdemo.control;

import android.os.Bundle;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.net.InetSocketAddress;

/**
 * 长连接
 *
 */
public class MessageThread {

    /** 服务器地址 */
    private String host;

    /** 协议端口 */
    private static final int PORT = 10086;
    /**
     * Static and shared across instances; set on a successful connect and nulled by each close
     * method.
     */
    private static SocketChannel socketChannel;
    /**
     * 当前连接是否是手动连接，若是，则进行失败后的display
     */
    public static boolean isScanConnectByUser = false;

    public MessageThread(String host) {
        this.host = host;
    }

    public void buildConnect() {
        LogMgr.e("开始连接");
        LogMgr.d(">>>>ChannelHandler >>>> IS_CANCEL_CONNECT : "+GlobalConfig.IS_CANCEL_CONNECT);
        // Checked once before connecting; setting it later does not stop a connect already in
        // progress.
        if (GlobalConfig.IS_CANCEL_CONNECT) {
            LogMgr.d(">>>> 终止连接");
            return;
        }
        // Raised before the connect so other code sees an attempt underway; MessageHandler clears
        // it on activation and the catch below clears it on failure.
        MessageHandler.isConnecting = true;
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.channel(NioSocketChannel.class);
        // Keepalive is off and Nagle is disabled, so small writes go out at once.
        bootstrap.option(ChannelOption.SO_KEEPALIVE, false);
        //关闭Nagle算法，提高网络响应速率
        bootstrap.option(ChannelOption.TCP_NODELAY, true);
        bootstrap.group(workerGroup);
        // The connect call below passes its own address, and that one is used.
        bootstrap.remoteAddress(host,PORT);
        LogMgr.d(">>>>ChannelHandler buildConnect host = " + host +":"+PORT);
        bootstrap.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel socketChannel) throws Exception {
                // Same framing as the file channel: a two-byte length at offset 2 that counts the
                // bytes past the four-byte header, with a 1 MiB maximum.
                socketChannel.pipeline().addFirst("framedecoder",
                        new LengthFieldBasedFrameDecoder(1024 * 1024, 2, 2, 00, 0));
                socketChannel.pipeline().addLast(new MessageHandler());
            }
        });

        try {
            // sync rethrows on failure, so an unreachable host lands in the catch.
            ChannelFuture channelFuture = bootstrap.connect(new InetSocketAddress(host, PORT)).sync();
            if (channelFuture.isSuccess()) {
                socketChannel = (SocketChannel) channelFuture.channel();
                LogMgr.d("connect server  成功---------");
            } else {
                LogMgr.e("connect server  失败---------");
            }
            // Blocks until the channel closes; any of the close methods below ends this wait.
            channelFuture.channel().closeFuture().sync();
        } catch (Exception e) {
            LogMgr.e(">>>> buildConnect 无法连接:"+ e);
            LogMgr.e(">>>> buildConnect isScanConnectByUser:"+ isScanConnectByUser);
            MessageHandler.isConnecting = false;
            // Only user-started connects get the dialog, the failure callback with code 1 and the
            // UDP shutdown.
            if (isScanConnectByUser) {
                showConnFailedDialog();
                LogMgr.d(">>>> QRCallBack buildConnect:onFailure ");
                ScanQRAsyncTask.getAsyncTask().onFailure(1, "无法连接");
                UDPAsyncTask.getAsyncTask().closeAllSocket();
            }
        } finally {
            workerGroup.shutdownGracefully();
        }
    }


    /**
     * 显示连接失败弹框
     */
    private void showConnFailedDialog() {
        // Turns off scan auto-reconnect, then broadcasts the failure with the host IP under
        // BUNDLE_KEY_ROBOT_IP.
        ScanQRAsyncTask.getAsyncTask().setAutoReconnect(false);
        Bundle data = new Bundle();
        data.putString(ActivityConfigs.BUNDLE_KEY_ROBOT_IP, host);
        ActivityUtils.sendBroadCast(ScanQRAsyncTask.getAsyncTask().mContext, ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED, data);
    }

    public static synchronized void closeChannel() {
        try {
            if (socketChannel != null && socketChannel.isOpen()) {
                LogMgr.e(">>>>ChannelHandler closeChannel start");
                // Resets the heartbeat request count to 8 and disables IS_RECONNECT before
                // closing; the other close methods leave both untouched.
                GlobalConfig.BRAIND_HEARDBEAT_REQEST_TIMES = 8;
                GlobalConfig.IS_RECONNECT = false;
                // Closing completes closeFuture, so a blocked buildConnect returns and shuts down
                // its event loop group.
                socketChannel.close();
                socketChannel = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 用于关闭套接字测试
     */
    public static synchronized void closeChannel4Test() {
        // Same close as closeChannel, but without resetting the heartbeat count or IS_RECONNECT.
        try {
            if (socketChannel != null && socketChannel.isOpen()) {
                LogMgr.e("主动断开");
                socketChannel.close();
                socketChannel = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于关闭套接字断线重连
     */
    public static synchronized void closeChannelAndReconnect() {
        // Also leaves GlobalConfig unchanged, so IS_RECONNECT keeps the true value set by
        // channelActive.
        try {
            if (socketChannel != null && socketChannel.isOpen()) {
                LogMgr.e("主动断开");
                socketChannel.close();
                socketChannel = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断SOCKET是否在连接中
     *
     * @return
     */
    public static synchronized boolean isOpen() {
        // Reports the handler's flag, not the channel field, so it turns false only when the
        // disconnect or error event arrives.
        return MessageHandler.isConnected;
    }


}
