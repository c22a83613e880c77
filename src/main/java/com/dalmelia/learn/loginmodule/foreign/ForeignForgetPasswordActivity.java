/*
 * Lets a user reset a forgotten password by email, in a window resized to dialog dimensions.
 * Tapping the get-code label checks the email, starts a countdown on the label and posts an
 * email-verification request of type repwd. A failed request or a nonzero result code cancels that
 * countdown. Submit checks that every field is filled, the email format, the password rule and
 * that both password entries match. It then shows a loading dialog and posts the email, new
 * password and code. The dialog is kept in a field so both response callbacks can close it, and a
 * zero result code closes the screen.
 */
package com.dalmelia.learn.loginmodule.foreign;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.MyBaseActivity;
import com.dalmelia.learn.loginmodule.R;
import com.dalmelia.learn.loginmodule.bean.Emailverify;
import com.dalmelia.learn.loginmodule.bean.Modifypassword_en;
import com.dalmelia.learn.loginmodule.utils.LoadingDialogUtils;
import com.dalmelia.learn.loginmodule.utils.MainUtils;
import com.dalmelia.learn.loginmodule.utils.MatchEditText;
import com.dalmelia.learn.loginmodule.utils.MyOkHttpUtils;
import com.dalmelia.learn.loginmodule.utils.NoDoubleClickListener;
import com.dalmelia.learn.loginmodule.utils.ServerReturnMessageHelper;
import com.dalmelia.learn.loginmodule.utils.Utils;

import java.util.HashMap;

public class ForeignForgetPasswordActivity extends MyBaseActivity {
    private EditText mEmail;
    private EditText mVerifyCode;
    private TextView mGetVerifyCode;
    private EditText mNewPwd;
    private EditText mNewPwdConfirm;
    private ImageView mPwdShowHide;
    private Button mSubmit;
    private View mBack;
    /**
     * Set just before the modify-password request is queued and closed by both of its callbacks;
     * each submit replaces it with a new dialog.
     */
    private Dialog mForgetDialog;
    private SharedPreferences mPref;

