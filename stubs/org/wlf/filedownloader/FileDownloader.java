// Stand-in for org.wlf.filedownloader.FileDownloader (FileDownloader library, not served): real downloads over OkHttp 3.
package org.wlf.filedownloader;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;
import org.wlf.filedownloader.listener.OnDetectBigUrlFileListener;
import org.wlf.filedownloader.listener.OnDownloadFileChangeListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener.FileDownloadStatusFailReason;
import org.wlf.filedownloader.listener.OnRetryableFileDownloadStatusListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads files by url into a folder, at most the configured number at a time, with retries.
 * Records live in memory, keyed by url. Every listener is global (it sees every url) and is
 * called on the main thread. Nothing works before init.
 */
public final class FileDownloader {

    private static final String TAG = "FileDownloader";
    private static final long PROGRESS_INTERVAL_MS = 200;

    private static volatile FileDownloadConfiguration sConfiguration;
    private static ExecutorService sExecutor;
    private static OkHttpClient sClient;
    private static final Map<String, DownloadFileInfo> sRecords = new ConcurrentHashMap<String, DownloadFileInfo>();
    private static final List<OnFileDownloadStatusListener> sStatusListeners = new CopyOnWriteArrayList<OnFileDownloadStatusListener>();
    private static final List<OnDownloadFileChangeListener> sChangeListeners = new CopyOnWriteArrayList<OnDownloadFileChangeListener>();

    private FileDownloader() {
    }

