// Stand-in for org.wlf.filedownloader (FileDownloader library, not served): record of one download.
package org.wlf.filedownloader;

import java.io.File;

/**
 * One download, keyed by its url. Status values: 1 waiting, 2 preparing, 3 prepared,
 * 4 downloading, 5 completed, 6 paused, 7 error, 8 completed but the file is gone, 9 retrying.
 */
public class DownloadFileInfo {

    static final int STATUS_WAITING = 1;
    static final int STATUS_PREPARING = 2;
    static final int STATUS_PREPARED = 3;
    static final int STATUS_DOWNLOADING = 4;
    static final int STATUS_COMPLETED = 5;
    static final int STATUS_PAUSED = 6;
    static final int STATUS_ERROR = 7;
    static final int STATUS_FILE_NOT_EXIST = 8;
    static final int STATUS_RETRYING = 9;

    private final String url;
    private final String saveDir;
    private final String fileName;
    volatile int status = STATUS_WAITING;
    volatile long downloadedSize;
    volatile long fileSize = -1;
    /** Set by pauseAll and delete; the running download stops at its next block. */
    volatile boolean pauseRequested;

    DownloadFileInfo(String url, String saveDir, String fileName) {
        this.url = url;
        this.saveDir = saveDir;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    /** Full path of the downloaded file. */
    public String getFilePath() {
        return new File(saveDir, fileName).getAbsolutePath();
    }

    File getFile() {
        return new File(saveDir, fileName);
    }

    /** The file while it is being written; renamed to getFilePath() when complete. */
    File getTempFile() {
        return new File(saveDir, fileName + ".temp");
    }

    public int getStatus() {
        if (status == STATUS_COMPLETED && !getFile().exists()) {
            return STATUS_FILE_NOT_EXIST;
        }
        return status;
    }

    public long getDownloadedSizeLong() {
        return downloadedSize;
    }

    public long getFileSizeLong() {
        return fileSize;
    }

    @Override
    public String toString() {
        return "DownloadFileInfo{url=" + url + ", filePath=" + getFilePath() + ", status=" + getStatus()
                + ", downloaded=" + downloadedSize + "/" + fileSize + "}";
    }
}
