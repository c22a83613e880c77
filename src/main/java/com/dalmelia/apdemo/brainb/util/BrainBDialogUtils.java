/*
 * Shows one shared message dialog at a time. showScanFailed first closes any dialog still showing,
 * then builds a new one with a connection-failure text looked up by resource name. Confirming
 * closes it and finishes the caller. Cancelling only closes it.
 */
package com.dalmelia.apdemo.brainb.util;

import android.app.Activity;
import android.content.Context;

import com.dalmelia.apdemo.dialog.ShowMessagAllDialog;
import com.dalmelia.apdemo.util.Utils;

public class BrainBDialogUtils {

    /**
     * Static, so it outlives any one screen; it is set to null only when dismissMessageDialog
     * finds it still showing.
     */
    static ShowMessagAllDialog showMessagAlleDialog;

    public static void showScanFailed(Context context) {
        dismissMessageDialog();
        showMessagAlleDialog = new ShowMessagAllDialog(context);
        showMessagAlleDialog.showDialog();
        showMessagAlleDialog.setShowText(context.getResources().getString(Utils.getResourceIdByName("R.string.text_6_connect_failure_please_anew_connect")), null, null);
        showMessagAlleDialog.setDiaLogOnClickListener(new ShowMessagAllDialog.DiaLogOnClickListener() {
            @Override
            public void okClick() {
                // The context is cast to Activity here, so showScanFailed must be given an
                // Activity or this click throws ClassCastException.
                BrainBDialogUtils.dismissMessageDialog();
                ((Activity) context).finish();
            }

            @Override
            public void cancelClick() {
                BrainBDialogUtils.dismissMessageDialog();
            }
        });
    }

    public static void dismissMessageDialog() {
        if (showMessagAlleDialog != null && showMessagAlleDialog.isShowing()) {
            showMessagAlleDialog.dismissMessageDialog();
            showMessagAlleDialog = null;
        }
    }

}
