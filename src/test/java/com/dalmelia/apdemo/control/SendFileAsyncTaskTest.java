/*
 * Checks that SendFileAsyncTask sends a file header again when it gets no reply. A Netty
 * EmbeddedChannel serves as the link: ClientDataProcess gets the channel's first handler context,
 * so frames the task writes queue up as outbound ByteBufs the test can read. Nothing is ever
 * written back, so the header frame goes unanswered, and the test waits for the same bytes to be
 * written a second time.
 */
package com.dalmelia.apdemo.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

/** The TCP file send to brain D (port 10086 link) when the robot does not answer in time. */
@RunWith(RobolectricTestRunner.class)
public class SendFileAsyncTaskTest {

    /** A robot keeps a chunk once per packet index, so a frame sent again must be the same frame. */
    @Test
    public void unansweredFrameIsSentAgainWithItsPacketIndex() throws Exception {
        // The task takes its context from ScanQRAsyncTask, so the application is set there before
        // any send.
        ScanQRAsyncTask.getAsyncTask().mContext = RuntimeEnvironment.getApplication();
        EmbeddedChannel link = new EmbeddedChannel(new ChannelHandlerAdapter());
        ClientDataProcess.getDataProcess().setCtx01(link.pipeline().firstContext());
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "f.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1500]);
        }

        SendFileAsyncTask.getAsyncTask().init();
        SendFileAsyncTask.getAsyncTask().sendFile2C0(3, 0, file.getPath(), "f.bin", false, null);
        byte[] header = frame(link.readOutbound());
        assertNotNull(header);
        // Byte 6 is cmd2 in the frame layout DataProcessTest checks.
        assertEquals(1, header[6]); // 0x01/0x01 file header, no answer comes

        byte[] again = null;
        // Polls every 50 ms for up to 14 s, idling the main looper each time so retries posted
        // there can run; readOutbound gives null while nothing new has been written.
        for (long end = System.currentTimeMillis() + 14000; again == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            again = frame(link.readOutbound());
        }
        assertArrayEquals(header, again);
    }

    /**
     * Copies the readable bytes out of a written ByteBuf; a null input passes through, so the loop
     * keeps waiting.
     */
    private static byte[] frame(Object sent) {
        if (sent == null) {
            return null;
        }
        ByteBuf buf = (ByteBuf) sent;
        byte[] b = new byte[buf.readableBytes()];
        buf.readBytes(b);
        return b;
    }
}
