/*
 * Plays an RTSP stream in a floating system overlay window and tears it down again. ShowPlayView
 * stores the caller's options, inflates a draggable or fixed layout and adds it to the
 * WindowManager with overlay parameters. It then attaches a GLSurfaceView to an RtspSurfaceRender
 * for path. Render status codes become handler messages that show or hide a loading view, report
 * success or close. closeWindow clears isShown and posts message 1, which removes the view,
 * releases the surface on a background thread and notifies the callback. The static windowUtils
 * holds the current instance.
 */
package com.tordevia.vlc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalmelia.apdemo.util.LogMgr;
import com.tordevia.vlc.R;
import com.tordevia.vlc.VLCApplication;
import com.tordevia.vlc.doMain.VlcCallBack;
import com.tordevia.vlc.util.ViewUtils;
import com.tordevia.vlc.util.VlcUtils;

import java.io.File;

public class WindowUtils {
    private static final String LOG_TAG = "WindowUtils";
    private View mView = null;
    private WindowManager mWindowManager = null;
    private Context mContext = null;
    /**
     * Set true at the start of showPopupWindow and false by closeWindow; while true, a further
     * show returns early without adding a second view.
     */
    public Boolean isShown = false;
    /**
     * Layout as {x, y, width, height}; ShowPlayView substitutes {0, 0, 200, 300} when none are
     * passed.
     */
    int[] ints;
    Context context;
    String path;
    boolean isShowDelete;
    boolean isDrag;
    int number;
    int width;
    int height;
    private ImageView vlc_default_bg;

    public static WindowUtils windowUtils;
    /**
     * Returns the current instance if there is one. Tear-down (message 1) clears the static while
     * it still refers to that instance, so the next call builds a fresh instance.
     */
    public static WindowUtils getInstance() {
        if(windowUtils == null){
            windowUtils = new WindowUtils();
        }
        LogMgr.d("vlc getInstance状态1");
        return windowUtils;
    }
    /**
     * Always returns a new instance after closing any existing one. The old instance's tear-down
     * then finds the static pointing elsewhere and leaves the new instance in place.
     */
    public static WindowUtils getWindowUtils() {
        if(windowUtils != null){
            windowUtils.closeWindow();
            windowUtils = null;
        }
        windowUtils = new WindowUtils();
        LogMgr.d("vlc getInstance状态2");
        return windowUtils;
    }




    /**
     * Shared by showPopupWindow, updateViewLayout and the drag handling set up in initDrag;
     * showPopupWindow replaces it with a fresh object on each show.
     */
    WindowManager.LayoutParams params;
    private GLSurfaceView mSurfaceView;
    private View mLoadingView;
    private int mVideoHeight;
    private int mVideoWidth;
    private RtspSurfaceRender mRender;
    private ImageView deleteImage;
    ViewUtils viewUtils;
    VlcCallBack vlcCallBack = null;
    private void initUrl()
    {
    }
    public void ShowPlayView(Context context, String path, boolean isShowDelete, boolean isDrag, VlcCallBack vlcCallBack, int... ints) {
        // With no varargs, the window opens at the top-left corner at 200 by 300.
        if(ints.length==0){
            ints = new int[]{0,0,200,300};
        }
        number = 4;
        this.context = context;
        this.path = path;
        this.isShowDelete = isShowDelete;
        this.isDrag = isDrag;
        this.ints = ints;
        this.vlcCallBack = vlcCallBack;
        LogMgr.d("vlc ShowPlayView");
        // Needs ints, path, isDrag and isShowDelete, which are set above.
        showPopupWindow(context);
        if(ints!=null && ints.length == 4){
            height = ints[3];
            width = ints[2];
        }
        // Relies on viewUtils and mWindowManager, which showPopupWindow creates during the show.
        initDrag(params);
    }


