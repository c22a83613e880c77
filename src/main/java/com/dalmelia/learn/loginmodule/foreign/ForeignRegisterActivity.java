/*
 * Runs email-based sign-up. The user picks a country in CountryListActivity, requests an email
 * verification code, and then submits the email, code and password to the signup endpoint. The
 * country returned in onActivityResult is kept in mapCountry_En and merged into the signup
 * request. The agreement checkbox turns the register button on and off. After a successful signup
 * the email is stored through UserData, and one second later a Handler finishes the activity,
 * returning the email to the caller under "LAST_USER".
 */
package com.dalmelia.learn.loginmodule.foreign;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.AgreementActivity;
import com.dalmelia.learn.loginmodule.MyBaseActivity;
import com.dalmelia.learn.loginmodule.R;
import com.dalmelia.learn.loginmodule.bean.Emailverify;
import com.dalmelia.learn.loginmodule.bean.Signup_en;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.GetPostObject;
import com.dalmelia.learn.loginmodule.utils.LoadingDialogUtils;
import com.dalmelia.learn.loginmodule.utils.MainUtils;
import com.dalmelia.learn.loginmodule.utils.MatchEditText;
import com.dalmelia.learn.loginmodule.utils.MyOkHttpUtils;
import com.dalmelia.learn.loginmodule.utils.NoDoubleClickListener;
import com.dalmelia.learn.loginmodule.utils.ServerReturnMessageHelper;
import com.dalmelia.learn.loginmodule.utils.Utils;

import java.util.HashMap;
import java.util.Locale;

