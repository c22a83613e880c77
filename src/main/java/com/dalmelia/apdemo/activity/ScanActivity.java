/*
 * Runs a scan cycle through the states preview, decoding and done. onPreviewFrame hands one frame
 * to a decode HandlerThread created on each resume, and the decode handler reports success or
 * failure to the main-thread uiHandler. After a success, later frames are dropped and the text is
 * passed on. The text goes to the bound service at once, or waits in pendingQr until the binding
 * completes. Camera and decode thread live from onResume to onPause; the service binding and the
 * receiver live from init to onDestroy.
 */
package com.dalmelia.apdemo.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.dalmelia.apdemo.activity.Base.BaseActivity;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.Ids;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR-code scanner of the Brain B set-up: shows the camera preview, decodes preview frames (NV21,
 * luminance plane) with ZXing on a decode thread, and hands the text to
 * DalmeliaService.analysisQR. The service answers with local broadcasts: kill closes this screen,
 * anew scans again.
 */
public class ScanActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /** BaseActivity finishes the screen when a permission asked with this code is denied. */
    private static final int REQUEST_CODE_CAMERA = 6;

    /**
     * state is read and written only on the main thread, because the camera is opened there and
     * its preview callbacks arrive on that thread's looper.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_DECODING = 1;
    private static final int STATE_DONE = 2;

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    /**
     * Preview needs both a surface and an open camera; whichever of surfaceCreated and openCamera
     * comes second starts it.
     */
    private boolean hasSurface = false;
    private int state = STATE_PREVIEW;

    /**
     * Created in onResume and quit in onPause, so each resume gets a fresh thread and reader.
     */
    private HandlerThread decodeThread;
    private Handler decodeHandler;

    private DalmeliaService dalmeliaService;
    /**
     * Binding is asynchronous, so a code can be decoded before the service connects; only the
     * latest such code is kept.
     */
    private String pendingQr;
    private ServiceConnection mServiceConnection;

    private LocalBroadcastManager localBroadcastManager;
    private ScanReceiver scanReceiver;

    @Override
    public void init() {
        setContentView(Utils.getResourceIdByName("R.layout.activity_scan"));

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // While this is null, handOver stores codes in pendingQr until the service
                // connects again.
                dalmeliaService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                dalmeliaService = ((DalmeliaService.DalmeliaBinder) service).getService();
                // A code decoded before the service was bound is handed on now.
                if (pendingQr != null) {
                    // Cleared before handOver so the same code is not passed on a second time by a
                    // later connection.
                    String qr = pendingQr;
                    pendingQr = null;
                    handOver(qr);
                }
            }
        };
        // With BIND_AUTO_CREATE the service is created if needed; dalmeliaService stays null until
        // onServiceConnected runs.
        bindService(new Intent(getApplicationContext(), DalmeliaService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE);

        // Registered for the whole life of the screen: the service may answer while another
        // screen (a dialog) covers this one.
        scanReceiver = new ScanReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActivityConfigs.BROADCAST_EVENT_KILL_SCAN_ACTIVITY);
        intentFilter.addAction(ActivityConfigs.BROADCAST_EVENT_ANEW_SCAN_ACTIVITY);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(scanReceiver, intentFilter);
    }

    @Override
    public void initView() {
        // The holder callback reports surface changes to surfaceCreated and surfaceDestroyed,
        // which keep hasSurface up to date.
        SurfaceView surfaceView = (SurfaceView) findViewById(Utils.getResourceIdByName("R.id.preview_view"));
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        findViewById(Utils.getResourceIdByName("R.id.scan_6_back_btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new thread is needed on each resume because onPause quits the previous looper, and a
        // quit looper can't be restarted.
        decodeThread = new HandlerThread("ScanDecode");
        decodeThread.start();
        decodeHandler = new DecodeHandler(decodeThread.getLooper());
        // Without permission the camera opens later from onRequestPermissionsResult; the decode
        // thread is already running by then.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
            return;
        }
        openCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_CAMERA) {
            // An empty result array, which Android returns when the request is interrupted, is
            // treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                Toast.makeText(this, getString(Utils.getResourceIdByName("R.string.txt_no_camera_permission")), Toast.LENGTH_LONG).show();
            }
        }
        // BaseActivity closes the screen on a denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        // The camera is released first so no new frames are posted; a frame already queued is
        // still decoded, because the quit message is queued behind it.
        closeCamera();
        if (decodeThread != null) {
            // Quitting through the handler's queue makes getLooper().quit() run on the decode
            // thread itself.
            decodeHandler.obtainMessage(Ids.R_id_quit).sendToTarget();
            // Nulled so onPreviewFrame drops frames instead of posting to a quitting thread.
            decodeThread = null;
            decodeHandler = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        localBroadcastManager.unregisterReceiver(scanReceiver);
        // unbindService throws IllegalArgumentException when the connection is not bound; the
        // exception is printed and destruction goes on.
        try {
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void openCamera() {
        // Returns early when a camera is already open.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open returns null when there is no back-facing camera and throws
            // RuntimeException when the camera is busy; both cases end the screen below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            LogMgr.e("ScanActivity camera open failed: " + e);
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, getString(Utils.getResourceIdByName("R.string.msg_camera_framework_bug")), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Continuous-picture focus is set only when it is listed as supported, since setParameters
        // rejects unsupported values.
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // A code already decoded waits for the service's answer; the others scan.
        if (state != STATE_DONE) {
            state = STATE_PREVIEW;
        }
        camera.setPreviewCallback(this);
        // Without a surface yet, surfaceCreated starts the preview later.
        if (hasSurface) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            // A failure is only logged; the screen stays open without a preview.
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            LogMgr.e("ScanActivity preview failed: " + e);
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before stopPreview and release so that no frame arrives for
            // a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated surfaceCreated from starting the preview twice.
        if (!hasSurface) {
            hasSurface = true;
            if (camera != null) {
                startPreview();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that a restart message won't start the preview on a surface that is gone.
        hasSurface = false;
    }

    /**
     * One frame at a time is decoded; frames that come while one is decoded, or after a code was
     * read, are dropped.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (state != STATE_PREVIEW || decodeHandler == null || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The luminance plane needs width × height bytes, e.g. 640×480 needs 307200; shorter
        // frames are skipped and the state stays at preview.
        if (size == null || data.length < size.width * size.height) {
            return;
        }
        // Set before posting, so frames that arrive while this one is decoded fail the first
        // check.
        state = STATE_DECODING;
        // Width and height travel in arg1 and arg2, and the frame bytes in obj.
        decodeHandler.obtainMessage(Ids.R_id_decode, size.width, size.height, data).sendToTarget();
    }

    /** Runs on the decode thread, one per resume, with its own reader. */
    private class DecodeHandler extends Handler {
        /**
         * Used only on the decode thread, so it needs no locking.
         */
        private final MultiFormatReader multiFormatReader = new MultiFormatReader();

        DecodeHandler(Looper looper) {
            super(looper);
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            // Only QR codes are tried, and their text is decoded as UTF-8.
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            multiFormatReader.setHints(hints);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Ids.R_id_decode) {
                byte[] data = (byte[]) msg.obj;
                int width = msg.arg1;
                int height = msg.arg2;
                Result rawResult = null;
                try {
                    // Uses the first width × height bytes, the NV21 luminance plane, with no crop;
                    // false means the image is not mirrored.
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
                    rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                } catch (ReaderException e) {
                    // no code in this frame
                } finally {
                    // Runs after every attempt, found or not, so no reader state carries over to
                    // the next frame.
                    multiFormatReader.reset();
                }
                if (rawResult != null) {
                    uiHandler.obtainMessage(Ids.R_id_decode_succeeded, rawResult.getText()).sendToTarget();
                } else {
                    // The failure message is needed: without it the state would stay at decoding
                    // and no further frame would be decoded.
                    uiHandler.obtainMessage(Ids.R_id_decode_failed).sendToTarget();
                }
            } else if (msg.what == Ids.R_id_quit) {
                // Ends this thread's loop; anything posted to the handler afterwards is not
                // handled.
                getLooper().quit();
            }
        }
    }

    /**
     * Main-thread handler for decode results and for requests from ScanReceiver.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Ids.R_id_decode_succeeded) {
                // Done makes onPreviewFrame drop every later frame until a restart message
                // arrives.
                state = STATE_DONE;
                String qr = (String) msg.obj;
                LogMgr.d("#### ScanActivity decoded = " + qr);
                handOver(qr);
            } else if (msg.what == Ids.R_id_decode_failed) {
                // Only the decoding state goes back to preview, so a late failure can't undo done.
                if (state == STATE_DECODING) {
                    state = STATE_PREVIEW;
                }
            } else if (msg.what == Ids.R_id_restart_preview) {
                // A new scan: the preview callback is registered again, and the preview restarts
                // only if a surface exists.
                state = STATE_PREVIEW;
                if (camera != null) {
                    camera.setPreviewCallback(ScanActivity.this);
                    if (hasSurface) {
                        camera.startPreview();
                    }
                }
            } else if (msg.what == Ids.R_id_return_scan_result) {
                // Finishing leads to onPause and onDestroy, which release the camera, the decode
                // thread, the receiver and the binding.
                finish();
            }
        }
    };

    /**
     * Runs on the main thread from both of its callers, so pendingQr and dalmeliaService are not
     * touched concurrently.
     */
    private void handOver(String qr) {
        if (dalmeliaService != null) {
            dalmeliaService.analysisQR(qr);
        } else {
            pendingQr = qr;
        }
    }

    /**
     * The service sends these synchronously, possibly from a background thread, so the work is
     * moved to the main thread.
     */
    private class ScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogMgr.d(">>>> ScanActivity receiver action = " + action);
            // Each known action becomes a message on uiHandler; other actions are ignored.
            if (ActivityConfigs.BROADCAST_EVENT_KILL_SCAN_ACTIVITY.equals(action)) {
                uiHandler.sendEmptyMessage(Ids.R_id_return_scan_result);
            } else if (ActivityConfigs.BROADCAST_EVENT_ANEW_SCAN_ACTIVITY.equals(action)) {
                uiHandler.sendEmptyMessage(Ids.R_id_restart_preview);
            }
        }
    }
}
