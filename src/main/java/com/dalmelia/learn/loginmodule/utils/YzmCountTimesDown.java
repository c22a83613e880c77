/*
 * A countdown for requesting a verification code. Call start() once it is built. While it runs,
 * each tick disables clicks on the TextView and shows the remaining seconds in red. When it
 * finishes, the label is restored and clicks are allowed again.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.dalmelia.learn.loginmodule.R;

/**
 * 获取验证码倒计时
 */

public class YzmCountTimesDown extends CountDownTimer {
    private TextView mTextView;
    private Context context;

    public YzmCountTimesDown(TextView mTextView, long millisInFuture, long countDownInterval, Context context) {
        super(millisInFuture, countDownInterval);
        this.mTextView = mTextView;
        this.context = context;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mTextView.setClickable(false);
        String rerunText = context.getResources().getString(R.string.lm_reset_send);

        // Integer division drops the fraction, so 59800 ms remaining shows as 59. The template
        // must hold a "%02d" placeholder.
        mTextView.setText(String.format(rerunText, millisUntilFinished / 1000));
        SpannableString spannableString = new SpannableString(mTextView.getText().toString());
        ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
        // The red span starts where "%02d" sits in the template and covers two characters,
        // matching a two-digit number. Any text before the placeholder must be free of other
        // format specifiers, or the offset will not line up.
        spannableString.setSpan(span, rerunText.indexOf("%02d"), rerunText.indexOf("%02d") + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mTextView.setText(spannableString);
    }

    @Override
    public void onFinish() {
        mTextView.setText(R.string.lm_reset_get_verification_code);
        mTextView.setClickable(true);
    }
}
