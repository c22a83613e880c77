package com.tordevia.vlc.ctrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.dalmelia.apdemo.util.LogMgr;
import com.tordevia.vlc.doMain.VlcCallBack;
import com.tordevia.vlc.util.VlcUtils;
import com.tordevia.vlc.view.WindowUtils;

import java.io.File;

/**
 * Entry for the robot camera's floating video window: open it, take a photo from it, close it. Callers may be
 * on any thread (Unity calls from its own); the window work runs on the main thread, where WindowUtils builds its
 * handler and adds its view.
 */
public class VlcCtrl {
    private static VlcCtrl instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Caller waiting for the next captured frame, set by photoGraphV2. */
    private VlcCallBack photoCallBack;

    public static synchronized VlcCtrl getInstance() {
        if (instance == null) {
            instance = new VlcCtrl();
        }
        return instance;
    }

    private VlcCtrl() {
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /**
     * Switches the robot camera on and opens the video window (VlcUtils.playRtsp). ints are x, y, width, height
     * and the two gauge margins, as WindowUtils and ViewUtils read them.
     */
    public void startPlayRtsp(final Context context, final boolean isShow, final boolean isDrag,
                              final VlcCallBack vlcCallBack, final int... ints) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                VlcUtils.playRtsp(context, isShow, isDrag, vlcCallBack == null ? null : new WindowCallBack(vlcCallBack), ints);
            }
        });
    }

    /**
     * Takes a photo: tells the robot (VlcUtils.photoGraph) and captures the window's current frame. The result
     * comes back through vlcCallBack.onPhotoGraph(path, name); without an open window the path is null.
     */
    public void photoGraphV2(final VlcCallBack vlcCallBack) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                WindowUtils windowUtils = WindowUtils.windowUtils;
                if (windowUtils == null || !windowUtils.isShown) {
                    LogMgr.d("VlcCtrl photoGraphV2: no video window");
                    if (vlcCallBack != null) {
                        vlcCallBack.onPhotoGraph(null, "");
                    }
                    return;
                }
                photoCallBack = vlcCallBack;
                VlcUtils.photoGraph();
                windowUtils.capture();
            }
        });
    }

    /**
     * Closes the video window; its tear-down switches the robot camera off.
     */
    public void closeRtspWindow() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                photoCallBack = null;
                if (WindowUtils.windowUtils != null) {
                    WindowUtils.windowUtils.closeWindow();
                }
            }
        });
    }

    /**
     * Passes every window event on to the caller's callback and turns a capture that a photo waits for into the
     * photo result.
     */
    private class WindowCallBack implements VlcCallBack {
        private final VlcCallBack target;

        WindowCallBack(VlcCallBack target) {
            this.target = target;
        }

        @Override
        public void succeed() {
            target.succeed();
        }

        @Override
        public void failure(String msg) {
            target.failure(msg);
        }

        @Override
        public void windowPosition(int x, int y) {
            target.windowPosition(x, y);
        }

        @Override
        public void onCapture(final String path, Bitmap bitmap) {
            target.onCapture(path, bitmap);
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    VlcCallBack cb = photoCallBack;
                    photoCallBack = null;
                    if (cb != null) {
                        cb.onPhotoGraph(path, new File(path).getName());
                    }
                }
            });
        }

        @Override
        public void onCloseWindow() {
            photoCallBack = null;
            target.onCloseWindow();
        }

        @Override
        public void onPhotoGraph(String path, String name) {
            target.onPhotoGraph(path, name);
        }
    }
}
