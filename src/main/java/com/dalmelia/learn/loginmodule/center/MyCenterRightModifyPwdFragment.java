/*
 * Lets a signed-in user change their password. onCreate takes the UserInfo from the arguments, and
 * onCreateView wires up the form only when that info is present. On submit, the handler checks
 * that all three fields are filled, that the new password passes MatchEditText.testPassward, and
 * that it matches its confirmation. It then shows a loading dialog, reads the stored location, and
 * posts the old and new passwords with the stored user id, token and device id. A reply either
 * swaps in the success fragment, sends the user to log in again, or shows the server's message.
 */
package com.dalmelia.learn.loginmodule.center;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.LoginActivity;
import com.dalmelia.learn.loginmodule.R;
import com.dalmelia.learn.loginmodule.bean.ChangePasswordBean;
import com.dalmelia.learn.loginmodule.bean.UserInfo;
import com.dalmelia.learn.loginmodule.userdata.LocationPlace;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.GetPostObject;
import com.dalmelia.learn.loginmodule.utils.LoadingDialogUtils;
import com.dalmelia.learn.loginmodule.utils.MatchEditText;
import com.dalmelia.learn.loginmodule.utils.MyOkHttpUtils;
import com.dalmelia.learn.loginmodule.utils.NoDoubleClickListener;
import com.dalmelia.learn.loginmodule.utils.ServerReturnMessageHelper;
import com.dalmelia.learn.loginmodule.utils.Utils;

import java.util.HashMap;

public class MyCenterRightModifyPwdFragment extends Fragment {

    /**
     * Set in onAttach, before onCreate runs. It is used as the context for toasts, the loading
     * dialog, stored data and fragment transactions.
     */
    private Activity m_activity = null;
    private UserInfo m_userInfo = null;
    private String mCurrentToken = "";
    private EditText mOldPwd;
    private EditText mNewPwd;
    private EditText mNewPwdConfirm;
    private Button mSubmitBtn;
    private Dialog mChangePasswordDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        m_activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here. If USER_INFO is missing, m_userInfo stays null and
        // only a toast is shown.
        if (getArguments().containsKey("USER_INFO")) {
            m_userInfo = (UserInfo) getArguments().getSerializable("USER_INFO");
        } else {
            Utils.showToast(m_activity, "用户数据未传入", Toast.LENGTH_LONG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lm_fragment_my_center_right_modify_pwd, container, false);

        // Without user info, the layout is returned as inflated: no views are looked up and no
        // listener is set, so the submit button does nothing.
        if (m_userInfo == null) {
            return view;
        }

        initView(view);
        return view;
    }

    private void initView(View view) {
        mOldPwd = (EditText) view.findViewById(R.id.et_old_pwd);
        mSubmitBtn = (Button) view.findViewById(R.id.btn_submit);
        mNewPwd = (EditText) view.findViewById(R.id.et_new_pwd);
        mNewPwdConfirm = (EditText) view.findViewById(R.id.et_new_pwd_confirm);
        viewclickListener();
    }