public class ForeignRegisterActivity extends MyBaseActivity {
    /**
     * Request code that onActivityResult matches to recognise the result coming back from
     * CountryListActivity.
     */
    private static final int REQUEST_CODE_COUNTRY = 1;
    private TextView mCountryList;
    private ImageView mCountryListIcon;
    private EditText mEmail;
    private EditText mPwd;
    private ImageView mPwdMode;
    private EditText mVerifyCode;
    private TextView mRequsetVerifyCode;
    /**
     * Visibility state from before the latest toggle: it is passed to
     * MainUtils.setEdittextShowHide first and flipped afterwards.
     */
    private boolean mShowPwd = false;
    private CheckBox inzhuce_checkbox;
    private TextView inzhuce_tv_xieyi;
    /**
     * Mirrors the agreement checkbox; it starts true and is overwritten on every check change.
     */
    private boolean isChecked = true;
    private View mBack;
    /**
     * Loading dialog created just before the signup request; both signup callbacks close it.
     */
    private Dialog mFreignRegisterDialog;
    private Button mRegisterBtn;
    /**
     * Gets a "country" entry once a country is picked; until then it is empty and putAll adds no
     * country key to the signup request.
     */
    private HashMap<String, String> mapCountry_En = new HashMap<>();
    private SharedPreferences pref;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lm_activity_foreign_register);

        initView();

    }

    /**
     * Must run after setContentView, because every findViewById here searches the layout inflated
     * there.
     */
    private void initView() {

        mBack = findViewById(R.id.head_iv_back);
        mCountryList = (TextView) findViewById(R.id.tv_country_list);
        mCountryListIcon = (ImageView) findViewById(R.id.iv_country_list);
        mEmail = (EditText) findViewById(R.id.edt_uesr_email);
        mVerifyCode = (EditText) findViewById(R.id.edt_verify_code);
        mRequsetVerifyCode = (TextView) findViewById(R.id.tv_request_verify_code);
        mPwd = (EditText) findViewById(R.id.edt_pwd);
        mPwdMode = (ImageView) findViewById(R.id.iv_pwd_showhide);
        mRegisterBtn = (Button) findViewById(R.id.btn_register);
        inzhuce_checkbox = (CheckBox) findViewById(R.id.inzhuce_checkbox);
        inzhuce_tv_xieyi = (TextView) findViewById(R.id.inzhuce_tv_xieyi);

        // Listeners are attached only after all views are bound, because several of them read
        // fields such as mEmail and mRegisterBtn.
        whichIsClick();
    }

    private void whichIsClick() {
        inzhuce_tv_xieyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ForeignRegisterActivity.this, AgreementActivity.class);
                String language = Locale.getDefault().getLanguage();
                // Chooses the "hide" extra for AgreementActivity from the default locale's
                // language code: true for "zh", false for everything else.
                if ("zh".equals(language)) {
                    intent.putExtra("hide", true);
                } else {
                    intent.putExtra("hide", false);
                }
                startActivity(intent);

            }
        });
        inzhuce_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                // Unchecking disables the register button and swaps its background, so signup
                // cannot be submitted until the agreement is checked again.
                isChecked = isCheck;
                if (isChecked) {
                    mRegisterBtn.setBackgroundResource(R.drawable.lm_btn_bg);
                    mRegisterBtn.setEnabled(true);
                } else {
                    mRegisterBtn.setBackgroundResource(R.drawable.enable_btn);
                    mRegisterBtn.setEnabled(false);
                }
            }
        });


        mBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                ForeignRegisterActivity.this.finish();
            }
        });

        // The country text and its icon both open the same picker with the same request code, so
        // either one leads to the same onActivityResult branch.
        mCountryList.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                Intent intent = new Intent(ForeignRegisterActivity.this, CountryListActivity.class);
                startActivityForResult(intent, REQUEST_CODE_COUNTRY);
            }
        });
        mCountryListIcon.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                Intent intent = new Intent(ForeignRegisterActivity.this, CountryListActivity.class);
                startActivityForResult(intent, REQUEST_CODE_COUNTRY);

            }
        });
        mRequsetVerifyCode.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {

                // The email is checked for emptiness first and then for format; either failure
                // shows a toast, moves focus back to the field and sends nothing.
                String getEditTexterror = mEmail.getText().toString();
                //邮箱不能为空
                if (getEditTexterror.isEmpty()) {
                    Utils.showToast(v.getContext(), ForeignRegisterActivity.this.getResources().getText(R.string.lm_please_input_email).toString());
                    mEmail.requestFocus();
                    return;
                }
                if (!MatchEditText.testEmailFormat(getEditTexterror)) {
                    Utils.showToast(v.getContext(), ForeignRegisterActivity.this.getResources().getText(R.string.lm_constant_error_email_format).toString());
                    mEmail.requestFocus();
                    return;
                }

                // The countdown starts before the request goes out; the error and failure
                // callbacks cancel it so the user can ask again.
                myCountsTimeDown(mRequsetVerifyCode);
                getEmailFormkop();
            }

            private void getEmailFormkop() {
                HashMap<String, String> map = new HashMap<>();
                map.put("email", getEditTextData(mEmail));
                map.put("type", "reg");
                map.put("device_type", "android");

                MyOkHttpUtils.getInstance().postByQueue(ForeignRegisterActivity.this, "http://api.store.example:81/v1/user.emailverify", map, Emailverify.class, new MyOkHttpUtils.GetTextCallback<Emailverify>() {
                    @Override
                    public void getText(Emailverify emailverify) {
                        // A non-zero code is treated as an error. Both branches show the server
                        // message, but only the error branch cancels the countdown, so after
                        // success the button stays counting down.
                        if (emailverify.getCode() != 0) {
                            myCountSTimeCancle(mRequsetVerifyCode);
                            ServerReturnMessageHelper.showServerMessage(ForeignRegisterActivity.this, emailverify.getCode(), emailverify.getMsg());
                        } else {
                            ServerReturnMessageHelper.showServerMessage(ForeignRegisterActivity.this, emailverify.getCode(), emailverify.getMsg());
                        }
                    }

                    @Override
                    public void fail() {
                        myCountSTimeCancle(mRequsetVerifyCode);
                        Toast.makeText(ForeignRegisterActivity.this, getResources().getString(R.string.lm_check_net), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        mPwdMode.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // The old visibility flag is passed in and flipped afterwards, so each click
                // alternates between showing and hiding the password.
                MainUtils.setEdittextShowHide(mPwd, mPwdMode, mShowPwd);
                mShowPwd = !mShowPwd;
            }
        });

        mRegisterBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {

                // Checks run in a fixed order: email empty, code empty, password empty, email
                // format, password rule. Input "a@b" with an empty code therefore reports the
                // missing code before the bad email format.
                if (mEmail.getText().toString().isEmpty()) {
                    Utils.showToast(v.getContext(),getResources().getText(R.string.lm_please_input_email).toString());
                    mEmail.requestFocus();
                    return;
                }
                if (mVerifyCode.getText().toString().isEmpty()) {
                    Utils.showToast(v.getContext(),getResources().getText(R.string.lm_please_input_verify_code).toString());
                    mVerifyCode.requestFocus();
                    return;
                }


                if (mPwd.getText().toString().isEmpty()) {
                    Utils.showToast(v.getContext(),getResources().getText(R.string.lm_style_editpassword).toString());
                    mPwd.requestFocus();
                    return;
                }
                if (MatchEditText.testEmailFormat(getEditTextData(mEmail))) {

                    if (MatchEditText.testPassward(getEditTextData(mPwd))) {
                        // The dialog is assigned before the request starts so the callbacks can
                        // close it when they run.
                        mFreignRegisterDialog = LoadingDialogUtils.createLoadingDialog(ForeignRegisterActivity.this);
                        getDataFromIntert();
                        return;
                    } else {
                        //如果密码不合法 Toast提示 用户
                        Toast.makeText(ForeignRegisterActivity.this, getResources().getString(R.string.lm_constant_error_password_number), Toast.LENGTH_SHORT).show();
                        mPwd.requestFocus();
                        return;
                    }
                    //如果邮箱账号不合法 Toast提示 用户
                } else {
                    Toast.makeText(ForeignRegisterActivity.this, getResources().getString(R.string.lm_constant_error_email_format), Toast.LENGTH_SHORT).show();
                    mEmail.requestFocus();
                    return;
                }


            }

        });
    }

    private void getDataFromIntert() {
        HashMap<String, String> map = new HashMap<>();
        // Entries are added in order: general map, then country, language, reg_source, email, pwd,
        // verify_code. Because HashMap.put replaces existing keys, a later entry overrides any
        // same-named key from the general map.
        map.putAll(GetPostObject.getInstance(this).getGeneralMap());
        pref = getSharedPreferences("prefone.txt", MODE_PRIVATE);
        // Uses the getString default when prefone.txt has no regSource entry.
        String reg_sour = pref.getString("regSource", "");

        // Despite its name this holds the locale's country code, for example "US" for en_US, not a
        // language code.
        String  application_language = getResources().getConfiguration().locale.getCountry();

        map.putAll(mapCountry_En);
        map.put("application_language",application_language);
        map.put("reg_source", reg_sour);

        map.put("email", getEditTextData(mEmail));
        map.put("pwd", getEditTextData(mPwd));
        map.put("verify_code", getEditTextData(mVerifyCode));

        MyOkHttpUtils.getInstance().postByQueue(this, "http://api.store.example:81/v1/user.signup_en", map, Signup_en.class, new MyOkHttpUtils.GetTextCallback<Signup_en>() {
            @Override
            public void getText(Signup_en signup_en) {
                // The dialog is closed first in both callbacks, so it disappears whatever the
                // outcome.
                LoadingDialogUtils.closeDialog(mFreignRegisterDialog);
                if (signup_en.getCode() != 0) {
                    ServerReturnMessageHelper.showServerMessage(ForeignRegisterActivity.this, signup_en.getCode(), signup_en.getMsg());
                } else {
                    ServerReturnMessageHelper.showServerMessage(ForeignRegisterActivity.this, signup_en.getCode(), signup_en.getMsg());
                    // The email is saved, then the button is disabled so signup cannot be resent
                    // during the one-second wait, then message 1 is queued to close the screen.
                    SaveUseMessage_EN();
                    mRegisterBtn.setEnabled(false);
                    mHandler.sendEmptyMessageDelayed(1, 1000);
                }
            }

            @Override
            public void fail() {
                // The network-failure toast is shown after closing the dialog; no state is
                // changed, so the user can press register again.
                LoadingDialogUtils.closeDialog(mFreignRegisterDialog);
                Toast.makeText(ForeignRegisterActivity.this, getResources().getString(R.string.lm_check_net), Toast.LENGTH_SHORT).show();
            }

        });

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only results carrying requestCode REQUEST_CODE_COUNTRY are handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_COUNTRY:
                // Only RESULT_OK is handled, so backing out of the picker keeps the previous
                // country choice and text.
                if (resultCode == RESULT_OK) {

                    // The "city" extra is what the user sees, while the "english" extra is what
                    // gets sent to the server as "country".
                    String facked = data.getStringExtra("city");
                    mapCountry_En.put("country", data.getStringExtra("english"));
                    mCountryList.setText(facked);
                }
        }
    }



    /**
     * Created with the no-argument constructor while the activity is being built, so it handles
     * messages on that thread's looper, which is the main thread for an activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 is the delayed signal sent after signup succeeds; it returns the entered
            // email to the caller as "LAST_USER" with RESULT_OK and closes the screen.
            if (msg.what == 1) {
                Intent intent = new Intent();
                intent.putExtra("LAST_USER", getEditTextData(mEmail));
                setResult(RESULT_OK, intent);
                ForeignRegisterActivity.this.finish();
            }
        }
    };



    /**
     * Stores the registered email as login data, with empty strings for the first and third
     * arguments.
     */
    private void SaveUseMessage_EN() {
        UserData.setLoginData(this, "", getEditTextData(mEmail), "");
    }
}
