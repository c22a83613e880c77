/*
 * Shows a centred long toast with a custom layout of an icon, a message and an optional waiting
 * line, reusing one Toast and one inflated layout. The constructor inflates the layout by resource
 * name. makeText fills the views and builds the Toast on its first call; later calls update only
 * the message text and show the same toast again.
 */
package com.dalmelia.apdemo.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

public class ShowMovePointToast {
    Toast toast;
    View layout;
    Context context;
    public ShowMovePointToast(Context context) {
        this.context = context;
        layout = LinearLayout.inflate(context,Utils.getResourceIdByName("R.layout.braind_toast_layout"),null);


    }

    /**
     * Every call first resets the image and text to the default success icon and connect_success
     * string. Only the first call applies iconId and isWaitingEnable, so later calls show the
     * default icon and keep the first waiting-line visibility; a 0 messageId keeps the default
     * text.
     */
    public void makeText(int iconId, int messageId, boolean isWaitingEnable) {
        try {

            ImageView imageView = (ImageView) layout.findViewById(Utils.getResourceIdByName("R.id.toast_image"));
            TextView textView = (TextView) layout.findViewById(Utils.getResourceIdByName("R.id.toast_text"));
            TextView textWaiting = (TextView) layout.findViewById(Utils.getResourceIdByName("R.id.toast_waiting"));
            imageView.setVisibility(View.VISIBLE);
            textView.setText(Utils.getResourceIdByName("R.string.connect_success"));
            imageView.setImageResource(Utils.getResourceIdByName("R.drawable.braind_icon_success"));
            // The initial empty text is replaced by setView on the custom layout.
            if(toast == null){//第一次，进行布局初始化
                toast = Toast.makeText(context, "", Toast.LENGTH_LONG);//显示时间
                if (iconId != 0) {
                    imageView.setImageResource(iconId);
                }
                if (messageId != 0) {
                    textView.setText(messageId);
                }
                if (isWaitingEnable) {
                    textWaiting.setVisibility(View.VISIBLE);
                } else {
                    textWaiting.setVisibility(View.GONE);
                }
                toast.setView(layout);
                toast.setGravity(Gravity.CENTER, 0, 0);
            }else{
                //第N次，只修改文本信息，不进行布局初始化。
                if (messageId != 0) {
                    textView.setText(messageId);
                }
            }
            toast.show();
        } catch (Exception e) {
            LogMgr.d("ShowMovePointToast-->toast异常");
            e.printStackTrace();
        }
    }
}
