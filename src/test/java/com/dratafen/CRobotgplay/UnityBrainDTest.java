package com.dratafen.CRobotgplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalmelia.apdemo.api.FileTransfor;
import com.dalmelia.apdemo.interfaced.RobotPlayerListener;
import com.dalmelia.stm32.api.UdpRobotLivePlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.zip.CRC32;

import standin.RobotStandIn;

/**
 * Unity's calls, and the library's own file calls, against a brain-D robot (type C0): UDP heartbeat to 7777, files
 * over UDP 9999 or TCP 10086.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBrainDTest extends UnityRobotSession {

    @Override
    RobotStandIn.Options robotOptions() {
        // Type 8 matches connectSavedRobot(8) in each test. The version string comes back padded
        // at the first test's second assertion, and language 2 is read back by the third.
        return new RobotStandIn.Options().type(8).stm32Version("4.8.1.20").language(2);
    }

    private int heartbeats() {
        // Counts the robot's heartbeat log lines so far; the count only grows, so two readings
        // show whether any heartbeat arrived between them.
        return UnityBrainBTest.count(robot.lines().toString(), "heartbeat (brain D)");
    }

    @Test
    public void heartbeatCarriesStateFlagAndPausesOnRequest() throws Exception {
        connectSavedRobot(8);
        expectUnity("Platform2Unity_OnGetIp " + ROBOT_IP, 1000);
        assertEquals("04.08.01.20", unity.Unity2Platform_GetSTM32Version());
        assertEquals(2, unity.Unity2Platform_GetBrainDLanguage());

        unity.Unity2Platform_SetOpsFlag();
        expectRobot("ops 1)", 5000);

        unity.Unity2Platform_CloseHeartBeat();
        idle(2500); // heartbeats already queued still go out
        // Snapshot taken once the 2.5 s drain is over; the next 2.5 s of idling must not raise it.
        int paused = heartbeats();
        idle(2500);
        assertEquals("no heartbeat while paused", paused, heartbeats());
        unity.Unity2Platform_OpenHeartBeat();
        // Reopening must bring a heartbeat beyond the paused count within 5 s.
        assertTrue(waitUntil(() -> heartbeats() > paused, 5000));

        unity.Unity2Platform_DisConnect();
        expectRobot("close (brain D)", 5000);
        expectUnity("Platform2Unity_OnConnectResultCB Disconnect", 5000);
    }

    @Test
    public void fileGoesOverUdpToNewerFirmware() throws Exception {
        connectSavedRobot(8);
        File file = file("udp.bin", 2500);
        // The 3 and 0 reappear in the robot's header as "type 3 form 0", as the TCP test shows.
        unity.Unity2Platform_SendBrainDData(3, 0, file.getPath());
        expectUnity("Platform2Unity_OnDownLoadFileResult " + file.getPath() + ";1", 15000);
        assertArrayEquals(bytes(file), robot.waitForFile("udp.bin", 1000));
        // Only 100 ms, since the route line is logged before the whole file has arrived.
        expectRobot("via udp 9999", 100);

        // This path is never written, so the result ends in ;0 rather than ;1.
        String missing = new File(file.getParent(), "missing.bin").getPath();
        unity.Unity2Platform_SendBrainDData(3, 0, missing);
        expectUnity("Platform2Unity_OnDownLoadFileResult " + missing + ";0", 5000);
    }

    @Test
    public void fileGoesOverTcpToOlderFirmware() throws Exception {
        robot.setStm32Version("4.8.1.18");
        connectSavedRobot(8);
        File file = file("tcp.bin", 2500);
        unity.Unity2Platform_SendBrainDData(3, 0, file.getPath());
        expectUnity("Platform2Unity_OnDownLoadFileResult " + file.getPath() + ";1", 15000);
        assertArrayEquals(bytes(file), robot.waitForFile("tcp.bin", 1000));
        expectRobot("via tcp 10086", 100);
        // The header line holds name, type, form, byte length and the CRC in crc's eight-digit
        // lowercase hex.
        expectRobot("\"tcp.bin\" type 3 form 0 length 2500 crc32 " + crc(file), 100);

        String missing = new File(file.getParent(), "missing.bin").getPath();
        unity.Unity2Platform_SendBrainDData(3, 0, missing);
        expectUnity("Platform2Unity_OnDownLoadFileResult " + missing + ";0", 5000);
    }

    /** Headers carry each file's length and CRC; the batch checks each file once and sends those the robot lacks. */
    @Test
    public void livePlayAndBatchSendCarryLengthAndCrc() throws Exception {
        connectSavedRobot(8);
        File live = file("live.wav", 4000);
        // The cast picks the play overload taking a RobotPlayerListener; no listener is given.
        UdpRobotLivePlayer.getInstance().play(live.getPath(), (RobotPlayerListener) null);
        // Live play sends type 4 form 13, where the batch below sends type 0 form 17.
        expectRobot("file header \"live.wav\" type 4 form 13 length 4000 crc32 " + crc(live), 5000);
        assertArrayEquals(bytes(live), robot.waitForFile("live.wav", 10000));

        // file() does not create folders, so the batch folder must exist before a.bin and b.bin
        // are written.
        new File(main.get().getFilesDir(), "batch").mkdir();
        File a = file("batch/a.bin", 3000);
        File b = file("batch/b.bin", 1000);
        // A one-element array lets the anonymous listener set a flag that the lambda on waitUntil
        // can read, since captured locals must be effectively final.
        boolean[] done = new boolean[1];
        FileTransfor.getInstance().sendFiles(a.getParent(), new FileTransfor.SendBatchFilesListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int all_files, int file_index, float percent) {
            }

            @Override
            public void onSuccess() {
                // Only success is recorded; a failure leaves done false and the wait below times
                // out after 20 s.
                done[0] = true;
            }

            @Override
            public void onFailed(String file_path, int errCode, String msg) {
            }
        });
        assertTrue(waitUntil(() -> done[0], 20000));
        assertArrayEquals(bytes(b), robot.waitForFile("b.bin", 5000));
        // a.bin is checked first, reported missing, and then sent over UDP 9999 with the same
        // length and CRC.
        expectRobot("file check \"a.bin\" type 0 form 17 length 3000 crc32 " + crc(a) + " (don't have it)", 100);
        expectRobot("udp 9999 file header \"a.bin\" type 0 form 17 length 3000 crc32 " + crc(a), 100);
        idle(8000); // an answered check is not sent again
        // Two checks in all, one per file, even after 8 idle seconds.
        assertEquals(2, UnityBrainBTest.count(robot.lines().toString(), "file check"));
    }

    private File file(String name, int size) throws Exception {
        File file = new File(main.get().getFilesDir(), name);
        byte[] b = new byte[size];
        // Seeding with the size makes the content depend on size alone: udp.bin and tcp.bin, both
        // 2500 bytes, hold the same bytes.
        new Random(size).nextBytes(b);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b);
        }
        return file;
    }

    private static String crc(File f) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(bytes(f));
        // The %08x format pads to eight digits: a CRC value of 0x1a2b prints as 00001a2b.
        return String.format("%08x", crc.getValue());
    }

    private static byte[] bytes(File f) throws Exception {
        return java.nio.file.Files.readAllBytes(f.toPath());
    }
}