    /**
     * Rebuilds every parameter, not just position and size. The stored width and height change
     * only when both are non-zero: updateViewLayout(10, 20, 0, 0) moves the window and sets its
     * params to 0 by 0, but keeps the previous width and height fields. The window is relaid only
     * if a view has been added.
     */
    public void updateViewLayout(int x,int y,int width,int height){
        if(this.params == null){
            this.params = new WindowManager.LayoutParams();
        }
        // TYPE_APPLICATION_OVERLAY is required for overlays from API 26 on; older levels use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            this.params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // Not focusable and not touch-modal, so touches outside the window reach the windows
        // beneath; NO_LIMITS lets the window extend past the screen edge.
        this.params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        this.params.format = PixelFormat.RGBA_8888;
        this.params.width = width;
        this.params.height = height;
        this.params.x = x;
        this.params.y = y;
        if(width!=0&&height!=0) {
            this.width = width;
            this.height = height;
        }
        this.params.gravity = Gravity.LEFT | Gravity.TOP;
        if(mView!=null && mWindowManager!=null){
            mWindowManager.updateViewLayout(mView,this.params);
        }

    }


    private void showPopupWindow(Context context) {
        if(isShown){
            Log.i(LOG_TAG,"return cause already shown");
            return;
        }
        isShown = true;
        // The application context keeps the WindowManager and service lookup independent of the
        // caller's activity.
        mContext = context.getApplicationContext();
        // Any view left from an earlier show is removed before a new one is inflated.
        if(null != mWindowManager && null != mView)
        {
            mWindowManager.removeView(mView);
            mWindowManager = null;
        }
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        params = new WindowManager.LayoutParams();

        mView = setUpView(context,params);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            this.params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        this.params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        this.params.format = PixelFormat.RGBA_8888;

        if(width!=0&&height!=0) {
            width = ints[2];
            height = ints[3];
        }
        this.params.x = ints[0];
        this.params.y = ints[1];
        this.params.width = ints[2];
        this.params.height = ints[3];
        this.params.gravity = Gravity.LEFT | Gravity.TOP;

        LogMgr.d("vlc  setUpView  view   2");
        if(mView!=null){
            mWindowManager.addView(mView, this.params);
            LogMgr.d("vlc  setUpView  view   3 path"+path);
            // The surface, renderer and delete button are wired only after the view is attached.
            initView();
        }
    }

    private void initDrag(WindowManager.LayoutParams params){
        viewUtils.onWindowMove(params, mWindowManager,vlcCallBack);
    }


    /**
     * Messages: 1 tears the window down, 2 closes it, 3 shows the loading view, and 4 reports
     * success and hides the loading view. The no-argument Handler runs them on the looper of the
     * thread that built this instance.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogMgr.d("vlc hidePopupWindow");
            if(msg.what == 1){
                // A window shown again before this message is handled keeps its view and renderer.
                if(isShown){
                    return;
                }
                if(null != mWindowManager && null != mView && null != mView.getParent()) {
                    mWindowManager.removeView(mView);
                }

                // Surface release runs off the handler thread; closeSurface is synchronized, so
                // two tear-downs of one instance do not release it at once.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        closeSurface();
                    }
                }).start();
                if(vlcCallBack!=null){
                    vlcCallBack.onCloseWindow();
                }
                VLCApplication.context = null;
                if(windowUtils == WindowUtils.this){
                    windowUtils = null;
                }
                context = null;
            }else if(msg.what==2){
                closeWindow();
            }else if(msg.what==3){
                showLoading();
            }else if(msg.what==4){
                if(vlcCallBack!=null){
                    vlcCallBack.succeed();
                }
                hideLoading();
            }

        }
    };

    /**
     * initDeleteIamge must run before setDeleteState, which reads deleteImage.
     */
    private void initView() {
        initUrl();
        initSurface();
        initDeleteIamge();
        setDeleteState(isShowDelete);
        mView.setFocusableInTouchMode(true);
        mView.setFocusable(true);
    }
    private View setUpView(Context context,WindowManager.LayoutParams params){
        LogMgr.d("vlc  setUpView");
        View view =null;
        if(isDrag){
            view = LayoutInflater.from(context).inflate(R.layout.activity_video_move_vlc,null);
        }else {
            view = LayoutInflater.from(context).inflate(R.layout.activity_video_vlc,null);
        }
        if(view!=null){
            LogMgr.d("vlc  setUpView  view");
        }
        return view;
    }
    private void initSurface() {
        mSurfaceView = mView.findViewById(R.id.video);
        mLoadingView = mView.findViewById(R.id.video_loading);
        // viewUtils is created here, so drag handling and surface sizing are available only after
        // a show.
        viewUtils = new ViewUtils(context,isDrag,mView);
        // mRender is created inside openRtsp, so this must come before the listeners below are
        // registered.
        openRtsp();
        mRender.codeCallbackListening(new RtspSurfaceRender.CodeCallback() {
            @Override
            public void code(int code) {
                LogMgr.d("play --Vlc-->"+code);

                // 0x10a reports failure and closes, but only when a callback is set; 0x102 posts
                // message 3 and 0x104 posts message 4. View changes go through handler rather than
                // being made here.
                if(code == 0x10a){
                    if(vlcCallBack!=null){
                        vlcCallBack.failure("播放异常，请尝试重新打开");
                        closeWindow();
                    }
                }else if(code == 0x102){
                    handler.sendEmptyMessage(3);
                }else if(code == 0x104){
                    handler.sendEmptyMessage(4);
                }
            }
        });
        mRender.capture(new RtspSurfaceRender.CaptureCallback() {
            @Override
            public void onCapture(File capturedFile, Bitmap bitmap) {
                // Captures are forwarded as an absolute path; a null file is dropped.
                if(vlcCallBack!=null && capturedFile!=null){
                    vlcCallBack.onCapture(capturedFile.getAbsolutePath(),bitmap);
                }
            }
        });
        viewUtils.setSurfaceView(mSurfaceView,ints);
    }



