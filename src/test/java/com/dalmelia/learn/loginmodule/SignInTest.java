/*
 * Tests the start-up sign-in check in TransparentActivity and the phone login screen against the
 * local HTTP server. loginIntentFromCaller goes through LoginUtils.gotoLoginActivity, as a calling
 * app would, and its intent is used to build the check activity. The login tests then read back
 * the result intent, UserData and LocationPlace.
 */
package com.dalmelia.learn.loginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dalmelia.learn.loginmodule.userdata.LocationPlace;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.LoginUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Start-up sign-in check and phone login. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends StandInCase {

    /**
     * Starts the login flow from a bare activity with request code 9999. It checks that the code
     * arrives unchanged and returns the started intent.
     */
    private Intent loginIntentFromCaller() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The arguments travel in the intent, and "204" is later found stored as regSource.
        LoginUtils.gotoLoginActivity(caller, "1", "204", "1.0", 9999);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(9999, started.requestCode);
        return started.intent;
    }

    @Test
    public void startUpCheckReturnsLoggedInForAValidStoredToken() throws Exception {
        // loggedIn leaves a token in UserData that the server still accepts.
        loggedIn("13800000001", "abc123", false);

        TransparentActivity check = Robolectric.buildActivity(TransparentActivity.class, loginIntentFromCaller()).setup().get();
        awaitFinish(check);

        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        assertEquals("1", shadowOf(check).getResultIntent().getStringExtra("loginState"));
        // The check saves the caller's regSource in the prefone.txt preferences.
        assertEquals("204", check.getSharedPreferences("prefone.txt", 0).getString("regSource", null));
    }

    @Test
    public void startUpCheckDropsAnUnknownTokenAndOpensTheLogin() throws Exception {
        registerAccount("13800000002", "abc123", false);
        // Replaces the stored token with one the server never issued.
        UserData.setLoginData(app, "1001", "13800000002", "stale-token");

        TransparentActivity check = Robolectric.buildActivity(TransparentActivity.class, loginIntentFromCaller()).setup().get();
        // The check gives no result here. Instead it starts another activity for a result, which
        // is what this loop waits for.
        await(() -> shadowOf(check).peekNextStartedActivityForResult() != null);

        assertEquals(LoginActivity.class.getName(), shadowOf(check).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The refused token is cleared to an empty string.
        assertEquals("", UserData.getLoginData(app).strToken);
    }

    @Test
    public void phoneLoginStoresTheUserAndReturnsLoggedIn() throws Exception {
        registerAccount("13800000003", "abc123", false);
        // Sets a checkbox state before the login so the test can see it reset to "normal"
        // afterwards.
        LocationPlace.setCheckBoxState(app, "checkedds");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        ((EditText) login.findViewById(R.id.edt_user_account_number)).setText("13800000003");
        ((EditText) login.findViewById(R.id.edt_pwd)).setText("abc123");
        login.findViewById(R.id.btn_login).performClick();
        awaitFinish(login);

        assertEquals("1", shadowOf(login).getResultIntent().getStringExtra("loginState"));
        UserData.LoginData stored = UserData.getLoginData(app);
        assertEquals("13800000003", stored.strUserName);
        // "1001" is the user id the server returns for this account, and it is stored together
        // with the name and a non-empty token.
        assertEquals("1001", stored.strUserId);
        assertFalse(stored.strToken.isEmpty());
        assertEquals("normal", LocationPlace.getCheckBoxState(app).mCheckBoxState);
        assertEquals("1", LocationPlace.getLocation(app).locationWhere);
        assertEquals("Login successful", lastToast());
    }

    @Test
    public void loginChecksShowTheCodesOwnMessages() throws Exception {
        registerAccount("13800000004", "abc123", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.edt_user_account_number);
        EditText pwd = login.findViewById(R.id.edt_pwd);

        // With both fields empty, the phone number is the first check to fail.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter the phone number", lastToast());

        pauseBetweenClicks();
        // This number fails the local phone format check, so no request is sent.
        phone.setText("2380000000");
        pwd.setText("abc123");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Invalid phone number", lastToast());

        pauseBetweenClicks();
        phone.setText("13800000004");
        // A valid number with a wrong password does reach the server. After the refusal the
        // password field is emptied and no token is stored.
        pwd.setText("wrong1");
        login.findViewById(R.id.btn_login).performClick();
        awaitToast("Wrong account or password");
        assertEquals("", pwd.getText().toString());
        assertTrue(UserData.getLoginData(app).strToken.isEmpty());
    }
}
