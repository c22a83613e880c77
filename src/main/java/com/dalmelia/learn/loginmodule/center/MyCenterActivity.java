/*
 * Shows the signed-in user's profile centre: it checks the stored login token, loads the profile
 * from the server, shows the display name, and swaps the right-hand pane between a profile
 * fragment and a change-password fragment. On start, onCreate sets up the views and calls
 * initData, which posts a user.getuser request. On success, initHeadPhoto shows the cached avatar
 * and getUserData fetches the profile again, downloading the avatar on a background thread only
 * when its URL hash has changed. To change the avatar, the user picks the camera or gallery in a
 * popup; onActivityResult sends the image to a square crop, and the crop result reaches setPic
 * through mHandler, which uploads it with UploadTask. The photoName, mCameraFile and mBitmap
 * fields carry state between these asynchronous steps, so each must be set before the step that
 * reads it.
 */
package com.dalmelia.learn.loginmodule.center;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.learn.loginmodule.LoginActivity;
import com.dalmelia.learn.loginmodule.MyBaseActivity;
import com.dalmelia.learn.loginmodule.R;
import com.dalmelia.learn.loginmodule.bean.Updateuseravatar;
import com.dalmelia.learn.loginmodule.bean.UserInfo;
import com.dalmelia.learn.loginmodule.userdata.Base64Decoder;
import com.dalmelia.learn.loginmodule.userdata.LocationPhotoUrl;
import com.dalmelia.learn.loginmodule.userdata.LocationPlace;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.FileUtils;
import com.dalmelia.learn.loginmodule.utils.GetImagePath;
import com.dalmelia.learn.loginmodule.utils.GetPostObject;
import com.dalmelia.learn.loginmodule.utils.LoadingDialogUtils;
import com.dalmelia.learn.loginmodule.utils.LoginUtils;
import com.dalmelia.learn.loginmodule.utils.MainUtils;
import com.dalmelia.learn.loginmodule.utils.MatchEditText;
import com.dalmelia.learn.loginmodule.utils.MyOkHttpUtils;
import com.dalmelia.learn.loginmodule.utils.NoDoubleClickListener;
import com.dalmelia.learn.loginmodule.utils.PictureUtils;
import com.dalmelia.learn.loginmodule.utils.UploadTask;
import com.dalmelia.learn.loginmodule.utils.Utils;
import com.dalmelia.learn.loginmodule.utils.photo.ImageUtil;
import com.dalmelia.learn.loginmodule.utils.photo.MyTool;
import com.dalmelia.learn.loginmodule.utils.res.GlobalConfig;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCenterActivity extends MyBaseActivity {
    /**
     * Popup for choosing the avatar source; showPopupWindow builds a new one on every tap, and the
     * click handler shows it right after.
     */
    private PopupWindow mWindow;

    /**
     * Request code for the camera capture. Its value 0 is also sent as the mHandler message "what"
     * once cropping ends, which routes to setPic.
     */
    private static final int PHOTO = 0;
    private static final int PIC = 1;
    /**
     * Request code for the crop activity; a successful result triggers the avatar upload.
     */
    private static final int PHOTO_CODE = 2;
    /**
     * Permission request codes passed to requestPermissions when the camera or gallery button
     * finds a permission missing.
     */
    private static final int CAMERAPRESS = 3;
    private static final int ICONPRESS = 4;
    /**
     * Scaled cropped photo made by setPic; after a successful upload it is written to the avatar
     * cache file and shown.
     */
    private Bitmap mBitmap;
    private LinearLayout mLayout;
    /**
     * Token held when the page was created. checkTokenValidity compares it with the stored token
     * to spot a login change made elsewhere.
     */
    private String mCurrentToken = "";
    private PopupWindow mLoginOutWindow;
    private LinearLayout mLoginOutLayout;
    private Dialog myCenterDialog;
    private Dialog mInitDataDialog;

    /**
     * Runs work on the main thread. Message 0 runs setPic after a crop. Message 1 closes the page
     * and is sent 1500 ms after a failed profile load, so the failure toast appears before the
     * page goes.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    setPic();
                    break;

                case 1:
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lm_activity_my_center);
        Log.e("qwwerr", "rrrrr");
        // A fresh start takes the current stored token. A restored instance uses its saved token
        // instead, so a token that changed while the page was in the background closes it before
        // any views are set up.
        if (null == savedInstanceState) {
            mCurrentToken = UserData.getLoginData(this).strToken;
        } else {
            mCurrentToken = savedInstanceState.getString("mCurrentToken", "");
            if (!checkTokenValidity()) {//从后台销毁页面恢复并且token失效
                return;
            }
        }

        mInitDataDialog = LoadingDialogUtils.createLoadingDialog(this);

        // The back arrow reports status 5 before closing, the same as onBackPressed.
        findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                LoginUtils.changeStatus(5);//5.取消修改个人信息
                finish();
            }
        });


        // A user name in email format marks the account as foreign. That chooses email over mobile
        // as the fallback display name, and lets initData copy mobile into mobile_2.
        UserData.LoginData loginData = UserData.getLoginData(this);
        if (loginData.strUserName != null && MatchEditText.testEmailFormat(loginData.strUserName)) {
            mIsForeign = true;
        }

        // The avatar cache directory must exist before initHeadPhoto, setPic and the download code
        // read or write files in it.
        mHeadPicDir = UserData.getUserDataDir();
        File dir = new File(mHeadPicDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        m_ivHeadPhoto = (ImageView) findViewById(R.id.iv_head_photo);
        // Hides the keyboard first. getCurrentFocus returns null when no view has focus, so the
        // empty catch absorbs the resulting exception and the popup still opens.
        m_ivHeadPhoto.setOnClickListener(new NoDoubleClickListener() {

            @Override
            protected void onNoDoubleClick(View v) {
                try {
                    InputMethodManager imm =
                            (InputMethodManager) MyCenterActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                } catch (Exception e) {
                }
                showPopupWindow(false);
                mWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
            }
        });


        m_tvUserName = (TextView) findViewById(R.id.tv_user_name);
        m_vPersonalInfo = findViewById(R.id.ll_user_info);
        m_vModifyPwd = findViewById(R.id.ll_modify_pwd);
        // One listener serves both menu rows. The profile row id shows the profile fragment; any
        // other id loads the password fragment with the same USER_INFO argument. The chosen row
        // gets the selected background, and resource 0 clears the other row's.
        View.OnClickListener menuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.ll_user_info) {
                    showUserInfo();
                } else {
                    Bundle data = new Bundle();
                    data.putSerializable("USER_INFO", m_userInfo);
                    m_rightFragment = new MyCenterRightModifyPwdFragment();
                    m_rightFragment.setArguments(data);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fl_right, m_rightFragment)
                            .commit();
                    m_vModifyPwd.setBackgroundResource(R.drawable.lm_my_center_left_item_selected_bg);
                    m_vPersonalInfo.setBackgroundResource(0);
                }
            }
        };
        m_vPersonalInfo.setOnClickListener(menuClickListener);
        m_vModifyPwd.setOnClickListener(menuClickListener);


        // A fresh logout confirmation popup is built on each tap and centred over the screen.
        findViewById(R.id.btn_logout).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                dialog(false);
                mLoginOutWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
            }
        });

        // checkLocalInfo only sets whichuserClickInto. initData then starts the profile request
        // and closes mInitDataDialog when it ends.
        checkLocalInfo();
        initData(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the creation-time token so a recreated instance can tell whether the login changed
        // while it was gone.
        outState.putString("mCurrentToken", mCurrentToken);
    }

    @Override
    public void onBackPressed() {

        LoginUtils.changeStatus(5);//5.取消修改个人信息
        finish();
    }

    /**
     * Replaces the right pane with a new profile fragment built from the current m_userInfo and
     * highlights the profile row. The transaction is committed on every call, even if that
     * fragment is already showing.
     */
    private void showUserInfo() {
        Bundle data = new Bundle();
        data.putSerializable("USER_INFO", m_userInfo);
        MyCenterActivity.this.m_rightFragment = new MyCenterRightUserInfoFragment();
        MyCenterActivity.this.m_rightFragment.setArguments(data);
        MyCenterActivity.this.getFragmentManager().
                beginTransaction().
                replace(R.id.fl_right, MyCenterActivity.this.m_rightFragment).
                commit();
        MyCenterActivity.this.m_vPersonalInfo.setBackgroundResource(R.drawable.lm_my_center_left_item_selected_bg);
        MyCenterActivity.this.m_vModifyPwd.setBackgroundResource(0);
    }

    /**
     * Set to "out" when the stored location is "2" and to "in" for any other stored value; stays
     * "in" when nothing is stored.
     */
    private String whichuserClickInto = "in";

    /**
     * 更新个人信息（姓名）
     *
     * @param userInfo
     */
    public void updateUserInfo(UserInfo userInfo) {
        // Public hook that replaces the cached profile and refreshes the header. Name rule: true
        // name if non-empty; otherwise email for foreign accounts and mobile for others. Example:
        // empty true name with a foreign account shows the email.
        m_userInfo = userInfo;
        //更新姓名
        String true_name = m_userInfo.getData().getTrue_name();
        if (TextUtils.isEmpty(true_name)) {
            if (mIsForeign) {
                m_tvUserName.setText(m_userInfo.getData().getEmail());
            } else {
                m_tvUserName.setText(m_userInfo.getData().getMobile());
            }

        } else {
            m_tvUserName.setText(true_name);
        }

    }

    /**
     * Rechecks the token each time the page comes to the foreground, so logging in as another user
     * elsewhere closes this page on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkTokenValidity();
    }

    /**
     * token校验
     *
     * @return true:token有效; flase:token过期
     */
    private boolean checkTokenValidity() {
        String strToken= UserData.getLoginData(this).strToken;
        if(!strToken.isEmpty()){
            if(!mCurrentToken.equals(strToken)){
                finish();

                return false;
            }
        }

        return true;
    }

    /**
     * With no token, it reports status 3 and opens the login screen (request 93) without sending a
     * request. user_id stays -1 when no id is stored; a non-numeric id makes parseInt throw
     * NumberFormatException.
     */
    private void initData(Bundle savedInstanceState) {

        String strToken;
        int user_id = -1;
        UserData.LoginData loginData = UserData.getLoginData(this);
        if (loginData.strToken.isEmpty()) {
            LoginUtils.changeStatus(3);//3.token过期
            Log.e("user-center", "tokenExpiredSkipToActivity1");
            tokenExpiredSkipToActivity();
            return;
        } else {
            if (!loginData.strUserId.isEmpty()) {
                user_id = Integer.parseInt(loginData.strUserId);
            }

            strToken = loginData.strToken;
        }
        // 设置url和参数
        final String mobileUrl = "http://api.learnapp.example:81/v1/user.getuser";
        HashMap<String, String> mobileMaps = new HashMap<String, String>();

        mobileMaps.put("device_id", GetPostObject.getDeviceId(this));
        mobileMaps.put("user_id", String.valueOf(user_id));
        mobileMaps.put("token", strToken);
        // Code 0 fills the page. Code 99997 means the server rejected the token: it is cleared
        // locally and the login screen opens. Any other code only closes the loading dialog.
        MyOkHttpUtils.getInstance().postByQueue(this, mobileUrl, mobileMaps, UserInfo.class, new MyOkHttpUtils.GetTextCallback<UserInfo>() {
            @Override
            public void getText(UserInfo userinfo) {

                LoadingDialogUtils.closeDialog(mInitDataDialog);
                if (userinfo.getCode() == 0) {
                    m_userInfo = userinfo;
                    if (mIsForeign) {
                        String mobile = m_userInfo.getData().getMobile();
                        String mobile_2 = m_userInfo.getData().getMobile_2();
                        // For foreign accounts, mobile is copied into mobile_2 only when mobile_2
                        // is empty and mobile is not, so an existing mobile_2 is kept.
                        if ((mobile_2 == null || mobile_2.isEmpty()) && (mobile != null && !mobile.isEmpty())) {
                            m_userInfo.getData().setMobile_2(mobile);
                        }
                    }
                    // The true name and nickname arrive encoded and are decoded in place. The
                    // header and the fragments that receive m_userInfo then see readable text.
                    m_userInfo.getData().setTrue_name(Base64Decoder.decode(userinfo.getData().getTrue_name()));
                    m_userInfo.getData().setNickname(Base64Decoder.decode(userinfo.getData().getNickname()));

                    String true_name = m_userInfo.getData().getTrue_name();
                    if (TextUtils.isEmpty(true_name)) {
                        if (mIsForeign) {
                            m_tvUserName.setText(m_userInfo.getData().getEmail());
                        } else {
                            m_tvUserName.setText(m_userInfo.getData().getMobile());
                        }
                    } else {
                        m_tvUserName.setText(true_name);
                    }

                    // The left menu is shown only after a successful load, so its rows are first
                    // usable once m_userInfo is filled.
                    findViewById(R.id.rl_left).setVisibility(View.VISIBLE);

                    // Status 2 is reported before the profile pane opens. initHeadPhoto then sends
                    // a second request for the avatar.
                    LoginUtils.changeStatus(2);//2.获取个人信息成功

                    showUserInfo();
                    initHeadPhoto(savedInstanceState);
                }

                if (userinfo.getCode() == 99997) {

                    UserData.clearUserToken(MyCenterActivity.this);

                    Utils.showToast(MyCenterActivity.this, getResources().getString(R.string.lm_token_invalid), android.widget.Toast.LENGTH_LONG);

                    Log.e("user-center", "tokenExpiredSkipToActivity2");
                    tokenExpiredSkipToActivity();
                }

            }

            @Override
            public void fail() {
                LoadingDialogUtils.closeDialog(mInitDataDialog);

                Utils.showToast(MyCenterActivity.this, getResources().getString(R.string.lm_check_net));

                //个人信息加载失败

                findViewById(R.id.rl_alpha_level).setVisibility(View.GONE);

                // Message 1 makes the handler call finish after 1.5 seconds.
                mHandler.sendEmptyMessageDelayed(1, 1500);
            }
        });

    }

    /**
     * Shows any cached avatar at once, then asks the server for the current one. The cache file
     * name is the hash code of the user-id string plus ".jpg". Example: user id 7 gives
     * "7".hashCode() = 55, so the file is 55.jpg; id -1 gives 45*31+49 = 1444, so 1444.jpg.
     */
    private void initHeadPhoto(Bundle savedInstanceState) {
        String strToken;
        String strUserName;
        UserData.LoginData loginData = UserData.getLoginData(this);

        LocationPhotoUrl.OldPhotoUrlData locationPhoto = LocationPhotoUrl.getLocationPhoto(this);
        int user_id = -1;
        if (!loginData.strUserId.isEmpty()) {
            user_id = Integer.parseInt(loginData.strUserId);
        }

        strToken = loginData.strToken;
        strUserName = loginData.strUserName;

        HashMap<String, String> maps = new HashMap<String, String>();

        maps.put("device_id", GetPostObject.getDeviceId(this));
        maps.put("user_id", String.valueOf(user_id));
        maps.put("token", strToken);

        // The stored value is the hash code, as a string, of the last downloaded avatar URL. An
        // empty string means nothing has been downloaded, so the first comparison in getUserData
        // always differs.
        if (locationPhoto.locationPhoto != null) {
            oldPhotoUrl = locationPhoto.locationPhoto;
        } else {
            oldPhotoUrl = "";
        }

        // The same path is built the same way in getUserData and updateImageview; all three must
        // agree or the cache will be missed.
        if (MainUtils.testPhotoExist(mHeadPicDir + File.separator + String.valueOf(user_id).hashCode() + ".jpg")) {
            Bitmap bitmap = BitmapFactory.decodeFile(mHeadPicDir + File.separator + String.valueOf(user_id).hashCode() + ".jpg");
            Bitmap roundedCornerBitmap = PictureUtils.toRoundBitmap(bitmap);
            m_ivHeadPhoto.setImageBitmap(roundedCornerBitmap);
        }

        // With a token, the avatar check goes ahead. Without one, a restored instance just closes,
        // and a fresh one opens the login screen.
        boolean localTokenExist = checkLocalTokenExist();
        if (localTokenExist) {

            getUserData(maps, oldPhotoUrl);
        } else {
            if (null != savedInstanceState) {
                finish();
                return;
            }
            Log.e("user-center", "tokenExpiredSkipToActivity3");
            tokenExpiredSkipToActivity();
        }

    }

    /**
     * 检测公式出现的位置,国内还是国际
     */
    private void checkLocalInfo() {
        LocationPlace.LocationData locationData = LocationPlace.getLocation(this);
        if (locationData.locationWhere != null) {
            if (locationData.locationWhere.equals("2")) {
                whichuserClickInto = "out";
            } else {
                whichuserClickInto = "in";
            }
        }

    }

    /**
     * True when the stored token is not the empty string.
     */
    private boolean checkLocalTokenExist() {
        UserData.LoginData loginData = UserData.getLoginData(this);
        //检查Token是否过期
        return !loginData.strToken.equals("");
    }

    /**
     * Request code 93 comes back to onActivityResult, where loginState "1" closes this page.
     */
    private void tokenExpiredSkipToActivity() {
        Intent it = new Intent(this, LoginActivity.class);
        startActivityForResult(it, 93);
    }

    private String oldPhotoUrl;

    /**
     * Sends user.getuser again with the same maps. The avatar is downloaded only when the hash of
     * the new URL differs from oldUrlString. Example: stored "" against any real URL hash, so it
     * downloads; the same URL as last time, so it skips. Code 99997 clears the token and opens the
     * login screen.
     */
    private void getUserData(final HashMap<String, String> maps, final String oldUrlString) {

        final String mobileUrl = "http://api.learnapp.example:81/v1/user.getuser";
        MyOkHttpUtils.getInstance().postByQueue(this, mobileUrl, maps, UserInfo.class, new MyOkHttpUtils.GetTextCallback<UserInfo>() {
            @Override
            public void getText(UserInfo userinfo) {
                if (userinfo.getCode() == 0) {

                    //头像地址没变的话就不下载图片
                    String newPhotoUrl = userinfo.getData().getAvatar();
                    if (newPhotoUrl != null && !oldUrlString.equals(String.valueOf(newPhotoUrl.hashCode()))) {
                        downLoadPhoto(newPhotoUrl);
                    }

                }

                if (userinfo.getCode() == 99997) {

                    UserData.clearUserToken(MyCenterActivity.this);

                    Utils.showToast(MyCenterActivity.this, getResources().getString(R.string.lm_token_invalid), android.widget.Toast.LENGTH_LONG);
                    Log.e("user-center", "tokenExpiredSkipToActivity5");
                    tokenExpiredSkipToActivity();
                }

            }

            // FutureTarget.get blocks until Glide finishes loading, so the download runs on a new
            // thread rather than the main thread.
            private void downLoadPhoto(final String urlString) {
                if (urlString != null) {

                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            downBitmapGlide(urlString);

                        }
                    }).start();
                }
            }

            // Loads at original size. The bitmap is written to the same hashed cache file as
            // initHeadPhoto, because maps.get("user_id") holds String.valueOf(user_id). The URL
            // hash is then recorded so the next check skips it, and the view update is posted back
            // to the UI thread. A failed load only prints the stack trace and leaves the current
            // image.
            private void downBitmapGlide(final String urlString) {
                try {
                    FutureTarget<Bitmap> target = Glide.with(MyCenterActivity.this)
                            .load(urlString)
                            .asBitmap()
                            .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                    final Bitmap bitmap = target.get();

                    if (bitmap != null) {
                        ImageUtil.savePicToSdcard(bitmap, mHeadPicDir + File.separator + String.valueOf(String.valueOf(maps.get("user_id"))).hashCode() + ".jpg");
                        LocationPhotoUrl.getLocationPhoto(MyCenterActivity.this);
                        LocationPhotoUrl.setLocationPhoto(MyCenterActivity.this, String.valueOf(urlString.hashCode()));
                        MyCenterActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Bitmap roundPhoto = PictureUtils.toRoundBitmap(bitmap);
                                m_ivHeadPhoto.setImageBitmap(roundPhoto);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // On network failure, the cached avatar is shown if present, otherwise the default
            // picture, and a connection toast follows.
            @Override
            public void fail() {
                if (MainUtils.testPhotoExist(mHeadPicDir + File.separator + String.valueOf(String.valueOf(maps.get("user_id"))).hashCode() + ".jpg")) {
                    Bitmap bitmap = BitmapFactory.decodeFile(mHeadPicDir + File.separator + String.valueOf(String.valueOf(maps.get("user_id"))).hashCode() + ".jpg");
                    Bitmap roundedCornerBitmap = PictureUtils.toRoundBitmap(bitmap);
                    m_ivHeadPhoto.setImageBitmap(roundedCornerBitmap);
                } else {
                    m_ivHeadPhoto.setImageResource(R.drawable.lm_default_head_pic);
                }

                Utils.showToast(MyCenterActivity.this, getResources().getString(R.string.lm_check_net));
            }
        });

    }

    /**
     * Drives the avatar flow. A camera or gallery result opens the crop, and a crop result
     * (PHOTO_CODE) posts message 0 so setPic uploads the file. The checks are separate ifs, so one
     * result can match more than one; each tests its own request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PHOTO && resultCode == RESULT_OK) {
            // On API 23 and up, the camera wrote to mCameraFile, which is shared to the cropper
            // through FileProvider. Below 23, the camera wrote to the root path plus photoName,
            // and that file is cropped in place.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //使用共享文件的形式
                Uri uri = FileProvider.getUriForFile(this, GlobalConfig.APP_PACKAGE_NAME + ".provider", mCameraFile);
                Log.e("UriForFile", "TakePhoto_Zoom" + uri);
                startPhotoZoom2(uri);
            } else {
                startPhotoZoom(Uri.fromFile(new File(FileUtils.getRootPath() + photoName))); // 裁剪图片
            }
            Log.e("qwwerr", "11111111222");
        }
        if (requestCode == PIC && resultCode == RESULT_OK) {
            startPhotoZoom(data.getData());

        } else if (requestCode == SELECT_PIC_KITKAT && resultCode == RESULT_OK) {
            String path = GetImagePath.getPath(this, data.getData());
            if (path == null) {
                return;
            }
            File f = new File(path);
            Uri uri = FileProvider.getUriForFile(this, GlobalConfig.APP_PACKAGE_NAME + ".provider", f);
            Log.e("UriForFile", "sel_Zoom" + uri);
            startPhotoZoom2(uri);
        }
        if (requestCode == PHOTO_CODE && resultCode == RESULT_OK) {
            Log.e("qwwerr", "333333");
            mHandler.obtainMessage(PHOTO).sendToTarget();

        }

        // Codes 91 to 95 are all login-screen results and are handled the same way. Only 93 is
        // started in this class.
        switch (requestCode) {
            case 91:
                if (resultCode == RESULT_OK) {
                    String loginState = data.getStringExtra("loginState");
                    tokenExpired(loginState);
                }
                break;

            case 92:
                if (resultCode == RESULT_OK) {
                    String loginState = data.getStringExtra("loginState");
                    tokenExpired(loginState);
                }
                break;

            case 93:
                if (resultCode == RESULT_OK) {
                    String loginState = data.getStringExtra("loginState");
                    tokenExpired(loginState);
                }
                break;

            case 94:
            case 95:
                if (resultCode == RESULT_OK) {
                    String loginState = data.getStringExtra("loginState");
                    tokenExpired(loginState);
                }
                break;

            default:
                break;
        }

        // Result code 102 from any request closes this page.
        if (resultCode == 102){
            finish();
        }

    }

    /**
     * Only the loginState "1" closes the page; any other value leaves it open.
     */
    private void tokenExpired(String loginState) {
        if (loginState.equals("1")) {
            finish();
        }
    }

    /**
     * UploadTask takes its arguments by position: user id, endpoint, local file path, device id,
     * token. user_id is parsed without the empty check used elsewhere, so an empty stored id
     * throws NumberFormatException.
     */
    private void updateImageview(final String urlStr) {

        int user_id;
        String strToken;
        String strUserName;
        Object[] objects = new Object[5];

        UserData.LoginData loginData = UserData.getLoginData(this);
        user_id = Integer.parseInt(loginData.strUserId);
        strToken = loginData.strToken;
        strUserName = loginData.strUserName;

        objects[0] = user_id;
        objects[1] = "http://api.learnapp.example:81/v1/user.updateuseravatar";
        objects[2] = urlStr;
        objects[3] = GetPostObject.getDeviceId(this);
        objects[4] = strToken;

        mUploadTask = new UploadTask(this, new UploadTask.OnUploadTaskCompleteListener() {

            @Override
            public void onComplete(String json) {
                LoadingDialogUtils.closeDialog(myCenterDialog);
                // The task reports failure with the literal string "error". Anything else is
                // parsed as JSON.
                if (json.equals("error")) {

                    Utils.showToast(MyCenterActivity.this, getResources().getString(R.string.lm_upload_fail));

                } else {
                    JSONObject object = null;
                    try {
                        object = new JSONObject(json);

                        int code = object.getInt("code");
                        // Code 0 falls through to the Gson parse below. 99997 clears the token and
                        // opens the login screen. Any other code shows the server message. Each
                        // non-zero path returns before the success handling.
                        if (code == 0) {
                        } else if (code == 99997) {

                            UserData.clearUserToken(MyCenterActivity.this);

                            Utils.showToast(MyCenterActivity.this, getResources().getString(R.string.lm_token_invalid), android.widget.Toast.LENGTH_LONG);

                            Log.e("user-center", "tokenExpiredSkipToActivity6");
                            tokenExpiredSkipToActivity();
                            return;
                        } else {
                            String errormsg = object.getString("msg");
                            Utils.showToast(MyCenterActivity.this, errormsg);
                            return;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showToast(MyCenterActivity.this, getResources().getString(R.string.lm_upload_fail));
                        return;
                    }
                    // On success, the temporary upload file is deleted, and mBitmap is saved under
                    // the hashed cache name and shown rounded. The next visit therefore shows the
                    // new avatar before any network call.
                    Gson gson = new Gson();
                    Updateuseravatar updateuseravatar = gson.fromJson(json, Updateuseravatar.class);
                    int code = updateuseravatar.getCode();
                    if (code != 0) {

                        Utils.showToast(MyCenterActivity.this, updateuseravatar.getMsg());
                    } else {

                        String newPhotoUrl = updateuseravatar.getData().getAvatar();

                        Utils.showToast(MyCenterActivity.this, getResources().getString(R.string.lm_upload_success));
                        File file = new File(urlStr);
                        if (file.exists()) {
                            file.delete();
                        }

                        String path = mHeadPicDir + File.separator + String.valueOf(user_id).hashCode() + ".jpg";

                        ImageUtil.savePicToSdcard(mBitmap, path);
                        m_ivHeadPhoto.setImageBitmap(PictureUtils.toRoundBitmap(mBitmap));
                    }
                }
            }
        });
        mUploadTask.execute(objects);

    }

    /**
     * Camera output file used on API 23 and up. TakePhoto sets it, and onActivityResult reads it
     * when the PHOTO result arrives.
     */
    private File mCameraFile;

    @SuppressLint({"InlinedApi", "NewApi"})
    private void dialog(final Boolean isFromLand) {
        mLoginOutWindow = new PopupWindow(this);
        View view = getLayoutInflater().inflate(R.layout.lm_item_logout_popup_land, null);
        mLoginOutLayout = (LinearLayout) view.findViewById(R.id.ll_popup);
        mLoginOutWindow.setWidth(LayoutParams.MATCH_PARENT);
        mLoginOutWindow.setHeight(LayoutParams.MATCH_PARENT);
        mLoginOutWindow.setBackgroundDrawable(new BitmapDrawable());
        mLoginOutWindow.setFocusable(true);
        mLoginOutWindow.setOutsideTouchable(true);
        mLoginOutWindow.setContentView(view);
        RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        mLoginOutWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoginOutWindow.dismiss();
                if (isFromLand) {
                    mLoginOutLayout.clearAnimation();
                }

            }

        });

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mLoginOutWindow.dismiss();
                if (isFromLand) {
                    mLoginOutLayout.clearAnimation();
                }
                //退出登录
                LoginUtils.changeStatus(4);//4.退出登陆
                UserData.LoginData loginData = UserData.getLoginData(v.getContext());
                loginData.strToken = "";
                UserData.setLoginData(v.getContext(), loginData.strUserId, loginData.strUserName, loginData.strToken);

                finish();
            }

        });

    }

    @SuppressLint({"InlinedApi", "NewApi"})
    public void showPopupWindow(final Boolean isFromLand) {
        mWindow = new PopupWindow(this);
        View view = getLayoutInflater().inflate(R.layout.lm_item_popupwindows_land, null);
        mLayout = (LinearLayout) view.findViewById(R.id.ll_popup);
        mWindow.setWidth(LayoutParams.MATCH_PARENT);
        mWindow.setHeight(LayoutParams.MATCH_PARENT);
        mWindow.setBackgroundDrawable(new BitmapDrawable());
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
        mWindow.setContentView(view);
        RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
        Button btnCamera = (Button) view.findViewById(R.id.item_popupwindows_camera);
        Button btnPhoto = (Button) view.findViewById(R.id.item_popupwindows_Photo);
        Button btnCancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
        mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });
        //弹窗消失
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWindow.dismiss();
                if (isFromLand) {
                    mLayout.clearAnimation();
                }

            }

        });
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 23 and up, the camera opens only when both CAMERA and
                // WRITE_EXTERNAL_STORAGE are granted. Otherwise permissions are requested with
                // CAMERAPRESS, and the camera does not open on this tap.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(MyCenterActivity.this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MyCenterActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        //如果有权限
                        Log.e("qwwerr", "$$####3");
                        TakePhoto();

                    } else {
                        ActivityCompat.requestPermissions(MyCenterActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERAPRESS);
                    }
                } else {
                    TakePhoto();
                }

                mWindow.dismiss();
                if (isFromLand) {
                    mLayout.clearAnimation();
                }
            }

        });
        //选择照片
        btnPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The gallery uses the same two-permission check as the camera, requesting with
                // ICONPRESS when either is missing.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(MyCenterActivity.this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MyCenterActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        //如果有权限
                        SelectPic();

                    } else {
                        ActivityCompat.requestPermissions(MyCenterActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, ICONPRESS);
                    }
                } else {
                    SelectPic();
                }

                mWindow.dismiss();
                if (isFromLand) {
                    mLayout.clearAnimation();
                }
            }

        });
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mWindow.dismiss();
                if (isFromLand) {
                    mLayout.clearAnimation();
                }
            }
        });

    }

    private UploadTask mUploadTask;
    private ImageView m_ivHeadPhoto = null;
    private TextView m_tvUserName = null;
    private View m_vPersonalInfo = null;
    private View m_vModifyPwd = null;
    private UserInfo m_userInfo = null;
    private Fragment m_rightFragment = null;
    private boolean mIsForeign = false;

    /**
     * 开启相册
     */
    private static final int SELECT_PIC_KITKAT = 5;

    /**
     * Name of the working photo file, in the form "/" + yyyy-MM-dd-HH-mm-ss + ".jpg". The leading
     * slash lets it be appended straight to the root path. TakePhoto and SelectPic set it, and the
     * crop methods and setPic must read the same value.
     */
    private String photoName = "";

    /**
     * Sets a new photoName and makes sure the root directory exists. API 23 and up uses
     * ACTION_GET_CONTENT for openable images; lower versions use ACTION_PICK on external media.
     */
    private void SelectPic() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        photoName = "/" + dateFormat.format(new Date(System.currentTimeMillis())) + ".jpg";
        File BHIdir = new File(FileUtils.getRootPath()); // 文件夹
        if (!BHIdir.exists()) {
            BHIdir.mkdirs();
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            Uri uri = FileProvider.getUriForFile(MyCenterActivity.this, GlobalConfig.APP_PACKAGE_NAME + ".provider", new File(FileUtils.getRootPath() + photoName));
            Log.e("UriForFile", "SelectPic" + uri);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, SELECT_PIC_KITKAT);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, PIC);
        }

    }

    /**
     * On API 23 and up, the camera writes to a fixed file under the root path, exposed through
     * FileProvider. Read and write access is granted to each activity that can handle the capture
     * intent. Lower versions pass a plain file URI built from photoName.
     */
    private void TakePhoto() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        photoName = "/" + dateFormat.format(new Date(System.currentTimeMillis())) + ".jpg";
        File BHIdir = new File(FileUtils.getRootPath());//文件夹
        if (!BHIdir.exists()) {
            BHIdir.mkdirs();
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //判断版本如果在6.0以上采用共享文件的方式去获取拍照图片
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            mCameraFile = new File(FileUtils.getRootPath(), "IMAGE_FILE_NAME" + ".jpg");
            //加后缀.jpg

            Uri uriForFile = FileProvider.getUriForFile(this, GlobalConfig.APP_PACKAGE_NAME + ".provider", mCameraFile);
            Log.e("packageName:", GlobalConfig.APP_PACKAGE_NAME);
            Log.e("UriForFile", "TakePhoto" + uriForFile);
            //设置拍照输出图片的路径为共享文件路径
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
            //添加读取和写的权限，可以直接操作裁剪过的图片
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            //给能处理拍照的应用授予该Uri的读写权限
            List<ResolveInfo> resInfoList = getPackageManager().
                    queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, uriForFile,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

        } else {

            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileUtils.getRootPath() + photoName)));

        }

        startActivityForResult(intent, PHOTO);


    }

    /**
     * Runs after a successful crop. It loads a scaled bitmap from the cropped file at the root
     * path plus photoName and copies it to tmpHeadPic.jpg in the avatar directory. It then opens a
     * loading dialog and uploads that copy; the upload callback closes the dialog.
     */
    private void setPic() {
        Log.e("qwwerr", "4444444");
        mBitmap = MyTool.smallImageFromFile(FileUtils.getRootPath() + photoName);
        ImageUtil.savePicToSdcard(mBitmap, mHeadPicDir + "/" + "tmpHeadPic.jpg");

        myCenterDialog = LoadingDialogUtils.createLoadingDialog(this);
        updateImageview(mHeadPicDir + "/" + "tmpHeadPic.jpg");

    }

    /**
     * Crops a FileProvider URI into a plain file at the root path plus photoName, as a 700x700
     * square JPEG. return-data false makes the cropper write the file instead of returning the
     * bitmap in the intent, which setPic relies on.
     */
    public void startPhotoZoom2(Uri uri) {
        if (uri == null) {
            Log.e("error", "The uri is not exist.");
            return;
        }

        Intent intent = new Intent("com.android.camera.action.CROP");
        Uri uriForFile = Uri.fromFile(new File(FileUtils.getRootPath() + photoName));
        Log.e("UriForFile", "caijian" + uriForFile);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 700);
        intent.putExtra("outputY", 700);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, PHOTO_CODE);
    }

    /**
     * Alternate crop builder. On API 23 and up it matches startPhotoZoom2. Below that, on KitKat
     * and later, the input URI is turned into a file path first; older versions use the URI as
     * given.
     */
    public void startPhotoZoom3(Uri uri) {
        if (uri == null) {
            Log.e("error", "The uri is not exist.");
            return;
        }

        Intent intent = new Intent("com.android.camera.action.CROP");
        //建数据源
        File BHIdir = new File(FileUtils.getRootPath() + photoName);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Uri uriForFile = Uri.fromFile(BHIdir);
            intent.setDataAndType(uri, "image/*");
            //设置输出路径
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
            //放行读写
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        } else {
            Uri uriForFile = Uri.fromFile(BHIdir);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                String path = GetImagePath.getPath(MyCenterActivity.this, uri);
                intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
            } else {
                intent.setDataAndType(uri, "image/*");
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);

        }


        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 700);
        // 宽高一样
        intent.putExtra("outputY", 700);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, PHOTO_CODE);
    }

    /**
     * Crop used for the pre-API-23 camera file and for ACTION_PICK results. setFlags replaces any
     * earlier flags before write access is added. The output URI comes from getUriForFile, so it
     * matches the platform version.
     */
    protected void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 宽高比例
        intent.putExtra("aspectY", 1);// 宽高比例

        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(this, new File(FileUtils.getRootPath() + photoName)));//这里geturi要转一下！
        intent.putExtra("outputX", 700);// 宽高一样
        intent.putExtra("outputY", 700);
        startActivityForResult(intent, PHOTO_CODE);
    }

    /**
     * Null arguments throw NullPointerException. On API 23 and up, the URI comes from
     * FileProvider, whose authority, the package name plus ".provider", must match the provider
     * the app declares. Older versions get a plain file URI.
     */
    public Uri getUriForFile(Context context, File file) {
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //使用共享文件的形式
            uri = FileProvider.getUriForFile(context.getApplicationContext(), GlobalConfig.APP_PACKAGE_NAME + ".provider", file);
            Log.e("packageName:", GlobalConfig.APP_PACKAGE_NAME);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * Avatar cache directory from UserData. onCreate assigns it before any method reads it.
     */
    private String mHeadPicDir = "";

}
