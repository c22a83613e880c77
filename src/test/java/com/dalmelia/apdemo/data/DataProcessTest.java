package com.dalmelia.apdemo.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalmelia.apdemo.util.GlobalConfig;

import org.junit.Test;

/**
 * The robot frame as DataProcess builds it and reads it back: AA 55, big-endian length of what
 * follows it, device type, cmd1, cmd2, reserved bytes, packet index, payload, byte-sum checksum.
 */
public class DataProcessTest {

    @Test
    public void buildsFrameWithHeaderLengthCommandIndexAndChecksum() {
        GlobalConfig.DATA_PACKAGE_INDEX = 254;
        byte[] frame = DataProcess.buildProtocol((byte) 8, (byte) 0x11, (byte) 0x0F, new byte[]{1, 2, 3});

        assertEquals(15, frame.length);
        assertEquals((byte) 0xAA, frame[0]);
        assertEquals((byte) 0x55, frame[1]);
        assertEquals(0, frame[2]);
        assertEquals(11, frame[3]);                 // length counts everything after the length field
        assertEquals(8, frame[4]);                  // device type
        assertEquals(0x11, frame[5]);               // cmd1
        assertEquals(0x0F, frame[6]);               // cmd2
        assertEquals(0, frame[8]);                  // set only for cmd 0/0
        assertEquals((byte) 254, frame[10]);        // packet index
        assertArrayEquals(new byte[]{1, 2, 3}, new byte[]{frame[11], frame[12], frame[13]});
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        assertEquals((byte) sum, frame[14]);

        // the index wraps after 254; cmd 0/0 marks byte 8; no payload gives the 12-byte frame
        byte[] next = DataProcess.buildProtocol((byte) 1, (byte) 0, (byte) 0, null);
        assertEquals(12, next.length);
        assertEquals(8, next[3]);
        assertEquals(1, next[8]);
        assertEquals(0, next[10]);
    }

    @Test
    public void readsReplyBackAndRejectsShortOrBrokenOnes() {
        byte[] reply = DataProcess.buildProtocol((byte) 12, (byte) 0xA0, (byte) 0x04, new byte[]{1, 0, 40, 9});
        // a reply read into a larger buffer
        byte[] buffer = new byte[64];
        System.arraycopy(reply, 0, buffer, 0, reply.length);
        assertArrayEquals(reply, DataProcess.dataVerify(buffer, reply.length));
        assertArrayEquals(new byte[]{1, 0, 40, 9}, DataProcess.getData(reply));

        // cut short: fewer bytes than its length field says
        byte[] cut = java.util.Arrays.copyOf(reply, reply.length - 2);
        assertNull(DataProcess.dataVerify(cut, cut.length));
        assertNull(DataProcess.getData(cut));
        // wrong header
        byte[] broken = reply.clone();
        broken[1] = 0x56;
        assertNull(DataProcess.dataVerify(broken, broken.length));
    }
}
