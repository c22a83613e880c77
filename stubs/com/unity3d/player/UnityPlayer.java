// Plain stand-in for the Unity engine's player view (the engine is not rebuilt here).
// It is only the container the activity adds its splash to; messages to the game are printed.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
    }

    /** What the game's C# side would receive: printed as one line. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
