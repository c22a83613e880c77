package com.dalmelia.apdemo.util;

import com.dalmelia.apdemo.enums.MediaTypeEnum;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * 文件工具: CRC32 of a file, the robot's upload folder of a media file, file lists and deletion.
 */
public class FileUtils {

    /** CRC32 of the whole file; 0 when it can't be read. */
    public static long getCRC32(File file) {
        CRC32 crc32 = new CRC32();
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                crc32.update(buffer, 0, n);
            }
        } catch (IOException e) {
            LogMgr.e("getCRC32 " + file + ": " + e);
            return 0;
        }
        return crc32.getValue();
    }

    public static long createCRC32(File file) {
        return getCRC32(file);
    }

    /**
     * The path on the robot where a media file goes: "<mediaDir>/<type folder>/<file name>", or
     * null when the file's extension is not one of the media type's formats.
     */
    public static String getUploadDirPath(String mediaDir, String filePath, MediaTypeEnum mediaType) {
        if (filePath == null || mediaType == null) {
            return null;
        }
        String name = new File(filePath).getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0 || !mediaType.isFormat(name.substring(dot + 1).toLowerCase(Locale.US))) {
            return null;
        }
        return mediaDir + "/" + mediaType.getDirName() + "/" + name;
    }

    /** Every file under rootPath, sub folders included; empty when there is none. */
    public static List<File> getFileList(String rootPath) {
        List<File> list = new ArrayList<>();
        if (rootPath != null) {
            addFiles(new File(rootPath), list);
        }
        return list;
    }

    private static void addFiles(File dir, List<File> list) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                addFiles(f, list);
            } else {
                list.add(f);
            }
        }
    }

    /** Deletes the file or folder at path with everything in it. */
    public static boolean deleteAll(String path) {
        return path != null && delete(new File(path));
    }

    private static boolean delete(File file) {
        if (!file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
