package com.dalmelia.apdemo.updateAndSyncFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The F-series check downloads newer F1 firmware (saved as .pnx) and getFUpdatePath gives it for an older robot. */
@RunWith(RobolectricTestRunner.class)
public class FUpdateTest extends UpdateCase {

    @Test
    public void newerF1FirmwareIsDownloadedAndGivenForAnOlderRobot() throws Exception {
        byte[] firmware = put(serverData, "stm/F1/01.02.03/DrataFen_F1_V01.02.03_2026_12_16.bin", 20000);
        startApp();
        idle(1100); // the check lets one call a second through
        if (!printed().contains("firmware F1 00.00.00 -> 01.02.03")) { // the library's first init checked already
            ScanQRAsyncTask.getAsyncTask().getVersionUpdator().checkF12Update(main.get());
        }
        File pnx = new File(PathUtils.F_UPGRADE + "F1/DrataFen_F1_V01.02.03_2026_12_16.pnx");
        waitUntil(() -> pnx.length() == firmware.length, 10000);
        assertArrayEquals(firmware, Files.readAllBytes(pnx.toPath()));

        DalmeliaConnector connector = DalmeliaConnector.getConnector();
        assertEquals(pnx.getAbsolutePath(), connector.getFUpdatePath(RobotEnum.F1.getValue(), "01.02.02"));
        assertNull(connector.getFUpdatePath(RobotEnum.F1.getValue(), "1.2.3"));
    }
}
