// Stand-in for org.wlf.filedownloader (FileDownloader library, not served): downloader settings.
package org.wlf.filedownloader;

import android.content.Context;

import java.io.File;

/**
 * Settings handed to FileDownloader.init: default folder, parallel downloads, retries, connect
 * timeout.
 */
public class FileDownloadConfiguration {

    final String fileDownloadDir;
    final int downloadTaskSize;
    final int retryDownloadTimes;
    final boolean debugMode;
    final int connectTimeout;

    private FileDownloadConfiguration(Builder builder) {
        fileDownloadDir = builder.fileDownloadDir;
        downloadTaskSize = builder.downloadTaskSize;
        retryDownloadTimes = builder.retryDownloadTimes;
        debugMode = builder.debugMode;
        connectTimeout = builder.connectTimeout;
    }

    public static class Builder {
        private String fileDownloadDir;
        private int downloadTaskSize = 2;
        private int retryDownloadTimes = 0;
        private boolean debugMode = false;
        private int connectTimeout = 15000;

        public Builder(Context context) {
            fileDownloadDir = new File(context.getFilesDir(), "FileDownloader").getAbsolutePath();
        }

        public Builder configFileDownloadDir(String fileDownloadDir) {
            if (fileDownloadDir != null) {
                this.fileDownloadDir = fileDownloadDir;
            }
            return this;
        }

        /** Number of downloads that run at the same time (at least 1); the others wait. */
        public Builder configDownloadTaskSize(int downloadTaskSize) {
            this.downloadTaskSize = Math.max(1, downloadTaskSize);
            return this;
        }

        public Builder configRetryDownloadTimes(int retryDownloadTimes) {
            this.retryDownloadTimes = Math.max(0, retryDownloadTimes);
            return this;
        }

        /** true: each status change is logged. */
        public Builder configDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        /** In milliseconds. */
        public Builder configConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public FileDownloadConfiguration build() {
            return new FileDownloadConfiguration(this);
        }
    }
}
