/*
 * Serves a version-2 APK and its update text from the server folder, starts the app and takes the
 * update dialog, then clicks update while a separate sync download runs alongside. A loop steps
 * the main looper one task at a time, keeping the last notification text it saw, until some
 * activity is started or 20 s pass. The test then checks that progress was shown as "Downloading
 * N%", that notifications were cleared, that the dialog is finishing, and that the installer
 * intent points through the file provider at the cached APK, which holds the served bytes.
 */
package com.dalmelia.apdemo.updateAndSyncFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.updateAndSyncFile.utils.DownLoadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Unity's Init checks the update server; the user takes the newer app, it downloads and the installer opens. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest extends UpdateCase {

    @Test
    public void initOffersNewerAppDownloadsItWithProgressAndOpensTheInstaller() throws Exception {
        // put seeds Random with the path's hash, so the 200000 bytes are the same on every run;
        // apk keeps them for the final byte comparison.
        byte[] apk = put(serverData, "app/com.dratafen.CRobotgplay/2/CRobotgplay-2.apk", 200000);
        put(serverData, "app/com.dratafen.CRobotgplay/2/update_detail.txt", "Faster robot links".getBytes(StandardCharsets.UTF_8));
        startApp();

        ActivityController<FragmentDialogActivity> dialog = awaitDialog(10000);
        assertEquals("Faster robot links", ((TextView) view(dialog.get(), "tv_content")).getText().toString());
        // Served under the sync path so the concurrent download has a real file to fetch.
        put(serverData, "sync/m0/en/2/dance.mp3", 100000);
        // a robot file downloading at the same time, as the sync page does: its events are not the APK's
        DownLoadUtils.statrLoad("http://admin.vendor.example:81/sync/m0/en/2/dance.mp3", tmp.newFolder("audio").getPath(), null);
        view(dialog.get(), "tv_update_show").performClick();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String progressText = null;
        Intent install = null;
        long end = System.currentTimeMillis() + 20000;
        // Ends at the first activity started after the click or after 20000 ms; on a timeout
        // install stays null, which the assertNotNull below reports.
        while (install == null && System.currentTimeMillis() < end) {
            // When the looper is idle, the loop sleeps 5 ms so the download threads can post more
            // work instead of being spun against.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask(); // one download event at a time, so the progress notification is seen
            }
            // Only the last notification's text is kept; once the notification is cancelled the
            // list is empty and the earlier text remains, so the regex checks a text seen during
            // the download.
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                progressText = n.extras.getString(Notification.EXTRA_TEXT);
            }
            install = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no installer was opened", install);
        assertTrue(String.valueOf(progressText), progressText != null && progressText.matches("Downloading \\d+%"));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(dialog.get().isFinishing());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The authority is the app package plus ".fileprovider", and the path is cache/ plus the
        // file name, matching the file read from getCacheDir below.
        assertEquals("content://com.dratafen.CRobotgplay.fileprovider/cache/CRobotgplay-2.apk", install.getData().toString());
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), "CRobotgplay-2.apk").toPath()));
    }
}
