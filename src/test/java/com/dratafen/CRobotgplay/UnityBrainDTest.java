package com.dratafen.CRobotgplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import standin.RobotStandIn;

/** Unity's calls against a brain-D robot (type C0): UDP heartbeat to 7777, files over UDP 9999 or TCP 10086. */
@RunWith(RobolectricTestRunner.class)
public class UnityBrainDTest extends UnityRobotSession {

    @Override
    RobotStandIn.Options robotOptions() {
        return new RobotStandIn.Options().type(8).stm32Version("4.8.1.20").language(2);
    }

    private int heartbeats() {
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
        int paused = heartbeats();
        idle(2500);
        assertEquals("no heartbeat while paused", paused, heartbeats());
        unity.Unity2Platform_OpenHeartBeat();
        assertTrue(waitUntil(() -> heartbeats() > paused, 5000));

        unity.Unity2Platform_DisConnect();
        expectRobot("close (brain D)", 5000);
        expectUnity("Platform2Unity_OnConnectResultCB Disconnect", 5000);
    }

    @Test
    public void fileGoesOverUdpToNewerFirmware() throws Exception {
        connectSavedRobot(8);
        File file = file("udp.bin", 2500);
        unity.Unity2Platform_SendBrainDData(3, 0, file.getPath());
        expectUnity("Platform2Unity_OnDownLoadFileResult " + file.getPath() + ";1", 15000);
        assertArrayEquals(bytes(file), robot.waitForFile("udp.bin", 1000));
        expectRobot("via udp 9999", 100);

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

        String missing = new File(file.getParent(), "missing.bin").getPath();
        unity.Unity2Platform_SendBrainDData(3, 0, missing);
        expectUnity("Platform2Unity_OnDownLoadFileResult " + missing + ";0", 5000);
    }

    private File file(String name, int size) throws Exception {
        File file = new File(main.get().getFilesDir(), name);
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b);
        }
        return file;
    }

    private static byte[] bytes(File f) throws Exception {
        return java.nio.file.Files.readAllBytes(f.toPath());
    }
}
