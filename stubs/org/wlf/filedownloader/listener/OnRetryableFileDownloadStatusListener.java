// Stand-in for org.wlf.filedownloader (FileDownloader library, not served): status listener told of retries.
package org.wlf.filedownloader.listener;

import org.wlf.filedownloader.DownloadFileInfo;

public interface OnRetryableFileDownloadStatusListener extends OnFileDownloadStatusListener {

    /** A failed attempt is retried; retryTimes counts the retries so far (from 1). */
    void onFileDownloadStatusRetrying(DownloadFileInfo downloadFileInfo, int retryTimes);
}
