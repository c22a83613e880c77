package com.example.mylibrary.DownLoadUtils;

import android.content.Context;
import android.util.Log;

import org.wlf.filedownloader.FileDownloadConfiguration;
import org.wlf.filedownloader.FileDownloader;

public class DownloadUtil {
    public static DownloadUtil downloadUtil;

    DownloadUtil() {
    }

    /**
     调用方法实例：
     String configFileDownloadDir = getFilesDir().getAbsolutePath() + "/FileDownloader";
     int configDownloadTaskSize = 1;
     DownloadUtil.getInstance(this,configFileDownloadDir,configDownloadTaskSize);
     */
    public static void getInstance(Context context, String configFileDownloadDir, int configDownloadTaskSize) {
        // Only the first call initializes; later calls are ignored even when they pass a different
        // dir or task size.
        if(downloadUtil == null) {
            Log.d("DownloadUtil","初始化下载信息");
            downloadUtil = new DownloadUtil();
            initFileDownloader(context,configFileDownloadDir,configDownloadTaskSize);
        }
    }

    /**
     * Public, so calling it directly initializes FileDownloader again and skips the guard in
     * getInstance.
     */
    public static void initFileDownloader(Context context, String configFileDownloadDir, int configDownloadTaskSize) {
        // 1.create FileDownloadConfiguration.Builder
        FileDownloadConfiguration.Builder builder = new FileDownloadConfiguration.Builder(context);
        // 2.config FileDownloadConfiguration.Builder
        // 2.1 config the download dir and the count of max concurrent downloads
        builder.configFileDownloadDir(configFileDownloadDir);
        // Maximum number of concurrent downloads, e.g. 1 runs files one at a time.
        builder.configDownloadTaskSize(configDownloadTaskSize);
        // 2.2 config retry download times when failed of downloading a file
        builder.configRetryDownloadTimes(3);
        // 2.3 config debug mode
        builder.configDebugMode(false);
        // 2.4 config connect timeout
        builder.configConnectTimeout(25000);// 25s
        // 3.build the configuration
        final FileDownloadConfiguration configuration = builder.build();
        // 4.init FileDownloader with configuration
        FileDownloader.init(configuration);
    }
}
