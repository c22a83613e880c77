/*
 * Singleton that reads a package's version and label, then posts them with the device language to
 * an update endpoint on the store server. Both init overloads fill the shared fields and end by
 * calling getAppUpdateInfo, so a request is only made through init. A reply with code 1 is turned
 * back into JSON and handed to a dialog activity. Any other code, a transport failure, an error
 * response or a null package name ends the current task through TaskManager.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.domain.UpdateInfo;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.DialogFragmentUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.example.mylibrary.utils.JsonUtil;
import com.example.mylibrary.utils.OkHttpStopCallback;
import com.example.mylibrary.utils.OkHttpUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class AppUpdate {
    String TAG = "AppUpdate-->";
    /**
     * Created on the first call to getInstance. Every init overwrites the fields below, so they
     * hold the values from the most recent call.
     */
    static AppUpdate appUpdate;
    String appName;
    String versionName;
    int versionCode;
    String packageName;
    Context context;
    private AppUpdate() {

    }

    public static AppUpdate getInstance() {
        if (appUpdate == null) {
            appUpdate = new AppUpdate();
        }
        return appUpdate;
    }


    /**
     * Uses the calling context's own package. If the lookup fails, the fields keep their previous
     * values here, and the request is still sent.
     */
    public void init(Context context) {
        this.context = context;

        try {
            packageName = context.getPackageName();
            PackageInfo pinfo = context.getPackageManager()
                    .getPackageInfo(packageName, 0);

            versionName = pinfo.versionName;
            versionCode = pinfo.versionCode;

            // 从string.xml中获取应用程序名称
            Resources resources = context.getResources();
            // labelRes is the resource id of the package's label, resolved through this context's
            // resources.
            appName = resources.getString(pinfo.applicationInfo.labelRes);

        } catch (Exception e) {
            e.printStackTrace();
        }
        getAppUpdateInfo();
    }

    /**
     * Works like the one-argument form but for any installed package name. A failed lookup blanks
     * appName, while versionName and versionCode keep whatever they held before.
     */
    public void init(Context context, String packageName) {
        this.context = context;

        try {
            this.packageName = packageName;
            PackageInfo pinfo = this.context.getPackageManager()
                    .getPackageInfo(packageName, 0);

            versionName = pinfo.versionName;
            versionCode = pinfo.versionCode;

            // 从string.xml中获取应用程序名称
            appName = this.context.getResources().getString(pinfo.applicationInfo.labelRes);

        } catch (Exception e) {
            appName = "";
            e.printStackTrace();
        }

        getAppUpdateInfo();
    }

    private void getAppUpdateInfo() {
        //获取语言
        String language = context.getResources().getConfiguration().locale.getLanguage();
        Locale myLocale = context.getResources().getConfiguration().locale;
        // Joins the configuration language with the default locale's country, e.g. "zh" and "CN"
        // give "zh-CN", sent as accept-language.
        language = language + "-" + Locale.getDefault().getCountry();
        StringBuffer url = new StringBuffer("http://admin.store.example:81");
        // With no package name there is nothing to ask about, so the task queue moves on without a
        // request.
        if (packageName == null) {
            TaskManager.getTaskManager().endTask();
            return;
        } else if (packageName.equals("com.app.appstoreclient") || packageName.equals("com.dalmelia.appsphone")) {
                url.append("/api/appstore/updateandnews");
        } else {
                url.append("/api/appstore/apps/updateandnews");
        }

        Log.e("dbglog", "AppUpdate-url：" + url.toString());
        // Form fields for the POST. version_code is sent as decimal text, e.g. 42 becomes "42".
        Map<String, String> map = new HashMap<>();
        map.put("package_name",packageName);
        map.put("version_code",versionCode+"");
        map.put("accept-language",language);

        LogMgr.d(">>>> AppUpdate-url = " + url.toString() + "  package_name = " + packageName + " version_code = " + versionCode );

        OkHttpUtils.getInstance().post(url.toString(), map, UpdateInfo.class, new OkHttpStopCallback<UpdateInfo>() {

            @Override
            public void onSuccess(Response response, UpdateInfo updateInfo) {
                // Only codes other than 1 end the task here. The update branch leaves the task
                // running while the dialog activity is shown.
                if (updateInfo.getCode() == 1) {
                    Bundle bundle = new Bundle();
                    // The whole reply is serialized so it can travel through the Bundle as a
                    // string under dialog_fragment_data.
                    String json = JsonUtil.toJson(updateInfo);
                    LogMgr.d("app update json = " + json);
                    bundle.putInt("dialog_fragment_action", DialogFragmentConstants.FRAGMENT_APP_UPDATE);
                    bundle.putString("dialog_fragment_data", json);
                    DialogFragmentUtils.startActivity(bundle, AppUpdate.this.context);
                }else {
                    TaskManager.getTaskManager().endTask();
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                // Each failure path ends the task so the queue does not stall on a failed check.
                super.onFailure(request, e);
                LogMgr.d(AppUpdate.this.TAG + (e == null ? "unknown exception" : e.toString()));
                TaskManager.getTaskManager().endTask();
            }

            @Override
            public void onError(Response response, int errorCode, Exception e) {
                super.onError(response, errorCode, e);
                TaskManager.getTaskManager().endTask();
                LogMgr.d(AppUpdate.this.TAG + errorCode + "-->" + (e == null ? "unknown exception" : e.toString()));
            }
        });
    }
}
