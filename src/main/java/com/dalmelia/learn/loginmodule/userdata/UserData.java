/*
 * Stores the logged-in user's id, name and token as a properties file in a data directory, which a
 * caller may set with setUserDataDir and which otherwise defaults to the app's files directory on
 * first use. getLoginData and setLoginData are synchronized on the class, so within this process a
 * read cannot run while a write is in progress. A missing or unreadable file reads as empty
 * fields, and an empty token is what UploadRobotInfoService checks before recording anything.
 */
package com.dalmelia.learn.loginmodule.userdata;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 登录用户数据：用户id、用户名（手机或邮箱）和token，保存在用户数据目录下
 */
public class UserData {
    private static final String FILE_NAME = "login_data.properties";
    /**
     * Empty means not set; getDataFile then fills it with the files directory.
     */
    private static String sUserDataDir = "";

    public static class LoginData {
        public String strUserId = "";
        public String strUserName = "";
        public String strToken = "";
    }

    public static void setUserDataDir(String dir) {
        sUserDataDir = dir;
    }

    public static String getUserDataDir() {
        return sUserDataDir;
    }

    private static File getDataFile(Context context) {
        String dir = sUserDataDir;
        if (dir == null || dir.isEmpty()) {
            dir = context.getFilesDir().getAbsolutePath();
            sUserDataDir = dir;
        }
        return new File(dir, FILE_NAME);
    }

    public static synchronized LoginData getLoginData(Context context) {
        LoginData data = new LoginData();
        File file = getDataFile(context);
        if (!file.exists()) {
            return data;
        }
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
            return data;
        }
        data.strUserId = properties.getProperty("user_id", "");
        data.strUserName = properties.getProperty("user_name", "");
        data.strToken = properties.getProperty("token", "");
        return data;
    }

    public static synchronized void setLoginData(Context context, String userId, String userName, String token) {
        Properties properties = new Properties();
        // Each null is stored as "", because Properties.setProperty rejects null values.
        properties.setProperty("user_id", userId == null ? "" : userId);
        properties.setProperty("user_name", userName == null ? "" : userName);
        properties.setProperty("token", token == null ? "" : token);
        File file = getDataFile(context);
        // Creates the directory, e.g. a custom one from setUserDataDir, before opening the file,
        // since FileOutputStream fails when the directory is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A failed write is only printed; the caller is not told.
            properties.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void clearUserToken(Context context) {
        LoginData data = getLoginData(context);
        // Keeps the id and the name, so after logout the name still gives LocationPlace its login
        // type and only the token becomes empty.
        setLoginData(context, data.strUserId, data.strUserName, "");
    }
}
