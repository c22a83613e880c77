/*
 * Sizes a video GLSurfaceView from a window-size array and lets a floating window be dragged by
 * touch. setSurfaceView stores width, height and gauge sizes in fields that the drag listener set
 * up by onWindowMove later reuses to resize the window on each move. The isDrag flag decides
 * whether the gauge size is subtracted from the surface and whether touches move the window at
 * all. The view field serves as both the background RelativeLayout and the touch target.
 */
package com.tordevia.vlc.util;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dalmelia.apdemo.util.LogMgr;
import com.tordevia.vlc.R;
import com.tordevia.vlc.doMain.VlcCallBack;

public class ViewUtils {
    private static final String LOG_TAG = "WindowUtils";
    Context context;
    View view;
    boolean isDrag = false;
    int width, height;
    int gaugeWidth, gaugeHeight;

    public ViewUtils(Context context, boolean isDrag, View view) {
        this.isDrag = isDrag;
        this.context = context;
        this.view = view;
    }

    /**
     * A 4-entry array gives width and height at indexes 2 and 3 and clears the gauge sizes. A
     * 6-entry array also gives gauge width and height at indexes 4 and 5. Any other length keeps
     * whatever the fields held from an earlier call. Example: {0,0,640,480,40,30} with isDrag set
     * gives a 600x450 surface.
     */
    public void setSurfaceView(GLSurfaceView vlcVideoView, int[] windowSize) {
        ViewGroup.LayoutParams layoutParams = vlcVideoView.getLayoutParams();
        if (windowSize.length == 4) {
            width = windowSize[2];
            height = windowSize[3];
            gaugeHeight = 0;
            gaugeWidth = 0;
        } else if (windowSize.length == 6) {
            width = windowSize[2];
            height = windowSize[3];
            gaugeWidth = windowSize[4];
            gaugeHeight = windowSize[5];
        }
        // A zero or negative size leaves the layout params and the background unchanged.
        if (width > 0 && height > 0) {
            if (isDrag) {
                layoutParams.width = width - gaugeWidth;
                layoutParams.height = height - gaugeHeight;
            } else {
                layoutParams.width = width;
                layoutParams.height = height;
            }
            if (view != null) {
                // The cast requires a non-null view to be a RelativeLayout; any other view type
                // throws ClassCastException.
                RelativeLayout rl_video_bg = (RelativeLayout) view;
                //设置竖屏和横屏背景
                if (width > height) {
                    rl_video_bg.setBackgroundResource(R.drawable.vlc_move_landscapel_bg);
                } else {
                    rl_video_bg.setBackgroundResource(R.drawable.vlc_move_vertical_bg);
                }
            }

            // set the new layout
            vlcVideoView.setLayoutParams(layoutParams);
        }
    }

    public void onWindowMove(final WindowManager.LayoutParams params, final WindowManager mWindowManager, final VlcCallBack vlcCallBack) {
        // 为整体部分设置拖动开关
        view.setOnTouchListener(
                new View.OnTouchListener() {

                    // lastX and lastY keep the ACTION_DOWN touch point in view coordinates.
                    // oldOffsetX and oldOffsetY keep a snapshot of the window position.
                    float lastX, lastY;
                    int oldOffsetX, oldOffsetY;
                    int tag = 0;// 悬浮球 所需成员变量

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        LogMgr.d("setOnTouchListener-----onTouch>");
                        // With dragging off, returning true consumes every touch, so the window
                        // never moves and no other handler sees the event.
                        if (!isDrag) {
                            return true;
                        }
                        int action = event.getAction();
                        float x = event.getX();
                        float y = event.getY();
                        // While tag is 0, the position snapshot is retaken on every event. Once a
                        // move sets tag to 1, the snapshot is frozen until an up event finds the
                        // window moved more than 20 px on either axis.
                        if (tag == 0) {
                            oldOffsetX = params.x; // 偏移量
                            oldOffsetY = params.y; // 偏移量
                        }
                        Log.i(LOG_TAG, "oldOffsetX-->" + oldOffsetX + "oldOffsetY-->" + oldOffsetY + "action-->" + action);
                        if (action == MotionEvent.ACTION_DOWN) {
                            lastX = x;
                            lastY = y;
                        } else if (action == MotionEvent.ACTION_MOVE) {
                            // Each move adds one third of the distance from the down point, so the
                            // offsets accumulate across move events. The cast truncates before the
                            // division. Example: x - lastX = 30.9 gives 30 / 3 = 10, and 7 gives
                            // 2.
                            params.x += (int) (x - lastX) / 3; // 减小偏移量
                            params.y += (int) (y - lastY) / 3; // 减小偏移量
                            tag = 1;
                            Log.i(LOG_TAG, "oldOffsetX-->" + oldOffsetX + "oldOffsetY-1->" + oldOffsetY + "lastX-->" + lastX + "lastY-1->" + lastY);
                            Log.i(LOG_TAG, " oldOffset -->" + params.x + "--params.y-1->" + params.y);
                            if (mWindowManager != null) {
                                // The window is forced to the size stored by setSurfaceView,
                                // unless that call never set a non-zero size. The callback
                                // receives the new position before the layout is refreshed.
                                if (width != 0 && height != 0) {
                                    params.width = width;
                                    params.height = height;
                                }
                                if (vlcCallBack != null) {
                                    vlcCallBack.windowPosition(params.x, params.y);
                                }
                                mWindowManager.updateViewLayout(v, params); // 刷新显示
                            }

                        } else if (action == MotionEvent.ACTION_UP) {
                            int newOffsetX = params.x;
                            int newOffsetY = params.y;
                            if (Math.abs(oldOffsetX - newOffsetX) > 20 || Math.abs(oldOffsetY - newOffsetY) > 20) {
                                tag = 0;
                            }

                        }
                        // Returning false leaves moves and taps available to other touch handling,
                        // such as click listeners.
                        return false;
                    }
                });
    }


    /**
     * 获取手机状态栏的高度
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
