/*
 * Shows a dialog, not closed by touches outside it, that offers to send a firmware file to the
 * connected robot. One field tracks the dialog so that only one copy is shown at a time. The
 * update button closes the dialog and sends the file when it exists. The cancel button requests
 * service info, clears isCheckUpdate and closes the dialog. The other two methods close or query
 * the same dialog.
 */
package com.dalmelia.apdemo.updateAndSyncFile.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.ServiceUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.view.BaseDialog;

import java.io.File;

public class DialogUtils {

    /**
     * Holds the last dialog built. It is replaced on each show and stays set after the dialog is
     * destroyed, so callers check isShowing.
     */
    private BaseDialog updateDialog;
    /**
     * Both buttons clear this, but the update button clears it only when the file exists and has
     * been sent.
     */
    public boolean isCheckUpdate;

    /**
     * 更新dialog
     *
     * @param path
     * @param mContext
     */
    public void showStm32UpdateNotifyDialog(final String path, final Context mContext) {

        LogMgr.d("#### VersionUpdator:CheckeBrainDUpdateFunc path= " + path);
        // Returns at once while a dialog is still on screen, so repeat calls do not stack dialogs.
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }
        try {
            final View mView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(Utils.getResourceIdByName("R.layout.dialog_brain_d_new_version_notify"), null);
            updateDialog = new BaseDialog(mContext);
            updateDialog.setContentView(mView);
            updateDialog.show();
            updateDialog.setCanceledOnTouchOutside(false);

            TextView tCancel = (TextView) mView.findViewById(Utils.getResourceIdByName("R.id.id_btn_cancel"));
            TextView tUpdate = (TextView) mView.findViewById(Utils.getResourceIdByName("R.id.id_btn_update"));
            tUpdate.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(final View arg0) {
                    // The dialog is destroyed before the existence check, so a missing file closes
                    // it without sending anything.
                    updateDialog.destroy();
                    final File file = new File(path);
                    if (file.exists()) {
                        int robotType = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
                        DalmeliaConnector.getConnector().sendFile2BrainD(SendFileUtils.getAppType(robotType), SendFileUtils.getFormat(robotType), path, file.getName());
                        isCheckUpdate = false;
                    }
                }
            });

            tCancel.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(final View arg0) {
                    ServiceUtils.getServiceJsonInfo(mContext);
                    isCheckUpdate = false;
                    updateDialog.destroy();
                }
            });
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void closeStm32UpdateDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.destroy();
        }
    }

    /**
     * Returns false when no dialog was ever created.
     */
    public boolean isStm32UpdateDialogShowing() {
        if (updateDialog != null) {
            return updateDialog.isShowing();
        }
        return false;
    }
}
