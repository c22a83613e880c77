package com.tordevia.vlc.doMain;

import android.graphics.Bitmap;

/**
 * What the floating video window reports to its caller.
 */
public interface VlcCallBack {
    /** The stream plays. */
    void succeed();

    void failure(String msg);

    /** The window was dragged to x, y. */
    void windowPosition(int x, int y);

    /** A frame of the stream was saved to path. */
    void onCapture(String path, Bitmap bitmap);

    void onCloseWindow();

    /** Result of a photo: the picture's path, or null when none was taken, and its name. */
    void onPhotoGraph(String path, String name);
}
