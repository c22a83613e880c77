/*
 * Runs a breathing effect on a View by scaling it between 0.9 and 1.2 on both axes. Each 2-second
 * leg is its own AnimatorSet, and when a leg ends its listener starts the next one in the other
 * direction, flipping isUp each time. stopAnimation sets isStopAnimation and cancels the current
 * set, so the next startPlay call returns early and the chain ends.
 */
package com.dalmelia.apdemo.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 关于界面动画的工具类，调用该类可为对象设置一个呼吸（缩放）动画效果
 */
public class AnimationUtils {
    /*呼吸灯效果的时间间隔(毫秒)*/
    private final int BREATH_INTERVAL_TIME = 2000;
    AnimatorSet animSet;
    ObjectAnimator anim1, anim2, anim3, anim4;
    /* 是否停止动画*/
    boolean isStopAnimation = false;
    private boolean isUp = true;


    public AnimationUtils() {
        isStopAnimation = false;
    }

    /**
     * 停止动画
     */
    public void stopAnimation(View entity) {
        try {
            // The flag is set before cancel because cancelling fires onAnimationEnd, whose restart
            // call must then see the flag and stop.
            this.isStopAnimation = true;
            if (animSet != null) {
                animSet.cancel();
                animSet = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 开始动画
     */
    public void startAnimation(View entity) {
        // Starts only when no set exists, so repeated calls while running don't stack a second
        // chain; stopAnimation nulls animSet so that a later call can restart.
        if(animSet==null) {
            this.isStopAnimation = false;
            startAnimation(entity, false);
        }
    }

    private void setAnimOut(View entity) {
        anim1 = ObjectAnimator.ofFloat(entity, "scaleX", 0.9f, 1.2f);
        anim2 = ObjectAnimator.ofFloat(entity, "scaleY", 0.9f, 1.2f);
    }

    private void setAnimIn(View entity) {
        anim3 = ObjectAnimator.ofFloat(entity, "scaleX", 1.2f, 0.9f);
        anim4 = ObjectAnimator.ofFloat(entity, "scaleY", 1.2f, 0.9f);
    }

    private void startPlay(final View entity, boolean repeat) {
        if (isStopAnimation)
            return;
        animSet = new AnimatorSet();
        setAnimOut(entity);
        setAnimIn(entity);
        animSet.setDuration(BREATH_INTERVAL_TIME);
        animSet.setInterpolator(new LinearInterpolator());
        // isUp picks the direction: the first leg grows from 0.9 to 1.2, the next shrinks back,
        // and so on alternately.
        if (isUp) {
            animSet.playTogether(anim1, anim2);
            isUp = false;
        } else {
            animSet.playTogether(anim3, anim4);
            isUp = true;
        }
        animSet.start();
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Every ended leg, finished or cancelled, chains the next one; this loop is what
                // makes the effect repeat.
                AnimationUtils.this.startAnimation(entity, true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * 开始动画
     */
    private void startAnimation(final View entity, boolean repeat) {
        startPlay(entity, repeat);
    }
}
