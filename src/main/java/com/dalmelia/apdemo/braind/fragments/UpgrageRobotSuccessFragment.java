package com.dalmelia.apdemo.braind.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import java.util.Map;

/**
 *
 * <h1>Robot update succeeded</h1>
 * Result page of the robot update: the success image and text, and OK, which closes the host.
 */
public class UpgrageRobotSuccessFragment extends Fragment implements View.OnClickListener {

    /**
     * The arguments are not used; the host passes null.
     */
    public static UpgrageRobotSuccessFragment newInstance(Map<String, Object> args) {
        return new UpgrageRobotSuccessFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogMgr.d(">>>> UpgrageRobotSuccessFragment onCreateView");
        View root = inflater.inflate(Utils.getResourceIdByName("R.layout.fragment_upgrage_robot_success"), container, false);
        root.findViewById(Utils.getResourceIdByName("R.id.id_btn_ok")).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == Utils.getResourceIdByName("R.id.id_btn_ok") && getActivity() != null) {
            getActivity().finish();
        }
    }
}
