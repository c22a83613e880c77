/*
 * Each message is checked against GlobalConfig.LOG_LEVEL, then printed to logcat and standard
 * output, and appended with a timestamp to the export file while one is open. The export writer is
 * static state guarded by the class lock, so starting, stopping and writing never interleave.
 */
package com.dalmelia.apdemo.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志管理: a line is printed when its level (android.util.Log's VERBOSE 2 … ERROR 6) is at least
 * GlobalConfig.LOG_LEVEL, which DalmeliaConnector.setLogLevel sets (1 prints all, 5 only warnings
 * and errors, 7 nothing). While the export is on, printed lines are also written to a file.
 */
public class LogMgr {
    private static final String TAG = "dalmelia";
    private static Writer exportWriter;

    public static void d(String msg) {
        print(Log.DEBUG, TAG, msg);
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void i(String msg) {
        print(Log.INFO, TAG, msg);
    }

    public static void e(String msg) {
        print(Log.ERROR, TAG, msg);
    }

    private static void print(int level, String tag, String msg) {
        // Example: with LOG_LEVEL 5, d (DEBUG 3) and i (INFO 4) return here while e (ERROR 6)
        // prints.
        if (level < GlobalConfig.LOG_LEVEL) {
            return;
        }
        // A null message becomes "null", so the print and write calls always get text.
        String text = String.valueOf(msg);
        Log.println(level, tag, text);
        System.out.println(tag + " " + text);
        synchronized (LogMgr.class) {
            if (exportWriter != null) {
                try {
                    exportWriter.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                            + " " + tag + " " + text + "\n");
                    // Flushing every line keeps the file complete if the process dies before
                    // stopExportLog.
                    exportWriter.flush();
                } catch (IOException e) {
                    // Uses Log.e directly, so export failures skip the level filter and are not
                    // written back into the export.
                    Log.e(TAG, "log export failed: " + e);
                }
            }
        }
    }

    /**
     * 开始导出日志 to dalmelia/log/ on external storage.
     */
    public static synchronized void startExportLog() {
        // A second start while exporting keeps the current file rather than opening another.
        if (exportWriter != null) {
            return;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "dalmelia/log");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
            return;
        }
        File file = new File(dir, "log_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".txt");
        try {
            // Append mode, so a start within the same second as an earlier one continues that
            // file.
            exportWriter = new FileWriter(file, true);
        } catch (IOException e) {
            Log.e(TAG, "cannot open " + file + ": " + e);
        }
    }

    /**
     * 停止导出日志
     */
    public static synchronized void stopExportLog() {
        if (exportWriter != null) {
            try {
                exportWriter.close();
            } catch (IOException e) {
                Log.e(TAG, "log export close failed: " + e);
            }
            // Cleared even when close fails, so the next startExportLog opens a new file.
            exportWriter = null;
        }
    }
}
