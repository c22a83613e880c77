/*
 * Transparent entry activity that decides whether the user is already logged in and reports the
 * answer to its caller as a loginState extra; every result it sets uses RESULT_OK. On API 23 and
 * above it first asks for external-storage write permission: a denial reports "0", and a grant
 * runs initData. initData stores the caller's orientation and registration source, and returns "0"
 * at once when the stored checkbox state matches. Otherwise it picks a login screen from the
 * location config. A saved token is checked with the server first; a valid one reports "1", and
 * otherwise the chosen login screen opens and its result is passed back.
 */
package com.dalmelia.learn.loginmodule;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.dalmelia.learn.loginmodule.bean.ValidVerification;
import com.dalmelia.learn.loginmodule.foreign.ForeignLoginActivity;
import com.dalmelia.learn.loginmodule.userdata.LocationPlace;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.GetPostObject;
import com.dalmelia.learn.loginmodule.utils.LoadingDialogUtils;
import com.dalmelia.learn.loginmodule.utils.LoginUtils;
import com.dalmelia.learn.loginmodule.utils.MyOkHttpUtils;
import com.dalmelia.learn.loginmodule.utils.Utils;

import java.util.HashMap;

/**
 * Activity 启动页面
 * loginState 是否正确登录，0:未登录  1:已登录
 */

