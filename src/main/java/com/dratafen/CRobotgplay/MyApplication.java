/*
 * Keeps the application object in a static field and points UserData at the app's private files
 * directory; getInstance returns null until onCreate has run.
 */
package com.dratafen.CRobotgplay;

import android.app.Application;

import com.dalmelia.learn.loginmodule.userdata.UserData;

public class MyApplication extends Application
{
    private static MyApplication s_instance = null;

    @Override
    public void onCreate()
    {
        super.onCreate();

        s_instance = this;

        UserData.setUserDataDir(getFilesDir().getAbsolutePath());
    }



    public static MyApplication getInstance()
    {
        return s_instance;
    }
}
