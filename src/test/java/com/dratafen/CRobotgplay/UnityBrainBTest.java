package com.dratafen.CRobotgplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.learn.loginmodule.service.UploadRobotInfoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Random;

import standin.RobotStandIn;

/** Unity's calls against a brain-B robot (type C): TCP heartbeat on 10086, files over TCP 8890, data over UDP 9999. */
@RunWith(RobolectricTestRunner.class)
public class UnityBrainBTest extends UnityRobotSession {

    @Override
    RobotStandIn.Options robotOptions() {
        // The versions and serial number set here are the exact values the first test asserts, so
        // changing one means changing both.
        return new RobotStandIn.Options().type(1).brainVersion(100).stm32Version("4.8.1.20").serialNumber("SNB0001");
    }

    @Test
    public void savedRobotReconnectsReportsItselfAndDisconnects() throws Exception {
        connectSavedRobot(1);
        expectUnity("Platform2Unity_OnGetBrainVersion 100", 1000);
        expectUnity("Platform2Unity_OnGetIp " + ROBOT_IP, 1000);
        expectUnity("Platform2Unity_OnGetProgrammeRunState 0", 1000);
        robot.setProgramRun(1);
        expectUnity("Platform2Unity_OnGetProgrammeRunState 1", 5000);
        assertEquals(100, unity.Unity2Platform_GetBrainVersion());
        assertEquals("4.8.1.20", unity.Unity2Platform_GetSTM32Version());
        // The serial number reaches the connector asynchronously, so the test waits for it before
        // asserting.
        waitUntil(() -> "SNB0001".equals(DalmeliaConnector.getConnector().getRobotSN()), 5000);
        assertEquals("SNB0001", DalmeliaConnector.getConnector().getRobotSN());
        assertEquals("1.0", unity.Unity2Platform_GetPackVersionNum());
        assertTrue(unity.Unity2Platform_UploadRobotInfo(1));
        Intent upload;
        // Other services may have been started during connect, so the queue is drained until the
        // upload service's intent turns up; if the queue runs dry first, the null intent fails the
        // test.
        do {
            upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!UploadRobotInfoService.class.getName().equals(upload.getComponent().getClassName()));
        assertEquals("0X01", upload.getStringExtra("robot"));
        assertEquals("SNB0001", upload.getStringExtra("sn"));

        // another app type: the link is closed and made again, the new type going out in the confirm frame
        final String connect = "Platform2Unity_OnConnectResultCB Connect";
        final String disconnect = "Platform2Unity_OnConnectResultCB Disconnect";
        // With two listeners, Connect goes from 2 to 4 after the switch and Disconnect rises to 2,
        // then reaches 4 after `DisConnect`.
        final int once = count(printed(), connect); // Unity's listeners, one per Init so far
        unity.Unity2Platform_SwitchAppType(2);
        expectRobot("confirm app type 2", 10000);
        assertTrue(waitUntil(() -> count(printed(), connect) == 2 * once, 5000));
        assertEquals(once, count(printed(), disconnect));

        unity.Unity2Platform_DisConnect();
        assertTrue(waitUntil(() -> count(printed(), disconnect) == 2 * once, 5000));
    }

    @Test
    public void dataReachesTheRobotAndItsAnswersReachUnity() throws Exception {
        connectSavedRobot(1);
        byte[] frame = DataProcess.buildProtocol((byte) 1, (byte) 0x30, (byte) 0x01, new byte[]{5, 6, 7});
        unity.Unity2Platform_SendData(frame);
        expectUnity("Platform2Unity_OnReveiveDataSuccessIn9999 " + b64(frame), 5000);
        byte[] screen = DataProcess.buildProtocol((byte) 1, (byte) 0x30, (byte) 0x02, new byte[]{8});
        unity.Unity2Platform_SendData8686(screen);
        expectUnity("Platform2Unity_OnReceiveScreenDataSuccess8686 " + b64(screen), 5000);
        robot.pushTcp(0xA3, 0x01, new byte[]{1, 2});
        expectUnity("Platform2Unity_OnReveiveDataSuccessIn9999 qlUACgGjAQ", 5000);

        // A datagram whose head is only half right is no frame: the same packet-index byte twice is not a repeat.
        byte[] notFrame = new byte[60];
        // Only byte 0 and byte 10 are set; every other byte stays zero.
        notFrame[0] = (byte) 0xAA;
        notFrame[10] = 7;
        unity.Unity2Platform_SendData(notFrame);
        unity.Unity2Platform_SendData(notFrame);
        // The earlier frame echo was printed once per listener, which makes it the baseline.
        final int once = count(printed(), b64(frame)); // Unity's listeners, one per Init so far
        // 60 bytes encode to 80 Base64 characters; matching only the first 60 keeps the count
        // independent of how the echoed text ends.
        final String echo = "Platform2Unity_OnReveiveDataSuccessIn9999 " + b64(notFrame).substring(0, 60);
        waitUntil(() -> count(printed(), echo) >= 2 * once, 5000);
        idle(200);
        // Idling after the wait makes an extra echo show up, so both a dropped duplicate and an
        // added one fail the test.
        assertEquals(2 * once, count(printed(), echo));

        unity.Unity2Platform_CloseAllSocket();
        idle(200);
        // Binding throws if the port is still held, which fails the test.
        new DatagramSocket(new InetSocketAddress("127.0.0.1", 9999)).close(); // the app no longer holds UDP 9999
    }

    @Test
    public void connectorSendsUdpDataAsGiven() throws Exception {
        connectSavedRobot(1);
        byte[] frame = DataProcess.buildProtocol((byte) 1, (byte) 0x30, (byte) 0x03, new byte[]{9, 9});
        // The 4 spare bytes lie past the length argument, so an echo equal to `frame` shows they
        // were not sent.
        byte[] buffer = new byte[frame.length + 4];
        System.arraycopy(frame, 0, buffer, 0, frame.length);
        DalmeliaConnector.getConnector().sendUdpMessage(ROBOT_IP, 9999, 9999, buffer, frame.length, 2000, 1);
        expectUnity("Platform2Unity_OnReveiveDataSuccessIn9999 " + b64(frame), 5000);
    }

    @Test
    public void fileOfWholeChunksReachesTheRobotAndMissingFileFails() throws Exception {
        connectSavedRobot(1);
        File file = new File(main.get().getFilesDir(), "program.bin");
        byte[] bytes = new byte[2048];
        // A seeded generator keeps the file content the same on every run.
        new Random(1).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        unity.Unity2Platform_SendBrainBData(3, 0, file.getPath());
        // The `;1` suffix marks success, and the progress line that follows reports completion as
        // 1.0.
        expectUnity("Platform2Unity_OnDownLoadFileResult " + file.getPath() + ";1", 15000);
        expectUnity("Platform2Unity_OnDownloadFileProgress " + file.getPath() + ";1.0", 1000);
        // The robot's stored copy must match the written bytes exactly.
        assertArrayEquals(bytes, robot.waitForFile("program.bin", 1000));

        String missing = new File(main.get().getFilesDir(), "missing.bin").getPath();
        unity.Unity2Platform_SendBrainBData(3, 0, missing);
        // A path with no file behind it reports `;0`.
        expectUnity("Platform2Unity_OnDownLoadFileResult " + missing + ";0", 10000);
    }

    /**
     * Each search restarts one character after the last hit, so overlapping matches count: "aa" in
     * "aaa" gives 2.
     */
    static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    /**
     * Standard padded Base64, the same form the Unity callback lines carry.
     */
    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }
}
