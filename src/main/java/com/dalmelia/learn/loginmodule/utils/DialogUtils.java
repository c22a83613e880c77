/*
 * Shows a modal dialog with two radio options built from a layout resource, and reports the choice
 * through a callback. The caller passes the current choice, which pre-checks one of the two
 * buttons. The OK button dismisses the dialog and then tells the listener whether rb_boy is
 * checked. The cancel button only dismisses the dialog and never calls the listener.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;

import com.dalmelia.learn.loginmodule.R;

public class DialogUtils {

    /**
     * Receives the final choice: true means rb_boy was checked when OK was pressed, and false
     * means it was not.
     */
    public interface OnSexChangedListener {
        void onSexChanged(boolean isBoy);
    }
    public static void showSexChoiceDialog(final Context context, boolean isBoy, final OnSexChangedListener onSexChangedListener) {

        View contentView = LayoutInflater.from(context).inflate(
                R.layout.lm_dialog_user_sex, null);

        final Dialog dlg = new Dialog(context,R.style.common_dialog);
        dlg.setContentView(contentView);
        // Touching outside the dialog does not close it, but the back key does (setCancelable
        // true); in that case the listener is not called.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setCancelable(true);

        //设置对话框的宽度和高度
        Window dialogWindow = dlg.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        // Width and height come from dimension resources; getDimension returns a float pixel
        // value, which the int cast truncates.
        params.width = (int) context.getResources().getDimension(
                R.dimen.lm_dlg_sex_width);
        params.height = (int) context.getResources().getDimension(
                R.dimen.lm_dlg_height);
        dlg.getWindow().setAttributes(params);

        final RadioButton rbBoy, rbGirl;
        rbBoy = (RadioButton) contentView.findViewById(R.id.rb_boy);
        rbGirl = (RadioButton) contentView.findViewById(R.id.rb_girl);
        // Exactly one button starts checked, so the value read on OK is either this default or the
        // user's later change.
        if (isBoy) {
            rbBoy.setChecked(true);
        } else {
            rbGirl.setChecked(true);
        }

        Button btnOK = (Button) contentView.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
                // Only rbBoy's state is passed on, so false covers every case where rbBoy is not
                // checked.
                onSexChangedListener.onSexChanged(rbBoy.isChecked());
            }
        });

        Button btnCancel = (Button) contentView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // The context is cast to Activity, so a non-Activity context throws ClassCastException
        // here. Showing is skipped while the activity is finishing, because its window is going
        // away.
        if(!((Activity)context).isFinishing())
        {
            dlg.show();
        }
    }

}
