/*
 * Reads text files from the app's assets and writes JSON from the sync server to the path that
 * DownLoadPath builds from the cached file name, so that name must be set before a save.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.dalmelia.apdemo.util.LogMgr;
import com.example.mylibrary.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class JsonFileUtils {
    /**
     * 读取assets文件夹中的json文件
     */
    public static String readJsonFile(Context mContext, String fileName) {
        // Lines are appended with no separator, so line breaks are dropped; on an IOException
        // whatever was read so far is returned, possibly an empty string.
        StringBuilder jsonString = new StringBuilder();
        BufferedReader bf = null;
        try {
            AssetManager assetManager = mContext.getAssets();
            bf = new BufferedReader(new InputStreamReader(assetManager.open(fileName)));
            String line;
            while ((line = bf.readLine()) != null) {
                jsonString.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bf != null) {
                try {
                    bf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonString.toString();
    }


    public static void saveJsonFile(Context mContext, String json_data) {
        String filePath = DownLoadPath.getJsonFile(mContext);  //保存json数据的文件路径
        // The file is created before the emptiness check, so it exists even when json_data is
        // empty; a failed write is only logged.
        FileUtils.createFile(filePath);
        if (!(TextUtils.isEmpty(json_data) || TextUtils.isEmpty(filePath))) {
            if (!FileUtils.writeFile(filePath, json_data)) {
                LogMgr.d("--sync--写入json文件失败");
            }
        }
    }
}
