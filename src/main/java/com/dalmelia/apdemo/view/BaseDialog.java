package com.dalmelia.apdemo.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

/**
 * Dialog on the library's BaseDialog style.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context, Utils.getResourceIdByName("R.style.BaseDialog"));
    }

    /** Dismisses the dialog if it is showing, including while its activity is finishing. */
    public void destroy() {
        try {
            Context context = getContext();
            if (context instanceof Activity && ((Activity) context).isFinishing() && !isShowing()) {
                return;
            }
            if (isShowing()) {
                dismiss();
            }
        } catch (Exception e) {
            LogMgr.e("BaseDialog destroy: " + e);
        }
    }
}
