/*
 * Shows the logged-in user's profile (real name, an email or phone contact, the child's nickname,
 * sex and birthday), lets the user edit it and posts the changes to the server. onCreate reads a
 * serialized UserInfo from the arguments. onCreateView binds the views, calls checkLocalInfo to
 * choose email or phone mode from the stored login data, fills the fields and wires the sex and
 * birthday pickers. Editing reveals the submit button; submitting validates the fields, shows a
 * loading dialog and calls modifyMyMessage, whose callback updates the shared UserInfo, passes it
 * to the host MyCenterActivity and swaps in a success fragment, or sends the user to a login
 * screen when the token is rejected. mShowWhat drives the labels, validation, request key and
 * endpoint, so checkLocalInfo must run before anything reads it.
 */
package com.dalmelia.learn.loginmodule.center;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.LoginActivity;
import com.dalmelia.learn.loginmodule.R;
import com.dalmelia.learn.loginmodule.bean.Forgetuserinformation;
import com.dalmelia.learn.loginmodule.bean.UserInfo;
import com.dalmelia.learn.loginmodule.foreign.ForeignLoginActivity;
import com.dalmelia.learn.loginmodule.userdata.Base64Encoder;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.DialogUtils;
import com.dalmelia.learn.loginmodule.utils.GetPostObject;
import com.dalmelia.learn.loginmodule.utils.LoadingDialogUtils;
import com.dalmelia.learn.loginmodule.utils.MatchEditText;
import com.dalmelia.learn.loginmodule.utils.MyOkHttpUtils;
import com.dalmelia.learn.loginmodule.utils.NoDoubleClickListener;
import com.dalmelia.learn.loginmodule.utils.ServerReturnMessageHelper;
import com.dalmelia.learn.loginmodule.utils.Utils;
import com.dalmelia.learn.loginmodule.utils.photo.TimePickerUtils;

import java.util.HashMap;

/**
 * 个人信息界面
 */
