// Stand-in for org.wlf.filedownloader (FileDownloader library, not served): url detection listener.
package org.wlf.filedownloader.listener;

/**
 * Outcome of FileDownloader.detect, called on the main thread.
 */
public interface OnDetectBigUrlFileListener {

    /** The url has no record yet: the server names its size (-1 when unknown). */
    void onDetectNewDownloadFile(String url, String fileName, String saveDir, long fileSize);

    /** The url already has a record: it can be resumed with FileDownloader.start. */
    void onDetectUrlFileExist(String url);

    void onDetectUrlFileFailed(String url, DetectBigUrlFileFailReason failReason);

    class DetectBigUrlFileFailReason extends Exception {
        public DetectBigUrlFileFailReason(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
