/*
 * A background service that attaches itself to the FileDownloader library while it runs. onCreate
 * registers it as both the download status listener and the file change listener. onDestroy
 * unregisters both and pauses all downloads. onBind returns null, so it works only as a started
 * service. Most callbacks just log, but completion and some failures either restart the download
 * through DownLoadUtils.statrLoad or hand the file to SetFileAsync.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.View;

import com.dalmelia.apdemo.updateAndSyncFile.utils.DownLoadUtils;
import com.dalmelia.apdemo.util.LogMgr;


import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnDownloadFileChangeListener;
import org.wlf.filedownloader.listener.OnRetryableFileDownloadStatusListener;

public class DownLoadService extends Service implements OnRetryableFileDownloadStatusListener ,OnDownloadFileChangeListener {




    @Override
    public void onCreate() {
        // Both registrations are undone in onDestroy; without that the library would keep
        // references to a destroyed service.
        super.onCreate();
        //注册下载状态监听器
        FileDownloader.registerDownloadStatusListener(this);
        //注册下载文件变化监听器
        FileDownloader.registerDownloadFileChangeListener(DownLoadService.this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FileDownloader.unregisterDownloadStatusListener(this);
        // Pauses every download in the library, not only ones this service started.
        FileDownloader.pauseAll();

        FileDownloader.unregisterDownloadFileChangeListener(DownLoadService.this);
    }

    @Override
    public void onFileDownloadStatusRetrying(DownloadFileInfo downloadFileInfo, int retryTimes) {
        LogMgr.d("---service-->" + downloadFileInfo.getStatus() + "---" + "filename" + downloadFileInfo.getFileName()+"下载失败重新下");
    }

    @Override
    public void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo) {
        LogMgr.d("---service-等待下载->" + downloadFileInfo.getStatus() + "---" + "filename" + downloadFileInfo.getFileName());
    }

    @Override
    public void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo) {

        LogMgr.d("---service-准备中->" + downloadFileInfo.getStatus() + "---" + "filename" + downloadFileInfo.getFileName());
    }

    @Override
    public void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo) {
        LogMgr.d("---service-已准备好->" + downloadFileInfo.getStatus() + "---" + "filename" + downloadFileInfo.getFileName());
    }

    @Override
    public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed, long remainingTime) {
        // Progress is the downloaded size over the full size, both in MB, times 100; for example 5
        // MB of 20 MB logs 25. A file size of 0 gives NaN or Infinity in float math rather than an
        // exception.
        LogMgr.d("-6-max--->-11--Progress" + (((double)(downloadFileInfo.getDownloadedSizeLong()/1024f/1024f))/(downloadFileInfo.getFileSizeLong()/1024f/1024f)) * 100 + "---" + "filename" + downloadFileInfo.getFileName());
    }

    @Override
    public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
        LogMgr.d("-----下载已被暂停---");
    }

    @Override
    public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {

        LogMgr.d("---service-成功->" + downloadFileInfo.getStatus() + "---" + "filename" + downloadFileInfo.getFileName());
        // A status value of 8 is not processed further; the URL is passed back to
        // DownLoadUtils.statrLoad with null for the other two arguments.
        if(downloadFileInfo.getStatus() == 8){
            DownLoadUtils.statrLoad(downloadFileInfo.getUrl(),null,null);
            return;
        }
        // Runs on THREAD_POOL_EXECUTOR, so it may run in parallel with other AsyncTasks instead of
        // queuing on the serial default executor.
        new SetFileAsync(downloadFileInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Post-download step tied to one DownloadFileInfo; its Boolean result decides whether a
     * failure message is printed.
     */
    class SetFileAsync extends AsyncTask<Void, View, Boolean> {

        DownloadFileInfo downloadFileInfo;
        public SetFileAsync(DownloadFileInfo downloadFileInfo){
            this.downloadFileInfo =downloadFileInfo;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns null, which onPostExecute treats the same as false.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // A null or false result prints the failure message to standard output rather than
            // LogMgr.
            if(result == null || !result){
                System.out.println("----文件下载完成但是解压失败");
            }
        }
    }
    @Override
    public void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo, FileDownloadStatusFailReason failReason) {
        // Without file info there is no URL to retry, so the callback only logs and returns.
        if(downloadFileInfo == null){
            LogMgr.d("-------下载失败并且 downloadFileInfo为空-----");
            return;
        }
        LogMgr.d("---service--下载失败了>" + downloadFileInfo.getStatus() + "---" + "filename" + downloadFileInfo.getFileName());
        String failType = failReason.getType();
        String failUrl = failReason.getUrl();
        // Illegal URL, network denied, timeout and missing save file only log; a full storage does
        // nothing; any other reason restarts the download.
        if (FileDownloadStatusFailReason.TYPE_URL_ILLEGAL.equals(failType)) {// 下载失败的原因 URL非法
            LogMgr.d("---service-下载失败->"+ downloadFileInfo.getStatus() + "---" + "filename" + downloadFileInfo.getFileName());
        } else if (FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_IS_FULL.equals(failType)) {// 下载失败的原因 存储空间不足
        } else if (FileDownloadStatusFailReason.TYPE_NETWORK_DENIED.equals(failType)) {// 下载失败的原因 网络不给力

            LogMgr.d("---service-下载失败->"+ downloadFileInfo.getStatus() + "---" + "filename" + downloadFileInfo.getFileName());
        } else if (FileDownloadStatusFailReason.TYPE_NETWORK_TIMEOUT.equals(failType)) {// 下载失败的原因 网络超时
            LogMgr.d("---service-下载失败->"+ downloadFileInfo.getStatus() + "---" + "filename" + downloadFileInfo.getFileName());
        }  else if (FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST.equals(failType)) {// 下载失败的原因 存储的文件不存在
            LogMgr.d("---service-下载失败->"+ downloadFileInfo.getStatus() + "---" + "filename" + downloadFileInfo.getFileName());
        } else {// 下载失败的原因 未知

            // Restarts the download from the file's own URL, with null for the other two
            // arguments.
            DownLoadUtils.statrLoad(downloadFileInfo.getUrl(),null,null);
            LogMgr.d("---service-下载失败- 删除后重新开始>"+ downloadFileInfo.getStatus() + "---" + "filename" + downloadFileInfo.getFileName());
        }

        // The cause and message are read into locals but not used afterwards.
        Throwable failCause = failReason.getCause();// 下载失败的异常
        String failMsg = failReason.getMessage();// 下载失败的异常信息

    }

    @Override
    public void onDownloadFileCreated(DownloadFileInfo downloadFileInfo) {
        // The file change callbacks only log.
        LogMgr.d("--- 一个新下载文件被创建");

    }

    @Override
    public void onDownloadFileUpdated(DownloadFileInfo downloadFileInfo, Type type) {
        LogMgr.d("--- 一个下载文件被更新");

    }

    @Override
    public void onDownloadFileDeleted(DownloadFileInfo downloadFileSaveInfo) {
        LogMgr.d("--- 一个下载文件被删除"+downloadFileSaveInfo.toString());

    }
}
