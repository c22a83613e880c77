package com.dalmelia.apdemo.updateAndSyncFile.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PathUtils {

    /**
     * Root is the dalmelia/com.dalmelia.connect folder on external storage. Every directory constant
     * ends with a separator, so a file name can be appended directly.
     */
    public static String PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "dalmelia" + File.separator + "com.dalmelia.connect" + File.separator;
    /**
     * 文件同步与升级路径
     */
    public static String FILE_SYNC = PATH + "File_Sync" + File.separator;
    public static String F_UPGRADE = PATH + "F_Upgrade" + File.separator;
    public static String BRAIN_D_UPGRADE = PATH + "stm32_upgrade" + File.separator;
    public static String STM8_UPGRADE = PATH + "stm8_upgrade" + File.separator;
    public static String APP_UPGRADE = PATH + "App_Upgrade" + File.separator;


    /**
     * The app's internal cache directory, with no trailing separator, or null when getCacheDir
     * returns null.
     */
    public static String getAppUpgradeDir(Context context) {
        File cacheDir = context.getCacheDir();
        if (null != cacheDir) {
            return cacheDir.getAbsolutePath();
        }
        return null;
    }
}
