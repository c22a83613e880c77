/*
 * A TextView that animates trailing dots by cycling its text through one, two and three dots. The
 * text comes from a string resource used as a format with a single argument. An inner handler
 * updates the text and reschedules itself. Attach and detach callbacks restart and stop that loop.
 */
package com.dalmelia.apdemo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalmelia.apdemo.util.Utils;

@SuppressLint("NewApi")
public class WaitingTextView extends TextView {

    /**
     * Phase counter kept between 1 and 3.
     */
    int number = 1;
    int textNumber;

    String waitingFormat;

    UpdateHandler handler;

    public WaitingTextView(Context context) {
        super(context);
    }

    public WaitingTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        textNumber = Utils.getResourceIdByName("R.string.text_number");
        waitingFormat = context.getString(textNumber);
        // Only the attribute constructor starts the animation. The handler then reschedules itself
        // every 400 ms until the view is detached from its window.
        handler = new UpdateHandler();
        handler.sendEmptyMessage(0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The handler is null after the one-argument constructor, so that form never animates.
        if (handler != null) {
            // Pending messages are cleared first, so re-attaching never runs two update loops at
            // once.
            handler.removeMessages(0);
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (handler != null) {
            // Clearing all messages stops the self-rescheduling loop.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDetachedFromWindow();
    }


    class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            // Cycle trace: number 1 shows "." and becomes 2; 2 shows ".." and becomes 3; 3 gives 3
            // % 3 == 0, so it shows "..." and resets to 1.
            if (number % 3 == 1) {
                setText(String.format(waitingFormat, "."));
                ++number;
            } else if (number % 3 == 2) {
                setText(String.format(waitingFormat, ".."));
                ++number;
            } else {
                setText(String.format(waitingFormat , "..."));
                number = 1;
            }
            sendEmptyMessageDelayed(what, 400);
        }
    }

}
