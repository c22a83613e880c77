package com.tordevia.vlc;

import android.content.Context;

/**
 * Holds the context of the video window while it is open: VlcUtils sets it when it opens the window and
 * WindowUtils clears it when the window is closed.
 */
public class VLCApplication {
    public static Context context;
}
