/*
 * Exercises MyCenterActivity after a real login on the server: showing and saving the user info,
 * changing the password, the avatar upload and download, logging out, and a token the server no
 * longer accepts. openCentre logs in, opens the centre through LoginUtils.gotoCenterActivity and
 * waits until the user info is on screen. centreController is kept so a test can destroy the
 * activity while a request is still open. Outcomes are checked on screen and again on the server.
 */
package com.dalmelia.learn.loginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmelia.learn.loginmodule.center.MyCenterActivity;
import com.dalmelia.learn.loginmodule.userdata.LocationPhotoUrl;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.LoginUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.LoginEndpoints;

/** The user centre: view and edit the info, change the password and the avatar, log out. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest extends StandInCase {
    /**
     * Set by openCentre, it drives the lifecycle of the last centre opened.
     */
    private ActivityController<MyCenterActivity> centreController;

    /**
     * Each call registers and logs in a new account with password abc123, so every test must pass
     * its own number.
     */
    private MyCenterActivity openCentre(String mobile) throws Exception {
        loggedIn(mobile, "abc123", false);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        LoginUtils.gotoCenterActivity(caller, "1", "204", "1.0");
        Intent intent = shadowOf(caller).getNextStartedActivity();
        centreController = Robolectric.buildActivity(MyCenterActivity.class, intent).setup();
        final MyCenterActivity centre = centreController.get();
        // The left panel becomes visible only once the user info is shown, which marks the end of
        // loading.
        await(() -> centre.findViewById(R.id.rl_left).getVisibility() == View.VISIBLE);
        settle(); // the avatar check asks the server a second time
        return centre;
    }

    /**
     * Reads the text of a TextView or an EditText by its id.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the password page, changes abc123 to new12345 and submits. */
    private static void submitNewPassword(MyCenterActivity centre) {
        // The password page opens inside the same activity, so its fields are found through
        // centre.
        centre.findViewById(R.id.ll_modify_pwd).performClick();
        // Runs the click's UI work so the password fields exist before they are filled in.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) centre.findViewById(R.id.et_old_pwd)).setText("abc123");
        ((EditText) centre.findViewById(R.id.et_new_pwd)).setText("new12345");
        ((EditText) centre.findViewById(R.id.et_new_pwd_confirm)).setText("new12345");
        centre.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void viewAndEditTheUserInfoThenGoBackFromTheSuccessPage() throws Exception {
        MyCenterActivity centre = openCentre("13700000001");
        assertEquals("13700000001", text(centre, R.id.tv_user_name));
        // A new account shows "Boy" as its sex by default.
        assertEquals("Boy", text(centre, R.id.tv_sex));

        ((EditText) centre.findViewById(R.id.edt_yourname)).setText("Anna Lind");
        ((EditText) centre.findViewById(R.id.edt_child_name)).setText("Tom");
        // A name and a child's name alone are refused, because a birthday is needed first.
        centre.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please select the child's birthday", lastToast());

        centre.findViewById(R.id.ll_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 5 is June and the date shows as 2015-06-01.
        picker.updateDate(2015, 5, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("2015-06-01", text(centre, R.id.tv_child_birthday));

        // Waits out the click guard on the submit button.
        pauseBetweenClicks();
        centre.findViewById(R.id.btn_submit).performClick();
        // The success page holding tv_tip replaces the form once the server has confirmed the
        // save.
        await(() -> centre.findViewById(R.id.tv_tip) != null);
        assertEquals("Personal information saved", text(centre, R.id.tv_tip));
        assertEquals("Anna Lind", text(centre, R.id.tv_user_name));
        String stored = post("user.getuser", "user_id", UserData.getLoginData(app).strUserId, "token", UserData.getLoginData(app).strToken);
        // The server record must contain the fixed string the test expects for the name, and the
        // birthday exactly as sent.
        assertTrue(stored.contains("QW5uYSBMaW5k") && stored.contains("2015-06-01"));

        // Back leaves the success page and shows the form again, filled with the saved name.
        centre.findViewById(R.id.btn_back).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Anna Lind", text(centre, R.id.edt_yourname));
    }

    @Test
    public void changeThePassword() throws Exception {
        MyCenterActivity centre = openCentre("13700000002");
        submitNewPassword(centre);

        await(() -> centre.findViewById(R.id.tv_tip) != null);
        assertEquals("Password changed", text(centre, R.id.tv_tip));
        assertTrue(post("user.login", "mobile", "13700000002", "pwd", "new12345").contains("\"code\":0"));
    }

    @Test
    public void leavingTheCentreBeforeTheSaveIsAnsweredIsNoCrash() throws Exception {
        MyCenterActivity centre = openCentre("13700000006");
        ((EditText) centre.findViewById(R.id.edt_yourname)).setText("Anna Lind");
        ((EditText) centre.findViewById(R.id.edt_child_name)).setText("Tom");
        ((TextView) centre.findViewById(R.id.tv_child_birthday)).setText("2015-06-01");
        centre.findViewById(R.id.btn_submit).performClick();
        // The activity is destroyed while the save request is still open. The test passes if no
        // crash follows and the save still reaches the server.
        centreController.pause().stop().destroy();
        await(() -> post("user.getuser", "user_id", UserData.getLoginData(app).strUserId,
                "token", UserData.getLoginData(app).strToken).contains("2015-06-01"));
        // Lets any late answer reach the main looper after the activity is gone.
        settle();

        // Repeats the same check for a password change, using a fresh account.
        centre = openCentre("13700000007");
        submitNewPassword(centre);
        centreController.pause().stop().destroy();
        await(() -> post("user.login", "mobile", "13700000007", "pwd", "new12345").contains("\"code\":0"));
        settle();
    }

    @Test
    public void expiredTokenOnPasswordChangeLogsInAgainAndClosesTheCentre() throws Exception {
        MyCenterActivity centre = openCentre("13700000003");
        // Changes the password on the server outside the activity, after which the token the
        // centre holds is refused.
        post("user.mobileverify", "mobile", "13700000003", "type", "repwd", "device_type", "android");
        post("user.modifypassword_v", "mobile", "13700000003", "pwd", "other123", "verify_code", LoginEndpoints.lastCode("13700000003"));

        submitNewPassword(centre);
        // The refused token makes the centre show this toast and open the login screen.
        awaitToast("Login expired, please log in again");

        ShadowActivity.IntentForResult relogin = shadowOf(centre).getNextStartedActivityForResult();
        // The centre asks for the new login with request code 95.
        assertEquals(95, relogin.requestCode);
        assertEquals(LoginActivity.class.getName(), relogin.intent.getComponent().getClassName());
        // A logged-in result from the login screen makes the centre finish.
        shadowOf(centre).receiveResult(relogin.intent, Activity.RESULT_OK, new Intent().putExtra("loginState", "1"));
        assertTrue(centre.isFinishing());
    }

    @Test
    public void changeTheAvatarWithAChosenCroppedPicture() throws Exception {
        MyCenterActivity centre = openCentre("13700000004");
        // Clicking the avatar opens a popup, and its Photo item starts a gallery pick for a
        // result.
        centre.findViewById(R.id.iv_head_photo).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.item_popupwindows_Photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(centre).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // A red 40 by 40 JPEG on external storage serves as the picture returned by the pick.
        File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/cat.jpg");
        writeJpeg(picture, Color.RED);
        shadowOf(centre).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // The pick result leads to a crop request whose output Uri names the file to be filled.
        ShadowActivity.IntentForResult crop = shadowOf(centre).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a blue JPEG where the crop output goes, then reports the crop as done.
        writeJpeg(new File(cropped.getPath()), Color.BLUE);
        shadowOf(centre).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        awaitToast("Upload successful");
        byte[] received = LoginEndpoints.avatarOf("13700000004");
        assertNotNull(received);
        // The first two bytes, FF D8, show the server received JPEG data.
        assertEquals((byte) 0xFF, received[0]);
        assertEquals((byte) 0xD8, received[1]);

        // the next visit downloads the new avatar from its URL and keeps the URL's hash
        Robolectric.buildActivity(MyCenterActivity.class, centre.getIntent()).setup();
        // Runs the looper until the second centre has stored its photo value.
        await(() -> LocationPhotoUrl.getLocationPhoto(app).locationPhoto != null);
        String avatarUrl = new com.google.gson.JsonParser().parse(post("user.getuser", "user_id", UserData.getLoginData(app).strUserId,
                "token", UserData.getLoginData(app).strToken)).getAsJsonObject().getAsJsonObject("data").get("avatar").getAsString();
        // The value is String.valueOf of the avatar URL's hashCode, with the URL read from the
        // server's user record.
        assertEquals(String.valueOf(avatarUrl.hashCode()), LocationPhotoUrl.getLocationPhoto(app).locationPhoto);
    }

    @Test
    public void logOutClearsTheToken() throws Exception {
        MyCenterActivity centre = openCentre("13700000005");
        centre.findViewById(R.id.btn_logout).performClick();
        // The OK button in the logout popup confirms the logout.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_ok).performClick();

        assertTrue(centre.isFinishing());
        // Logout removes the login but keeps the user name in UserData.
        assertFalse(LoginUtils.isUserLogin(app));
        assertEquals("13700000005", UserData.getLoginData(app).strUserName);
    }

    /**
     * Writes a 40 by 40 JPEG at quality 90, creating the parent folders first so the file can be
     * opened.
     */
    private static void writeJpeg(File file, int colour) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
