/*
 * Writes a bitmap as a JPEG at quality 100 to a given path, creating missing parent directories,
 * and returns false for null input, an I/O error or a failed compress.
 */
package com.dalmelia.learn.loginmodule.utils.photo;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片保存
 */
public class ImageUtil {

    /**
     * 把图片以JPEG保存到给定的路径
     */
    public static boolean savePicToSdcard(Bitmap bitmap, String absPath) {
        if (bitmap == null || absPath == null) {
            return false;
        }
        File file = new File(absPath);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
