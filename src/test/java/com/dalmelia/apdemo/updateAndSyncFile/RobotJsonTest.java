/*
 * Serves version-7 JSON for c0 in English and in Chinese, and connects a robot whose firmware is
 * new enough that no sync is queued. It asks the connector for the JSON path through a callback
 * that writes either the path or the failure message into a one-element array, which the test
 * polls. The qualifiers are then switched to zh-rCN and ACTION_LOCALE_CHANGED is broadcast, and
 * the test waits for the cn file to appear with the Chinese content.
 */
package com.dalmelia.apdemo.updateAndSyncFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain.GetJsonFileInterface;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.RobotStandIn;

/** The robot's JSON alone, through the library's getRobotJsonPath, and again when the system language changes. */
@RunWith(RobolectricTestRunner.class)
public class RobotJsonTest extends UpdateCase {

    @Test
    public void jsonOfTheRobotIsFetchedAndFetchedAgainOnALanguageChange() throws Exception {
        put(serverData, "sync/c0/en/7/c0_en_7.json", "{\"lang\":\"en\"}".getBytes(StandardCharsets.UTF_8));
        put(serverData, "sync/c0/cn/7/c0_cn_7.json", "{\"lang\":\"cn\"}".getBytes(StandardCharsets.UTF_8));
        startApp();
        // firmware new enough to take files over UDP: no server sync is queued on connecting
        connectRobot(new RobotStandIn.Options().type(8).stm32Version("4.8.1.20").jsonVersion(7), 8);

        // A one-element array, because the anonymous callback can only capture effectively final
        // locals; it stays null until either callback runs.
        final String[] result = new String[1];
        DalmeliaConnector.getConnector().getRobotJsonPath(new GetJsonFileInterface() {
            @Override
            public void onSuccess(String saveFilePath) {
                result[0] = saveFilePath;
            }

            @Override
            public void onFailure(String message) {
                // The "failed: " prefix makes the path assertion below fail with the server's
                // message shown in it.
                result[0] = "failed: " + message;
            }
        });
        // The wait's result is not asserted; on a timeout result[0] stays null and the
        // assertEquals fails instead.
        waitUntil(() -> result[0] != null, 10000);
        assertEquals(PathUtils.FILE_SYNC + "c0_en_7/c0_en_7.json", result[0]);
        assertEquals("{\"lang\":\"en\"}", text(new File(result[0])));

        // The configuration is switched before the broadcast, so anything the app reads on
        // receiving it already sees zh-CN.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        File cn = new File(PathUtils.FILE_SYNC + "c0_cn_7/c0_cn_7.json");
        assertTrue(waitUntil(cn::exists, 10000));
        assertEquals("{\"lang\":\"cn\"}", text(cn));
    }

    /**
     * Reads the whole file and decodes it as UTF-8.
     */
    private static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
