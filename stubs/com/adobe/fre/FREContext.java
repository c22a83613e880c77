// Stand-in for the Adobe AIR runtime's FREContext (com.adobe.fre): the called members only.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {
    /** The activity the AIR host runs in; the host hands it in with setActivity. */
    private static volatile Activity sActivity;

    public static void setActivity(Activity activity) {
        sActivity = activity;
    }

    public Activity getActivity() {
        return sActivity;
    }

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    /** Sends an event to the AS3 side; here it is printed, one line per event. */
    public void dispatchStatusEventAsync(String code, String level) {
        synchronized (FREContext.class) {
            System.out.println("AIR event " + code + " " + level);
        }
    }

    /** "type.name" (e.g. "layout.main") to the resource id of the running activity's package, 0 if none. */
    public int getResourceId(String name) {
        Activity activity = sActivity;
        if (activity == null || name == null) {
            return 0;
        }
        int dot = name.indexOf('.');
        if (dot <= 0) {
            return 0;
        }
        return activity.getResources().getIdentifier(name.substring(dot + 1), name.substring(0, dot),
                activity.getPackageName());
    }
}
