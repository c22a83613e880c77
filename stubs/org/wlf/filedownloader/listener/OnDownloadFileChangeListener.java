// Stand-in for org.wlf.filedownloader (FileDownloader library, not served): download record change listener.
package org.wlf.filedownloader.listener;

import org.wlf.filedownloader.DownloadFileInfo;

/**
 * Changes of the download records, called on the main thread.
 */
public interface OnDownloadFileChangeListener {

    void onDownloadFileCreated(DownloadFileInfo downloadFileInfo);

    void onDownloadFileUpdated(DownloadFileInfo downloadFileInfo, Type type);

    void onDownloadFileDeleted(DownloadFileInfo downloadFileInfo);

    /** What changed in an updated record. */
    enum Type {
        DOWNLOAD_STATUS,
        DOWNLOADED_SIZE
    }
}