    private void viewclickListener() {
        mSubmitBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // The checks run in the order old, new, confirm. The first empty field gets a
                // toast and focus, and the submit stops there.
                if (mOldPwd.getText().toString().isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_input_old_password).toString());
                    mOldPwd.requestFocus();
                    return;
                }
                if (mNewPwd.getText().toString().isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_input_new_password).toString());
                    mNewPwd.requestFocus();
                    return;
                }
                if (mNewPwdConfirm.getText().toString().isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_input_confirm_password).toString());
                    mNewPwdConfirm.requestFocus();
                    return;
                }
                // Only the new password is checked against the format rule; the old password is
                // sent as typed.
                boolean iNewPwdIsSuccess = MatchEditText.testPassward(mNewPwd.getText().toString());
                if (iNewPwdIsSuccess) {
                    if (!mNewPwd.getText().toString().equals(mNewPwdConfirm.getText().toString())) {
                        Utils.showToast(m_activity, getResources().getString(R.string.lm_password_difference), Toast.LENGTH_LONG);
                        mNewPwdConfirm.requestFocus();
                        // Puts the cursor at the end of the confirmation text so the user can
                        // correct it directly.
                        mNewPwdConfirm.setSelection(mNewPwdConfirm.getText().toString().length());
                        return;
                    } else {
                        // The dialog is kept in a field so that checkLocalInfo and both network
                        // callbacks can close it.
                        mChangePasswordDialog = LoadingDialogUtils.createLoadingDialog(m_activity);
                        checkLocalInfo();
                    }
                } else {
                    Utils.showToast(m_activity, getResources().getString(R.string.lm_constant_error_password_number));
                }
            }
        });
    }

    private void checkLocalInfo() {
        LocationPlace.LocationData locationData = LocationPlace.getLocation(m_activity);
        if (locationData.locationWhere != null) {

            // A locationWhere of "2" passes false; any other non-null value passes true.
            if (locationData.locationWhere.equals("2")) {
                submitChangeToKop(false);
            } else {
                submitChangeToKop(true);
            }

        } else {
            // With no stored location, nothing is sent and the dialog closes without any message.
            LoadingDialogUtils.closeDialog(mChangePasswordDialog);
        }
    }

    private void submitChangeToKop(Boolean bIsHK) {
        UserData.LoginData loginData = UserData.getLoginData(m_activity);
        // The stored user id must be a decimal integer string, because Integer.parseInt throws
        // NumberFormatException for null, empty or non-numeric text.
        int userId = Integer.parseInt(loginData.strUserId);
        String token = loginData.strToken;

        String url = "http://api.shop.example:81/v1/user.renewpwd";
        HashMap<String, String> map = new HashMap<String, String>();
        // The user id is sent as its int value, so for example "007" goes out as "7".
        map.put("user_id", String.valueOf(userId));
        map.put("token", token);
        map.put("device_id", GetPostObject.getDeviceId(m_activity));
        map.put("old_pwd", mOldPwd.getText().toString());
        map.put("new_pwd", mNewPwd.getText().toString());
        MyOkHttpUtils.getInstance().postByQueue(m_activity, url, map, ChangePasswordBean.class, new
                MyOkHttpUtils.GetTextCallback<ChangePasswordBean>() {
                    @Override
                    public void getText(ChangePasswordBean changePasswordBean) {
                        // The dialog is closed before the isAdded check, so it is dismissed even
                        // after the fragment has been detached.
                        LoadingDialogUtils.closeDialog(mChangePasswordDialog);
                        // The page is gone: nothing is left to show the answer on.
                        if (!isAdded()) {
                            return;
                        }
                        // Code 0 opens the success fragment with the same user info and FROM set
                        // to PASSWORD, which makes its back button return to this form.
                        if (changePasswordBean.getCode() == 0) {
                            Bundle args = new Bundle();
                            args.putSerializable("USER_INFO", m_userInfo);
                            args.putString("FROM", "PASSWORD");
                            Fragment fragment = new MyCenterRightModifySuccessFragment();
                            fragment.setArguments(args);
                            m_activity.getFragmentManager().beginTransaction()
                                    .replace(R.id.fl_right, fragment)
                                    .commit();
                        } else if (changePasswordBean.getCode() == 99997) {
                            // For code 99997, the saved token is cleared and LoginActivity is
                            // started for a result. The result reaches the hosting activity with
                            // request code 95.
                            UserData.clearUserToken(m_activity);
                            Utils.showToast(m_activity, getResources().getString(R.string.lm_token_invalid), Toast.LENGTH_LONG);
                            Intent intent = new Intent(m_activity, LoginActivity.class);
                            m_activity.startActivityForResult(intent, 95);
                        } else {
                            // Any other code is passed, along with its message, to
                            // ServerReturnMessageHelper.
                            ServerReturnMessageHelper.showServerMessage(m_activity, changePasswordBean.getCode(), changePasswordBean.getMsg());
                        }
                    }

                    @Override
                    public void fail() {
                        LoadingDialogUtils.closeDialog(mChangePasswordDialog);
                        // Uses the same order as getText. The toast is skipped once the fragment
                        // is no longer added, because getResources needs an attached fragment.
                        if (!isAdded()) {
                            return;
                        }
                        Utils.showToast(m_activity, getResources().getString(R.string.lm_check_net));
                    }
                });
    }
}
