package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util;

import android.content.Context;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;

import java.io.File;

/**
 * Builds the local sync paths from one cached JSON file name of the form robotType_lang_version.
 * The static fields are shared state, and each getter rewrites robotTypeFolderName.
 */
public class DownLoadPath {


    public static  String DOWM_LOAD_PATH  =  PathUtils.FILE_SYNC;

    //语音和json的文件名字  robotType + "_" + lang + "_" + version
    static String jsonFileName = null ;



    /**
     * Joins the first three arguments with '_', e.g. ("m0", "cn", "3") gives "m0_cn_3". At least
     * three arguments are required. A rejected name leaves the cached and persisted name unchanged
     * and returns the previous one.
     */
    public static String setJsonFileName(Context context,String...name){
        String fileName =  name[0] + "_" + name[1] + "_" +name[2] ;
        if (!isPlainFileName(fileName)) {
            LogMgr.d("--sync--invalid json file name: " + fileName);
            return jsonFileName;
        }
        jsonFileName = fileName;
        SharedPreferencesUtils.putString(context,"jsonFileName",jsonFileName);

        return jsonFileName;
    }

    /**
     * Rejects null, "", any '/', '\' or platform separator, and "." or "..", so the name cannot leave
     * the sync folder once it is joined into a path.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty()
                && name.indexOf('/') < 0
                && name.indexOf('\\') < 0
                && name.indexOf(File.separatorChar) < 0
                && !name.equals(".")
                && !name.equals("..");
    }

    /**
     * Uses the static cache first, then SharedPreferences. A saved name that fails the check is
     * dropped; with no saved name the name is built from robot info.
     */
    public static String getJsonFileName(Context context) {
        //从SharedPreferences读取保存的文件名字
        if (jsonFileName == null) {
            jsonFileName = SharedPreferencesUtils.getString(context, "jsonFileName", "");
            if (jsonFileName != null && !isPlainFileName(jsonFileName)) {
                jsonFileName = null;
            }
        }
        //都是为空的情况下 根据机器人信息生成名字
        if (jsonFileName == null) {
            String robotName = RobotEnum.getRobotType(ScanQRAsyncTask.getAsyncTask().getConnectedRobotType()).getName();
            String mediaVersion = ScanQRAsyncTask.getAsyncTask().getBrainDMediaVersion(context);
            String lang = ServiceCtrl.getLang(context);
            // A media version of 0 is named as version 1, the same rule ServiceUtils uses. A
            // non-numeric version throws NumberFormatException.
            if (mediaVersion != null) {
                int elemnt = Integer.parseInt(mediaVersion);
                if (elemnt == 0) {
                    mediaVersion = "1";
                }
            }
            // If the media version is unknown or the built name fails the check, jsonFileName stays
            // null and null is returned.
            if (mediaVersion != null) {
                setJsonFileName(context, robotName.toLowerCase(), lang.toLowerCase(), mediaVersion);
            }
        }
        return jsonFileName;
    }

    private static String downLoadAudio = null ;

    public static String getDownLoadAudio(Context context) {
        robotTypeFolderName = getRobotTypeFolderName( getJsonFileName(context));
        downLoadAudio = robotTypeFolderName+ "DownLoadAudio";
        return downLoadAudio;
    }

    /**
     * Uses the folder from the most recent path call. If no folder has been computed yet, it
     * returns the last stored value, which may be null.
     */
    public static String getDownLoadAudio() {
        if (robotTypeFolderName != null){
            downLoadAudio = robotTypeFolderName + "DownLoadAudio";
        }
        return downLoadAudio;
    }

    private static String robotTypeFolderName;

    /**
     * E.g. "m0_cn_3" gives DOWM_LOAD_PATH + "m0_cn_3" + separator. This also overwrites the folder
     * that getDownLoadAudio() reuses.
     */
    public static  String getRobotTypeFolderName(String jsonFileName){
        //指定的是M0or 跟c0的声音 路径

        robotTypeFolderName = DOWM_LOAD_PATH + jsonFileName + File.separator;
        return robotTypeFolderName;
    }

    private static String jsonFile;
    /**
     * The JSON file sits in a folder of the same name, e.g. .../m0_cn_3/m0_cn_3.json.
     */
    public static String getJsonFile(Context context) {
        robotTypeFolderName = getRobotTypeFolderName( getJsonFileName(context));
        jsonFile = robotTypeFolderName + getJsonFileName(context) + ".json";;
        return jsonFile;
    }
}
