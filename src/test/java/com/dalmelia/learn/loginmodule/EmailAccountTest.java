/*
 * Drives the e-mail screens against the local HTTP server that StandInCase starts, and reads each
 * verification code from LoginEndpoints instead of a mailbox. Each test builds an activity with
 * Robolectric, fills in its fields and clicks. It then runs the main looper until a toast appears
 * or the activity finishes, because the server's answers arrive there from background threads.
 * Outcomes are checked in the result intent and again in what the server or UserData stored.
 */
package com.dalmelia.learn.loginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelia.learn.loginmodule.foreign.CountryListActivity;
import com.dalmelia.learn.loginmodule.foreign.ForeignForgetPasswordActivity;
import com.dalmelia.learn.loginmodule.foreign.ForeignLoginActivity;
import com.dalmelia.learn.loginmodule.foreign.ForeignRegisterActivity;
import com.dalmelia.learn.loginmodule.userdata.LocationPlace;
import com.dalmelia.learn.loginmodule.userdata.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import standin.LoginEndpoints;

/** The e-mail variants: choose a country and register, log in, reset the password. */
@RunWith(RobolectricTestRunner.class)
public class EmailAccountTest extends StandInCase {

    @Test
    public void registerByEmailWithTheChosenCountry() throws Exception {
        // setup() runs create, start and resume, so the views can be clicked straight away.
        ForeignRegisterActivity register = Robolectric.buildActivity(ForeignRegisterActivity.class).setup().get();
        register.findViewById(R.id.tv_country_list).performClick();
        // The register screen opens the country list for a result. The recorded intent is kept so
        // the list's result can be fed back to the register screen below.
        ShadowActivity.IntentForResult chooser = shadowOf(register).getNextStartedActivityForResult();

        CountryListActivity countries = Robolectric.buildActivity(CountryListActivity.class, chooser.intent).setup().get();
        ListView list = countries.findViewById(R.id.lv_country);
        // Position 7 is asserted to be Germany before it is clicked, so a reordered list fails
        // here and not in the later checks.
        int germany = 7;
        assertEquals("Germany", list.getItemAtPosition(germany).toString());
        // Clicking an item is expected to finish the list screen with the chosen country as its
        // result.
        list.performItemClick(null, germany, germany);
        assertTrue(countries.isFinishing());
        // Robolectric does not pass results between activities by itself, so receiveResult hands
        // the list's code and intent to the register screen by hand.
        shadowOf(register).receiveResult(chooser.intent, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals("Germany", ((TextView) register.findViewById(R.id.tv_country_list)).getText().toString());

        ((EditText) register.findViewById(R.id.edt_uesr_email)).setText("anna@mail.example");
        // lastCode only has a code for this address once the request has been answered, which is
        // why the test waits for this toast.
        register.findViewById(R.id.tv_request_verify_code).performClick();
        awaitToast("Verification code sent");
        ((EditText) register.findViewById(R.id.edt_verify_code)).setText(LoginEndpoints.lastCode("anna@mail.example"));
        ((EditText) register.findViewById(R.id.edt_pwd)).setText("pass1234");
        register.findViewById(R.id.btn_register).performClick();
        awaitToast("Registration successful");
        // After the success toast the screen finishes with a delay, and one second of looper time
        // lets that delayed step run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("anna@mail.example", shadowOf(register).getResultIntent().getStringExtra("LAST_USER"));
        // The server record shows that the chosen country was sent along with the registration.
        assertEquals("Germany", LoginEndpoints.countryOf("anna@mail.example"));
    }

    @Test
    public void emailLoginStoresTheUser() throws Exception {
        // registerAccount creates the account on the server directly, so this test covers only the
        // login screen.
        registerAccount("ben@mail.example", "pass1234", true);
        ForeignLoginActivity login = Robolectric.buildActivity(ForeignLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_uesr_email)).setText("ben@mail.example");
        ((EditText) login.findViewById(R.id.edt_pwd)).setText("pass1234");
        login.findViewById(R.id.btn_login).performClick();
        awaitFinish(login);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // loginState "1" is the logged-in value a caller reads from the result intent.
        assertEquals("1", shadowOf(login).getResultIntent().getStringExtra("loginState"));
        assertEquals("ben@mail.example", UserData.getLoginData(app).strUserName);
        // An e-mail login stores location "2", where the phone login in SignInTest stores "1".
        assertEquals("2", LocationPlace.getLocation(app).locationWhere);
    }

    @Test
    public void skipWithDontShowAgainIsRememberedByTheStartUpCheck() throws Exception {
        ForeignLoginActivity login = Robolectric.buildActivity(ForeignLoginActivity.class).setup().get();
        // Ticking the box before skipping makes the skip persist. The skip then ends the screen
        // with result code 102.
        login.findViewById(R.id.checkbox_skip_login).performClick();
        login.findViewById(R.id.btn_skip_login).performClick();
        assertEquals(102, shadowOf(login).getResultCode());

        // A fresh start-up check, built with only a regSource in its bundle, finishes at once with
        // loginState "0" and does not open the login screen. That shows the skip was remembered.
        Intent start = new Intent(app, TransparentActivity.class);
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putString("regSource", "204");
        start.putExtra("bundle", bundle);
        TransparentActivity check = Robolectric.buildActivity(TransparentActivity.class, start).setup().get();
        assertTrue(check.isFinishing());
        assertEquals("0", shadowOf(check).getResultIntent().getStringExtra("loginState"));
    }

    @Test
    public void forgottenPasswordIsResetWithAnEmailCode() throws Exception {
        registerAccount("cara@mail.example", "pass1234", true);
        ForeignForgetPasswordActivity forget = Robolectric.buildActivity(ForeignForgetPasswordActivity.class).setup().get();
        ((EditText) forget.findViewById(R.id.et_email)).setText("cara@mail.example");
        // The reset screen asks the server for an e-mail code, and lastCode can read it once the
        // toast confirms it was sent.
        forget.findViewById(R.id.tv_get_verify_code).performClick();
        awaitToast("Verification code sent");

        ((EditText) forget.findViewById(R.id.et_verify_code)).setText(LoginEndpoints.lastCode("cara@mail.example"));
        ((EditText) forget.findViewById(R.id.et_new_pwd)).setText("fresh123");
        ((EditText) forget.findViewById(R.id.et_new_pwd_confirm)).setText("fresh123");
        forget.findViewById(R.id.btn_submit).performClick();
        awaitFinish(forget);
        assertEquals("Password changed", lastToast());
        // Logging in on the server with the new password proves the reset reached it. "code":0 in
        // the JSON answer marks success.
        assertTrue(post("user.login_en", "email", "cara@mail.example", "pwd", "fresh123").contains("\"code\":0"));
    }
}
