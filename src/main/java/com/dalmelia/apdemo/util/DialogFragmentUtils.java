/*
 * Starts FragmentDialogActivity in a new task with extras. One overload builds the Bundle from an
 * int action stored under DIALOG_FRAGMENT_ACTION; the other two take a Bundle built by the caller
 * and pass its entries on, so that Bundle must carry the keys the activity expects.
 */
package com.dalmelia.apdemo.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;

/**
 *
 * DialogFragment 弹框界面传 参数
 */
public class DialogFragmentUtils {
    /**
     *
     * @param action 进入FragmentDialogActivity 后，根据action 进入 不同的fragment
     * @param context
     *            --传值；进入FragmentDialogActivity中：
     *            int action = getIntent().getExtras().getInt(DialogFragmentConstants.DIALOG_FRAGMENT_ACTION);
     *
     */
    public static void startActivity(int action, Context context ) {
        Intent intent = new Intent(context, FragmentDialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(DialogFragmentConstants.DIALOG_FRAGMENT_ACTION,action);
        intent.putExtras(bundle);
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity Context, such as the application, start the
        // activity; since the Bundle is new on each call, the action is the only extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 启动同步声音文件的弹框
     */
    public static void startActivityToSyncFile(Bundle bundle, Context context ) {
        // Builds the same intent as startActivity(Bundle, Context) below.
        Intent intent = new Intent(context, FragmentDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }



    /**
     * 根据配置好的bundle  启动弹框界面
     */
    public static void startActivity(Bundle bundle, Context context ) {
        Intent intent = new Intent(context, FragmentDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
