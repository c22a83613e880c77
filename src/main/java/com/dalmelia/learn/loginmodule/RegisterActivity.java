/*
 * Registration screen that collects a phone number, a verification code and a password, guarded by
 * an agreement checkbox. Requesting a code checks the phone number, starts the inherited timer and
 * posts to the mobile-verify endpoint; if the server or the network fails, the code button is
 * reset. Registering checks all three fields, shows a loading dialog and posts a signup body built
 * from the general parameters, the stored registration source and the resource country. On success
 * it stores the phone number as login data and locks the buttons, and a handler message one second
 * later returns the number with RESULT_OK.
 */
package com.dalmelia.learn.loginmodule;

import android.app.Dialog;
import android.content.Context;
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

import com.dalmelia.learn.loginmodule.bean.Emailverify;
import com.dalmelia.learn.loginmodule.bean.Signup;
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

/**
 * 登录注册界面
 */

public class RegisterActivity extends MyBaseActivity {
    /**
     * Holds the visibility state from before the current tap; it is passed to MainUtils and then
     * flipped.
     */
    private boolean mShowPwd = false;
    private boolean isChecked = true;
    private TextView mRegisterTitle;
    private View mBack;
    private EditText mUserPhoneNum;
    private EditText mVerifyCode;
    private TextView mRequestVerifyCode;
    private EditText mPasswrod;
    private ImageView mPwdMode;
    private Button mRegister;
    private Dialog mRegisterDialog;
    private SharedPreferences mPreferences;
    private HashMap<String, String> mMapCountry = new HashMap<>();
    private CheckBox inzhuce_checkbox;
    private TextView inzhuce_tv_xieyi;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lm_activity_register);
        initView();
    }

    private void initView() {
        // Same preferences file that TransparentActivity fills with regSource, which
        // getDataFromInternet reads back.
        mPreferences = getSharedPreferences("prefone.txt",
                Context.MODE_PRIVATE);
        mBack = findViewById(R.id.head_iv_back);
        mRegisterTitle = (TextView) findViewById(R.id.head_tv);
        mRegisterTitle.setText(R.string.lm_register);
        mUserPhoneNum = (EditText) findViewById(R.id.edt_user_phone_number);
        mVerifyCode = (EditText) findViewById(R.id.edt_verify_code);
        mRequestVerifyCode = (TextView) findViewById(R.id.tv_request_verify_code);
        mPasswrod = (EditText) findViewById(R.id.edt_set_pwd);
        mPwdMode = (ImageView) findViewById(R.id.iv_pwd_mode);
        mRegister = (Button) findViewById(R.id.btn_register);

        //用户协议的勾选框
        inzhuce_checkbox = (CheckBox) findViewById(R.id.inzhuce_checkbox);
        //协议
        inzhuce_tv_xieyi = (TextView) findViewById(R.id.inzhuce_tv_xieyi);
        viewlistener();
    }

    private void viewlistener() {
        //协议监听
        inzhuce_tv_xieyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(RegisterActivity.this,AgreementActivity.class);
                String locale = Locale.getDefault().getLanguage();
                // The agreement screen gets hide=true only when the default language is Chinese.
                if ("zh".equals(locale)) {
                    intent.putExtra("hide",true);
                } else {
                    intent.putExtra("hide",false);
                }
                startActivity(intent);
            }
        });
        inzhuce_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The parameter shadows the field, so the outer instance is named explicitly.
                RegisterActivity.this.isChecked = isChecked;
                // The register button is enabled only while the agreement is checked.
                if (isChecked){
                    mRegister.setBackgroundResource(R.drawable.lm_btn_bg);
                    mRegister.setEnabled(true);
                }else {
                    mRegister.setBackgroundResource(R.drawable.enable_btn);
                    mRegister.setEnabled(false);
                }
            }
        });
        //返回按钮监听
        mBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                finish();
            }
        });
        //注册按钮监听
        mRegister.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Empty checks run in the order phone, code, password. The first empty field gets
                // a toast and focus, and nothing is sent.
                if (mUserPhoneNum.getText().toString().isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_input_mobile).toString());
                    mUserPhoneNum.requestFocus();
                    return;
                }
                if (mVerifyCode.getText().toString().isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_input_verify_code).toString());
                    mVerifyCode.requestFocus();
                    return;
                }
                if (mPasswrod.getText().toString().isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_style_editpassword).toString());
                    mPasswrod.requestFocus();
                    return;
                }
                // Format checks follow. The password is tested only after the phone number passes,
                // and the dialog is created only when both pass; both request callbacks close it.
                if (MatchEditText.testPhoneNumber(getEditTextData(mUserPhoneNum))) {
                    if (MatchEditText.testPassward(getEditTextData(mPasswrod))) {
                        mRegisterDialog = LoadingDialogUtils.createLoadingDialog(RegisterActivity.this);
                        getDataFromInternet();
                    } else {
                        Utils.showToast(RegisterActivity.this, getResources().getString(R.string.lm_constant_error_password_number));
                    }
                } else {
                    Utils.showToast(RegisterActivity.this, getResources().getString(R.string.lm_constant_error_phone_number));
                }
            }

        });
        //输入密码是明文还是暗文
        mPwdMode.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // MainUtils receives the state from before this tap, and the flag then flips so
                // the next tap reverses it.
                MainUtils.setEdittextShowHide(mPasswrod, mPwdMode, mShowPwd);
                mShowPwd = !mShowPwd;
            }
        });
        //获取验证码
        mRequestVerifyCode.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                String strPhone = mUserPhoneNum.getText().toString();
                if (strPhone.isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_input_mobile).toString());
                    mUserPhoneNum.requestFocus();
                    return;
                }
                if (!MatchEditText.testPhoneNumber(strPhone)) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_mobile_error).toString());
                    mUserPhoneNum.requestFocus();
                    return;
                }
                //验证码开始计时
                myCountsTimeDown(mRequestVerifyCode);
                getVerifyCode();
            }

            private void getVerifyCode() {
                HashMap<String, String> map = new HashMap<>();
                map.put("mobile", getEditTextData(mUserPhoneNum));
                // Marks this code request as one for registration.
                map.put("type", "reg");
                map.put("device_type", "android");

                MyOkHttpUtils.getInstance().postByQueue(RegisterActivity.this, "http://api.store.example:81/v1/user.mobileverify", map, Emailverify.class, new MyOkHttpUtils.GetTextCallback<Emailverify>() {
                    @Override
                    public void getText(Emailverify getTextBean) {
                        // A non-zero code is a failure and resets the code button so the user can
                        // ask again. Both branches show the server message.
                        if (getTextBean.getCode() != 0) {//失败则取消计时
                            myCountSTimeCancle(mRequestVerifyCode);
                            ServerReturnMessageHelper.showServerMessage(RegisterActivity.this, getTextBean.getCode(), getTextBean.getMsg());
                        } else {
                            ServerReturnMessageHelper.showServerMessage(RegisterActivity.this, getTextBean.getCode(), getTextBean.getMsg());
                        }
                    }

                    @Override
                    public void fail() {
                        myCountSTimeCancle(mRequestVerifyCode);
                        Utils.showToast(RegisterActivity.this, getResources().getString(R.string.lm_check_net));
                    }
                });
            }
        });

    }

    private void getDataFromInternet() {
        // The general parameters are added first, so any later put with the same key replaces
        // them.
        HashMap<String, String> map = new HashMap<>();
        //将通用参数添加到body里
        map.putAll(GetPostObject.getInstance(this).getGeneralMap());
        //注册来源
        String strRegisterSurce = mPreferences.getString("regSource", "");
        //国家语言
        String strLanguage = getResources().getConfiguration().locale.getCountry();
        map.putAll(mMapCountry);
        // The country comes from getResources, which MyBaseActivity sets to TW on Hong Kong and
        // Taiwan devices. regSource is empty if TransparentActivity never stored one.
        map.put("application_language", strLanguage);
        map.put("reg_source", strRegisterSurce);
        map.put("mobile", getEditTextData(mUserPhoneNum));
        map.put("pwd", getEditTextData(mPasswrod));
        map.put("verify_code", getEditTextData(mVerifyCode));

        MyOkHttpUtils.getInstance().postByQueue(this, "http://api.store.example:81/v1/user.signup_v", map, Signup.class, new MyOkHttpUtils.GetTextCallback<Signup>() {
            @Override
            public void getText(Signup getTextBean) {
                LoadingDialogUtils.closeDialog(mRegisterDialog);
                if (getTextBean.getCode() != 0) {
                    ServerReturnMessageHelper.showServerMessage(RegisterActivity.this, getTextBean.getCode(), getTextBean.getMsg());
                } else {
                    ServerReturnMessageHelper.showServerMessage(RegisterActivity.this, getTextBean.getCode(), getTextBean.getMsg());
                    // Saves the phone number as the user name, with an empty user id and token.
                    SaveUseMessage();
                    // Disabling register and back keeps the user from resubmitting or leaving
                    // during the one-second wait before message 1 finishes the activity.
                    mRegister.setEnabled(false);
                    mBack.setClickable(false);
                    mHandler.sendEmptyMessageDelayed(1, 1000);
                }
            }
            @Override
            public void fail() {
                LoadingDialogUtils.closeDialog(mRegisterDialog);
                Utils.showToast(RegisterActivity.this, getResources().getString(R.string.lm_check_net));
            }
        });
    }

    private void SaveUseMessage() {
        UserData.setLoginData(this, "", getEditTextData(mUserPhoneNum), "");
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {


                case 1:
                    //注册成功
                    Intent intent = new Intent();
                    // LAST_USER carries the phone number back to the caller.
                    intent.putExtra("LAST_USER", getEditTextData(mUserPhoneNum));
                    setResult(RESULT_OK, intent);
                    finish();
                    break;

                case 2:
                    //注册失败
                    break;
                case 3:
                    //网络请求失败
                    myCountSTimeCancle(mRequestVerifyCode);
                    Utils.showToast(RegisterActivity.this, getResources().getString(R.string.lm_check_net));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHandler != null) {
            // Removing a pending success message keeps finish from being called after destruction.
            mHandler.removeMessages(1);
            mHandler = null;
        }
    }
}
