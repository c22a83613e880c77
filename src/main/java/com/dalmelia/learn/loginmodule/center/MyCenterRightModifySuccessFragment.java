/*
 * Shows a confirmation after a profile or password change and offers a way back. The FROM argument
 * picks both the tip text and the fragment that the back button puts into R.id.fl_right. PASSWORD
 * returns to the password form and any other value returns to the user info fragment. Either way,
 * the same USER_INFO is handed back.
 */
package com.dalmelia.learn.loginmodule.center;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.R;
import com.dalmelia.learn.loginmodule.bean.UserInfo;
import com.dalmelia.learn.loginmodule.utils.Utils;

public class MyCenterRightModifySuccessFragment extends Fragment {

    private Activity m_activity = null;
    private UserInfo m_userInfo = null;
    private String m_strFrom = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        m_activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView calls m_strFrom.equals, so callers must pass both USER_INFO and FROM.
        // Without USER_INFO, neither value is read.
        if (getArguments().containsKey("USER_INFO")) {
            m_userInfo = (UserInfo) getArguments().getSerializable("USER_INFO");
            m_strFrom = getArguments().getString("FROM");
        } else {
            Utils.showToast(m_activity, "用户数据未传入", Toast.LENGTH_LONG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lm_fragment_my_center_right_modify_success, container, false);

        Button btnBack = (Button) view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putSerializable("USER_INFO", m_userInfo);
                Fragment fragment;
                // The match is exact and case-sensitive: "PASSWORD" returns to the password form,
                // while "password" or any other value goes to the user info page.
                if (m_strFrom.equals("PASSWORD")) {
                    fragment = new MyCenterRightModifyPwdFragment();
                } else {
                    fragment = new MyCenterRightUserInfoFragment();
                }
                fragment.setArguments(args);
                m_activity.getFragmentManager().beginTransaction()
                        .replace(R.id.fl_right, fragment)
                        .commit();
            }
        });

        TextView tvTip = (TextView) view.findViewById(R.id.tv_tip);
        // Uses the same test as the back button, so the tip shown always matches where Back leads.
        if (m_strFrom.equals("PASSWORD")) {
            String strModifyPassword = getResources().getText(R.string.lm_modify_password_success).toString();
            tvTip.setText(strModifyPassword);
        }else{
            String strModifyUserInfo = getResources().getText(R.string.lm_modify_user_info_success).toString();
            tvTip.setText(strModifyUserInfo);
        }

        return view;
    }
}
