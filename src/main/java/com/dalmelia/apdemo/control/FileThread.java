/*
 * Opens a TCP client connection to the given host on the fixed port 8890 and holds the calling
 * thread until that connection closes. Incoming bytes are split into length-prefixed frames and
 * passed to a FileHandler, and isOpen answers from that handler's static flag. The connected
 * channel is kept in a static field shared by every instance, so closeChannel from any thread ends
 * the blocking buildConnect call, which then shuts down its event loop group.
 */
package com.dalmelia.apdemo.control;

import com.dalmelia.apdemo.async.TCPAsyncTask;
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
 * 文件传输
 *
 */
public class FileThread {


    /**
     * 协议端口
     */
    private static final int PORT = 8890;
    /**
     * 服务器地址
     */
    private String host;
    /**
     * Shared by all instances; set only after a successful connect and cleared by closeChannel.
     */
    private static SocketChannel socketChannel;


    public FileThread(String host) {
        this.host = host;
    }


    public void buildConnect() {
        LogMgr.d(">>>> FileThread buildConnect");
        // Each call creates its own event loop group and shuts it down in finally, so repeated
        // calls do not share threads.
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        bootstrap.group(workerGroup);
        bootstrap.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel socketChannel) throws Exception {
                // The two-byte big-endian length sits at offset 2 and counts the bytes after the
                // four-byte header, and the header is kept; e.g. a length of 10 gives a 14-byte
                // frame, and frames over 1 MiB are rejected.
                socketChannel.pipeline().addFirst("framedecoder",
                        new LengthFieldBasedFrameDecoder(1024 * 1024, 2, 2, 0, 0));
                socketChannel.pipeline().addLast(new FileHandler());
            }
        });
        try {
            // sync rethrows a failed connect, so connection failures reach the catch block rather
            // than the else branch.
            ChannelFuture channelFuture = bootstrap.connect(new InetSocketAddress(host, PORT)).sync();
            if (channelFuture.isSuccess()) {
                socketChannel = (SocketChannel) channelFuture.channel();
                LogMgr.d("connect server  成功---------");
            } else {
                LogMgr.e("connect server  失败---------");
            }
            // Blocks until the channel closes, whether the peer closes it or closeChannel does.
            channelFuture.channel().closeFuture().sync();
        } catch (Exception e) {
            e.printStackTrace();
            LogMgr.e("无法连接:" + e);
            //文件通道无法连接
            TCPAsyncTask.getAsyncTask().close();
            // Notifies only when a listener has been registered on FileHandler.
            if (FileHandler.connectState != null) {
                FileHandler.connectState.channelInactiveTCP(PORT);
            }
        } finally {
            workerGroup.shutdownGracefully();
        }
    }

    public static synchronized void closeChannel() {
        if (socketChannel != null) {
            LogMgr.e("文件传输主动断开");
            socketChannel.close();
            socketChannel = null;
        }
    }

    /**
     * 判断SOCKET是否在连接中
     *
     * @return
     */
    public static boolean isOpen() {
        return FileHandler.isConnect;
    }

}
