/*
 * Handles login by phone number and password, and hands a result back to the activity that started
 * it. On every resume it reads the stored login data; if a token is present, it returns RESULT_OK
 * with "loginState" set to "1" and finishes at once. Otherwise the login button posts the mobile
 * number, the password and the general request fields. A zero server code stores the user id,
 * number and token and finishes with RESULT_OK, while skip and back finish with result code 102.
 * onActivityResult maps results from the register and foreign-login screens onto this screen's own
 * result.
 */
package com.dalmelia.learn.loginmodule;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.bean.Login;
import com.dalmelia.learn.loginmodule.foreign.ForeignLoginActivity;
import com.dalmelia.learn.loginmodule.userdata.LocationPlace;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.userdata.UserData.LoginData;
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
import com.dalmelia.learn.loginmodule.utils.res.GlobalConfig;

import java.util.HashMap;

//登录界面
public class LoginActivity extends MyBaseActivity {
    /**
     * Extra key that carries the login flag in each success result set here.
     */
    private static final String STRKEY = "loginState";
    private EditText mAccountPhoneNum;
    private TextView mRegisterButton;
    private Button mLoginButton;
    private TextView mSkipLoginBtn;
    private TextView mSkipToForeign;
    private ImageView mThirdPartyLogin;
    private TextView mForgetPwd;
    private EditText mPassword;
    private ImageView mPwdShowHide;
    private boolean mIsServiceBind = false;
    /**
     * Starts true and is passed to MainUtils.setEdittextShowHide before each toggle, then flipped.
     */
    private boolean mShowPwd = true;
    //mIsForeignToLocal:Fasle表示国内应用到国外软件，true表示国外应用到国内软件
    private boolean mIsForeignToLocal;
    /**
     * Opened by the login button before loginSubmit and closed by both of its callbacks.
     */
    private Dialog mLoginDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lm_activity_login);

        // Fills the global package name only when it is null or empty, so a value that is already
        // set is kept.
        if (GlobalConfig.APP_PACKAGE_NAME == null || GlobalConfig.APP_PACKAGE_NAME.isEmpty()) {
            GlobalConfig.APP_PACKAGE_NAME = getPackageName();
        }

        //保持屏幕于亮起状态
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // False when the "isOUTtoINtf" extra is absent. When true, the foreign-app link just
        // finishes this screen instead of opening ForeignLoginActivity.
        mIsForeignToLocal = getIntent().getBooleanExtra("isOUTtoINtf", false);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again on every return to the screen, for example after
        // ForgetPasswordActivity closes, so a token stored in the meantime ends this activity.
        checkTokenValidity();
    }

    private boolean checkTokenValidity() {
        LoginData mMessage = UserData.getLoginData(this);
        // An empty token means not logged in; any non-empty token ends the screen without
        // contacting the server.
        if (!mMessage.strToken.isEmpty()) {
            // Passes the same key, value "1" and RESULT_OK that loginSubmit puts on its result
            // intent. The 1 on the toast below equals Toast.LENGTH_LONG.
            settingRestultData(STRKEY, "1", RESULT_OK);
            Utils.showToast(this, getResources().getString(R.string.lm_login_completed), 1);
            finish();
            return false;
        }
        return true;
    }

    private void initView() {
        mAccountPhoneNum = (EditText) findViewById(R.id.edt_user_account_number);
        mRegisterButton = (TextView) findViewById(R.id.tv_regist);
        // Paint.setFlags replaces all flags, so the paint is left with only underline and
        // anti-aliasing.
        mRegisterButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        mLoginButton = (Button) findViewById(R.id.btn_login);
        mSkipLoginBtn = (TextView) findViewById(R.id.btn_skip_login);
        mSkipLoginBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        mForgetPwd = (TextView) findViewById(R.id.tv_forget_pwd);
        mSkipToForeign = (TextView) findViewById(R.id.tv_skip_foreign);
        mSkipToForeign.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        mSkipToForeign.setVisibility(View.VISIBLE);
        mThirdPartyLogin = (ImageView) findViewById(R.id.iv_third_party_login);
        mPassword = (EditText) findViewById(R.id.edt_pwd);
        mPwdShowHide = (ImageView) findViewById(R.id.iv_pwd_showhide);
        LoginData loginData = UserData.getLoginData(this);
        String username = loginData.strUserName;
        // The stored user name is prefilled only when it passes the phone-number check, so an
        // empty or non-phone value leaves the field blank.
        if (MatchEditText.testPhoneNumber(username)) {
            mAccountPhoneNum.setText(username);
        }

        viewClickListener();
    }

    //控件点击事件监听
    private void viewClickListener() {
        //跳过登录按钮，清空token后返回
        mSkipLoginBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Skipping reports status 1, clears only the token and keeps the stored user id
                // and name. The next launch therefore shows the form instead of finishing in
                // checkTokenValidity.
                LoginUtils.changeStatus(1);
                LoginData loginData = UserData.getLoginData(LoginActivity.this);
                loginData.strToken = "";
                UserData.setLoginData(LoginActivity.this, loginData.strUserId, loginData.strUserName, loginData.strToken);
                // Result code 102 is shared with onBackPressed and is passed on when the foreign
                // screen returns it.
                setResult(102);
                finish();
            }
        });
        //注册按钮
        mRegisterButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                // Request code 99 lets onActivityResult fill the account field after a successful
                // registration.
                startActivityForResult(intent, 99);
            }
        });
        //登录按钮
        mLoginButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                if (mAccountPhoneNum.getText().toString().isEmpty()) {
                    Utils.showToast(view.getContext(), getResources().getText(R.string.lm_please_input_mobile).toString());
                    mAccountPhoneNum.requestFocus();
                    return;
                }
                if (mPassword.getText().toString().isEmpty()) {
                    Utils.showToast(view.getContext(), getResources().getText(R.string.lm_style_editpassword).toString());
                    mPassword.requestFocus();
                    return;
                }
                // Only the phone format is checked here; the password is sent as typed.
                if (MatchEditText.testPhoneNumber(getEditTextData(mAccountPhoneNum))) {
                    mLoginDialog = LoadingDialogUtils.createLoadingDialog(LoginActivity.this);
                    loginSubmit();
                } else {
                    Utils.showToast(LoginActivity.this, getResources().getString(R.string.lm_constant_error_phone_number));
                }
            }
        });
        //跳转到国外应用按钮
        mSkipToForeign.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                if (mIsForeignToLocal) {
                    LoginActivity.this.finish();
                } else {
                    //国内跳转到国外
                    Intent intent = new Intent(LoginActivity.this, ForeignLoginActivity.class);
                    intent.putExtra("isINtoOUTtf", true);
                    // Request code 97. A RESULT_OK or 102 from the foreign screen is forwarded as
                    // this screen's own result.
                    startActivityForResult(intent, 97);
                }
            }
        });
        //使用第三方帐号登陆按钮，暂无操作
        mThirdPartyLogin.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
            }
        });
        //忘记密码点击监听
        mForgetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started without a request code, so no result comes back, but checkTokenValidity
                // still runs on return.
                skipToOtherActivity(LoginActivity.this, ForgetPasswordActivity.class);
            }
        });
        //密码眼睛按钮监听
        mPwdShowHide.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                MainUtils.setEdittextShowHide(mPassword, mPwdShowHide, mShowPwd);
                mShowPwd = !mShowPwd;
            }
        });
    }

    private void loginSubmit() {
        HashMap<String, String> mLoginMap = new HashMap<>();
        // General fields go in first, so if they contain "mobile" or "pwd", the values put below
        // replace them.
        mLoginMap.putAll(GetPostObject.getInstance(this).getGeneralMap());
        mLoginMap.put("mobile", getEditTextData(mAccountPhoneNum));
        mLoginMap.put("pwd", getEditTextData(mPassword));

        MyOkHttpUtils.getInstance().postByQueue(this, "http://api.service.example:81/v1/user.login", mLoginMap, Login.class, new MyOkHttpUtils.GetTextCallback<Login>() {
            @Override
            public void getText(Login login) {
                LoadingDialogUtils.closeDialog(mLoginDialog);

                // A non-zero code reports status 3 and clears the password but keeps the number
                // for another try.
                if (login.getCode() != 0) {
                    LoginUtils.changeStatus(3);
                    mPassword.setText("");
                    ServerReturnMessageHelper.showServerMessage(LoginActivity.this, login.getCode(), login.getMsg());
                } else {
                    testUserMessageExists(login);
                    ServerReturnMessageHelper.showServerMessage(LoginActivity.this, login.getCode(), login.getMsg());
                    // Stores the user id and token from the response together with the number
                    // typed in the field, not a number from the response.
                    SaveUseMessage(login);
                    LoginUtils.changeStatus(2);
                    Intent intent = new Intent();
                    intent.putExtra(STRKEY, "1");
                    setResult(RESULT_OK, intent);
                    finish();
                    // finish() only schedules closing, so this call still runs with this activity
                    // as its context.
                    LocationPlace.clearCheckBoxState(LoginActivity.this);
                }
            }

            private boolean testUserMessageExists(Login login) {
                // Compares the nick name in the response data with the empty string.
                return !login.getData().getNick_name().equals("");
            }

            @Override
            public void fail() {
                LoadingDialogUtils.closeDialog(mLoginDialog);
                //本地token为空则提示检查网络，否则正常进入应用
                if (UserData.getLoginData(LoginActivity.this).strToken.equals("")) {
                    mPassword.setText("");
                    Utils.showToast(LoginActivity.this, getResources().getString(R.string.lm_check_net), Toast.LENGTH_LONG);
                } else {
                    settingRestultData(STRKEY, "1", RESULT_OK);
                    finish();
                }
            }
        });
    }

    //跳转到其他界面方法
    private void skipToOtherActivity(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        startActivity(intent);
    }

    //存储登录和设置的手机信息
    private void SaveUseMessage(Login login) {
        // String.valueOf turns the user id into text, so an id of 42 is stored as "42".
        UserData.setLoginData(this, String.valueOf(login.getUser_id()), getEditTextData(mAccountPhoneNum), login.getToken());
    }

    @Override
    public void onBackPressed() {
        // Back reports status 6 and finishes with result code 102, the same code the skip button
        // uses.
        LoginUtils.changeStatus(6);
        setResult(102);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 97:
                if (resultCode == RESULT_OK) {
                    // The foreign screen's own loginState value is forwarded, rather than a fixed
                    // "1".
                    settingRestultData(STRKEY, data.getStringExtra(STRKEY), RESULT_OK);
                    this.finish();
                }
                if (resultCode == 102) {
                    setResult(102);
                    this.finish();
                }

                break;
            case 99:
                if (resultCode == RESULT_OK) {
                    LoginData mMessage = UserData.getLoginData(this);
                    // After registration the stored user name fills the account field without the
                    // phone check that initView applies.
                    mAccountPhoneNum.setText(mMessage.strUserName);
                }
                break;
            case 100:
                // A RESULT_OK for request code 100 finishes with the same success result as a live
                // login.
                if (resultCode == RESULT_OK) {
                    settingRestultData(STRKEY, "1", RESULT_OK);
                    this.finish();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Calls TimePickerUtils.hintKeyBoard each time the screen pauses, including when it
        // finishes after login.
        TimePickerUtils.hintKeyBoard(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