public class MyCenterRightUserInfoFragment extends Fragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach. It is null outside that window,
     * which is why the network callbacks check isAdded() before using it for anything but closing
     * the dialog.
     */
    private Activity m_activity = null;
    /**
     * Profile read from the "USER_INFO" argument. After a successful save it is changed in place
     * and handed back to the activity and to the success fragment.
     */
    private UserInfo m_userInfo = null;
    private Dialog mChangeUserInfoDialog;
    private TextView mSex;
    /**
     * Starts false so the text watcher ignores the setText calls that fill the fields in
     * onCreateView. It is set true only after that filling, so only later edits by the user reveal
     * the submit button.
     */
    private boolean hasNet;
    private EditText mYourEmail, mYourName, mChildName;
    private TextView mEmailLable;
    private Button mSubmit;
    private TextView mChildBirthday;

    /**
     * Derived from the server's sex value, where 2 means girl and any other value means boy. For
     * example, 0 or 1 both show as boy. checkRadioButtonStates maps it back to 1 or 2 when saving.
     */
    private boolean mBabyIsBoy = true;
    private String mCurrentToken = "";
    /**
     * Holds "in" (email mode) or "out" (phone mode), as set by checkLocalInfo. It stays "" when no
     * user name is stored, and every equals("in") test then treats it like "out".
     */
    private String mShowWhat = "";//显示什么

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes getArguments() is non-null. If the key is missing, m_userInfo stays null and
        // onCreateView returns the bare layout without binding anything.
        if (getArguments().containsKey("USER_INFO")) {
            m_userInfo = (UserInfo) getArguments().getSerializable(
                    "USER_INFO");
            if (m_userInfo.getData().getSex() != 2) {
                mBabyIsBoy = true;
            } else {
                mBabyIsBoy = false;
            }
        } else {
            // m_activity is already set here because onAttach runs before onCreate.
            Utils.showToast(m_activity, "用户数据未传入", Toast.LENGTH_LONG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View ratView = inflater.inflate(
                R.layout.lm_fragment_my_center_right_user_info, container,
                false);

        // Without user data, no views are bound and no listeners are attached, so nothing can be
        // edited or submitted.
        if (m_userInfo == null) {
            return ratView;
        }

        initView(ratView);

        mYourName.setText(m_userInfo.getData().getTrue_name());

        // Must come before the contact field is filled, because it sets mShowWhat and the field's
        // input type and length filter.
        checkLocalInfo();

        // 国内用户设置手机邮箱
        if (mShowWhat.equals("in")) {
            // Email mode shows the stored email; any other mode shows mobile_2.
            mYourEmail.setText(m_userInfo.getData().getEmail());
        } else {
            mYourEmail.setText(m_userInfo.getData().getMobile_2());
        }

        // 显示用户信息
        mChildName.setText(m_userInfo.getData().getNickname());

        String boy = getResources().getString(R.string.lm_login_rbtn_boy)
                .toString();
        String girl = getResources().getString(R.string.lm_login_rbtn_girl)
                .toString();
        mSex.setText(mBabyIsBoy ? boy : girl);

        // A null or empty birthday shows the "please select" prompt. The submit check compares
        // against this same string to detect a birthday that was never chosen.
        if (null != m_userInfo.getData().getBirthday()
                && m_userInfo.getData().getBirthday().length() > 0) {
            mChildBirthday.setText(m_userInfo.getData().getBirthday());
        } else {
            mChildBirthday.setText("" + getText(R.string.lm_please_select_child_birthday).toString());
        }
        hasNet = true;

        // The sex row opens a choice dialog preselected with the current value. Picking a value
        // updates the flag and the label and reveals submit, since that change does not pass
        // through the text watcher.
        ratView.findViewById(R.id.ll_sex).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showSexChoiceDialog(v.getContext(), mBabyIsBoy, new DialogUtils.OnSexChangedListener() {
                    @Override
                    public void onSexChanged(boolean isBoy) {
                        mBabyIsBoy = isBoy;//现在是否为男
                        String boy = getResources().getString(R.string.lm_login_rbtn_boy)
                                .toString();
                        String girl = getResources().getString(R.string.lm_login_rbtn_girl)
                                .toString();
                        mSex.setText(mBabyIsBoy ? boy : girl);
                        mSubmit.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        // Binds the shared time picker to the birthday text view. The selection callback does
        // nothing here.
        TimePickerUtils.initTimePicker(m_activity, mChildBirthday, new TimePickerUtils.CheckSubmitClickable() {
            @Override
            public void timePickerSelect() {
            }
        });
        ratView.findViewById(R.id.ll_birthday).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                // The picker opens at whatever the birthday view shows, and the keyboard is hidden
                // first so it does not cover the picker.
                TimePickerUtils.setDefaultTime(mChildBirthday.getText().toString());
                TimePickerUtils.hintKeyBoard(m_activity);
                TimePickerUtils.showPickView();
                // Submit is revealed as soon as the picker opens, whether or not a date is then
                // chosen.
                mSubmit.setVisibility(View.VISIBLE);
            }
        });
        return ratView;
    }

    /**
     * 根据注册登录的方式确定显示什么
     */
    private void checkLocalInfo() {

        // Mode is decided by the stored login user name, not by the profile data.
        UserData.LoginData loginData = UserData.getLoginData(m_activity);

        if (loginData.strUserName != null) {
            // If the stored user name passes the email-format test, the contact field switches to
            // phone mode ("out"): numeric input capped at 20 characters. Any other non-null name
            // gives email mode ("in") with a 50-character cap. A null name leaves the layout's
            // defaults and mShowWhat empty.
            if (MatchEditText.testEmailFormat(loginData.strUserName)) { // 手机
                mShowWhat = "out";
                mYourEmail.setHint(R.string.lm_style_editphonenumber);
                mEmailLable.setText(R.string.lm_reminder_your_phone);

                mYourEmail.setInputType(InputType.TYPE_CLASS_NUMBER);
                InputFilter[] filters = {new InputFilter.LengthFilter(20)};
                mYourEmail.setFilters(filters);
            } else {
                mShowWhat = "in";
                mYourEmail.setHint(R.string.lm_input_email);
                mEmailLable.setText(R.string.lm_reminder_your_email);

                mYourEmail
                        .setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                InputFilter[] filters = {new InputFilter.LengthFilter(50)};
                mYourEmail.setFilters(filters);
            }
        }
    }

    private void initView(View ratView) {
        mChildName = (EditText) ratView.findViewById(R.id.edt_child_name);
        mYourName = (EditText) ratView.findViewById(R.id.edt_yourname);
        mEmailLable = (TextView) ratView.findViewById(R.id.tv_email_lable);
        mYourEmail = (EditText) ratView.findViewById(R.id.edt_your_email);
        mSex = (TextView) ratView.findViewById(R.id.tv_sex);
        mSubmit = (Button) ratView.findViewById(R.id.btn_submit);
        mChildBirthday = (TextView) ratView.findViewById(R.id.tv_child_birthday);
        //输入框按钮的显示
        TextWatcher mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (hasNet) {
                    mSubmit.setVisibility(View.VISIBLE);
                }
            }
        };

        mChildName.addTextChangedListener(mTextWatcher);
        mYourName.addTextChangedListener(mTextWatcher);
        mYourEmail.addTextChangedListener(mTextWatcher);

        // Runs after mSubmit is bound, since it attaches the click handler to it.
        viewClickListener();
    }

    /**
     * 按钮点击事件
     */
    private void viewClickListener() {
        mSubmit.setOnClickListener(new NoDoubleClickListener() {//防重复点击
            @Override
            protected void onNoDoubleClick(View v) {
                // Checks run in order and stop at the first failure: the child name is required.
                // The contact may be empty, but a non-empty value must match the format for the
                // current mode. Sex must be non-empty, and the birthday must be neither blank nor
                // the placeholder prompt.
                if (mChildName.getText().toString().trim().isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_input_child_name).toString());
                    mChildName.requestFocus();
                    return;
                }
                String contact = mYourEmail.getText().toString();
                if (!contact.isEmpty()) {
                    if (mShowWhat.equals("in")) {
                        if (!MatchEditText.testEmailFormat(contact)) {
                            Utils.showToast(
                                    m_activity,
                                    getResources()
                                            .getString(
                                                    R.string.lm_constant_error_email_format));
                            return;
                        }
                    } else {
                        if (!MatchEditText.testPhoneNumBer_en(contact)) {
                            Utils.showToast(
                                    m_activity,
                                    getResources()
                                            .getString(
                                                    R.string.lm_constant_error_phone_number));
                            return;
                        }
                    }
                }

                if (mSex.getText().toString().isEmpty()) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_select_child_sex).toString());
                    return;
                }
                if (mChildBirthday.getText().toString().isEmpty() || mChildBirthday.getText().toString().equals(getText(R.string.lm_please_select_child_birthday).toString())) {
                    Utils.showToast(v.getContext(), getResources().getText(R.string.lm_please_select_child_birthday).toString());
                    return;
                }
                // The loading dialog is created before the request starts and is closed in both
                // the success and the failure callbacks.
                mChangeUserInfoDialog = LoadingDialogUtils.createLoadingDialog(m_activity);//提示更改进行中
                modifyMyMessage();
            }
        });
    }

    /**
     * 修改用户信息
     */
    private void modifyMyMessage() {
        HashMap<String, String> map = new HashMap<String, String>();
        UserData.LoginData loginData = UserData.getLoginData(m_activity);
        // Throws NumberFormatException if the stored user id is not numeric. The value is then
        // turned back into a string for the request.
        int strUserId = Integer.parseInt(loginData.strUserId);
        String strToken = loginData.strToken;

        String contact = mYourEmail.getText().toString();
        String yourTrueName = mYourName.getText().toString().trim();
        // Non-empty names are sent Base64-encoded from their default-charset bytes. Empty names
        // are sent as "".
        if (!yourTrueName.equals("")) {
            yourTrueName = Base64Encoder.encode(yourTrueName.getBytes());
        }
        String yourNickName = mChildName.getText().toString().trim();
        if (!yourNickName.equals("")) {
            yourNickName = Base64Encoder.encode(yourNickName.getBytes());
        }
        map.put("true_name", yourTrueName);
        map.put("nickname", yourNickName);
        map.put("user_id", String.valueOf(strUserId));
        // The contact goes under "email" in email mode and under "mobile" otherwise, matching the
        // endpoint chosen below.
        if (mShowWhat.equals("in")) {
            map.put("email", contact);
        } else {
            map.put("mobile", contact);
        }
        // Sex is sent as 1 for boy and 2 for girl.
        map.put("sex", String.valueOf(checkRadioButtonStates()));
        map.put("birthday", mChildBirthday.getText().toString());

        map.put("device_id", GetPostObject.getDeviceId(m_activity));
        map.put("token", strToken);

        String url;
        // Phone mode posts to the endpoint with the "_en" suffix.
        if (mShowWhat.equals("in")) {
            url = "http://api.service.example:81/v1/" + "user.updateuserinformation";
        } else {
            url = "http://api.service.example:81/v1/" + "user.updateuserinformation_en";
        }

        MyOkHttpUtils.getInstance().postByQueue(m_activity,
                url, map, Forgetuserinformation.class,
                new MyOkHttpUtils.GetTextCallback<Forgetuserinformation>() {
                    @Override
                    public void getText(Forgetuserinformation temp) {
                        // The dialog is closed before the isAdded check, so it is dismissed even
                        // when the fragment has already left its activity.
                        LoadingDialogUtils.closeDialog(mChangeUserInfoDialog);
                        // The page is gone: nothing is left to show the answer on.
                        if (!isAdded()) {
                            return;
                        }

                        // Code 0 means success. The local model stores the field text as
                        // displayed, not the Base64 form that was sent, and sex is stored as the
                        // same 1 or 2 value.
                        if (temp.getCode() == 0) {

                            // 用户名发生变化
                            m_userInfo.getData().setTrue_name(
                                    mYourName.getText().toString());
                            if (mShowWhat.equals("in")) {
                                m_userInfo.getData().setEmail(
                                        mYourEmail.getText().toString());
                            } else {
                                m_userInfo.getData().setMobile_2(
                                        mYourEmail.getText().toString());
                            }
                            m_userInfo.getData().setNickname(
                                    mChildName.getText().toString());
                            m_userInfo.getData().setSex(
                                    checkRadioButtonStates());
                            m_userInfo.getData().setBirthday(
                                    mChildBirthday.getText().toString());

                            ((MyCenterActivity) m_activity)
                                    .updateUserInfo(m_userInfo);
                            // The success fragment receives the updated profile plus FROM="INFO"
                            // and replaces this one in the fl_right container.
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("USER_INFO",
                                    m_userInfo);
                            bundle.putString("FROM", "INFO");
                            Fragment fragment = new MyCenterRightModifySuccessFragment();
                            fragment.setArguments(bundle);

                            FragmentManager fm = m_activity.getFragmentManager();
                            FragmentTransaction transaction = fm
                                    .beginTransaction();
                            transaction.replace(R.id.fl_right, fragment)
                                    .commit();

                        } else if (temp.getCode() == 99997) {
                            // Code 99997 means the server rejected the token. The stored token is
                            // cleared and the login screen matching the current mode is opened:
                            // LoginActivity for "in", ForeignLoginActivity otherwise.
                            UserData.clearUserToken(m_activity);
                            Utils.showToast(m_activity, getResources().getString(R.string.lm_token_invalid),
                                    Toast.LENGTH_LONG);
                            Intent intent;
                            if (mShowWhat.equals("in")) {
                                intent = new Intent(m_activity,
                                        LoginActivity.class);
                            } else {
                                intent = new Intent(m_activity,
                                        ForeignLoginActivity.class);
                            }
                            startActivity(intent);
                        } else {
                            // 显示错误消息
                            ServerReturnMessageHelper
                                    .showServerMessage(
                                            m_activity, temp.getCode(),
                                            temp.getMsg());
                        }
                    }

                    @Override
                    public void fail() {
                        LoadingDialogUtils.closeDialog(mChangeUserInfoDialog);
                        if (!isAdded()) {
                            return;
                        }
                        // A failed request shows a network-check toast and leaves all fields as
                        // edited, so the user can submit again.
                        Utils.showToast(m_activity, getResources().getString(R.string.lm_check_net));
                    }
                }
        );
    }

    /**
     * Mirrors onCreate's mapping: the girl value becomes 2 and anything else becomes 1.
     */
    private int checkRadioButtonStates() {
        // 男为1，女为2
        return (mBabyIsBoy ? 1 : 2);
    }
}
