/*
 * Builds a centered Toast with a custom layout found by resource name through
 * Utils.getResourceIdByName, and puts the text into that layout's toast_text view. The constructor
 * is private, so instances are made only through makeText; show and setGravity pass straight
 * through to the wrapped Toast.
 */
package com.dalmelia.apdemo.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MyToast {
    private Toast mToast;

    private MyToast(Context context, CharSequence text, int duration) {
        // Inflated with a null parent because the Toast itself hosts the view once setView is
        // called.
        View layout = LayoutInflater.from(context).inflate(
                Utils.getResourceIdByName("R.layout.scan_6_brain_b_toast_layout"), null);

        TextView tv = (TextView) layout.findViewById(Utils.getResourceIdByName("R.id.toast_text"));
        tv.setText(text);

        mToast = new Toast(context);
        mToast.setDuration(duration);
        mToast.setView(layout);
        // Defaults to the screen center with zero offsets; calling setGravity before show
        // overrides this.
        mToast.setGravity(Gravity.CENTER, 0, 0);
    }

    public static MyToast makeText(Context context, CharSequence text, int duration) {
        return new MyToast(context, text, duration);
    }

    public void show() {
        if(mToast !=null){
            mToast.show();
        }
    }

    public void setGravity(int gravity, int xOffset, int yOffset){
        if(mToast !=null){
            mToast.setGravity(gravity, xOffset, yOffset);
        }
    }
}
