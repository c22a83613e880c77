/*
 * A fragment that shows an app-update prompt built from a JSON string parsed into UpdateInfo.
 * newInstance parses the JSON at once and also saves it in the arguments, and onCreate parses it
 * again when the fields come back empty after recreation. onCreateView inflates the layout by
 * resource name, and initView picks either the optional or the forced-update controls from the
 * force flag. It then wires the buttons: the update buttons start a new AppUpdateThreadUtils,
 * cancel finishes the activity and calls endTask on the shared TaskManager, and exit only finishes
 * the activity.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.domain.UpdateInfo;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.util.AppUpdateThreadUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.example.mylibrary.utils.JsonUtil;

public class UpdateAppFrengment extends Fragment {
    /**
     * Parsed update data that drives every view in initView; stays null if parsing yields nothing.
     */
    UpdateInfo updateInfo;
    /**
     * Raw JSON kept beside the parsed object; the same string is stored under the "args" argument
     * key.
     */
    String args;

    /**
     * Stores the JSON and parses it into UpdateInfo; called from newInstance and, after
     * recreation, from onCreate.
     */
    private void initDate(String args){
        this.args = args;
        updateInfo = (UpdateInfo) JsonUtil.toObject(args, UpdateInfo.class);
    }

    /**
     * The JSON is parsed here and stored in fields; the raw JSON is also kept in the fragment
     * arguments so it can be parsed again when the fragment is recreated.
     */
    public static UpdateAppFrengment newInstance(String args) {
           UpdateAppFrengment frengment = new UpdateAppFrengment();
           Bundle bundle = new Bundle();
           bundle.putString("args", args);
           frengment.setArguments(bundle);
           frengment.initDate(args);
        return frengment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fields start empty, so the JSON is reparsed from the "args"
        // argument; on the newInstance path updateInfo is already set and this is skipped.
        if(updateInfo == null && getArguments() != null){
            initDate(getArguments().getString("args"));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout id is resolved from its name through Utils instead of an R constant, so the
        // name must match a resource.
        View view = inflater.inflate(Utils.getResourceIdByName("R.layout.app_update_fragment"),container,false);
        initView(view);
        return view;
    }


    private void initView(View view){
        final TextView tvContent = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.tv_content"));
        TextView tvUpdateShow = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.tv_update_show"));
        final ImageView tvCancelShow = (ImageView) view.findViewById(Utils.getResourceIdByName("R.id.tv_cancel_show"));
        final FrameLayout rl_update_version = (FrameLayout) view.findViewById(Utils.getResourceIdByName("R.id.rl_update_version"));
        RelativeLayout llUpdateShow = (RelativeLayout) view.findViewById(Utils.getResourceIdByName("R.id.ll_update_show"));
        TextView tvExit = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.tv_exit"));
        TextView tvForceUpdate = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.tv_force_update"));
        // With no parsed data the method returns early, leaving the inflated views without
        // listeners or visibility changes.
        if(updateInfo == null){
            LogMgr.e(">>>> 数据异常，退出更新检测");
            return;
        }

        // Only a force_update value of 1 shows the forced layout; any other value, including 0,
        // shows the optional update and cancel controls.
        if(updateInfo.getForce_update() == 1){
            tvUpdateShow.setVisibility(View.GONE);
            tvCancelShow.setVisibility(View.GONE);
            llUpdateShow.setVisibility(View.VISIBLE);
        }else{
            tvUpdateShow.setVisibility(View.VISIBLE);
            tvCancelShow.setVisibility(View.VISIBLE);
            llUpdateShow.setVisibility(View.GONE);
        }

        String content = updateInfo.getUpdate_detail();
        // Lets a long update description scroll inside the TextView; a null description keeps the
        // layout's own text.
        tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        if(content != null){
            tvContent.setText(content);
        }

        tvUpdateShow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap creates and starts a fresh AppUpdateThreadUtils with the current
                // activity and data.
                AppUpdateThreadUtils updateThreadUtils = new AppUpdateThreadUtils(getActivity(),updateInfo);
                updateThreadUtils.start();
            }
        });
        tvCancelShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the activity first, then calls endTask on the shared TaskManager.
                getActivity().finish();
                TaskManager.getTaskManager().endTask();
            }
        });

        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Unlike cancel, exit finishes the activity without calling endTask.
               getActivity().finish();
            }
        });

        tvForceUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the update container before starting the update thread.
                rl_update_version.setVisibility(View.GONE);
                AppUpdateThreadUtils updateThreadUtils = new AppUpdateThreadUtils(getActivity(),updateInfo);
                updateThreadUtils.start();
            }
        });


    }
}
