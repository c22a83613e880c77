// Plain stand-in for the robot (a device that can't be had here). It listens on a loopback address of its own
// (default 127.0.0.2): UDP 7777 and 9999, TCP 10086 and 8890, TCP 12554 (the camera's RTSP port: it accepts and
// keeps the connection), and UDP 7001, where it answers an ESP-Touch provisioning request (format in EsptouchTask)
// with its BSSID and address. It reads the app's frames (the format of data/DataProcess, see RobotFrame) and answers them
// from what it received and its own state (robot type, brain version, STM32 version, serial number, program-run
// state, busy flag), always to the sender's address and port and only on loopback. It keeps each file it receives
// (in a folder and in memory) and prints one line per thing it receives: "robot: ...". JDK only.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class RobotStandIn {

    public static final String DEFAULT_ADDRESS = "127.0.0.2";
    public static final int UDP_BROADCAST_PORT = 7777;
    public static final int UDP_CONTROL_PORT = 9999;
    public static final int TCP_MESSAGE_PORT = 10086;
    public static final int TCP_FILE_PORT = 8890;
    public static final int RTSP_PORT = 12554;
    /** ESP-Touch device port (EsptouchTask.DEVICE_PORT). */
    public static final int ESPTOUCH_PORT = 7001;

    /** The robot's own state at start. */
    public static class Options {
        /** Robot type byte (a RobotEnum value): 1 = C (brain B), 8 = C0 (brain D), ... */
        public int robotType = 1;
        /** Brain version sent in brain-B heartbeats (bytes 1-2). */
        public int brainVersion = 100;
        /** STM32 version, four dot-separated numbers. */
        public String stm32Version = "4.8.1.20";
        public String serialNumber = "SN0000000001";
        /** Program-run state in brain-B heartbeats: 1 running, 0 not. */
        public int programRun = 0;
        /** True when another device holds the robot: discovery and reconnect say so. */
        public boolean busy = false;
        public int language = 0;
        /** Brain-D JSON file version, sent in brain-D heartbeats. */
        public int jsonVersion = 1;
        /** Free storage in MB, told in answer to a file header. */
        public int freeSpaceMB = 1024;
        /** Length the robot gives a media file it plays. */
        public int mediaDurationMs = 3000;
        /** The robot's Wi-Fi BSSID (MAC), told in the ESP-Touch answer; made from the address when null. */
        public String bssid;
        /** Folder for received files; a new temporary folder when null. */
        public File fileDir;

        public Options type(int t) { robotType = t; return this; }
        public Options brainVersion(int v) { brainVersion = v; return this; }
        public Options stm32Version(String v) { stm32Version = v; return this; }
        public Options serialNumber(String sn) { serialNumber = sn; return this; }
        public Options programRun(int r) { programRun = r; return this; }
        public Options busy(boolean b) { busy = b; return this; }
        public Options language(int l) { language = l; return this; }
        public Options jsonVersion(int v) { jsonVersion = v; return this; }
        public Options freeSpaceMB(int mb) { freeSpaceMB = mb; return this; }
        public Options mediaDurationMs(int ms) { mediaDurationMs = ms; return this; }
        public Options bssid(String mac) { bssid = mac; return this; }
        public Options fileDir(File dir) { fileDir = dir; return this; }
    }

    private final InetAddress address;
    private volatile int robotType;
    private volatile int brainVersion;
    private volatile String stm32Version;
    private volatile String serialNumber;
    private volatile int programRun;
    private volatile boolean busy;
    private volatile int language;
    private volatile int jsonVersion;
    private volatile int freeSpaceMB;
    private volatile int mediaDurationMs;
    private final File fileDir;
    private final byte[] bssid;
    private volatile String wifiSsid;
    private volatile String wifiPassword;

    private DatagramSocket udp7777;
    private DatagramSocket udp9999;
    private DatagramSocket udpEsptouch;
    private final List<ServerSocket> servers = new ArrayList<>();
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "robot-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "robot-stand-in-timer");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean running = true;
    private int packetIndex = 0;

    private final List<String> lines = new ArrayList<>();
    private final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    private Transfer udpTransfer;

    // media playback state
    private String mediaPath;
    private long mediaLeftMs;
    private long mediaStartedAt;
    private ScheduledFuture<?> mediaEnd;
    private InetSocketAddress mediaClient;

    private RobotStandIn(InetAddress address, Options o) throws IOException {
        this.address = address;
        robotType = o.robotType;
        brainVersion = o.brainVersion;
        stm32Version = o.stm32Version;
        serialNumber = o.serialNumber;
        programRun = o.programRun;
        busy = o.busy;
        language = o.language;
        jsonVersion = o.jsonVersion;
        freeSpaceMB = o.freeSpaceMB;
        mediaDurationMs = o.mediaDurationMs;
        fileDir = o.fileDir != null ? o.fileDir : Files.createTempDirectory("robot-files").toFile();
        fileDir.mkdirs();
        bssid = new byte[6];
        if (o.bssid != null) {
            String[] parts = o.bssid.split(":");
            for (int i = 0; i < 6; i++) {
                bssid[i] = (byte) Integer.parseInt(parts[i], 16);
            }
        } else {
            byte[] a = address.getAddress();
            bssid[0] = 0x02; // locally administered
            System.arraycopy(a, a.length - 4, bssid, 2, 4);
        }
    }

    /** Starts the robot on address (a loopback address, e.g. 127.0.0.2), with the given options or the defaults. */
    public static RobotStandIn start(String address, Options... options) throws IOException {
        InetAddress addr = InetAddress.getByName(address == null ? DEFAULT_ADDRESS : address);
        if (!addr.isLoopbackAddress()) {
            throw new IllegalArgumentException("the robot stand-in runs on a loopback address only: " + address);
        }
        RobotStandIn robot = new RobotStandIn(addr, options.length > 0 && options[0] != null ? options[0] : new Options());
        try {
            robot.open();
        } catch (IOException e) {
            robot.stop();
            throw e;
        }
        return robot;
    }

    private void open() throws IOException {
        udp7777 = udpSocket(UDP_BROADCAST_PORT);
        udp9999 = udpSocket(UDP_CONTROL_PORT);
        udpEsptouch = udpSocket(ESPTOUCH_PORT);
        serve(TCP_MESSAGE_PORT);
        serve(TCP_FILE_PORT);
        serve(RTSP_PORT);
        threads.execute(() -> udpLoop(udp7777, UDP_BROADCAST_PORT));
        threads.execute(() -> udpLoop(udp9999, UDP_CONTROL_PORT));
        threads.execute(() -> udpLoop(udpEsptouch, ESPTOUCH_PORT));
        System.out.println("robot: on " + address.getHostAddress() + " (UDP 7777 9999, TCP 10086 8890, RTSP 12554, ESP-Touch 7001), type "
                + robotType + ", files in " + fileDir);
    }

    public void stop() {
        running = false;
        if (udp7777 != null) udp7777.close();
        if (udp9999 != null) udp9999.close();
        if (udpEsptouch != null) udpEsptouch.close();
        for (ServerSocket s : servers) {
            try { s.close(); } catch (IOException ignored) { }
        }
        for (Conn c : conns) {
            c.close();
        }
        timers.shutdownNow();
        threads.shutdownNow();
    }

    // ---- state the tests and the console set -------------------------------------------------

    public String getAddress() { return address.getHostAddress(); }
    public void setRobotType(int t) { robotType = t; }
    public void setStm32Version(String v) { stm32Version = v; }
    public void setProgramRun(int r) { programRun = r; }
    public File getFileDir() { return fileDir; }

    /** Bytes of a received file, by the name the app sent (a bare file name also matches a path), or null. */
    public byte[] receivedFile(String name) {
        synchronized (files) {
            byte[] b = files.get(name);
            if (b != null) {
                return b;
            }
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                if (baseName(e.getKey()).equals(baseName(name))) {
                    return e.getValue();
                }
            }
            return null;
        }
    }

    /** Waits up to timeoutMs for a file of that name; returns its bytes or null. */
    public byte[] waitForFile(String name, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (this) {
            while (true) {
                byte[] b = receivedFile(name);
                long left = end - System.currentTimeMillis();
                if (b != null || left <= 0) {
                    return b;
                }
                wait(left);
            }
        }
    }

    /** Everything printed so far (without the "robot: " prefix). */
    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    /** Waits up to timeoutMs for a printed line that contains part; true when one came. */
    public synchronized boolean waitFor(String part, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        int seen = 0;
        while (true) {
            for (; seen < lines.size(); seen++) {
                if (lines.get(seen).contains(part)) {
                    return true;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
    }

    /** Sends a frame of the robot's own over every open TCP 10086 link (data the robot pushes). */
    public void pushTcp(int cmd1, int cmd2, byte[] payload) {
        byte[] f = frame(cmd1, cmd2, payload);
        for (Conn c : conns) {
            if (c.port == TCP_MESSAGE_PORT) {
                log("tcp 10086 push " + RobotFrame.hex(f, 24));
                c.send(f);
            }
        }
    }

    // ---- sockets --------------------------------------------------------------------------------

    private DatagramSocket udpSocket(int port) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(address, port));
        return s;
    }

    private void serve(final int port) throws IOException {
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(address, port));
        servers.add(ss);
        threads.execute(() -> {
            while (running) {
                try {
                    Socket s = ss.accept();
                    Conn c = new Conn(s, port);
                    conns.add(c);
                    threads.execute(() -> tcpLoop(c));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private synchronized void log(String s) {
        lines.add(s);
        System.out.println("robot: " + s);
        notifyAll();
    }

    private synchronized int nextIndex() {
        packetIndex = packetIndex % 255 + 1; // never 0 and never the same twice in a row
        return packetIndex;
    }

    private byte[] frame(int cmd1, int cmd2, byte[] payload) {
        return RobotFrame.build(robotType, cmd1, cmd2, nextIndex(), payload);
    }

    private void udpLoop(DatagramSocket sock, int port) {
        byte[] buf = new byte[65535];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(p);
            } catch (IOException e) {
                return;
            }
            try {
                onUdp(sock, port, Arrays.copyOf(p.getData(), p.getLength()), (InetSocketAddress) p.getSocketAddress());
            } catch (RuntimeException e) {
                log("udp " + port + " error " + e);
            }
        }
    }

    private void sendUdp(DatagramSocket sock, InetSocketAddress to, byte[] data) {
        if (!to.getAddress().isLoopbackAddress()) {
            log("not sent: " + to + " is not a loopback address");
            return;
        }
        try {
            sock.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            log("udp send to " + to + " failed: " + e);
        }
    }

    private void tcpLoop(Conn c) {
        String where = "tcp " + c.port;
        log(where + " connected from " + c.socket.getRemoteSocketAddress());
        try {
            DataInputStream in = new DataInputStream(c.socket.getInputStream());
            if (c.port == RTSP_PORT) {
                byte[] buf = new byte[4096];
                int n;
                // Each read here is only logged, and nothing is ever written back, so a client
                // that sends an RTSP request such as OPTIONS or DESCRIBE never gets an answer,
                // unlike a real RTSP server, which replies to every request.
                while ((n = in.read(buf)) > 0) {
                    log("rtsp 12554 got " + n + " bytes");
                }
            } else {
                while (running) {
                    byte[] f = readFrame(in);
                    RobotFrame fr = RobotFrame.parse(f);
                    try {
                        onTcp(c, fr);
                    } catch (RuntimeException e) {
                        log(where + " error " + e);
                    }
                }
            }
        } catch (EOFException e) {
            // closed by the app
        } catch (IOException e) {
            // closed
        } finally {
            conns.remove(c);
            c.close();
            if (running) {
                log(where + " closed");
            }
        }
    }

    /** Reads one whole frame; bytes before an 0xAA 0x55 head are skipped. */
    private static byte[] readFrame(DataInputStream in) throws IOException {
        int prev = -1;
        while (true) {
            int b = in.readUnsignedByte();
            if (prev == 0xAA && b == 0x55) {
                break;
            }
            prev = b;
        }
        int len = in.readUnsignedShort();
        byte[] f = new byte[len + 4];
        f[0] = (byte) 0xAA;
        f[1] = 0x55;
        f[2] = (byte) (len >> 8);
        f[3] = (byte) len;
        in.readFully(f, 4, len);
        return f;
    }

    // ---- what the robot answers ------------------------------------------------------------------

    private int[] stm32() {
        int[] v = new int[4];
        String[] parts = stm32Version.split("\\.");
        for (int i = 0; i < 4 && i < parts.length; i++) {
            v[i] = Integer.parseInt(parts[i].trim());
        }
        return v;
    }

    /** Brain-B heartbeat answer: run state, brain version (big-endian), STM32 version, motor protection (off). */
    private byte[] heartbeatB() {
        int[] v = stm32();
        return new byte[]{(byte) programRun, (byte) (brainVersion >> 8), (byte) brainVersion,
                (byte) v[0], (byte) v[1], (byte) v[2], (byte) v[3], 0};
    }

    /**
     * Brain-D heartbeat answer, laid out as the app reads it: STM32 version in 0-3 (the app also reads its run
     * state from byte 0), language, motor protection (off), JSON version (big-endian).
     */
    private byte[] heartbeatD() {
        int[] v = stm32();
        return new byte[]{(byte) v[0], (byte) v[1], (byte) v[2], (byte) v[3], (byte) language, 0,
                (byte) (jsonVersion >> 8), (byte) jsonVersion};
    }

    private static boolean isBrainDHeartbeat(int cmd2) {
        return cmd2 == 0x07 || cmd2 == 0x12 || cmd2 == 0x22 || cmd2 == 0x52;
    }

    private static int brainDHeartbeatAnswer(int cmd2) {
        return cmd2 == 0x07 ? 0x06 : cmd2;
    }

    private void onUdp(DatagramSocket sock, int port, byte[] data, InetSocketAddress from) {
        String where = "udp " + port;
        if (port == ESPTOUCH_PORT) {
            onEsptouch(sock, data, from);
            return;
        }
        RobotFrame f = RobotFrame.parse(data);
        if (f == null) {
            log(where + " raw data " + data.length + " bytes from " + from + ": " + RobotFrame.hex(data, 32) + " -> echoed");
            sendUdp(sock, from, data);
            return;
        }
        byte[] p = f.payload;
        if (port == UDP_BROADCAST_PORT) {
            if (f.is(0x00, 0x01) || f.is(0x00, 0x00)) {
                log(where + " wifi login " + f.cmd() + " \"" + text(p) + "\" from " + from);
                int[] v = stm32();
                sendUdp(sock, from, frame(0xA0, 0x00, new byte[]{(byte) v[0], (byte) v[1], (byte) v[2], (byte) v[3], (byte) (busy ? 0 : 1)}));
            } else if (f.is(0x00, 0x03)) {
                log(where + " reconnect (brain B) from " + from);
                sendUdp(sock, from, frame(0xA0, 0x04, new byte[]{(byte) (busy ? 0 : 1)}));
            } else if (f.cmd1 == 0x00 && (f.cmd2 == 0x05 || f.cmd2 == 0x10 || f.cmd2 == 0x20 || f.cmd2 == 0x50)) {
                log(where + " discovery/reconnect (brain D) " + f.cmd() + " phone " + ip(p) + " from " + from);
                int[] v = stm32();
                sendUdp(sock, from, frame(0xA0, f.cmd2, new byte[]{(byte) v[0], (byte) v[1], (byte) v[2], (byte) v[3], (byte) (busy ? 1 : 0)}));
            } else if (f.cmd1 == 0x00 && isBrainDHeartbeat(f.cmd2)) {
                log(where + " heartbeat (brain D) " + f.cmd() + heartbeatTail(p));
                sendUdp(sock, from, frame(0xA0, brainDHeartbeatAnswer(f.cmd2), heartbeatD()));
            } else {
                log(where + " frame " + f.cmd() + " " + RobotFrame.hex(p, 24) + " (no answer)");
            }
            return;
        }
        // UDP 9999: control, serial number, media, camera, file transfer, raw data
        if (f.is(0x11, 0x0F)) {
            log(where + " serial number request");
            byte[] sn = serialNumber.getBytes(StandardCharsets.UTF_8);
            byte[] out = new byte[sn.length + 1];
            out[0] = (byte) sn.length;
            System.arraycopy(sn, 0, out, 1, sn.length);
            sendUdp(sock, from, frame(0xF0, 0x09, out));
        } else if (f.is(0x00, 0x40)) {
            log(where + " close (brain D) phone " + ip(p));
        } else if (f.is(0x20, 0x05)) {
            int what = p.length > 0 ? p[0] : -1;
            log(where + " camera " + (what == 1 ? "on" : what == 0 ? "off" : what == 2 ? "photo" : what == 3 ? "photo title reply" : "" + what)
                    + " from " + from);
            sendUdp(sock, from, data); // the command comes back as its acknowledgement
        } else if (f.cmd1 == 0x22) {
            onMedia(sock, from, f);
        } else if (f.is(0x01, 0x01)) {
            udpTransfer = Transfer.header(p, "udp 9999", false);
            log(where + " file header " + udpTransfer.describe());
            sendUdp(sock, from, frame(0xA0, 0x01, null));
        } else if (f.is(0x01, 0x03)) {
            Transfer t = udpTransfer;
            if (t == null) {
                log(where + " file chunk without header");
                return;
            }
            boolean again = t.add(f);
            log(where + " file chunk " + p.length + " bytes" + (again ? " (again)" : "") + ", " + t.data.size() + " so far");
            // Answer: status, bytes received so far and the CRC32 of all of them, for the app to compare.
            byte[] ack = new byte[10];
            System.arraycopy(RobotFrame.be32(t.data.size()), 0, ack, 2, 4);
            System.arraycopy(RobotFrame.be32(t.crc()), 0, ack, 6, 4);
            sendUdp(sock, from, frame(0xA0, 0x04, ack));
        } else if (f.is(0x01, 0x04)) {
            log(where + " file end");
            if (udpTransfer != null) {
                keep(udpTransfer);
                udpTransfer = null;
            }
        } else if (f.is(0x11, 0x13)) {
            log(where + " live stop");
            if (udpTransfer != null && udpTransfer.live) {
                keep(udpTransfer);
                udpTransfer = null;
            }
            keepLive();
        } else if (f.is(0x00, 0x54)) {
            // sets the robot's JSON (audio) version: big-endian in bytes 0-1, language in byte 2; answers status 1, set
            log(where + " json/audio version " + RobotFrame.hex(p, 8));
            if (p.length >= 2) {
                jsonVersion = ((p[0] & 0xff) << 8) | (p[1] & 0xff);
            }
            sendUdp(sock, from, frame(0xA0, 0x54, new byte[]{1}));
        } else {
            log(where + " data " + f.cmd() + " " + data.length + " bytes from " + from + ": " + RobotFrame.hex(data, 32) + " -> echoed");
            sendUdp(sock, from, data);
        }
    }

    /** ESP-Touch request: 'E' 'T', SSID length, password length, AP BSSID (6), SSID, password. */
    private void onEsptouch(DatagramSocket sock, byte[] d, InetSocketAddress from) {
        if (d.length < 10 || d[0] != 'E' || d[1] != 'T' || d.length < 10 + (d[2] & 0xff) + (d[3] & 0xff)) {
            log("udp 7001 not an ESP-Touch request, " + d.length + " bytes from " + from);
            return;
        }
        int n = d[2] & 0xff;
        int m = d[3] & 0xff;
        String ssid = new String(d, 10, n, StandardCharsets.UTF_8);
        String pwd = new String(d, 10 + n, m, StandardCharsets.UTF_8);
        boolean repeat = ssid.equals(wifiSsid) && pwd.equals(wifiPassword);
        wifiSsid = ssid;
        wifiPassword = pwd;
        if (!repeat) { // the phone repeats its request every 200 ms until answered
            log("udp 7001 esptouch ssid \"" + ssid + "\" password \"" + pwd + "\" ap " + mac(d, 4) + " from " + from);
        }
        byte[] out = new byte[10];
        System.arraycopy(bssid, 0, out, 0, 6);
        System.arraycopy(address.getAddress(), 0, out, 6, 4);
        sendUdp(sock, from, out);
    }

    private static String mac(byte[] b, int off) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(i > 0 ? ":" : "").append(String.format("%02x", b[off + i] & 0xff));
        }
        return sb.toString();
    }

    private void onMedia(DatagramSocket sock, InetSocketAddress from, RobotFrame f) {
        String where = "udp 9999 media ";
        synchronized (this) {
            mediaClient = from;
            switch (f.cmd2) {
                case 0x01: {
                    String path = f.payload.length > 6 ? new String(f.payload, 6, f.payload.length - 6, StandardCharsets.UTF_8) : "";
                    boolean have = receivedFile(path) != null;
                    log(where + "play type " + (f.payload.length > 1 ? f.payload[1] : -1) + " \"" + path + "\"" + (have ? "" : " (no such file)"));
                    if (!have) {
                        sendUdp(sock, from, frame(0xA6, 0x01, new byte[]{1}));
                        return;
                    }
                    cancelMediaEnd();
                    mediaPath = path;
                    mediaLeftMs = mediaDurationMs;
                    startMediaEnd(sock);
                    byte[] out = new byte[5];
                    System.arraycopy(RobotFrame.be32(mediaDurationMs), 0, out, 1, 4);
                    sendUdp(sock, from, frame(0xA6, 0x01, out));
                    return;
                }
                case 0x02:
                    log(where + "pause");
                    if (mediaEnd != null) {
                        mediaLeftMs -= System.currentTimeMillis() - mediaStartedAt;
                        cancelMediaEnd();
                    }
                    break;
                case 0x03:
                    log(where + "stop");
                    cancelMediaEnd();
                    mediaPath = null;
                    break;
                case 0x04:
                    log(where + "continue");
                    if (mediaPath != null && mediaEnd == null) {
                        startMediaEnd(sock);
                    }
                    break;
                default:
                    log(where + f.cmd() + " (no answer)");
                    return;
            }
            sendUdp(sock, from, frame(0xA6, f.cmd2, null));
        }
    }

    private void startMediaEnd(final DatagramSocket sock) {
        mediaStartedAt = System.currentTimeMillis();
        mediaEnd = timers.schedule(() -> {
            synchronized (RobotStandIn.this) {
                log("media end \"" + mediaPath + "\"");
                mediaPath = null;
                mediaEnd = null;
                sendUdp(sock, mediaClient, frame(0xA6, 0x05, null));
            }
        }, Math.max(0, mediaLeftMs), TimeUnit.MILLISECONDS);
    }

    private void cancelMediaEnd() {
        if (mediaEnd != null) {
            mediaEnd.cancel(false);
            mediaEnd = null;
        }
    }

    private void onTcp(Conn c, RobotFrame f) {
        String where = "tcp " + c.port;
        if (f == null) {
            log(where + " broken frame");
            return;
        }
        byte[] p = f.payload;
        if (f.is(0x00, 0x02)) {
            log(where + " confirm app type " + (p.length > 0 ? p[0] : -1) + " app version " + version(p, 1));
            c.send(frame(0xA0, 0x04, heartbeatB()));
        } else if (f.is(0x00, 0x04)) {
            log(where + " heartbeat" + heartbeatTail(p));
            c.send(frame(0xA0, 0x04, heartbeatB()));
        } else if (f.cmd1 == 0x00 && isBrainDHeartbeat(f.cmd2)) {
            log(where + " heartbeat (brain D) " + f.cmd() + heartbeatTail(p));
            c.send(frame(0xA0, brainDHeartbeatAnswer(f.cmd2), heartbeatD()));
        } else if (f.cmd1 == 0x01 && (f.cmd2 == 0x01 || f.cmd2 == 0x05 || f.cmd2 == 0x06)) {
            // 8890 (brain B) writes length and CRC little-endian; 10086 (brain D) big-endian.
            boolean live = c.port == TCP_MESSAGE_PORT && p.length >= 2 && p[0] == 4 && p[1] == 13;
            c.transfer = Transfer.header(p, where, c.port == TCP_FILE_PORT);
            c.transfer.live = live;
            log(where + (live ? " live stream header " : " file header ") + f.cmd() + " " + c.transfer.describe());
            c.send(frame(0xA0, 0x01, c.port == TCP_FILE_PORT ? RobotFrame.be32(freeSpaceMB) : null));
        } else if (f.is(0x01, 0x03)) {
            Transfer t = c.transfer;
            if (t == null) {
                log(where + " file chunk without header");
                return;
            }
            boolean again = t.add(f);
            log(where + " file chunk " + p.length + " bytes" + (again ? " (again)" : "") + ", " + t.data.size() + " so far");
            if (c.port == TCP_MESSAGE_PORT) {
                // brain D acknowledges each chunk; a live stream is acknowledged as played
                c.send(frame(0xA0, t.live ? 0x04 : 0x01, null));
            }
        } else if (f.is(0x01, 0x04)) {
            log(where + " file end");
            if (c.transfer != null) {
                keep(c.transfer);
                c.transfer = null;
            }
            c.send(frame(0xA0, 0x03, null));
        } else if (f.is(0x01, 0x08)) {
            Transfer t = Transfer.header(p, where, c.port == TCP_FILE_PORT);
            byte[] have = receivedFile(t.name);
            boolean same = have != null && (t.length < 0 || have.length == t.length);
            log(where + " file check " + t.describe() + (same ? " (have it)" : " (don't have it)"));
            c.send(frame(0xA0, 0x08, new byte[]{(byte) (same ? 1 : 0)}));
        } else if (f.is(0x01, 0x02)) {
            log(where + " file cancel");
            c.transfer = null;
            c.send(frame(0xA0, 0x06, null));
        } else if (f.is(0x01, 0x07)) {
            log(where + " file pause");
            c.send(frame(0xA0, 0x05, null));
        } else {
            log(where + " frame " + f.cmd() + " " + RobotFrame.hex(p, 24) + " (no answer)");
        }
    }

    private void keepLive() {
        for (Conn c : conns) {
            if (c.transfer != null && c.transfer.live) {
                keep(c.transfer);
                c.transfer = null;
            }
        }
    }

    /** Stores a finished transfer under its name, in memory and in the folder, and prints it. */
    private void keep(Transfer t) {
        byte[] b = t.data.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(b, 0, b.length);
        String name = t.name.isEmpty() ? "unnamed" : t.name;
        File out = new File(fileDir, name.replaceAll("^[/\\\\]+", "").replace("..", "_"));
        try {
            out.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                os.write(b);
            }
        } catch (IOException e) {
            log("could not write " + out + ": " + e);
        }
        String check = t.length >= 0 && t.length != b.length ? " (header said " + t.length + ")" : "";
        synchronized (this) { // a waiter sees the file and its line together
            files.put(name, b);
            log("file \"" + name + "\" " + b.length + " bytes crc32 " + String.format("%08x", crc.getValue()) + check + " via " + t.channel);
        }
    }

    private static String heartbeatTail(byte[] p) {
        if (p.length >= 13) {
            return " (ip suffix " + (p[10] & 0xff) + ", index " + (p[11] & 0xff) + ", ops " + (p[12] & 0xff) + ")";
        }
        return "";
    }

    private static String version(byte[] p, int off) {
        if (p.length < off + 4) {
            return "?";
        }
        return (p[off] & 0xff) + "." + (p[off + 1] & 0xff) + "." + (p[off + 2] & 0xff) + "." + (p[off + 3] & 0xff);
    }

    private static String ip(byte[] p) {
        return version(p, 0);
    }

    private static String text(byte[] p) {
        int n = 0;
        while (n < p.length && p[n] != (byte) 0xFF) {
            n++;
        }
        return new String(p, 0, n, StandardCharsets.UTF_8);
    }

    private static String baseName(String name) {
        int i = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return i >= 0 ? name.substring(i + 1) : name;
    }

    /** One TCP link from the app. */
    private static final class Conn {
        final Socket socket;
        final int port;
        Transfer transfer;
        private OutputStream out;

        Conn(Socket socket, int port) throws IOException {
            this.socket = socket;
            this.port = port;
            this.out = socket.getOutputStream();
        }

        synchronized void send(byte[] f) {
            try {
                out.write(f);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A file being received: the header's name, length and CRC (-1 when the header carries none). */
    private static final class Transfer {
        String name;
        long length = -1;
        long crc = -1;
        int type;
        int form;
        boolean live;
        String channel;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private final CRC32 running = new CRC32();
        private int lastIndex = -1;
        private int lastSize = -1;

        /** Header payload: type, form, length (4), CRC (4), name. */
        static Transfer header(byte[] p, String channel, boolean littleEndian) {
            Transfer t = new Transfer();
            t.channel = channel;
            t.type = p.length > 0 ? p[0] : -1;
            t.form = p.length > 1 ? p[1] : -1;
            if (p.length >= 10) {
                long len = (littleEndian ? RobotFrame.le32(p, 2) : RobotFrame.be32(p, 2)) & 0xffffffffL;
                long crc = (littleEndian ? RobotFrame.le32(p, 6) : RobotFrame.be32(p, 6)) & 0xffffffffL;
                t.length = len == 0 ? -1 : len;
                t.crc = crc == 0 ? -1 : crc;
                t.name = new String(p, 10, p.length - 10, StandardCharsets.UTF_8);
            } else {
                t.name = "";
            }
            return t;
        }

        /** Adds a chunk; a chunk sent again (same packet index and size) is not added twice. */
        boolean add(RobotFrame f) {
            if (f.index == lastIndex && f.payload.length == lastSize) {
                return true;
            }
            lastIndex = f.index;
            lastSize = f.payload.length;
            data.write(f.payload, 0, f.payload.length);
            running.update(f.payload, 0, f.payload.length);
            return false;
        }

        long crc() {
            return running.getValue();
        }

        String describe() {
            return "\"" + name + "\" type " + type + " form " + form + (length >= 0 ? " length " + length : "")
                    + (crc >= 0 ? String.format(" crc32 %08x", crc) : "");
        }
    }

    /**
     * Starts the robot with options given as text, e.g. {"--robot-type=8", "--robot-sn=SN1"} (the start console's
     * form) or {"--type", "8"}: see {@link #parseOptions}.
     */
    public static RobotStandIn start(String address, String[] args) throws IOException {
        return start(address, parseOptions(args));
    }

    /**
     * Options as text; "--robot-" may stand for "--", and a value may follow "=" or come as the next argument:
     * --type N, --brain-version N, --stm32 a.b.c.d, --sn SN, --run 0|1, --busy, --language N, --json-version N,
     * --free-space MB, --media-duration MS, --bssid aa:bb:cc:dd:ee:ff, --dir folder.
     */
    public static Options parseOptions(String[] args) {
        Options o = new Options();
        for (int i = 0; i < args.length; i++) {
            String a = args[i].startsWith("--robot-") ? "--" + args[i].substring(8) : args[i];
            String v = null;
            int eq = a.indexOf('=');
            if (eq > 0) {
                v = a.substring(eq + 1);
                a = a.substring(0, eq);
            }
            if (v == null && !a.equals("--busy")) {
                if (i + 1 >= args.length) {
                    throw new IllegalArgumentException("option " + a + " needs a value");
                }
                v = args[++i];
            }
            switch (a) {
                case "--type": o.type(Integer.parseInt(v)); break;
                case "--brain-version": o.brainVersion(Integer.parseInt(v)); break;
                case "--stm32": o.stm32Version(v); break;
                case "--sn": o.serialNumber(v); break;
                case "--run": o.programRun(Integer.parseInt(v)); break;
                case "--busy": o.busy(v == null || Boolean.parseBoolean(v)); break;
                case "--language": o.language(Integer.parseInt(v)); break;
                case "--json-version": o.jsonVersion(Integer.parseInt(v)); break;
                case "--free-space": o.freeSpaceMB(Integer.parseInt(v)); break;
                case "--media-duration": o.mediaDurationMs(Integer.parseInt(v)); break;
                case "--bssid": o.bssid(v); break;
                case "--dir": o.fileDir(new File(v)); break;
                default: throw new IllegalArgumentException("unknown robot option " + args[i]);
            }
        }
        return o;
    }

    /**
     * Runs the robot alone until the process ends: {@code java standin.RobotStandIn [address] [options]}, the
     * options of {@link #parseOptions}.
     */
    public static void main(String[] args) throws Exception {
        String addr = DEFAULT_ADDRESS;
        List<String> opts = new ArrayList<>(Arrays.asList(args));
        if (!opts.isEmpty() && !opts.get(0).startsWith("--")) {
            addr = opts.remove(0);
        }
        final RobotStandIn robot = start(addr, parseOptions(opts.toArray(new String[0])));
        Runtime.getRuntime().addShutdownHook(new Thread(robot::stop));
        Thread.currentThread().join();
    }
}
