/*
 * Resets a forgotten password by mobile number, in a fixed-size window. The user first requests an
 * SMS code, then submits that code with a new password. The get-code listener checks the number,
 * starts a countdown on the get-code text view and posts a request of type "repwd". A non-zero
 * server code or a network failure cancels that countdown. The submit listener checks all four
 * fields in order, opens a loading dialog and calls backPasswordFromInternet, whose callbacks
 * close that dialog and finish the screen only on a zero code.
 */
package com.dalmelia.learn.loginmodule;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.bean.Emailverify;
import com.dalmelia.learn.loginmodule.bean.Modifypassword;
import com.dalmelia.learn.loginmodule.utils.LoadingDialogUtils;
import com.dalmelia.learn.loginmodule.utils.MainUtils;
import com.dalmelia.learn.loginmodule.utils.MatchEditText;
import com.dalmelia.learn.loginmodule.utils.MyOkHttpUtils;
import com.dalmelia.learn.loginmodule.utils.NoDoubleClickListener;
import com.dalmelia.learn.loginmodule.utils.ServerReturnMessageHelper;
import com.dalmelia.learn.loginmodule.utils.Utils;

import java.util.HashMap;

public class ForgetPasswordActivity extends MyBaseActivity {
    private View mBack;
    private EditText mPhoneNum, mVerifyCode;
    private TextView mGetVerifyCode;
    private EditText mNewPwd, mNewPwdConfirm;
    private ImageView mPwdShowHide;
    private Button mSubmit;
    /**
     * Created by the submit listener just before the reset request and closed by both callbacks of
     * that request. A second submit replaces the reference with a new dialog.
     */
    private Dialog mForgetDialog;
    private SharedPreferences mPref;
    /**
     * Passed to MainUtils.setEdittextShowHide before each toggle. It starts false here, while the
     * login screen starts its own flag at true.
     */
    private boolean mShowPwd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lm_activity_forget_password);

        //设置窗口属性
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (int) getResources().getDimension(R.dimen.lm_dlg_width);
        lp.height = (int) getResources().getDimension(R.dimen.lm_dlg_height);
        getWindow().setAttributes(lp);

        // initView looks up views by id and then attaches listeners, so it needs the layout set
        // above.
        initView();
    }

    private void initView() {
        mPref = getSharedPreferences("prefone.txt", MODE_PRIVATE);

        mBack = findViewById(R.id.head_iv_back);
        mPhoneNum = (EditText) findViewById(R.id.et_phone_number);
        mVerifyCode = (EditText) findViewById(R.id.et_verify_code);
        mGetVerifyCode = (TextView) findViewById(R.id.tv_get_verify_code);
        mNewPwd = (EditText) findViewById(R.id.et_new_pwd);
        mNewPwdConfirm = (EditText) findViewById(R.id.et_new_pwd_confirm);
        mPwdShowHide = (ImageView) findViewById(R.id.iv_pwd_showhide);
        mSubmit = (Button) findViewById(R.id.btn_submit);

        viewClickListener();
    }

    private void viewClickListener() {
        mBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                finish();
            }
        });
        //提交按钮
        mSubmit.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                // Checks run in a fixed order: phone, code, new password, confirmation. The first
                // empty field gets a toast and focus, and the click ends there.
                String phoneNum = mPhoneNum.getText().toString();

                if (phoneNum.isEmpty()) {
                    Utils.showToast(view.getContext(), getResources().getText(R.string.lm_please_input_mobile).toString());
                    mPhoneNum.requestFocus();
                    return;
                }
                if (mVerifyCode.getText().toString().isEmpty()) {
                    Utils.showToast(view.getContext(), getResources().getText(R.string.lm_please_input_verify_code).toString());
                    mVerifyCode.requestFocus();
                    return;
                }
                if (mNewPwd.getText().toString().isEmpty()) {
                    Utils.showToast(view.getContext(), getResources().getText(R.string.lm_input_new_password).toString());
                    mNewPwd.requestFocus();
                    return;
                }
                if (mNewPwdConfirm.getText().toString().isEmpty()) {
                    Utils.showToast(view.getContext(), getResources().getText(R.string.lm_please_input_confirm_password).toString());
                    mNewPwdConfirm.requestFocus();
                    return;
                }
                //判断获得验证码按钮颜色
                if (MatchEditText.testPhoneNumber(phoneNum)) {
                    mGetVerifyCode.setTextColor(getResources().getColor(R.color.lm_tv_experience_color));
                } else {
                    mGetVerifyCode.setTextColor(getResources().getColor(R.color.lm_edt_hint_color));
                }

                // Format checks follow: phone number, then password format, then equality with the
                // confirmation. For example, "a1b2c3" against "a1b2c4" fails equality, so the long
                // toast shows and the confirmation field gets focus.
                if (MatchEditText.testPhoneNumber(getEditTextData(mPhoneNum))) {
                    if (MatchEditText.testPassward(getEditTextData(mNewPwd))) {
                        if (!getEditTextData(mNewPwd).equals(getEditTextData(mNewPwdConfirm))) {
                            Utils.showToast(ForgetPasswordActivity.this, getResources().getString(R.string.lm_password_difference), Toast.LENGTH_LONG);
                            mNewPwdConfirm.requestFocus();
                            // Puts the cursor after the last character, for example at index 6 for
                            // a six-character confirmation.
                            mNewPwdConfirm.setSelection(mNewPwdConfirm.getText().toString().length());
                        } else {
                            // The dialog is opened here, not in backPasswordFromInternet, whose
                            // callbacks expect mForgetDialog to be set already.
                            mForgetDialog = LoadingDialogUtils.createLoadingDialog(ForgetPasswordActivity.this);
                            backPasswordFromInternet();
                        }
                    } else {
                        Utils.showToast(ForgetPasswordActivity.this, getResources().getString(R.string.lm_constant_error_password_number));
                        mNewPwd.requestFocus();
                    }
                } else {
                    Utils.showToast(ForgetPasswordActivity.this, getResources().getString(R.string.lm_constant_error_phone_number));
                    mPhoneNum.requestFocus();
                }
            }
        });
        //新密码眼睛按钮点击监听
        mPwdShowHide.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                // Passes the flag's current value and flips it afterwards, so the helper sees
                // false on the first tap, true on the second, and so on.
                MainUtils.setEdittextShowHide(mNewPwd, mPwdShowHide, mShowPwd);
                mShowPwd = !mShowPwd;
            }
        });
        //获取验证码按钮监听
        mGetVerifyCode.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                if (mPhoneNum.getText().toString().isEmpty()) {
                    Utils.showToast(view.getContext(), getResources().getText(R.string.lm_please_input_mobile).toString());
                    mPhoneNum.requestFocus();
                    return;
                }
                if (!MatchEditText.testPhoneNumber(mPhoneNum.getText().toString())) {
                    Utils.showToast(view.getContext(), getResources().getText(R.string.lm_mobile_error).toString());
                    mPhoneNum.requestFocus();
                    return;
                }
                // The countdown starts before the request is sent. The callbacks below cancel it
                // on a non-zero code or on failure, so it keeps running only after a zero code.
                myCountsTimeDown(mGetVerifyCode);
                getVerifyCode();
            }

            private void getVerifyCode() {
                HashMap<String, String> mGetVerifyCodeMap = new HashMap<>();
                mGetVerifyCodeMap.put("mobile", getEditTextData(mPhoneNum));
                // Type "repwd" tells the mobile-verify endpoint what the code is for, alongside a
                // fixed "android" device type.
                mGetVerifyCodeMap.put("type", "repwd");
                mGetVerifyCodeMap.put("device_type", "android");

                MyOkHttpUtils
                        .getInstance()
                        .postByQueue(ForgetPasswordActivity.this, "http://api.service.example:81/v1/user.mobileverify", mGetVerifyCodeMap, Emailverify.class, new MyOkHttpUtils.GetTextCallback<Emailverify>() {
                            @Override
                            public void getText(Emailverify emailverify) {
                                // Both branches show the server message. A non-zero code also
                                // cancels the countdown.
                                if (emailverify.getCode() != 0) {
                                    myCountSTimeCancle(mGetVerifyCode);
                                    ServerReturnMessageHelper.showServerMessage(ForgetPasswordActivity.this,emailverify.getCode(),emailverify.getMsg());
                                } else {
                                    ServerReturnMessageHelper.showServerMessage(ForgetPasswordActivity.this,emailverify.getCode(),emailverify.getMsg());
                                }
                            }

                            @Override
                            public void fail() {
                                // A network failure cancels the countdown too and asks the user to
                                // check the connection.
                                myCountSTimeCancle(mGetVerifyCode);
                                Utils.showToast(ForgetPasswordActivity.this, getResources().getString(R.string.lm_check_net));
                            }
                        });

            }
        });
    }

    /**
     * 从接口中找回密码
     */
    private void backPasswordFromInternet() {
        // The new password is sent as typed. The confirmation field was only compared locally and
        // is not part of the request.
        HashMap<String, String> mRepwdMap = new HashMap<>();
        mRepwdMap.put("mobile", getEditTextData(mPhoneNum));
        mRepwdMap.put("pwd", getEditTextData(mNewPwd));
        mRepwdMap.put("verify_code", getEditTextData(mVerifyCode));

        MyOkHttpUtils.getInstance()
                .postByQueue(this, "http://api.service.example:81/v1/user.modifypassword_v", mRepwdMap, Modifypassword.class, new MyOkHttpUtils.GetTextCallback<Modifypassword>() {
                    @Override
                    public void getText(Modifypassword modifypwd) {
                        // Closed first, so the dialog goes away on every server reply, whatever
                        // its code.
                        LoadingDialogUtils.closeDialog(mForgetDialog);

                        // Only a zero code finishes the screen. A non-zero code keeps the form and
                        // its input for another submit.
                        if (modifypwd.getCode() != 0) {
                            ServerReturnMessageHelper.showServerMessage(ForgetPasswordActivity.this, modifypwd.getCode(), modifypwd.getMsg());
                        } else {
                            ServerReturnMessageHelper.showServerMessage(ForgetPasswordActivity.this, modifypwd.getCode(), modifypwd.getMsg());
                            finish();
                        }
                    }

                    @Override
                    public void fail() {
                        // After a failed request the dialog closes and the form stays as entered.
                        LoadingDialogUtils.closeDialog(mForgetDialog);
                        Utils.showToast(ForgetPasswordActivity.this, getResources().getString(R.string.lm_check_net));
                    }
                });

    }
}
