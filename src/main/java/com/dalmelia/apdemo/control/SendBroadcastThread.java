package com.dalmelia.apdemo.control;

import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * All UDP of the library. A frame goes out from the socket bound to the local receive port (so
 * the robot answers to that port), to the given address or GlobalConfig.BROADCAST_IP as the
 * caller passes it:
 * - sendOnce: sent once; no datagram on the port within the timeout → UDPAsyncTask.notifyOnFailure;
 * - receiveMore: sent once, every answer is taken, no timeout report;
 * - sendMore: sent again every RESEND_INTERVAL ms until a datagram comes in on the port or the
 *   timeout has passed (UDPAsyncTask drops repeated answers by their packet index).
 * Each socket stays open and hands every datagram, with the local port it came in on, to
 * UDPAsyncTask.notifyOnSuccess, which passes it to the listeners callers registered there.
 * Sockets are bound with SO_REUSEADDR so another socket on this machine may share the port.
 */
public class SendBroadcastThread {
    public static final String TIMEOUT_MSG = "链接超时";
    private static final int RESEND_INTERVAL = 500;
    private static final int MAX_DATAGRAM = 65507;

    private static SendBroadcastThread broadcastThread;

    private final Map<Integer, PortSocket> sockets = new HashMap<>();
    private final List<ScheduledFuture<?>> pending = new ArrayList<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SendBroadcastThread");
            t.setDaemon(true);
            return t;
        }
    });

    public static synchronized SendBroadcastThread getBroadcastThread() {
        if (broadcastThread == null) {
            broadcastThread = new SendBroadcastThread();
        }
        return broadcastThread;
    }

    private SendBroadcastThread() {
    }

    /** Sends once; reports a failure when nothing comes in on receivePort within timeout ms (timeout > 0). */
    public void sendOnce(final String ip, final int sendPort, final int receivePort, final byte[] data, final int timeout) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final PortSocket socket = send(ip, sendPort, receivePort, data);
                if (socket == null || timeout <= 0) {
                    return;
                }
                final long sentAt = socket.lastSendTime;
                schedule(new Runnable() {
                    @Override
                    public void run() {
                        if (socket.lastReceiveTime < sentAt) {
                            LogMgr.e("UDP no answer on port " + receivePort + " from " + ip + ":" + sendPort);
                            UDPAsyncTask.getAsyncTask().notifyOnFailure(TIMEOUT_MSG);
                        }
                    }
                }, timeout);
            }
        });
    }

    /** Sends once and keeps taking every answer on receivePort. */
    public void receiveMore(final String ip, final int sendPort, final int receivePort, final byte[] data, int timeout) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                send(ip, sendPort, receivePort, data);
            }
        });
    }

    /** Sends, and again every RESEND_INTERVAL ms until something comes in on receivePort or timeout ms have passed. */
    public void sendMore(final String ip, final int sendPort, final int receivePort, final byte[] data, final int timeout) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final PortSocket socket = send(ip, sendPort, receivePort, data);
                if (socket == null) {
                    return;
                }
                final long firstSend = socket.lastSendTime;
                for (int delay = RESEND_INTERVAL; delay < timeout; delay += RESEND_INTERVAL) {
                    schedule(new Runnable() {
                        @Override
                        public void run() {
                            if (socket.lastReceiveTime < firstSend && !socket.socket.isClosed()) {
                                send(ip, sendPort, receivePort, data);
                            }
                        }
                    }, delay);
                }
            }
        });
    }

    private synchronized void schedule(Runnable task, long delayMs) {
        pending.add(executor.schedule(task, delayMs, TimeUnit.MILLISECONDS));
        // drop finished entries
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (pending.get(i).isDone()) {
                pending.remove(i);
            }
        }
    }

    private PortSocket send(String ip, int sendPort, int receivePort, byte[] data) {
        if (ip == null || ip.isEmpty() || data == null) {
            LogMgr.e("UDP send skipped: ip=" + ip + " data=" + Utils.bytesToString(data));
            return null;
        }
        try {
            PortSocket socket = openSocket(receivePort);
            InetAddress address = InetAddress.getByName(ip);
            socket.lastSendTime = System.nanoTime();
            socket.socket.send(new DatagramPacket(data, data.length, address, sendPort));
            LogMgr.d("UDP send " + receivePort + " -> " + ip + ":" + sendPort + " " + Utils.bytesToString(data, 20));
            return socket;
        } catch (IOException e) {
            LogMgr.e("UDP send to " + ip + ":" + sendPort + " failed: " + e);
            return null;
        }
    }

    /** The open socket of a local port; opened, bound with SO_REUSEADDR, and listened on at first use. */
    private synchronized PortSocket openSocket(int port) throws IOException {
        PortSocket socket = sockets.get(port);
        if (socket != null && !socket.socket.isClosed()) {
            return socket;
        }
        DatagramSocket ds = new DatagramSocket(null);
        ds.setReuseAddress(true);
        ds.setBroadcast(true);
        ds.bind(new InetSocketAddress(port));
        socket = new PortSocket(ds, port);
        sockets.put(port, socket);
        socket.start();
        return socket;
    }

    /** Stops pending timeouts and resends. */
    public synchronized void closeHandler() {
        for (ScheduledFuture<?> f : pending) {
            f.cancel(false);
        }
        pending.clear();
    }

    /** Closes the socket of a local port. */
    public synchronized void closeSocket(int port) {
        PortSocket socket = sockets.remove(port);
        if (socket != null) {
            socket.socket.close();
        }
    }

    public synchronized void closeAllSocket() {
        closeHandler();
        for (PortSocket socket : sockets.values()) {
            socket.socket.close();
        }
        sockets.clear();
    }

    /** One bound socket and the thread that receives on it. */
    private static class PortSocket extends Thread {
        final DatagramSocket socket;
        final int port;
        volatile long lastSendTime;
        volatile long lastReceiveTime = Long.MIN_VALUE;

        PortSocket(DatagramSocket socket, int port) {
            super("UDP-receive-" + port);
            setDaemon(true);
            this.socket = socket;
            this.port = port;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[MAX_DATAGRAM];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    if (!socket.isClosed()) {
                        LogMgr.e("UDP receive on " + port + " failed: " + e);
                    }
                    break;
                }
                lastReceiveTime = System.nanoTime();
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), packet.getOffset(), data, 0, data.length);
                LogMgr.d("UDP receive " + port + " <- " + packet.getAddress().getHostAddress() + " " + Utils.bytesToString(data, 20));
                try {
                    UDPAsyncTask.getAsyncTask().notifyOnSuccess(packet.getAddress(), port, data);
                } catch (RuntimeException e) {
                    LogMgr.e("UDP listener failed on " + port + ": " + e);
                }
            }
        }
    }
}
