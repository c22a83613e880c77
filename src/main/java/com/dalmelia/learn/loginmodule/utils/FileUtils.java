/*
 * Prepares an app folder tree in storage and builds Uris and Intents for handing files to other
 * apps. init gets a root from getRootPath, derives an app folder and a files subfolder under it,
 * creates both, and caches the paths in static fields. getFileDir returns null until init has run.
 * The Intent helpers pass files through getUriForFile, which gives a FileProvider content Uri from
 * Android 7.0 (API 24) on and a plain file Uri before that.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.dalmelia.learn.loginmodule.utils.res.GlobalConfig;

import java.io.File;

public class FileUtils {

    /**
     * These paths are cached by init and stay null until it runs.
     */
    private static String mRootDir;
    private static String mAppRootDir;
    private static String mFileDir;

    private static String APP_DIR_NAME = "honjane";
    private static String FILE_DIR_NAME = "files";

    public static void init() {

        mRootDir = FileUtils.getRootPath();
        if (mRootDir == null || "".equals(mRootDir)) {
            mRootDir = "";
            mAppRootDir = "";
            mFileDir = "";
        } else {
            // For a root R, the app folder is R/honjane and the files folder is R/honjane/files.
            mAppRootDir = mRootDir + "/" + APP_DIR_NAME;
            mFileDir = mAppRootDir + "/" + FILE_DIR_NAME;

            // mkdirs also creates any missing parents and runs only when the folder is absent; its
            // boolean result is not checked.
            File file = new File(mAppRootDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            file = new File(mAppRootDir + "/" + FILE_DIR_NAME);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

    }

    public static String getFileDir() {
        return mFileDir;
    }

    /**
     * When external storage is mounted, the root is a root_path folder on it. Otherwise it is a
     * root_path folder under the data directory path built from GlobalConfig.APP_PACKAGE_NAME,
     * which LoginUtils fills in.
     */
    public static String getRootPath() {
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState()))
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/root_path";
        else
            return Environment.getDataDirectory().getAbsolutePath() + "/data/" + GlobalConfig.APP_PACKAGE_NAME + "/root_path";
    }

    /**
     * Opens the file in an app that handles ACTION_VIEW for the given MIME type, granting read and
     * write access to the Uri. A null context returns without doing anything. If no app matches,
     * the ActivityNotFoundException from startActivity reaches the caller.
     */
    public static void startActionFile(Context context, File file, String type)
            throws ActivityNotFoundException {
        if (context == null)
            return;

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setFlags replaces all existing flags, so it must come before the addFlags calls that
        // build on it.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(getUriForFile(context, file), type);

        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * android7.0适配，给Intent设置支持读取的类型
     * @param context
     * @param intent
     * @param type
     * @param file
     * @param setWriteFlag
     */
    public static void setIntentDataAndType(Context context,
                                            Intent intent,
                                            String type,
                                            File file,
                                            boolean setWriteFlag) {
        // Unlike startActionFile, the grant flags are added only from Android 7.0 on, where the
        // content Uri needs them; older versions get a file Uri without grants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(getUriForFile(context, file), type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (setWriteFlag) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            intent.setDataAndType(Uri.fromFile(file), type);
        }
    }

    /**
     * 拍照，并将结果返回到指定的文件
     * @param activity
     * @param file
     * @param requestCode
     */
    public static void startActionCapture(Activity activity, File file, int requestCode) {
        if (activity == null)
            return;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full image to this Uri. The outcome arrives in the activity's
        // onActivityResult with requestCode. A null activity returns without starting anything.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(activity, file));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 获取文件的Uri，android7.0及以上通过FileProvider获取
     * @param context
     * @param file
     * @return Uri
     */
    public static Uri getUriForFile(Context context, File file) {
        // A null context or file throws immediately, before FileProvider is reached.
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        Uri uri ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the package name plus ".provider". It must match a manifest
            // provider whose paths cover the file, or FileProvider throws
            // IllegalArgumentException. APP_PACKAGE_NAME must already be set.
            uri = FileProvider.getUriForFile(context.getApplicationContext(),GlobalConfig.APP_PACKAGE_NAME+".provider",file);
            Log.e("packageName:",GlobalConfig.APP_PACKAGE_NAME);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

}