public class TransparentActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final int REQUEST_EXTERNAL_STORAGE_PERMISSION = 1;
    private static final String LOGIN_RESULT = "loginState";
    private static final int APP_SKIP_TO_LGOIN = 12;
    private static final int APP_SKIP_TO_FOREIGN_LOGIN = 13;
    /**
     * Value 0 means no fixed screen, 1 the standard login screen and 2 the foreign login screen;
     * skipToWhichAct treats 0 and 1 alike.
     */
    private int mSkipToWhere = 0;//默认0，1 登录界面，2 海外登录界面
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;
    private Dialog mTransparentDialog;
    private boolean mIsServiceBind = false;
    /**
     * Set on the first skipToWhichAct call, so only one login screen is ever started.
     */
    private boolean mIsGoToAct = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lm_activity_transparent);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            } else {
                // Returning here skips initData. onRequestPermissionsResult runs it once the
                // permission is granted, whatever the saved state.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE_PERMISSION);
                return;
            }
        }
        // On recreation initData does not run again, so the bundle is not re-read and no second
        // login screen is started.
        if (savedInstanceState == null) {
            initData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * 初始化各个参数
     */
    private void initData() {
        LocationPlace.LocationData Location = LocationPlace.getLocation(this);//获取静默登录配置文件
        mPreferences = getSharedPreferences("prefone.txt", MODE_PRIVATE);
        mEditor = mPreferences.edit();
        Bundle mBundle = getIntent().getBundleExtra("bundle");
        // The caller must pass a "bundle" extra, or this line throws. Missing keys are stored as
        // null.
        String strOrientation = mBundle.getString("orientation");
        String strRegSource = mBundle.getString("regSource");
        mEditor.putString("orientation", strOrientation);
        mEditor.putString("regSource", strRegSource);
        // commit writes synchronously, so RegisterActivity can read regSource from the same file.
        mEditor.commit();
        String strResult = LocationPlace.getCheckBoxState(this).mCheckBoxState;
        // A matching stored checkbox state ends the flow at once with loginState "0"; a null state
        // would throw here.
        if (strResult.equals("checkedds")) {
            LoginUtils.changeStatus(1);
            Intent intent = new Intent();
            intent.putExtra(LOGIN_RESULT, "0");
            setResult(RESULT_OK, intent);
            finish();
        } else {
            loginProcess(Location);
        }
    }

    /**
     * 登录的流程
     *
     * @param Location
     */
    private void loginProcess(LocationPlace.LocationData Location) {
        if (Location.locationWhere != null) { //判断有没有登录方式
            String loginState = Location.locationWhere;
            // Only "1" and "2" change the target, so parseInt cannot fail; any other value leaves
            // 0.
            if (loginState.equals("1") || loginState.equals("2")) {
                mSkipToWhere = Integer.parseInt(loginState);
            }
        }
        // The loading dialog is shown on every path. skipToWhichAct, the token callbacks and the
        // handler each close it.
        mTransparentDialog = LoadingDialogUtils.createLoadingDialog(this);
        //判断 是否直接跳入某一种登录方式
        if (mSkipToWhere != 0) {
            //如果本地有TOKEN则
            if (testIsHaveToken()) {
                testIsTokenEffect();
            } else {
                skipToWhichAct();
            }
        } else {
            mIsServiceBind = true;
            // With no fixed screen, the same token check runs from the handler after 100 ms
            // instead of directly.
            mHandler.sendEmptyMessageDelayed(1, 100);
        }
    }

    /**
     * 跳转到那个界面
     */
    private void skipToWhichAct() {
        LoadingDialogUtils.closeDialog(mTransparentDialog);
        if (mIsGoToAct) {
            return;
        }
        mIsGoToAct = true;
        switch (mSkipToWhere) {
            case 0:
                startActivityForResult(new Intent(TransparentActivity.this, LoginActivity.class), APP_SKIP_TO_LGOIN);
                break;
            case 1:
                startActivityForResult(new Intent(TransparentActivity.this, LoginActivity.class), APP_SKIP_TO_LGOIN);
                break;
            case 2:

                startActivityForResult(new Intent(TransparentActivity.this, ForeignLoginActivity.class), APP_SKIP_TO_FOREIGN_LOGIN);
                break;
            default:
                break;
        }
    }

    /**
     * 判断本地保存的TOKEN 是否有效
     */
    private void testIsTokenEffect() {
        UserData.LoginData userData = UserData.getLoginData(this);
        // The stored user id must be numeric or parseInt throws; it is then sent as a string.
        int id = Integer.parseInt(userData.strUserId);
        String token = userData.strToken;
        HashMap<String, String> map = new HashMap<>();
        map.put("user_id", String.valueOf(id));
        map.put("token", token);
        map.put("device_id", GetPostObject.getDeviceId(this));
        MyOkHttpUtils.getInstance().postByQueue(this, "http://api.store.example:81/v1/user.validation_verification", map, ValidVerification.class, new MyOkHttpUtils.GetTextCallback<ValidVerification>() {
            @Override
            public void getText(ValidVerification getTextBean) {
                LoadingDialogUtils.closeDialog(mTransparentDialog);
                // Example: code 5 opens the login screen, and code 0 with is_expire 0 reports "1".
                // Code 99997, or code 0 with any other is_expire, clears the stored token and
                // opens the login screen.
                if (getTextBean.getCode() != 0 && getTextBean.getCode() != 99997) {
                    skipToWhichAct();
                } else if (getTextBean.getCode() == 0 && getTextBean.getData().getIs_expire() == 0) {
                    LoginUtils.changeStatus(2);
                    Intent intent = new Intent();
                    intent.putExtra(LOGIN_RESULT, "1");
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    UserData.LoginData loginData = UserData.getLoginData(TransparentActivity.this);
                    loginData.strToken = "";
                    // Saving the empty token makes testIsHaveToken return false on the next
                    // launch.
                    UserData.setLoginData(TransparentActivity.this, loginData.strUserId, loginData.strUserName, loginData.strToken);
                    skipToWhichAct();
                }

            }

            @Override
            public void fail() {
                // A network failure still reports "1", with status 3 instead of 2.
                LoginUtils.changeStatus(3);
                LoadingDialogUtils.closeDialog(mTransparentDialog);
                Intent intent = new Intent();
                intent.putExtra(LOGIN_RESULT, "1");
                setResult(RESULT_OK, intent);
                finish();
            }

        });
    }


    /**
     * 判断是否有上一次的保留token
     */
    private boolean testIsHaveToken() {
        UserData.LoginData userData = UserData.getLoginData(this);
        // Only an empty string counts as no token; a null token would throw here.
        if (userData.strToken.equals("")) {
            return false;
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent intent;
        switch (requestCode) {
            // The login screen's loginState is passed through unchanged, and result code 102
            // reports "0". Any other result code leaves this activity open.
            case APP_SKIP_TO_LGOIN:
                if (resultCode == RESULT_OK) {
                    String strFlag = data.getStringExtra(LOGIN_RESULT);
                    intent = new Intent();
                    intent.putExtra(LOGIN_RESULT, strFlag);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                if (resultCode == 102) {
                    intent = new Intent();
                    intent.putExtra(LOGIN_RESULT, "0");
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case APP_SKIP_TO_FOREIGN_LOGIN:
                if (resultCode == RESULT_OK) {
                    String strFlag = data.getStringExtra(LOGIN_RESULT);
                    intent = new Intent();
                    intent.putExtra(LOGIN_RESULT, strFlag);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                if (resultCode == 102) {
                    intent = new Intent();
                    intent.putExtra(LOGIN_RESULT, "0");
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                break;
        }


    }


    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    LoadingDialogUtils.closeDialog(mTransparentDialog);
                    if (testIsHaveToken()) {
                        //判断token是否有效
                        testIsTokenEffect();
                    } else {//跳转至登录界面
                        skipToWhichAct();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    @SuppressLint("Override")
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_PERMISSION:
                // An empty result array, as when the request is interrupted, is handled as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initData();
                } else {
                    Utils.showToast(this, getResources().getText(R.string.lm_no_get_sd_card_permision).toString(), Toast.LENGTH_LONG);
                    Intent intent = new Intent();
                    intent.putExtra(LOGIN_RESULT, "0");
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;

            default:
                break;
        }
    }
}
