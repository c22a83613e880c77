/*
 * Base for full-screen activities: onCreate drops the title bar, sets full-screen flags, applies
 * the app language, then calls init, initView and initDate in that order, and each of those does
 * nothing unless a subclass overrides it. On Android 8.0 with a translucent or floating window
 * theme, the requested orientation is cleared before creation, and later setRequestedOrientation
 * calls are ignored. Every touch event goes first to each registered TouchListener and then
 * through normal dispatch. Each resume reapplies immersive flags that hide the navigation and
 * status bars.
 */
package com.dalmelia.apdemo.activity.Base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public abstract class BaseActivity extends FragmentActivity implements ActivityInterface {
    /**
     * Plain ArrayList, so adding the same listener twice delivers each event to it twice, and a
     * remove drops only one copy.
     */
    private ArrayList<TouchListener> touchListeners = new ArrayList();


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean mHasPermission = false;
        // Only request code 6 is examined. Results for any other code never finish the activity.
        if (requestCode == 6) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    // Despite its name, the flag is set when a result is not granted. For example,
                    // results {GRANTED, DENIED} set it, and the activity finishes.
                    mHasPermission = true;
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                }
            }
        }

        if (mHasPermission == true) {
            finish();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
@Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // Runs before super.onCreate, so the activity info's orientation is already unspecified
        // when the framework handles creation.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            boolean result = fixOrientation();
            LogMgr.i("onCreate fixOrientation when Oreo, result = " + result);
        }
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, which is why this comes before
        // the init hooks where subclasses set their layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //一句话去掉标题栏

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//这一句是全屏的设置,如果想全屏的话是必要的
        Utils.updateLanguage(this);
        init();
        initView();
        initDate();
    }

    private boolean isTranslucentOrFloating(){
        boolean isTranslucentOrFloating = false;
        try{
            // Reads a framework-internal attribute array through reflection. If any lookup or call
            // here throws, the exception is printed and the method returns false.
            int[] styleableRes=(int[]) Class.forName("com.android.internal.R$styleable").getField("Window").get(null);
            final TypedArray ta = obtainStyledAttributes(styleableRes);
            try{
                Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
                m.setAccessible(true);
                isTranslucentOrFloating =(boolean)m.invoke(null, ta);
                m.setAccessible(false);
            }finally {
                // Recycled in finally so the TypedArray is released even when the reflective call
                // throws.
                ta.recycle();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }

    private boolean fixOrientation(){
        try{
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo o = (ActivityInfo)field.get(this);
            // -1 is ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED. It is written straight into the
            // activity's own ActivityInfo.
            o.screenOrientation = -1;
            field.setAccessible(false);
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Under the same condition as onCreate, orientation requests are dropped so the cleared
        // orientation stays unspecified.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            return;
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    public Bundle getBundle() {
        // Intent.getExtras returns null when the intent carries no extras, so getAction and
        // getMapDate need a launching intent that has extras.
        return getIntent().getExtras();
    }

    public int getAction() {
        // Bundle.getInt returns 0 when the key is missing.
        return getBundle().getInt("dialog_fragment_action");
    }

    public String getMapDate() {
        return getBundle().getString("dialog_fragment_data");
    }

    public void gotoActivity(Class<?> cls) {
        Intent it = new Intent(this, cls);
        startActivity(it);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //处理分发
        for (TouchListener touchListener : touchListeners) {
            touchListener.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Unchecked generic return: findViewById gives null for an unknown id, and a wrong T fails
     * with ClassCastException at the call site.
     */
    public <T extends View> T getID(int id) {
        return super.findViewById(id);
    }

    protected void onResume() {
        super.onResume();
        // Reapplied on every resume because plain SYSTEM_UI_FLAG_IMMERSIVE flags are cleared once
        // the user brings the bars back.
        hideNavigation();
    }

    private void hideNavigation() {
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    public void registerMyTouchListener(TouchListener listener) {
        touchListeners.add(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing after super.onDestroy keeps listeners from holding on after the activity ends.
        touchListeners.clear();
    }

    public void unRegisterMyTouchListener(TouchListener listener) {
        touchListeners.remove(listener);
    }

    /**
     * This nested interface is the type registerMyTouchListener accepts, not the package-level
     * TouchListener.
     */
    public interface TouchListener {
        public void onTouchEvent(MotionEvent event);
    }

    @Override
    public void init() {

    }

    @Override
    public void initView() {

    }

    @Override
    public void initDate() {

    }

}
