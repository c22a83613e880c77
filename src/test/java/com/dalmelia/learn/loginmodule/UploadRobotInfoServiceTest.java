/*
 * Checks that LoginUtils.uploadRobotInfo, run through UploadRobotInfoService, writes to the local
 * dalmeliaRobot table only while a token is stored. It also checks that repeated uploads of the
 * same robot leave a single row. The service is run by hand from the intent the caller started.
 */
package com.dalmelia.learn.loginmodule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalmelia.learn.loginmodule.service.UploadRobotInfoService;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.LoginUtils;
import com.dalmelia.learn.loginmodule.utils.MySqliteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Robot info of the logged-in user is recorded once per robot. */
@RunWith(RobolectricTestRunner.class)
public class UploadRobotInfoServiceTest {

    /**
     * Counts the rows for the serial this test uploads. The type "5" passed to the upload is
     * looked up here as "0X05".
     */
    private static int rows(Activity context) {
        SQLiteDatabase db = new MySqliteUtils(context).getReadableDatabase();
        Cursor c = db.rawQuery("select * from dalmeliaRobot where robotType = ? and snCode = ?", new String[]{"0X05", "SN-77"});
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    private static void upload(Activity caller) {
        LoginUtils.uploadRobotInfo(caller, "5", "SN-77");
        Intent started = shadowOf(caller).getNextStartedService();
        // Robolectric only records the start, so the service is built and its startCommand called
        // here to run the work.
        Robolectric.buildService(UploadRobotInfoService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void robotIsRecordedOnceForTheLoggedInUserOnly() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        UserData.setUserDataDir(caller.getFilesDir().getAbsolutePath());
        // With an empty token the user counts as logged out, and the upload adds no row.
        UserData.setLoginData(caller, "1001", "13600000001", "");
        upload(caller);
        assertEquals(0, rows(caller));

        UserData.setLoginData(caller, "1001", "13600000001", "token-1");
        upload(caller);
        // Uploading the same robot a second time must not add a row.
        upload(caller);
        assertEquals(1, rows(caller));
    }
}