    /**
     * Blocks the calling thread for 200 ms before configuring the surface. GLSurfaceView requires
     * setEGLContextClientVersion before setRenderer, and setRenderMode after it. In WHEN_DIRTY
     * mode a frame is drawn only when a render is requested.
     */
    private void openRtsp() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 设置渲染器相关的
        // 1. 设置OpenGL ES的版本 3
        mSurfaceView.setEGLContextClientVersion(3);
        // 2. 设置渲染器
        mRender = new RtspSurfaceRender(mSurfaceView);
        mRender.setRtspUrl(path);
        mSurfaceView.setRenderer(mRender);
        // 3. 设置渲染的模式（主动渲染 or 被动渲染）
        mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
    /**
     * Only raises a flag; the image arrives later through the CaptureCallback registered in
     * initSurface, and nothing happens before a renderer exists.
     */
    public void capture(){
        if(mRender!=null){
            mRender.setmCapturePending(true);
        }
    }

    private void initDeleteIamge() {
        deleteImage = (ImageView) mView.findViewById(R.id.vlc_delete);

        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWindow();
            }
        });
        deleteImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogMgr.d("setOnTouchListener----->deleteImage");
                // Returning false leaves the touch unconsumed, so the click listener above still
                // fires.
                return false;
            }
        });
    }



    /**
     * The parameter hides the field of the same name and affects only the delete button's
     * visibility.
     */
    private void setDeleteState(boolean isShown) {
        if(isShown){
            deleteImage.setVisibility(View.VISIBLE);
        }else{
            deleteImage.setVisibility(View.GONE);
        }
    }


    private void showLoading() {
        mLoadingView.setVisibility(View.VISIBLE);
    }
    private void hideLoading() {
        mLoadingView.setVisibility(View.GONE);
    }
    /**
     * isShown is cleared at once, while the removal itself waits for message 1 on the handler.
     */
    public void closeWindow(){
        isShown = false;
        LogMgr.d("vlc closeWindow");
        handler.sendEmptyMessage(1);
    }
    /**
     * Can run after a new show has begun on this instance; it releases whatever mRender and
     * mSurfaceView refer to at that moment.
     */
    private synchronized void closeSurface() {
        if(mRender!=null) {
            mRender.onSurfaceDestoryed();
        }
        if(mSurfaceView!=null){
            mSurfaceView.destroyDrawingCache();
        }
        VlcUtils.closeCamera();
    }

}
