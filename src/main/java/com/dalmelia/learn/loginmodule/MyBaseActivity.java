/*
 * Base activity for the login screens. It keeps the system navigation bar hidden, forces a Taiwan
 * locale on Taiwan and Hong Kong devices, and holds the verification-code timer. onCreate hides
 * the bar, which also caches the decor view. It then hides the bar again whenever the root view
 * becomes narrower than the widest width seen so far. Subclasses start the timer with
 * myCountsTimeDown and reset the code button with myCountSTimeCancle, and onDestroy cancels the
 * last timer that was started.
 */
package com.dalmelia.learn.loginmodule;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmelia.learn.loginmodule.utils.YzmCountTimesDown;

import java.util.Locale;

public class MyBaseActivity extends Activity {
    /**
     * Holds only the most recent timer; it is null until myCountsTimeDown first runs.
     */
    private YzmCountTimesDown mYzmCountTimesDown;
    /**
     * Assigned inside hideBottomUIMenu, so onCreate must call that method before it registers the
     * layout listener, or this field is still null.
     */
    private View decorView;
    private int allWidth;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏底部导航栏
        hideBottomUIMenu();
        //监听屏幕底部是否有虚拟键显示
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int navColorChanged = decorView.getRootView().getWidth();
                // allWidth starts at 0, so the first layout only records a width. Example: a
                // layout at 1080 stores 1080, and a later layout at 1000 is narrower, so the bar
                // is hidden again and 1080 is kept.
                if (navColorChanged >= allWidth) {
                    allWidth = navColorChanged;
                } else  {
                    hideBottomUIMenu();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onDestroy() {
        if (mYzmCountTimesDown != null) {
            mYzmCountTimesDown.cancel();
        }
        super.onDestroy();
    }

    /**
     * 隐藏底部导航栏
     */
    protected void hideBottomUIMenu() {
        //隐藏底部导航栏
        decorView = getWindow().getDecorView();
        // API 12 to 18 get only the hide-navigation flag, and 19 and above add fullscreen and
        // sticky immersive mode. API 11 and below set no flags but still cache the decor view.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= 19) {
           // for new api versions.
           decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * 获取验证码开始计时
     *
     * @param mRequestVerifyCode
     */
    protected void myCountsTimeDown(TextView mRequestVerifyCode) {
        mYzmCountTimesDown = new YzmCountTimesDown(mRequestVerifyCode, 60000, 1000, MyBaseActivity.this);
        mYzmCountTimesDown.start();
    }

    /**
     * 获取验证码计时取消
     *
     * @param mRequestVerifyCode
     */
    protected void myCountSTimeCancle(TextView mRequestVerifyCode) {
        // The timer field must already be set by myCountsTimeDown. The following lines restore the
        // code button's colour, label and clickability.
        mYzmCountTimesDown.cancel();
        mRequestVerifyCode.setTextColor(getResources().getColor(R.color.lm_tv_experience_color));
        mRequestVerifyCode.setText(getResources().getString(R.string.lm_get_verification_code));
        mRequestVerifyCode.setClickable(true);
    }

    protected void settingRestultData(String userAccount, String name, int resultOk) {
        Intent intent = new Intent();
        // The first argument is used as the extra's key, not its value.
        intent.putExtra(userAccount, name);
        setResult(resultOk, intent);
    }

    protected String getEditTextData(EditText UserName) {
        return UserName.getText().toString();
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config= res.getConfiguration();
        String strLanguage = Locale.getDefault().getCountry();
        // This check runs on every getResources call, so a Hong Kong or Taiwan country always
        // yields Locale.TAIWAN, whose country reads back as TW.
        if ("TW".equals(strLanguage) || "HK".equals(strLanguage)) {
            config.locale = Locale.TAIWAN;
            res.updateConfiguration(config, res.getDisplayMetrics() );
        }
        return res;
    }

}
