// Plain stand-in for the libVLC renderer of the robot camera's RTSP stream (libVLC's native decoder can't run on a JVM):
// it opens a TCP connection to the stream URL's host and port on a background thread and reports libVLC's media
// player states to the code's callback (0x102 opening, 0x104 playing once connected, 0x10a error when the connection
// fails or breaks); a capture saves a blank frame of the stream's size as a PNG file. It draws nothing.
package com.tordevia.vlc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RtspSurfaceRender implements GLSurfaceView.Renderer {

    /** libVLC MediaPlayer.Event codes. */
    static final int OPENING = 0x102;
    static final int PLAYING = 0x104;
    static final int ENCOUNTERED_ERROR = 0x10a;

    public interface CodeCallback {
        void code(int code);
    }

    public interface CaptureCallback {
        void onCapture(File capturedFile, Bitmap bitmap);
    }

    private final GLSurfaceView surfaceView;
    private String rtspUrl;
    private CodeCallback codeCallback;
    private CaptureCallback captureCallback;
    private int lastCode;
    private volatile Socket socket;
    private volatile boolean released;
    private int videoWidth = 352;
    private int videoHeight = 288;

    public RtspSurfaceRender(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    /** Sets the stream and starts opening it, as the player does. */
    public void setRtspUrl(String url) {
        this.rtspUrl = url;
        // ?h264=<bitrate>-<fps>-<width>-<height>
        Matcher m = Pattern.compile("h264=\\d+-\\d+-(\\d+)-(\\d+)").matcher(url);
        if (m.find()) {
            videoWidth = Integer.parseInt(m.group(1));
            videoHeight = Integer.parseInt(m.group(2));
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                play();
            }
        }, "rtsp-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private void play() {
        report(OPENING);
        Socket s = new Socket();
        try {
            URI uri = URI.create(rtspUrl);
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 554), 3000);
            socket = s;
            if (released) {
                s.close();
                return;
            }
            OutputStream out = s.getOutputStream();
            out.write(("OPTIONS " + rtspUrl + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes("US-ASCII"));
            out.flush();
            report(PLAYING);
            InputStream in = s.getInputStream();
            byte[] buf = new byte[1024];
            while (in.read(buf) >= 0) {
                // the stream's data is not decoded
            }
            if (!released) {
                report(ENCOUNTERED_ERROR);
            }
        } catch (IOException | RuntimeException e) {
            if (!released) {
                report(ENCOUNTERED_ERROR);
            }
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void report(int code) {
        CodeCallback cb;
        synchronized (this) {
            lastCode = code;
            cb = codeCallback;
        }
        if (cb != null) {
            cb.code(code);
        }
    }

    /** A listener set after a state change still hears the current state. */
    public void codeCallbackListening(CodeCallback callback) {
        int code;
        synchronized (this) {
            codeCallback = callback;
            code = lastCode;
        }
        if (callback != null && code != 0) {
            callback.code(code);
        }
    }

    public void capture(CaptureCallback callback) {
        this.captureCallback = callback;
    }

    /** Captures the current frame (here a blank one) to a PNG file and hands it to the capture callback. */
    public void setmCapturePending(boolean pending) {
        if (!pending) {
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.BLACK);
                Context ctx = surfaceView.getContext();
                File dir = ctx.getExternalFilesDir(null);
                if (dir == null) {
                    dir = ctx.getFilesDir();
                }
                File file = new File(dir, "rtsp_capture_" + System.currentTimeMillis() + ".png");
                try (OutputStream os = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                } catch (IOException e) {
                    file = null;
                }
                CaptureCallback cb = captureCallback;
                if (cb != null) {
                    cb.onCapture(file, bitmap);
                }
            }
        }, "rtsp-capture");
        t.setDaemon(true);
        t.start();
    }

    /** Stops the stream and releases the player. */
    public void onSurfaceDestoryed() {
        released = true;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
