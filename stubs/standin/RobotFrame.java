// Part of the plain stand-in for the robot (a device that can't be had here): the robot's side of the frame
// format the app builds in data/DataProcess (0xAA 0x55, big-endian length of everything after it, device type,
// cmd1, cmd2, three reserved bytes, packet index, payload, byte-sum checksum). JDK only.
package standin;

import java.util.Arrays;

final class RobotFrame {

    /** Smallest frame: 4 head bytes, 7 header bytes, 1 checksum byte. */
    static final int MIN_LENGTH = 12;

    final byte[] raw;
    final int dev;
    final int cmd1;
    final int cmd2;
    final int index;
    final byte[] payload;

    private RobotFrame(byte[] raw) {
        this.raw = raw;
        this.dev = raw[4] & 0xff;
        this.cmd1 = raw[5] & 0xff;
        this.cmd2 = raw[6] & 0xff;
        this.index = raw[10] & 0xff;
        int len = declaredLength(raw);
        this.payload = Arrays.copyOfRange(raw, 11, len + 4 - 1);
    }

    static int declaredLength(byte[] b) {
        return ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    /** The frame in b, trimmed to its declared length, or null when b is no whole frame. */
    static RobotFrame parse(byte[] b) {
        if (b == null || b.length < MIN_LENGTH || b[0] != (byte) 0xAA || b[1] != 0x55) {
            return null;
        }
        int total = declaredLength(b) + 4;
        if (total < MIN_LENGTH || total > b.length) {
            return null;
        }
        return new RobotFrame(Arrays.copyOf(b, total));
    }

    /** Builds a frame as the robot sends it; cmd 0/0 sets byte 8 as the app's builder does. */
    static byte[] build(int dev, int cmd1, int cmd2, int index, byte[] payload) {
        if (payload == null) {
            payload = new byte[0];
        }
        byte[] f = new byte[MIN_LENGTH + payload.length];
        f[0] = (byte) 0xAA;
        f[1] = 0x55;
        f[2] = (byte) ((f.length - 4) >> 8);
        f[3] = (byte) (f.length - 4);
        f[4] = (byte) dev;
        f[5] = (byte) cmd1;
        f[6] = (byte) cmd2;
        f[8] = (byte) (cmd1 == 0 && cmd2 == 0 ? 1 : 0);
        f[10] = (byte) index;
        System.arraycopy(payload, 0, f, 11, payload.length);
        byte sum = 0;
        for (int i = 0; i < f.length - 1; i++) {
            sum += f[i];
        }
        f[f.length - 1] = sum;
        return f;
    }

    boolean is(int c1, int c2) {
        return cmd1 == c1 && cmd2 == c2;
    }

    String cmd() {
        return String.format("0x%02X/0x%02X", cmd1, cmd2);
    }

    static int be32(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    static int le32(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
    }

    static byte[] be32(long v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static String hex(byte[] b, int max) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length && i < max; i++) {
            sb.append(String.format("%02X", b[i] & 0xff));
            if (i + 1 < b.length && i + 1 < max) {
                sb.append(' ');
            }
        }
        if (b.length > max) {
            sb.append(" …");
        }
        return sb.toString();
    }
}
