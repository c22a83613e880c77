/*
 * Builds a spinner dialog in code and shows it before returning, so a caller only keeps the Dialog
 * to pass to closeDialog later.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dalmelia.learn.loginmodule.R;

/**
 * 加载中对话框：创建即显示
 */
public class LoadingDialogUtils {

    public static Dialog createLoadingDialog(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundResource(R.drawable.bg_loading_dialog);
        int size = (int) context.getResources().getDimension(R.dimen.lm_dlg_wait_width);
        layout.addView(new ProgressBar(context), new LinearLayout.LayoutParams(size, size));

        Dialog dialog = new Dialog(context, R.style.wait_dialog);
        dialog.setContentView(layout);
        // Touching outside does not dismiss it; the back key still can, as cancelable is left at
        // the Dialog default.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public static void closeDialog(Dialog dialog) {
        // Accepts null and an already dismissed dialog, so it can be called from both the success
        // and the failure paths.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
