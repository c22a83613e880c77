/*
 * Hosts the Unity player, lays a loading image over it at start-up and forwards lifecycle events
 * to a shared UnityWrapperHandler. The image stays until RemoveViewSplash is called. An instance
 * launched with FLAG_ACTIVITY_BROUGHT_TO_FRONT closes itself before any of this happens.
 */
package com.dratafen.CRobotgplay;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity
{
    /**
     * Static, so every instance of this activity shares one handler, and each new activity passes
     * itself to Init.
     */
    private static UnityWrapperHandler unityWrapperHandler= new  UnityWrapperHandler();
    private  ImageView bgView=null;



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // 检查 Intent 是否指定了 FLAG_ACTIVITY_BROUGHT_TO_FRONT 标志
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish(); // 如果已经存在，则关闭当前的 Activity 实例
            // Returning here skips both the splash and Init, so the duplicate instance never
            // re-initialises the shared handler.
            return;
        }


        // The splash is added to the player view before Init runs.
        createViewSplash();
        unityWrapperHandler.Init(this);


    }

    //创建启动图片
    private void createViewSplash() {
        bgView = new ImageView(this);
        bgView.setBackgroundResource(R.drawable.loading);
        mUnityPlayer.addView(bgView);
    }

    /**
     * Clearing bgView means a second call does nothing.
     */
    public  void RemoveViewSplash() {
        if (bgView != null) {
            mUnityPlayer.removeView(bgView);
            bgView = null; // 将 bgView 引用设置为 null，以释放资源
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unityWrapperHandler.OnDestroyActivity();
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        unityWrapperHandler.OnPauseActivity();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        unityWrapperHandler.OnResumeActivity();

    }
    @Override
    protected void onStop()
    {
        super.onStop();
        unityWrapperHandler.OnStopActivity();
    }

}
