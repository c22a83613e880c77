/*
 * Runs the email-and-password sign-in screen and reports the outcome to its caller through the
 * activity result. Login posts shared request parameters plus email and password; on code 0 it
 * saves the user id, email and token, sets login status 2 and returns loginState 1 with RESULT_OK.
 * Other links open registration, password reset or the other login screen, or skip login, which
 * clears the saved token and returns result 102. Results from registration and the other login
 * screen come back under request codes 98 and 96 and either fill the email field or are passed on
 * to this screen's caller.
 */
package com.dalmelia.learn.loginmodule.foreign;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.LoginActivity;
import com.dalmelia.learn.loginmodule.MyBaseActivity;
import com.dalmelia.learn.loginmodule.R;
import com.dalmelia.learn.loginmodule.bean.Login_en;
import com.dalmelia.learn.loginmodule.userdata.LocationPlace;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.GetPostObject;
import com.dalmelia.learn.loginmodule.utils.LoadingDialogUtils;
import com.dalmelia.learn.loginmodule.utils.LoginUtils;
import com.dalmelia.learn.loginmodule.utils.MainUtils;
import com.dalmelia.learn.loginmodule.utils.MatchEditText;
import com.dalmelia.learn.loginmodule.utils.MyOkHttpUtils;
import com.dalmelia.learn.loginmodule.utils.NoDoubleClickListener;
import com.dalmelia.learn.loginmodule.utils.ServerReturnMessageHelper;
import com.dalmelia.learn.loginmodule.utils.Utils;
import com.dalmelia.learn.loginmodule.utils.photo.TimePickerUtils;

import java.util.HashMap;

public class ForeignLoginActivity extends MyBaseActivity {
    private EditText mUserEmail;
    private TextView mRegister;
    private EditText mPwd;
    private ImageView mPwdMode;
    private Button mLoginBtn;
    private TextView mForgetPwd;
    private TextView mSkipToChina;
    private TextView mSkipLogin;
    /**
     * True when the intent says this screen was opened from the other login screen; then the
     * switch link just finishes instead of opening a new one.
     */
    private boolean mIsChinatoForeign;
    private int mLocationInfo;
    private Dialog mForeignLoginDialog;
    /**
     * Key under which the login outcome is handed to settingRestultData.
     */
    private static final String STRKEY = "loginState";