    public static synchronized void init(FileDownloadConfiguration configuration) {
        if (sExecutor != null) {
            sExecutor.shutdown();
        }
        sConfiguration = configuration;
        final AtomicInteger count = new AtomicInteger();
        sExecutor = Executors.newFixedThreadPool(configuration.downloadTaskSize, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, TAG + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        sClient = new OkHttpClient.Builder()
                .connectTimeout(configuration.connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(configuration.connectTimeout, TimeUnit.MILLISECONDS)
                .build();
    }

    private static FileDownloadConfiguration checkInit() {
        FileDownloadConfiguration configuration = sConfiguration;
        if (configuration == null) {
            throw new IllegalStateException("FileDownloader is not initialised: call FileDownloader.init first");
        }
        return configuration;
    }

    public static void registerDownloadStatusListener(OnFileDownloadStatusListener listener) {
        if (listener != null && !sStatusListeners.contains(listener)) {
            sStatusListeners.add(listener);
        }
    }

    public static void unregisterDownloadStatusListener(OnFileDownloadStatusListener listener) {
        sStatusListeners.remove(listener);
    }

    public static void registerDownloadFileChangeListener(OnDownloadFileChangeListener listener) {
        if (listener != null && !sChangeListeners.contains(listener)) {
            sChangeListeners.add(listener);
        }
    }

    public static void unregisterDownloadFileChangeListener(OnDownloadFileChangeListener listener) {
        sChangeListeners.remove(listener);
    }

    /** The record of url, or null when it has none. */
    public static DownloadFileInfo getDownloadFile(String url) {
        checkInit();
        return url == null ? null : sRecords.get(url);
    }

    /**
     * Tells whether url already has a record (it can be resumed with start); otherwise asks the
     * server for the file and reports its name (the url's last segment), the default folder and its
     * size.
     */
    public static void detect(final String url, final OnDetectBigUrlFileListener listener) {
        final FileDownloadConfiguration configuration = checkInit();
        if (url != null && sRecords.containsKey(url)) {
            postMain(new Runnable() {
                @Override
                public void run() {
                    listener.onDetectUrlFileExist(url);
                }
            });
            return;
        }
        if (url == null || HttpUrl.parse(url) == null) {
            postDetectFailed(url, listener, new OnDetectBigUrlFileListener.DetectBigUrlFileFailReason("illegal url: " + url, null));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Response response = sClient.newCall(new Request.Builder().url(url).build()).execute()) {
                    if (!response.isSuccessful()) {
                        postDetectFailed(url, listener, new OnDetectBigUrlFileListener.DetectBigUrlFileFailReason(
                                "HTTP " + response.code() + " for " + url, null));
                        return;
                    }
                    final long fileSize = response.body() == null ? -1 : response.body().contentLength();
                    postMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDetectNewDownloadFile(url, fileNameOf(url), configuration.fileDownloadDir, fileSize);
                        }
                    });
                } catch (IOException e) {
                    postDetectFailed(url, listener, new OnDetectBigUrlFileListener.DetectBigUrlFileFailReason(
                            "cannot reach " + url + ": " + e.getMessage(), e));
                }
            }
        }, TAG + "-detect").start();
    }

    /**
     * Creates a record for url and starts downloading it into saveDir (null: the configured
     * folder) under fileName (null: the url's last segment). An older record of url is replaced.
     */
    public static void createAndStart(String url, String saveDir, String fileName) {
        FileDownloadConfiguration configuration = checkInit();
        if (url == null || HttpUrl.parse(url) == null) {
            notifyFailed(url, null, new FileDownloadStatusFailReason(url, "illegal url: " + url,
                    FileDownloadStatusFailReason.TYPE_URL_ILLEGAL, null));
            return;
        }
        DownloadFileInfo info = new DownloadFileInfo(url, saveDir != null ? saveDir : configuration.fileDownloadDir,
                fileName != null ? fileName : fileNameOf(url));
        DownloadFileInfo old = sRecords.put(url, info);
        if (old != null) {
            old.pauseRequested = true;
        }
        final DownloadFileInfo created = info;
        postMain(new Runnable() {
            @Override
            public void run() {
                for (OnDownloadFileChangeListener listener : sChangeListeners) {
                    listener.onDownloadFileCreated(created);
                }
            }
        });
        enqueue(info);
    }

    /**
     * Resumes the download of a recorded url where it stopped. A url that is complete reports
     * completed again; one that is running is left alone.
     */
    public static void start(String url) {
        checkInit();
        DownloadFileInfo info = url == null ? null : sRecords.get(url);
        if (info == null) {
            notifyFailed(url, null, new FileDownloadStatusFailReason(url, "no download record of " + url
                    + ": use createAndStart", FileDownloadStatusFailReason.TYPE_URL_ILLEGAL, null));
            return;
        }
        switch (info.getStatus()) {
            case DownloadFileInfo.STATUS_WAITING:
            case DownloadFileInfo.STATUS_PREPARING:
            case DownloadFileInfo.STATUS_PREPARED:
            case DownloadFileInfo.STATUS_DOWNLOADING:
            case DownloadFileInfo.STATUS_RETRYING:
                if (!info.pauseRequested) {
                    return;
                }
                break;
            case DownloadFileInfo.STATUS_COMPLETED:
                final DownloadFileInfo done = info;
                postMain(new Runnable() {
                    @Override
                    public void run() {
                        for (OnFileDownloadStatusListener listener : sStatusListeners) {
                            listener.onFileDownloadStatusCompleted(done);
                        }
                    }
                });
                return;
            default:
                break;
        }
        enqueue(info);
    }

    /** Stops every download that is waiting or running; each reports paused. */
    public static void pauseAll() {
        for (DownloadFileInfo info : sRecords.values()) {
            int status = info.getStatus();
            if (status != DownloadFileInfo.STATUS_COMPLETED && status != DownloadFileInfo.STATUS_FILE_NOT_EXIST
                    && status != DownloadFileInfo.STATUS_PAUSED && status != DownloadFileInfo.STATUS_ERROR) {
                info.pauseRequested = true;
            }
        }
    }

    /**
     * Removes the record of url (stopping its download) and, if deleteDownloadedFileInPath, its
     * file.
     */
    public static void delete(final String url, final boolean deleteDownloadedFileInPath, final OnDeleteDownloadFileListener listener) {
        checkInit();
        postMain(new Runnable() {
            @Override
            public void run() {
                DownloadFileInfo info = url == null ? null : sRecords.get(url);
                if (info == null) {
                    listener.onDeleteDownloadFileFailed(null,
                            new OnDeleteDownloadFileListener.DeleteDownloadFileFailReason("no download record of " + url));
                    return;
                }
                listener.onDeleteDownloadFilePrepared(info);
                info.pauseRequested = true;
                if (deleteDownloadedFileInPath) {
                    info.getTempFile().delete();
                    File file = info.getFile();
                    if (file.exists() && !file.delete()) {
                        listener.onDeleteDownloadFileFailed(info,
                                new OnDeleteDownloadFileListener.DeleteDownloadFileFailReason("cannot delete " + file));
                        return;
                    }
                }
                sRecords.remove(url, info);
                listener.onDeleteDownloadFileSuccess(info);
                for (OnDownloadFileChangeListener changeListener : sChangeListeners) {
                    changeListener.onDownloadFileDeleted(info);
                }
            }
        });
    }

    private static String fileNameOf(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        String name = null;
        if (httpUrl != null) {
            List<String> segments = httpUrl.pathSegments();
            for (int i = segments.size() - 1; i >= 0 && (name == null || name.isEmpty()); i--) {
                name = segments.get(i);
            }
        }
        return name == null || name.isEmpty() ? String.valueOf(url.hashCode()) : name;
    }

    private static void enqueue(final DownloadFileInfo info) {
        info.pauseRequested = false;
        setStatus(info, DownloadFileInfo.STATUS_WAITING);
        postMain(new Runnable() {
            @Override
            public void run() {
                for (OnFileDownloadStatusListener listener : sStatusListeners) {
                    listener.onFileDownloadStatusWaiting(info);
                }
            }
        });
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runDownload(info);
            }
        });
    }

    /** A failure that retrying cannot mend. */
    private static class FatalException extends Exception {
        final String type;

        FatalException(String message, String type) {
            super(message);
            this.type = type;
        }
    }

    private static void runDownload(final DownloadFileInfo info) {
        if (info.pauseRequested) {
            notifyPaused(info);
            return;
        }
        setStatus(info, DownloadFileInfo.STATUS_PREPARING);
        postMain(new Runnable() {
            @Override
            public void run() {
                for (OnFileDownloadStatusListener listener : sStatusListeners) {
                    listener.onFileDownloadStatusPreparing(info);
                }
            }
        });
        int retries = 0;
        while (true) {
            try {
                download(info);
                return;
            } catch (FatalException e) {
                fail(info, new FileDownloadStatusFailReason(info.getUrl(), e.getMessage(), e.type, e));
                return;
            } catch (IOException e) {
                if (info.pauseRequested) {
                    notifyPaused(info);
                    return;
                }
                if (retries < sConfiguration.retryDownloadTimes) {
                    retries++;
                    final int retryTimes = retries;
                    setStatus(info, DownloadFileInfo.STATUS_RETRYING);
                    postMain(new Runnable() {
                        @Override
                        public void run() {
                            for (OnFileDownloadStatusListener listener : sStatusListeners) {
                                if (listener instanceof OnRetryableFileDownloadStatusListener) {
                                    ((OnRetryableFileDownloadStatusListener) listener).onFileDownloadStatusRetrying(info, retryTimes);
                                }
                            }
                        }
                    });
                    continue;
                }
                String type = e instanceof SocketTimeoutException ? FileDownloadStatusFailReason.TYPE_NETWORK_TIMEOUT
                        : FileDownloadStatusFailReason.TYPE_NETWORK_DENIED;
                fail(info, new FileDownloadStatusFailReason(info.getUrl(), e.getMessage(), type, e));
                return;
            }
        }
    }

    private static void download(final DownloadFileInfo info) throws IOException, FatalException {
        File file = info.getFile();
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new FatalException("cannot create folder " + dir, FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST);
        }
        File temp = info.getTempFile();
        long start = temp.exists() ? temp.length() : 0;
        Request.Builder request = new Request.Builder().url(info.getUrl());
        if (start > 0) {
            request.header("Range", "bytes=" + start + "-");
        }
        try (Response response = sClient.newCall(request.build()).execute()) {
            if (response.code() == 416 && start > 0) {
                // The partial file does not fit the server's file any more: start again.
                temp.delete();
                throw new IOException("range not satisfiable for " + info.getUrl());
            }
            if (response.code() >= 400 && response.code() < 500) {
                throw new FatalException("HTTP " + response.code() + " for " + info.getUrl(),
                        FileDownloadStatusFailReason.TYPE_URL_ILLEGAL);
            }
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code() + " for " + info.getUrl());
            }
            ResponseBody body = response.body();
            boolean append = start > 0 && response.code() == 206;
            if (!append) {
                start = 0;
            }
            long length = body.contentLength();
            info.fileSize = length >= 0 ? start + length : -1;
            info.downloadedSize = start;
            if (length > 0 && dir != null && dir.getUsableSpace() < length) {
                throw new FatalException("not enough space in " + dir, FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_IS_FULL);
            }
            setStatus(info, DownloadFileInfo.STATUS_PREPARED);
            postMain(new Runnable() {
                @Override
                public void run() {
                    for (OnFileDownloadStatusListener listener : sStatusListeners) {
                        listener.onFileDownloadStatusPrepared(info);
                    }
                }
            });
            setStatus(info, DownloadFileInfo.STATUS_DOWNLOADING);
            long begin = System.currentTimeMillis();
            long lastProgress = 0;
            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(temp, append);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (info.pauseRequested) {
                        out.close();
                        notifyPaused(info);
                        return;
                    }
                    out.write(buffer, 0, n);
                    info.downloadedSize += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        notifyProgress(info, start, begin);
                    }
                }
            } finally {
                out.close();
            }
            if (info.fileSize >= 0 && info.downloadedSize < info.fileSize) {
                throw new IOException("connection closed after " + info.downloadedSize + " of " + info.fileSize + " bytes");
            }
            info.fileSize = info.downloadedSize;
            if (file.exists()) {
                file.delete();
            }
            if (!temp.renameTo(file)) {
                throw new FatalException("cannot save " + file, FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST);
            }
            notifyProgress(info, start, begin);
            setStatus(info, DownloadFileInfo.STATUS_COMPLETED);
            postMain(new Runnable() {
                @Override
                public void run() {
                    for (OnFileDownloadStatusListener listener : sStatusListeners) {
                        listener.onFileDownloadStatusCompleted(info);
                    }
                }
            });
        }
    }

    /** Speed in KB/s since this attempt began, remaining time in seconds (-1 when unknown). */
    private static void notifyProgress(final DownloadFileInfo info, long start, long begin) {
        long elapsed = Math.max(1, System.currentTimeMillis() - begin);
        final float speed = (info.downloadedSize - start) / 1024f / (elapsed / 1000f);
        final long remaining = info.fileSize > 0 && speed > 0
                ? (long) ((info.fileSize - info.downloadedSize) / 1024f / speed) : -1;
        postMain(new Runnable() {
            @Override
            public void run() {
                for (OnFileDownloadStatusListener listener : sStatusListeners) {
                    listener.onFileDownloadStatusDownloading(info, speed, remaining);
                }
                for (OnDownloadFileChangeListener listener : sChangeListeners) {
                    listener.onDownloadFileUpdated(info, OnDownloadFileChangeListener.Type.DOWNLOADED_SIZE);
                }
            }
        });
    }

    private static void notifyPaused(final DownloadFileInfo info) {
        setStatus(info, DownloadFileInfo.STATUS_PAUSED);
        postMain(new Runnable() {
            @Override
            public void run() {
                for (OnFileDownloadStatusListener listener : sStatusListeners) {
                    listener.onFileDownloadStatusPaused(info);
                }
            }
        });
    }

    private static void fail(DownloadFileInfo info, FileDownloadStatusFailReason reason) {
        setStatus(info, DownloadFileInfo.STATUS_ERROR);
        notifyFailed(info.getUrl(), info, reason);
    }

    private static void notifyFailed(final String url, final DownloadFileInfo info, final FileDownloadStatusFailReason reason) {
        Log.e(TAG, "download failed " + url + " (" + reason.getType() + "): " + reason.getMessage());
        postMain(new Runnable() {
            @Override
            public void run() {
                for (OnFileDownloadStatusListener listener : sStatusListeners) {
                    listener.onFileDownloadStatusFailed(url, info, reason);
                }
            }
        });
    }

    private static void postDetectFailed(final String url, final OnDetectBigUrlFileListener listener,
                                         final OnDetectBigUrlFileListener.DetectBigUrlFileFailReason reason) {
        postMain(new Runnable() {
            @Override
            public void run() {
                listener.onDetectUrlFileFailed(url, reason);
            }
        });
    }

    private static void setStatus(final DownloadFileInfo info, int status) {
        info.status = status;
        if (sConfiguration != null && sConfiguration.debugMode) {
            Log.d(TAG, info.toString());
        }
        postMain(new Runnable() {
            @Override
            public void run() {
                for (OnDownloadFileChangeListener listener : sChangeListeners) {
                    listener.onDownloadFileUpdated(info, OnDownloadFileChangeListener.Type.DOWNLOAD_STATUS);
                }
            }
        });
    }

    private static void postMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
