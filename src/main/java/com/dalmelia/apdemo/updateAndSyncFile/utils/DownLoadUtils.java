/*
 * Starts file downloads through the FileDownloader library into a given folder under a given name,
 * and turns a download's byte counts into a percentage. statrLoad creates the folder if needed.
 * When a task for the same URL already has status 8, statrLoad deletes that task first and
 * restarts from the delete callback; otherwise it starts right away. startDownLoad asks the
 * library to detect the URL, then either starts the known task or creates a new one.
 */
package com.dalmelia.apdemo.updateAndSyncFile.utils;

import com.dalmelia.apdemo.util.LogMgr;
import com.example.mylibrary.utils.FileUtils;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;
import org.wlf.filedownloader.listener.OnDetectBigUrlFileListener;

public class DownLoadUtils {
    /**
     * @param url    下载url
     * @param saveDir  下载地址
     * @param newFileName   文件名
     */
    public static void statrLoad(final String url, final String saveDir, final String newFileName) {
        // mkdirs runs only when the folder is missing, and before any download task is looked up.
        boolean fileExists = FileUtils.isExists(saveDir);
        if (fileExists == false) {
            FileUtils.mkdirs(saveDir);
        }
        // 获取已有的下载任务
        DownloadFileInfo downloadFileInfo = FileDownloader.getDownloadFile(url);
        // 当前是否正好有一个相同url的下载任务
        if (downloadFileInfo != null && downloadFileInfo.getStatus() == 8) {
            // 先删除已有的任务再重新下载
            LogMgr.d("--开始下载--》 一个已下载文件重新开始下载--1-" + saveDir + "url-->" + url);
            // 1.先删除下载好的文件再重新下载
            FileDownloader.delete(url, true, new OnDeleteDownloadFileListener() {

                // Nothing happens here; both the success and the failure callbacks go on to
                // startDownLoad.
                @Override
                public void onDeleteDownloadFilePrepared(DownloadFileInfo downloadFileInfo) {

                }

                @Override
                public void onDeleteDownloadFileSuccess(DownloadFileInfo arg0) {
                    LogMgr.d("--开始下载--》 一个已下载文件重新开始下载--2-" + saveDir + "url-->" + newFileName);
                    // 2.删除成功后再重新开始下载
                    startDownLoad(url, saveDir, newFileName);
                }

                @Override
                public void onDeleteDownloadFileFailed(DownloadFileInfo arg0, DeleteDownloadFileFailReason arg1) {
                    // A delete failure is logged, and the download still starts.
                    LogMgr.d("--开始下载--》 删除已下载文件失败-" + saveDir + "url-->" + url + " " + (arg1 != null ? arg1.getMessage() : null));
                    startDownLoad(url, saveDir, newFileName);
                }
            });
        } else {
            LogMgr.d("--开始下载--》 一个新文件开始下载--1-" + saveDir + "url-->" + url);
            // 新建下载任务
            startDownLoad(url, saveDir, newFileName);
        }
    }

    /**
     * @param url
     * @param finalSaveDirPath 文件路径
     * @param name  文件名
     */
    private static void startDownLoad(final String url, final String finalSaveDirPath, final String name) {
        // Detect reports through callbacks. On failure, the reason is only logged and no download
        // starts.
        FileDownloader.detect(url, new OnDetectBigUrlFileListener() {

            @Override
            public void onDetectUrlFileFailed(String arg0, DetectBigUrlFileFailReason arg1) {
                LogMgr.d("--开始下载-6-》" + arg1.getMessage());
            }

            @Override
            public void onDetectUrlFileExist(String url) {
                LogMgr.d("--开始下载-5-》");
                // 已存在
                FileDownloader.start(url);
            }

            @Override
            public void onDetectNewDownloadFile(String url, String fileName, String saveDir, long fileSize) {
                LogMgr.d("--开始下载-4-》");
                // 不存在
                FileDownloader.createAndStart(url, finalSaveDirPath, name);
            }
        });
    }

    /**
     * Divides the downloaded size by the total size, both in megabytes. For example, 5 MB of 20 MB
     * gives 0.25 × 100 = 25, and the result is truncated, not rounded. With a file size of 0, 0/0
     * gives NaN, which casts to 0; a nonzero download gives Infinity, which casts to
     * Integer.MAX_VALUE.
     */
    public static int getDownLoadProgress(DownloadFileInfo fileInfo) {
        // 下载大小
        float parseInt = fileInfo.getDownloadedSizeLong() / 1024.0F / 1024.0F;
        // 文件大小
        float fileSize = fileInfo.getFileSizeLong() / 1024.0F / 1024.0F;
        return (int) ((double) parseInt / fileSize * 100.0);
    }
}
