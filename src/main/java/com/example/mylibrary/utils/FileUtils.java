/*
 * Static helpers over java.io for creating, writing, appending, reading, copying, moving, renaming
 * and deleting files and directories, plus string helpers for paths and extensions. Methods that
 * write to a target route the path through getFile, which creates missing parent directories with
 * mkdirs before a stream is opened. The boolean methods with a catch log the exception and return
 * false instead of throwing, while readFile signals a missing file with null. fileBuffer is shared
 * state: copyFile and copyDir both size their read buffers from it.
 */
package com.example.mylibrary.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
    /**
     * Size in bytes of each chunk read by copyFile and copyDir. It is public and mutable, so a
     * change applies to every later copy. It must be positive, because a zero-length buffer makes
     * read return 0 and the copy loop never reaches -1.
     */
    public static int fileBuffer = 4096;

    /**
     * Parent directories are created first because createNewFile throws IOException when the
     * parent is missing. The result is true whenever no exception occurs, including when the file
     * already existed, because the createNewFile return value is not checked.
     */
    public static boolean createFile(String filePath) {
        boolean result = false;
        File file = new File(filePath);
        try {
            FileUtils.mkdirs(file.getParent());
            file.createNewFile();
            result = true;
        } catch (Exception e) {
            Log.d(FileUtils.class.getName(), "创建文件[" + filePath + "]时出错", e);
            result = false;
        }
        return result;
    }

    /**
     * Replaces the file's contents with content encoded as UTF-8, since FileOutputStream opened
     * without append mode truncates an existing file. getFile creates the parent directories. A
     * null content throws inside the try, so the method returns false.
     */
    public static boolean writeFile(String filePath, String content) {
        boolean result = false;
        FileOutputStream fileOutputStream = null;
        try {
            File file = FileUtils.getFile(filePath);
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(content.getBytes("UTF-8"));
            result = true;
        } catch (Exception e) {
            result = false;
            Log.d(FileUtils.class.getName(), "将信息[" + content + "]写入[" + filePath + "]中出错", e);
        } finally {
            // The stream is null only when opening it failed, so flush and close run only on a
            // stream that was opened. Errors while flushing or closing are ignored and do not
            // change the returned result.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Same flow as writeFile, but the bytes are written unchanged. The log message prints the
     * array reference, not its contents.
     */
    public static boolean writeByteToFile(String filePath, byte[] content) {
        boolean result = false;
        FileOutputStream fileOutputStream = null;
        try {
            File file = FileUtils.getFile(filePath);
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(content);
            result = true;
        } catch (Exception e) {
            result = false;
            Log.d(FileUtils.class.getName(), "将信息[" + content + "]写入[" + filePath + "]中出错", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Returns null for a missing path but an empty list for an empty file, so callers must tell
     * the two apart. Lines are decoded as UTF-8 with their terminators stripped. On a read error
     * the lines collected so far are returned rather than null.
     */
    public static List<String> readFile(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        BufferedReader bufferedReader = null;
        InputStreamReader inputReader = null;
        try {
            inputReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            bufferedReader = new BufferedReader(inputReader);
            String text = bufferedReader.readLine();
            while (null != text) {
                result.add(text);
                text = bufferedReader.readLine();
            }
        } catch (Exception e) {
            Log.i(FileUtils.class.getName(), "读取文件[" + filePath + "]时出错", e);
        } finally {
            try {
                if (inputReader != null) {
                    inputReader.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Opening in "rw" mode creates the file if it is absent. The method then seeks to the end and
     * writes a newline followed by content. For example, a file holding "a" with content "b"
     * becomes "a\nb". Appending "b" to a new empty file gives "\nb", so readFile would then return
     * an empty first line.
     */
    public static boolean appendFile(String filePath, String content) {
        boolean result = false;
        RandomAccessFile randomFile = null;
        try {
            File file = FileUtils.getFile(filePath);
            randomFile = new RandomAccessFile(file, "rw");
            long fileLength = randomFile.length();
            randomFile.seek(fileLength);
            randomFile.write(("\n" + content).getBytes("UTF-8"));
            result = true;
        } catch (Exception e) {
            result = false;
            Log.i(FileUtils.class.getName(), "将信息[" + content + "]追加写入[" + filePath + "]中出错", e);
        } finally {
            try {
                if (randomFile != null) {
                    randomFile.close();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Null or empty means there is nothing to create, which also covers getParent returning null
     * for a bare file name. mkdirs creates every missing level of the path.
     */
    public static void mkdirs(String filePath) {
        if (filePath == null || filePath.equals("")) {
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Moves a file by renaming it after getFile has created the target's parent directories.
     * Success is judged by whether the target is a regular file afterwards, not by the renameTo
     * result. A source that is missing or is a directory gives false.
     */
    public static boolean removeFile(String filePath, String newfilePath) {
        boolean result = false;
        File fileObj = new File(filePath);
        File newFileObj = FileUtils.getFile(newfilePath);
        if (fileObj.isFile()) {
            fileObj.renameTo(newFileObj);
            if (newFileObj.isFile()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Renames the file within its own directory by joining the parent with newname. For example,
     * "/data/a.txt" with "b.txt" becomes "/data/b.txt". Only regular files are renamed, and the
     * result comes from renameTo.
     */
    public static boolean rnameFile(String path, String newname) {
        boolean result = false;
        File f = new File(path);
        File newf = new File(f.getParent() + File.separator + newname);
        if (f.isFile()) {
            result = f.renameTo(newf);
        }
        return result;
    }

    public static boolean isExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Deletes recursively, removing children before the directory itself, because File.delete
     * removes only empty directories. A missing path and any exception are reported on standard
     * output rather than thrown.
     */
    public static void deleteFile(File file) {
        try {
            if (file.exists()) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    File files[] = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        deleteFile(files[i]);
                    }
                    file.delete();
                }
            } else {
                System.out.println("所删除的文件不存在");
            }
        } catch (Exception e) {
            System.out.println("所删除的文件失败");
            e.printStackTrace();
        }
    }

    /**
     * Path-string form of delete(File).
     */
    public static void delete(String filename1) {
        File file = new File(filename1);
        delete(file);
    }

    // 如果不能删除可能是因为线程流还为关闭，不能删除 ...
    public static void delete(File file) {
        if (!file.exists()) {
            return;
        }
        if (file.isFile()) {
            file.delete();
            return;
        }
        // Children are removed depth-first so the directory is empty when file.delete runs. Unlike
        // deleteFile, nothing here is caught or printed.
        File files[] = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /**
     * Copies in fileBuffer-sized chunks and writes only byteRead bytes per pass, so a short final
     * read does not copy stale buffer bytes. A missing source returns false without creating the
     * target. An existing target is truncated, and its parent directories are created.
     */
    public static boolean copyFile(String fromFile, String toFile) {
        boolean result = false;
        InputStream fileInStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            File oldFile = new File(fromFile);
            if (oldFile.exists()) {
                fileInStream = new FileInputStream(fromFile);
                File file = FileUtils.getFile(toFile);
                fileOutputStream = new FileOutputStream(file);
                byte[] buffer = new byte[fileBuffer];
                int byteRead = 0;
                while ((byteRead = fileInStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, byteRead);
                }
                result = true;
            }
        } catch (Exception e) {
            result = false;
            Log.i(FileUtils.class.getName(), "将文件[" + fromFile + "]复制到[" + toFile + "]时出错", e);
        } finally {
            try {
                if (fileInStream != null) {
                    fileInStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Creates toPath, copies each regular file of fromPath into it under the same name, and
     * recurses into subdirectories. If fromPath cannot be listed, list returns null and the method
     * returns after only creating toPath. A failure on one file is logged and the loop moves on,
     * so nothing tells the caller that the copy was partial.
     */
    public static void copyDir(String fromPath, String toPath) {
        FileUtils.mkdirs(toPath);
        String[] fileArr = new File(fromPath).list();
        if (fileArr == null) {
            return;
        }
        for (int i = 0; i < fileArr.length; i++) {
            File file;
            // Avoids a doubled separator when fromPath already ends with one: "/a/" plus "x" gives
            // "/a/x", not "/a//x".
            if (fromPath.endsWith(File.separator)) {
                file = new File(fromPath + fileArr[i]);
            } else {
                file = new File(fromPath + File.separator + fileArr[i]);
            }
            if (file.isFile()) {
                FileInputStream fileInputStream = null;
                FileOutputStream fileOutputStream = null;
                int byteread = 0;
                try {
                    fileInputStream = new FileInputStream(file);
                    fileOutputStream = new FileOutputStream(
                            toPath + File.separator + file.getName().toString()); // 保持文件的原始命
                    byte[] buffer = new byte[fileBuffer];
                    while ((byteread = fileInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, byteread);
                    }
                } catch (FileNotFoundException e) {
                    Log.i(FileUtils.class.getName(), "将文件[" + fromPath + "]里面的文件复制到[" + toPath + "]时出错", e);
                } catch (IOException e) {
                    Log.i(FileUtils.class.getName(), "将文件[" + fromPath + "]里面的文件复制到[" + toPath + "]时出错", e);
                }
                // Closing runs after each file, outside the try, so the streams are released even
                // when the copy failed. Close errors are ignored.
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (Exception e) {
                }
            }
            if (file.isDirectory()) {
                // 如果是子文件夹
                copyDir(fromPath + File.separator + fileArr[i], toPath + File.separator + fileArr[i]);
            }
        }
    }

    /**
     * Does not create the file itself, only its parent directories, so a FileOutputStream or
     * RandomAccessFile opened on the result can create it.
     */
    public static File getFile(String filePath) {
        File file = new File(filePath);
        FileUtils.mkdirs(file.getParent());
        return file;
    }

    /**
     * Returns the text after the last dot, so "/a/b.txt" gives "txt". With no dot, or with the dot
     * as the last character as in "b.", the input comes back unchanged. The search covers the
     * whole path, so "/a.d/b" yields "d/b".
     */
    public static String getExtensionName(String filePath) {
        if ((filePath != null) && (filePath.length() > 0)) {
            int dot = filePath.lastIndexOf('.');
            if ((dot > -1) && (dot < (filePath.length() - 1))) {
                return filePath.substring(dot + 1);
            }
        }
        return filePath;
    }

    /**
     * Returns everything before the last dot, keeping the directory part, so "/a/b.txt" gives
     * "/a/b". Without a dot the input is returned unchanged. As in getExtensionName, a dot in a
     * directory name is also matched.
     */
    public static String getFileNameNoEx(String filePath) {
        if ((filePath != null) && (filePath.length() > 0)) {
            int dot = filePath.lastIndexOf('.');
            if ((dot > -1) && (dot < (filePath.length()))) {
                return filePath.substring(0, dot);
            }
        }
        return filePath;
    }

    /**
     * True only for an absolute path that names an existing regular file. Directories and relative
     * paths give false.
     */
    public static boolean isFileExist(String filePath) {
        if (!isFilePath(filePath)) {
            return false;
        } else {
            File file = new File(filePath);
            return (file.exists() && file.isFile());
        }
    }

    /**
     * A path qualifies when it is non-empty and starts with the separator, so "data/x" gives false
     * and "/data/x" gives true.
     */
    public static boolean isFilePath(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return false;

        return filePath.startsWith(File.separator);
    }

    /**
     * Renames the directory to targetPath; renameTo can also move it under a different parent. The
     * outcome is printed to standard output and returned.
     */
    public static boolean renameDirectory(String sourcePath, String targetPath) {
        File sourceDir = new File(sourcePath);
        if (sourceDir.exists() && sourceDir.isDirectory()) {
            if (sourceDir.renameTo(new File(targetPath))) {
                System.out.println("Success!");
                return true;
            } else {
                System.out.println("Error");
                return false;
            }
        } else {
            System.out.println("Directory does not exist: " + sourcePath);
            return false;
        }
    }


    /**
     * 获得文件夹下所有文件的绝对路径
     * A为目标文件夹
     */
    public static List<String> getFolderSizeList(File A) {
        // Collects the absolute path of each direct child of A, without recursing and without
        // sizes. If A is not a directory, listFiles returns null, and the exception that follows
        // is caught, so an empty list is returned.
        List<String> list = new ArrayList<>();
        try {
            File file = A;
            //得到目录下的文件
            File[] files = file.listFiles();
            //遍历
            for (int i = 0; i < files.length; i++) {
                //添加到list里面
                list.add(files[i].getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

}
