/*
 * A base click listener that passes a click to onNoDoubleClick only when more than 500 ms have
 * passed since the last accepted click on the same instance; faster clicks are dropped.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.view.View;

import java.util.Calendar;

/**
 * 避免多次重复点击的类
 * 
 * */
public abstract class NoDoubleClickListener implements View.OnClickListener  
{  

    public static final int MIN_CLICK_DELAY_TIME = 500;  
  
    private long lastClickTime = 0;  
  
      
    @Override  
    public void onClick(View v) 
    {  
        long currentTime = Calendar.getInstance().getTimeInMillis();  
        
        // A click exactly 500 ms later is still dropped. lastClickTime changes only on accepted
        // clicks, so taps every 300 ms pass at 0, 600, 1200 and so on. The absolute value also
        // lets a click through if the clock moves back by more than 500 ms.
        if (Math.abs(currentTime - lastClickTime) > MIN_CLICK_DELAY_TIME)
        {  
            lastClickTime = currentTime;  
            onNoDoubleClick(v);  
        }  
    }  
  
    protected abstract void onNoDoubleClick(View v);  
  
}
