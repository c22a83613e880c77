/*
 * Downloads one file over HTTP on its own thread into a given directory, then checks it against an
 * expected CRC32 and reports through an optional DownloadEventCallback. The constructor prepares
 * the target path and removes any old file. start() then runs run(), which streams the body to
 * disk and reports onStart, rising onProgress values and finally onSuccess or an error code. Other
 * threads may poll isFinished() or getApkFile(), or call interuptThread() to stop the loop; those
 * flags are volatile so the change is seen across threads. The listener must be set before start,
 * or onStart is missed.
 */
package com.dalmelia.apdemo.download;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.dalmelia.apdemo.interfaced.DownloadEventCallback;
import com.dalmelia.apdemo.util.FileUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadTask extends Thread {
    public static final String TAG = "DownFileThread";
    private Context context;
    private String urlStr;
    private String mFileName;
    /**
     * Expected CRC32; zero or a negative value turns the check off.
     */
    private long mCrc=0;
    volatile boolean interupted = false;
    private File saveFile;

    private DownloadEventCallback mListener;
    /**
     * Becomes true only after the saved file passes the CRC check; getApkFile depends on it.
     */
    volatile boolean isFinished;

    public DownLoadTask(Context context, String urlStr, String fileName,
                        long crc, String savePath) {
        this.context = context;
        this.urlStr = urlStr;
        this.mFileName = fileName;
        this.mCrc = crc;
        LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
        try {
            LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
            File file = new File(savePath);
            if(!file.exists()){
                // mkdirs also creates missing parent directories; its result is not checked.
                file.mkdirs();
            }
            LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
            File target = new File(savePath + "/" + mFileName);
            // Names such as "../x" resolve outside savePath and are rejected; the IOException is
            // caught below, so saveFile stays null and the task is still built.
            if (!isInside(new File(savePath + "/"), target)) {
                throw new IOException("Invalid file name: " + mFileName);
            }
            saveFile = target;
            // A file left under the same name is removed so the download starts from an empty
            // file.
            if (saveFile.exists()) {
                saveFile.delete();
            }
            LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc savePath = " + saveFile.getAbsolutePath());
            isFinished = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the trailing separator stops "/data/app"
     * from matching "/data/apple/f" by prefix alone.
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    public void setDownloadListener(DownloadEventCallback listener) {
        this.mListener = listener;
    }

    public File getApkFile() {
        // Null until the CRC check has passed, which also holds after an error or a stop.
        if (isFinished) {
            return saveFile;
        } else {
            return null;
        }
    }


    public boolean isFinished(){
        return isFinished;
    }
    
    public void interuptThread(){
        // Only sets a flag: the loop stops before its next read, and a download stopped before
        // completion reports nothing to the listener.
        interupted = true;
    }
    
    
    /** Success once the saved file passes the CRC check, else error 4402. */
    private void reportDownloaded() {
        if(checkCrc(saveFile,mCrc)){
            isFinished = true;
            if (mListener != null) {
                mListener.onSuccess(saveFile.getAbsolutePath());
            }
        }else{
            if (mListener != null) {
                mListener.onError(4402);
            }
        }
    }

    private boolean checkCrc(File file,long serverCrc){
        // The test uses the field mCrc, not serverCrc, so with mCrc 0 the file is accepted without
        // being read.
        if(mCrc<=0) return true;

        long crc = FileUtils.getCRC32(file);
        LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc crc = " + crc + "  server CRC = " +mCrc );
        // The computed value must equal serverCrc exactly.
        if(crc == serverCrc){
            return true;
        }else{
            return false;
        }
    
    }

    @Override
    public void run() {
        // If external storage is not mounted, only a log line is written and the listener gets no
        // call.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
            InputStream in = null;
            FileOutputStream out = null;
            BufferedInputStream bis = null;
            try {
                URL url = new URL(urlStr);
                LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc url = " + url);
                // 创建连接
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
                // Connecting may take up to 5 s and each read may wait up to 20 s; a timeout
                // throws and ends as error 4401.
                conn.setConnectTimeout(5 * 1000);
                conn.setReadTimeout(20 * 1000);
                LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
                in = conn.getInputStream();
                // If the constructor rejected the name, saveFile is null here, so this throws and
                // also ends as error 4401.
                out = new FileOutputStream(saveFile);
                LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
                bis = new BufferedInputStream(in);
                byte[] buffer = new byte[1024];
                LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
                long total = 0;
                int len;
                // The value is -1 when the server sends no length, which leads to the report after
                // the loop instead of the one inside it.
                long fileSize = conn.getContentLength();
                int progress = 0, currentProgreess = 0;
                LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
                if (mListener != null) {
                    mListener.onStart();
                }
                LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");
                // The flag is checked before each read, so a stop takes effect between buffers.
                while (!interupted && (len = bis.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    total += len;
                    progress = Utils.getPorgress(total, fileSize);
                    if (progress > currentProgreess) { //加入progress > currentProgreess判断是因为下载过程可能进度不会递增，那么无需回调
                        if (mListener != null) { //加入mListener判空处理，是以防有外部删除监听动作导致空指针
                            LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc progress = " + progress);
                            mListener.onProgress(progress);
                        }
                    }
                    // The file is checked as soon as the count reaches the declared length, e.g.
                    // on the read that brings a 2048-byte body to 2048. The stream is still open,
                    // but FileOutputStream writes straight through, so every byte is already in
                    // the file.
                    if (total == fileSize) {
                        reportDownloaded();
                    }
                    currentProgreess = progress;
                }
                // Without a length the whole body has been read once the loop ends.
                if (fileSize < 0 && !interupted) {
                    reportDownloaded();
                }
            } catch (Exception e) {
                // Any exception lands here as error 4401, including one thrown by a listener
                // callback; 4402 is used only for a CRC mismatch.
                LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc" + e.getMessage());
                if (mListener != null) {
                    mListener.onError(4401);
                }
                e.printStackTrace();
                Log.i("DownloadTask", "下载异常：" + e);
            } finally {
                Log.i("DownloadTask", "finally");
                // The wrapper, the file and the raw stream are each closed in their own try, so
                // one failing close does not skip the others.
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    if (in != null){
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            LogMgr.d("#### FREFunction:CheckeBrainDUpdateFunc");

        } else {
            Log.e("DownloadTask", "下载失败：sdcard异常");
        }
    }
    

}