    /**
     * Visibility state passed to MainUtils.setEdittextShowHide for the new-password field; it
     * starts false and flips after each tap.
     */
    private boolean mShowPwd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lm_activity_foreign_forget_password);
        // Reads the current window attributes, overrides width and height with the dialog
        // dimension resources, and writes the set back so the screen shows at that fixed size.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = (int) getResources().getDimension(R.dimen.lm_dlg_width);
        params.height = (int) getResources().getDimension(R.dimen.lm_dlg_height);
        getWindow().setAttributes(params);
        // Runs after setContentView because findViewById can only find views in the inflated
        // layout.
        initView();
    }

    private void initView() {
        mPref = getSharedPreferences("prefone.txt", Context.MODE_PRIVATE);
        mBack = findViewById(R.id.head_iv_back);
        mEmail = (EditText) findViewById(R.id.et_email);
        mVerifyCode = (EditText) findViewById(R.id.et_verify_code);
        mGetVerifyCode = (TextView) findViewById(R.id.tv_get_verify_code);
        mNewPwd = (EditText) findViewById(R.id.et_new_pwd);
        mNewPwdConfirm = (EditText) findViewById(R.id.et_new_pwd_confirm);
        mPwdShowHide = (ImageView) findViewById(R.id.iv_pwd_showhide);
        mSubmit = (Button) findViewById(R.id.btn_submit);
        // Listeners are attached only after every view field is assigned, since each listener
        // reads these fields.
        viewClickListener();
    }


    private void viewClickListener() {
        mBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                finish();
            }
        });

        mSubmit.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // Checks run in the order email, code, new password, confirmation; the first empty
                // field gets a toast and focus, and nothing is sent.
                String strEmail = mEmail.getText().toString();
                String strPwd = mNewPwd.getText().toString();
                String strPwdConfirm = mNewPwdConfirm.getText().toString();
                if (strEmail.isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_input_email) + "");
                    mEmail.requestFocus();
                } else if (mVerifyCode.getText().toString().isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_input_verify_code) + "");
                    mVerifyCode.requestFocus();
                } else if (strPwd.isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_input_new_password) + "");
                    mNewPwd.requestFocus();
                } else if (strPwdConfirm.isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_input_confirm_password) + "");
                    mNewPwdConfirm.requestFocus();
                } else {
                    // Recolors the get-code label by whether the email matches the format; this
                    // only changes its look, and the checks below decide whether anything is sent.
                    if (MatchEditText.testEmailFormat(strEmail)) {
                        mGetVerifyCode.setTextColor(getResources().getColor(R.color.lm_tv_experience_color));
                    } else {
                        mGetVerifyCode.setTextColor(getResources().getColor(R.color.lm_edt_hint_color));
                    }

                    // Email format is checked before the password rule and the match, so only the
                    // first failure is reported; for example, a bad email with mismatched
                    // passwords shows only the email-format toast.
                    if (MatchEditText.testEmailFormat(getEditTextData(mEmail))) {
                        if (MatchEditText.testPassward(getEditTextData(mNewPwd))) {
                            if (!getEditTextData(mNewPwd).equals(getEditTextData(mNewPwdConfirm))) {
                                Utils.showToast(ForeignForgetPasswordActivity.this,
                                        getResources().getString(R.string.lm_password_difference),
                                        Toast.LENGTH_LONG);
                                mNewPwdConfirm.requestFocus();
                                // Moves the cursor to the end of the confirmation text, for
                                // example after the 8th character of an 8-character entry, so the
                                // user can correct it in place.
                                mNewPwdConfirm.setSelection(mNewPwdConfirm.getText().
                                        toString().length());
                            } else {
                                // The dialog must exist before the request is queued, because both
                                // callbacks close it through mForgetDialog.
                                mForgetDialog = LoadingDialogUtils.createLoadingDialog(ForeignForgetPasswordActivity.this);
                                backPassword_enFromKop();
                            }
                        } else {
                            Utils.showToast(ForeignForgetPasswordActivity.this, getResources().getString(R.string.lm_constant_error_password_number));
                            mNewPwd.requestFocus();

                        }
                    } else {
                        Utils.showToast(ForeignForgetPasswordActivity.this, getResources().getString(R.string.lm_constant_error_email_format));
                        mEmail.requestFocus();
                    }
                }
            }

        });

        mPwdShowHide.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // The current state is passed first and flipped afterwards, so the helper receives
                // the state from before the tap.
                MainUtils.setEdittextShowHide(mNewPwd, mPwdShowHide, mShowPwd);
                mShowPwd = !mShowPwd;
            }
        });


        mGetVerifyCode.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {

                // An empty email and a badly formed one get different toasts; only a valid address
                // starts the countdown and the request.
                if (mEmail.getText().toString().isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_input_email) + "");
                    mEmail.requestFocus();
                } else if (!MatchEditText.testEmailFormat(mEmail.getText().toString())) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_constant_error_email_format) + "");
                    mEmail.requestFocus();
                } else {
                    // The countdown starts before the request so the label changes at once; the
                    // callbacks cancel it when no code is sent.
                    myCountsTimeDown(mGetVerifyCode);
                    getEmailFormkop();
                }


            }

            // Posts the email with a fixed purpose type and device type; the callbacks run against
            // this activity.
            private void getEmailFormkop() {
                HashMap<String, String> params = new HashMap<>();
                params.put("email", getEditTextData(mEmail));
                params.put("type", "repwd");
                params.put("device_type", "android");
                MyOkHttpUtils.getInstance().postByQueue(ForeignForgetPasswordActivity.this, "http://api.vendor.example:81/v1/user.emailverify", params, Emailverify.class, new MyOkHttpUtils.GetTextCallback<Emailverify>() {
                            @Override
                            public void getText(Emailverify result) {
                                // Any nonzero code counts as failure and cancels the countdown so
                                // the user can ask again at once; both branches show the server
                                // message for the code.
                                if (result.getCode() != 0) {
                                    myCountSTimeCancle(mGetVerifyCode);
                                    ServerReturnMessageHelper.showServerMessage(ForeignForgetPasswordActivity.this, result.getCode(), result.getMsg());

                                } else {
                                    ServerReturnMessageHelper.showServerMessage(ForeignForgetPasswordActivity.this, result.getCode(), result.getMsg());
                                }
                            }

                            @Override
                            public void fail() {
                                // A transport failure also cancels the countdown, and shows the
                                // check-network toast instead of a server message.
                                myCountSTimeCancle(mGetVerifyCode);
                                Utils.showToast(ForeignForgetPasswordActivity.this, getResources().getString(R.string.lm_check_net), Toast.LENGTH_SHORT);
                            }
                        }
                );
            }
        });


    }

    /**
     * 获取密码修改结果
     */
    private void backPassword_enFromKop() {
        // The request carries only the email, the new password and the verification code, all read
        // from the fields at send time.
        HashMap<String, String> params = new HashMap<>();


        params.put("email", getEditTextData(mEmail));
        params.put("pwd", getEditTextData(mNewPwd));
        params.put("verify_code", getEditTextData(mVerifyCode));

        MyOkHttpUtils.getInstance().postByQueue(this, "http://api.vendor.example:81/v1/user.modifypassword_en", params,
                Modifypassword_en.class, new MyOkHttpUtils.GetTextCallback<Modifypassword_en>() {
                    @Override
                    public void getText(Modifypassword_en result) {
                        // Closing the loading dialog is the first step in both callbacks, before
                        // any message is shown.
                        LoadingDialogUtils.closeDialog(mForgetDialog);
                        if (result.getCode() != 0) {
                            ServerReturnMessageHelper.showServerMessage(ForeignForgetPasswordActivity.this, result.getCode(), result.getMsg());

                        } else {
                            ServerReturnMessageHelper.showServerMessage(ForeignForgetPasswordActivity.this, result.getCode(), result.getMsg());
                            // Only code 0 closes the screen; any other code leaves the fields
                            // filled for another try.
                            finish();
                        }

                    }

                    @Override
                    public void fail() {
                        // On a network failure the screen stays open with its input kept, so the
                        // user can submit again.
                        LoadingDialogUtils.closeDialog(mForgetDialog);
                        Utils.showToast(ForeignForgetPasswordActivity.this, getResources().getString(R.string.lm_check_net), Toast.LENGTH_SHORT);
                    }
                });

    }
}