    /**
     * Starts true and is passed to MainUtils.setEdittextShowHide before being flipped on each tap
     * of the eye icon.
     */
    private boolean mShowPwd = true;
    private CheckBox mNotShowLoginAgain;//跳过登录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lm_activity_foregin_login);
        mIsChinatoForeign = getIntent().getBooleanExtra("isINtoOUTtf", false);
        mLocationInfo = getIntent().getIntExtra("foreignlogin_show_skip_btn", 0);
        initView();
    }

    private void initView() {
        mUserEmail = (EditText) findViewById(R.id.edt_uesr_email);
        mRegister = (TextView) findViewById(R.id.tv_register);
        mRegister.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        mLoginBtn = (Button) findViewById(R.id.btn_login);
        mForgetPwd = (TextView) findViewById(R.id.tv_forget_pwd);
        mSkipToChina = (TextView) findViewById(R.id.tv_skip_china);
        mSkipToChina.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        mPwd = (EditText) findViewById(R.id.edt_pwd);
        mPwdMode = (ImageView) findViewById(R.id.iv_pwd_showhide);
        mSkipLogin = (TextView) findViewById(R.id.btn_skip_login);
        mSkipLogin.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        //跳过登录按钮
        mNotShowLoginAgain = (CheckBox) findViewById(R.id.checkbox_skip_login);
        // Restores the skip-login checkbox only for the exact value the skip button writes; any
        // other stored value leaves it unchecked.
        if (LocationPlace.getCheckBoxState(this).mCheckBoxState.equals("checkedds")) {
            mNotShowLoginAgain.setChecked(true);
        }

        //获取保存的账号显示在这里
        UserData.LoginData loginData = UserData.getLoginData(this);
        String strEmail = loginData.strUserName;
        // A saved user name that fails the email format check is not shown, leaving the field
        // empty.
        if (MatchEditText.testEmailFormat(strEmail)) {
            mUserEmail.setText(strEmail);
        }
        viewIsClick();
    }

    @Override
    public void onBackPressed() {
        // Back sets login status 6 and result 102, the same result code the skip link returns.
        LoginUtils.changeStatus(6);
        setResult(102);
        this.finish();
    }

    private void viewIsClick() {
        mSkipLogin.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Stores the checkbox as one of two values; initView later compares against the
                // exact checked value.
                if (mNotShowLoginAgain.isChecked()) {
                    LocationPlace.setCheckBoxState(ForeignLoginActivity.this,
                            "checkedds");
                } else {
                    LocationPlace.setCheckBoxState(ForeignLoginActivity.this, "normal");
                }

                LoginUtils.changeStatus(1);

                UserData.LoginData userData = UserData.getLoginData(ForeignLoginActivity.this);
                // Clears only the token and writes back the saved id and name, so initView can
                // still prefill the email next time while the stored token is empty.
                userData.strToken = "";
                UserData.setLoginData(ForeignLoginActivity.this, userData.strUserId, userData.strUserName, userData.strToken);
                setResult(102);
                finish();
            }
        });

        mRegister.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                Intent intent = new Intent(ForeignLoginActivity.this, ForeignRegisterActivity.class);
                // Request code 98 is matched in onActivityResult to copy the registered address
                // into the email field.
                startActivityForResult(intent, 98);
            }
        });

        mLoginBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Empty email is checked before empty password; a filled email must then pass the
                // format check before the loading dialog and request.
                if (mUserEmail.getText().toString().isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_input_email) + "");
                    mUserEmail.requestFocus();
                } else if (mPwd.getText().toString().isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_style_editpassword) + "");
                    mPwd.requestFocus();
                } else {
                    if (MatchEditText.testEmailFormat(getEditTextData(mUserEmail))) {
                        mForeignLoginDialog = LoadingDialogUtils.createLoadingDialog(ForeignLoginActivity.this);
                        outLoginDataFromkop();
                    } else {
                        Toast.makeText(ForeignLoginActivity.this, getResources().getString(R.string.lm_constant_error_email_format), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        mForgetPwd.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Started without a result, so finishing the reset screen does not change anything
                // here.
                skipToOtherActivity(ForeignLoginActivity.this, ForeignForgetPasswordActivity.class);

            }
        });
        mSkipToChina.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // When opened from the other login screen, finishing returns there; otherwise that
                // screen is opened with the reverse flag under request code 96.
                if (mIsChinatoForeign) {
                    finish();
                } else {
                    Intent intent = new Intent(ForeignLoginActivity.this, LoginActivity.class);
                    intent.putExtra("isOUTtoINtf", true);
                    startActivityForResult(intent, 96);
                }
            }
        });

        mPwdMode.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                MainUtils.setEdittextShowHide(mPwd, mPwdMode, mShowPwd);
                mShowPwd = !mShowPwd;
            }
        });
    }


    private void outLoginDataFromkop() {
        HashMap<String, String> params = new HashMap<>();
        // Shared parameters are copied first, so the email and pwd entries added after them
        // overwrite any shared entry with the same key.
        params.putAll(GetPostObject.getInstance(this).getGeneralMap());
        params.put("email", getEditTextData(mUserEmail));
        params.put("pwd", getEditTextData(mPwd));

        MyOkHttpUtils.getInstance().postByQueue(this,
                "http://api.vendor.example:81/v1/user.login_en", params, Login_en.class, new MyOkHttpUtils.GetTextCallback<Login_en>() {
                    @Override
                    public void getText(Login_en result) {
                        LoadingDialogUtils.closeDialog(mForeignLoginDialog);
                        // Any nonzero code clears the password field, sets status 3 and shows the
                        // server message; the email stays.
                        if (result.getCode() != 0) {
                            mPwd.setText("");
                            LoginUtils.changeStatus(3);
                            ServerReturnMessageHelper.showServerMessage(ForeignLoginActivity.this, result.getCode(), result.getMsg());

                        } else {
                            Boolean isExits = testUserMessageExists(result);
                            ServerReturnMessageHelper.showServerMessage(ForeignLoginActivity.this, result.getCode(), result.getMsg());

                            // The session is saved before status 2 is set and loginState 1 is
                            // returned with RESULT_OK.
                            SaveUseMessage_EN(result);
                            LoginUtils.changeStatus(2);
                            settingRestultData(STRKEY, "1", RESULT_OK);//在线登陆成功
                            finish();
                        }
                    }

                    /**判断用户昵称是否存在
                     *
                     * @param result
                     * @return  存在 ？ true   false
                     */
                    private boolean testUserMessageExists(Login_en result) {
                        // Compares against the empty string, so only an empty nick name counts as
                        // absent.
                        return !result.getData().getNick_name().equals("");
                    }

                    @Override
                    public void fail() {
                        // Status 3 is set on a network failure just as on a rejected login.
                        LoginUtils.changeStatus(3);
                        LoadingDialogUtils.closeDialog(mForeignLoginDialog);
                        UserData.LoginData loginData = UserData.getLoginData(ForeignLoginActivity.this);
                        // With an empty saved token the email is cleared and a network toast
                        // shown; with any saved token the screen returns loginState 1 with no
                        // server answer.
                        if (loginData.strToken.equals("")) {
                            mUserEmail.setText("");
                            Toast.makeText(ForeignLoginActivity.this, getResources().getString(R.string.lm_check_net), Toast.LENGTH_LONG).show();
                        } else {
                            // 已有保存的登录信息，直接返回登录成功
                            settingRestultData(STRKEY, "1", RESULT_OK);
                            finish();
                        }
                    }
                }
        );
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are dispatched by request code: 96 from the other login screen, 98 from
        // registration, and 101 with RESULT_OK returns success; every other combination is
        // ignored.
        if (requestCode != 96) {
            if (requestCode != 98) {
                if (requestCode == 101 && resultCode == RESULT_OK) {
                    settingRestultData(STRKEY, "1", RESULT_OK);
                    finish();
                }
            } else {
                if (resultCode == RESULT_OK) {
                    // Fills the email field from the LAST_USER extra that registration sends back.
                    mUserEmail.setText(data.getStringExtra("LAST_USER"));
                }
            }
        } else {

            if (resultCode == RESULT_OK) {
                // Passes on the other screen's own loginState value rather than a fixed 1.
                settingRestultData(STRKEY, data.getStringExtra("loginState"), RESULT_OK);
                finish();
            }
            // A 102 from the other screen is passed on too, so a skip or back there also ends this
            // screen.
            if (resultCode == 102) {
                setResult(102);
                finish();

            }

        }
    }

    private void skipToOtherActivity(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        startActivity(intent);

    }


    private void SaveUseMessage_EN(Login_en result) {

        // Stores the id as a string, the typed email rather than a name from the server, and the
        // returned token.
        UserData.setLoginData(ForeignLoginActivity.this, String.valueOf(result.getUser_id()), getEditTextData(mUserEmail), result.getToken());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen is paused.
        TimePickerUtils.hintKeyBoard(this);
    }

}
