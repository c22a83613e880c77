package com.dalmelia.apdemo.util;

import android.content.Context;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.ServiceCtrl;

import java.lang.reflect.Field;

/**
 * 资源名组装
 */
public class ResourcesUtils {

    /**
     * Resource names by language and robot family: the first n prefixes get "<lang>_<family>"
     * (family "m" for M robots when such a resource exists, else "c"), the rest "<lang>"; lang is
     * "cn" or "en".
     */
    public static String[] assembleResName(Context context, String[] prefixes, int n) {
        String lang = ServiceCtrl.getLang(context);
        boolean m = RobotClass.isMRobot(ScanQRAsyncTask.getAsyncTask().getType());
        String[] names = new String[prefixes.length];
        for (int i = 0; i < prefixes.length; i++) {
            if (i < n) {
                String name = prefixes[i] + lang + "_m";
                if (!m || Utils.getResourceIdByName(name) == 0) {
                    name = prefixes[i] + lang + "_c";
                }
                names[i] = name;
            } else {
                names[i] = prefixes[i] + lang;
            }
        }
        return names;
    }

    /** The int[] of R.styleable.<name> of the app; null when there is none. */
    public static int[] getStyleableIntArray(Context context, String name) {
        if (context == null) {
            return null;
        }
        try {
            Field field = Class.forName(context.getPackageName() + ".R$styleable").getDeclaredField(name);
            return (int[]) field.get(null);
        } catch (Exception e) {
            LogMgr.e("getStyleableIntArray " + name + ": " + e);
            return null;
        }
    }
}
