/*
 * Covers phone registration, its local and server-side checks, the agreement page and the SMS
 * password reset, all against the local HTTP server from StandInCase. Codes are read with
 * LoginEndpoints.lastCode only after the request has been answered. Each outcome is checked
 * through a toast, the result intent, UserData or a direct login on the server.
 */
package com.dalmelia.learn.loginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmelia.learn.loginmodule.userdata.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.LoginEndpoints;

/** Register by phone with an SMS code, the agreement page, and a forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class PhoneAccountTest extends StandInCase {

    @Test
    public void registerWithPhoneCodeAndPassword() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TextView getCode = register.findViewById(R.id.tv_request_verify_code);
        ((EditText) register.findViewById(R.id.edt_user_phone_number)).setText("13900000001");

        getCode.performClick();
        // idle() runs the click's immediate UI work, so the countdown text shows before the server
        // has answered.
        shadowOf(Looper.getMainLooper()).idle();
        // While the countdown runs, the button shows a two-digit "Resend in NN s" and cannot be
        // clicked.
        assertTrue(getCode.getText().toString().matches("Resend in \\d\\d s"));
        assertFalse(getCode.isClickable());
        awaitToast("Verification code sent");
        // Sixty seconds of looper time run the whole countdown, after which the button offers the
        // code again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("Get code again", getCode.getText().toString());

        ((EditText) register.findViewById(R.id.edt_verify_code)).setText(LoginEndpoints.lastCode("13900000001"));
        ((EditText) register.findViewById(R.id.edt_set_pwd)).setText("pass1234");
        register.findViewById(R.id.btn_register).performClick();
        awaitToast("Registration successful");
        // Lets the delayed finish after the success toast run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("13900000001", shadowOf(register).getResultIntent().getStringExtra("LAST_USER"));
        assertEquals("13900000001", UserData.getLoginData(app).strUserName);
        // A login request sent straight to the server confirms the account exists with this
        // password.
        assertTrue(post("user.login", "mobile", "13900000001", "pwd", "pass1234").contains("\"code\":0"));
    }

    @Test
    public void wrongCodeIsRefusedAndUncheckedAgreementDisablesRegister() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.edt_user_phone_number)).setText("13900000002");
        ((EditText) register.findViewById(R.id.edt_verify_code)).setText("000000");
        ((EditText) register.findViewById(R.id.edt_set_pwd)).setText("123456");
        // "123456" contains no letter, so the local password rule refuses it before any request is
        // sent.
        register.findViewById(R.id.btn_register).performClick();
        assertEquals("The password must be 6 to 15 letters and digits, with at least one of each", lastToast());

        // Waits out the click guard so this second click on the same button is not dropped.
        pauseBetweenClicks();
        ((EditText) register.findViewById(R.id.edt_set_pwd)).setText("pass1234");
        register.findViewById(R.id.btn_register).performClick();
        // "000000" is not the code the server sent, so the server's refusal keeps the screen open.
        awaitToast("Wrong verification code");
        assertFalse(register.isFinishing());

        // One click on the agreement box leaves the register button disabled.
        register.findViewById(R.id.inzhuce_checkbox).performClick();
        assertFalse(register.findViewById(R.id.btn_register).isEnabled());
    }

    @Test
    public void agreementPageLoadsThePolicyFromTheServer() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The agreement link starts AgreementActivity with a plain start, and the test reads that
        // intent back to build the activity.
        register.findViewById(R.id.inzhuce_tv_xieyi).performClick();
        Intent started = shadowOf(register).getNextStartedActivity();

        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, started).setup().get();
        WebView page = agreement.findViewById(R.id.wb_agreement);
        String url = shadowOf(page).getLastLoadedUrl();
        // The WebView is pointed at the server's English privacy page, and a loading dialog shows
        // until the page reports it has finished.
        assertEquals("http://api.service.example:81/privacyEn.html", url);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Fetches the same URL with OkHttp to prove the server serves a page containing "Privacy".
        assertTrue(new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute().body().string().contains("Privacy"));

        // Robolectric loads no pages, so onPageFinished is called by hand. It must hide the
        // loading dialog.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        agreement.findViewById(R.id.head_iv_back).performClick();
        assertTrue(agreement.isFinishing());
    }

    @Test
    public void forgottenPasswordIsResetWithAnSmsCode() throws Exception {
        registerAccount("13900000003", "abc123", false);
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        ((EditText) forget.findViewById(R.id.et_phone_number)).setText("13900000003");
        forget.findViewById(R.id.tv_get_verify_code).performClick();
        awaitToast("Verification code sent");

        ((EditText) forget.findViewById(R.id.et_verify_code)).setText(LoginEndpoints.lastCode("13900000003"));
        ((EditText) forget.findViewById(R.id.et_new_pwd)).setText("new12345");
        ((EditText) forget.findViewById(R.id.et_new_pwd_confirm)).setText("new12346");
        forget.findViewById(R.id.btn_submit).performClick();
        // The confirmation differs by its last digit, so the local check refuses it before any
        // request is sent.
        assertEquals("The two passwords differ", lastToast());

        pauseBetweenClicks();
        ((EditText) forget.findViewById(R.id.et_new_pwd_confirm)).setText("new12345");
        forget.findViewById(R.id.btn_submit).performClick();
        awaitFinish(forget);
        assertEquals("Password changed", lastToast());
        // Logging in on the server with the new password proves the reset was saved.
        assertTrue(post("user.login", "mobile", "13900000003", "pwd", "new12345").contains("\"code\":0"));
    }
}
