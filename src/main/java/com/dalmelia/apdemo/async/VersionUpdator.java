/*
 * Checks a remote update service for newer robot firmware, downloads it and offers to push it to
 * the connected robot. For main-board firmware, checkBrianDUpdate builds a series name and
 * checkUpdate sends one query each time isCheckUpdate is set. It downloads through DownLoadTask,
 * and on success downloadEventCallback shows a dialog whose update button sends the file through
 * DalmeliaConnector. checkF12Update queries the F1 and F2 series, using the version parsed from
 * the file already stored under PathUtils.F_UPGRADE, and replaces that folder's contents with the
 * new download. getFUpdatePath later compares the single stored file's version with a robot's
 * version to decide whether to return its path.
 */
package com.dalmelia.apdemo.async;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.domain.CheckUpdate;
import com.dalmelia.apdemo.download.DownLoadTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.interfaced.DownloadEventCallback;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util.ServiceUtils;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm32.Stm32Info;
import com.dalmelia.apdemo.updateAndSyncFile.utils.DownLoadUtils;
import com.dalmelia.apdemo.updateAndSyncFile.utils.PathUtils;
import com.dalmelia.apdemo.updateAndSyncFile.utils.SendFileUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Parse;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.util.WIFIUtil;
import com.dalmelia.apdemo.view.BaseDialog;
import com.example.mylibrary.utils.FileUtils;
import com.example.mylibrary.utils.OkHttpStopCallback;
import com.example.mylibrary.utils.OkHttpUtils;

import java.io.File;
import java.lang.ref.WeakReference;

import okhttp3.Request;
import okhttp3.Response;

public class VersionUpdator {

    private static VersionUpdator instance = null;
    /**
     * Gate that allows one query in checkUpdate. checkBrianDUpdate sets it, checkUpdate clears it
     * before the network call, and both dialog buttons clear it again.
     */
    private boolean isCheckUpdate = true;
    private BaseDialog updateDialog;
    /**
     * The last type passed to checkBrianDUpdate. The dialog's update button reads it to choose the
     * app type and format for sending.
     */
    private int robotType = 0;
    private Context mContext;
    private WeakReference<Context> mContextRef;
    private String verDirF12;
    String FStartPnxName = "DrataFen";

    private VersionUpdator(Context mContext) {
        // Keeps the application context, which outlives any single screen and is passed to
        // DownLoadTask.
        this.mContext = mContext.getApplicationContext();
        verDirF12 = Environment.getExternalStorageDirectory().getPath() + File.separator + "F_Versions" + File.separator;
    }

    /**
     * The singleton is built from the first caller's context, but each call replaces the weak
     * reference with the context passed. Dialogs therefore appear on the most recent caller.
     */
    public static VersionUpdator getInstance(Context context) {
        if (instance == null) {
            instance = new VersionUpdator(context);
        }
        instance.mContextRef = new WeakReference<>(context);
        return instance;
    }

    /**
     * B机器人查询固件更新
     */
    public void checkBrianDUpdate(int robotType, String FWVersion) {
        // The flag and robotType are set for any input, but the request is made only for B-board
        // robots other than K2_T, K02_V2 and K02_KR.
        isCheckUpdate = true;
        this.robotType = robotType;
        if (RobotClass.isBranDRobot(robotType) && (RobotEnum.K2_T.getValue() != robotType && RobotEnum.K02_V2.getValue() != robotType && RobotEnum.K02_KR.getValue() != robotType)) {
            String robotName = getRobotName(robotType);
            checkUpdate(robotName, FWVersion);
        }
    }

    /**
     * F11 F12机器人固件更新检查查询
     */
    public void checkF12Update(Context context) {
        // Without write permission this returns before any folder is created or any request is
        // sent.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.e("apdemo", "没有SDCard写入权限，无法检测F12固件更新");
            return;
        }
        // When Utils.isAllowClick returns false, neither series is checked.
        if (!Utils.isAllowClick()) return;
        String name = RobotEnum.F1.getName();
        // The local version comes from the stored file name, or is 00.00.00 when no file matches.
        String verName = getLocalVersion(RobotEnum.F1);
        checkUpdateF(name, verName);

        String name2 = RobotEnum.F2.getName();
        String verName2 = getLocalVersion(RobotEnum.F2);
        checkUpdateF(name2, verName2);
    }

    //B机器人更新检测
    private void checkUpdate(final String series, final String verName) {
        LogMgr.d("#### VersionUpdator:time  start= checkUpdate" + System.currentTimeMillis());
        if (!isCheckUpdate) {
            return;
        }
        // Because the flag is cleared before the asynchronous request, later calls are ignored
        // until checkBrianDUpdate sets it again, even if this request fails.
        isCheckUpdate = false;
        final String update_url = "http://update.example:81/api/stm/?series=" + series + "&verName=" + verName;
        // The request is sent only if the network check passes. Otherwise nothing else happens,
        // and TaskManager.endTask is not called either.
        WIFIUtil.isNetWorkAvailableOfGet(new Comparable<Boolean>() {
            @Override
            public int compareTo(@NonNull Boolean isOk) {
                if (isOk) {
                    OkHttpUtils.getInstance().get(update_url, Stm32Info.class, new OkHttpStopCallback<Stm32Info>() {
                        @Override
                        public void onSuccess(Response response, Stm32Info stm32Info) {
                            if (stm32Info != null) {
                                final String fileName = stm32Info.getFileName();
                                final String code = stm32Info.getCode();
                                final String verName = stm32Info.getVerName();
                                final String fileLen = stm32Info.getFileLen();
                                // The CRC arrives as a string and is parsed to a long, which is
                                // handed to DownLoadTask with the save path.
                                final long fileCrc = Parse.getInstance().parseLong(stm32Info.getFileCrc());
                                Log.e("errordata", "获取数据请求成功");
                                String state = "code = " + code;
                                LogMgr.d("#### VersionUpdator:CheckeBrainDUpdateFunc " + state);
                                // Only code "1" leads to a download. Any other code ends the
                                // current TaskManager task, and so do the request failures and
                                // errors handled below.
                                if (code.equals("1")) {
                                    String downloadUtl = "http://files.update.example:81/stmfile/" + fileName;
                                    LogMgr.d("#### VersionUpdator:CheckeBrainDUpdateFunc" + " downloadUtl = " + downloadUtl);
                                    String savePath = PathUtils.BRAIN_D_UPGRADE;
                                    // The download result goes to downloadEventCallback, which
                                    // shows the update dialog on success.
                                    DownLoadTask task = new DownLoadTask(mContext, downloadUtl, fileName, fileCrc, savePath);
                                    task.setDownloadListener(downloadEventCallback);
                                    task.start();
                                } else {
                                    TaskManager.getTaskManager().endTask();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Request request, Exception e) {
                            super.onFailure(request, e);
                            TaskManager.getTaskManager().endTask();
                        }

                        @Override
                        public void onError(Response response, int code, Exception e) {
                            super.onError(response, code, e);
                            TaskManager.getTaskManager().endTask();
                        }
                    });
                }
                return 0;
            }
        });


    }

    //F11 F12 更新检测
    private void checkUpdateF(final String robot, final String verName) {
        //先检测本地目录是否存在
        String path = PathUtils.F_UPGRADE + robot;
        // Makes sure the series folder exists before querying. Unlike checkUpdate, this path has
        // no isCheckUpdate gate and no network check, and it never ends a TaskManager task.
        FileUtils.mkdirs(path);
        String get_url = "http://update.example:81/api/stm/?series=" + robot + "&verName=" + verName;
        LogMgr.d("F http--》 url-get->" + get_url);
        OkHttpUtils.getInstance().get(get_url, CheckUpdate.class, new OkHttpStopCallback<CheckUpdate>() {
            @Override
            public void onSuccess(Response response, CheckUpdate checkUpdate) {
                String fileName, downloadUtl;
                String upgradePath = PathUtils.F_UPGRADE;
                if (null == checkUpdate) {
                    return;
                }
                fileName = checkUpdate.getFileName();
                downloadUtl = "http://files.update.example:81/stmfile/" + fileName;
                // Here the code is an int in CheckUpdate, while the B-board reply carries it as a
                // string.
                int code = checkUpdate.getCode();
                if (code == 1) {
                    if (isFRobor(robot)) {
                        String savePath = upgradePath + robot + File.separator;
                        // The URL requests the .bin name, and the file is saved under a .pnx name,
                        // the extension getLocalVersionList looks for. Example: fileName X.bin
                        // downloads X.bin and saves it as X.pnx. If fileName is already X.pnx, the
                        // URL still asks for X.bin and the saved name stays X.pnx.
                        String fileUrlName = downloadUtl.replaceAll(".pnx", ".bin");
                        LogMgr.d("F --开始下载--》" + savePath + "url-->" + fileUrlName);
                        File[] files = getDirFilePathList(new File(savePath));
                        // Existing files are deleted first. getLocalVersionList accepts a folder
                        // only when it holds exactly one file, so it will then see only the new
                        // download.
                        if (files != null && files.length >= 1) {
                            FileUtils.delete(savePath);
                        }
                        String newName = fileName;
                        if (!fileName.endsWith(".pnx")) {
                            newName = fileName.replace(".bin", ".pnx");
                        }
                        DownLoadUtils.statrLoad(fileUrlName, savePath, newName);
                    }
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                super.onFailure(request, e);
            }

            @Override
            public void onError(Response response, int code, Exception e) {
                super.onError(response, code, e);
            }
        });
    }

    private boolean isFRobor(String robot) {//判断机器人robot是否有F版本升级
        // RobotEnum.valueOf throws IllegalArgumentException when robot does not exactly match a
        // constant name.
        RobotEnum re = RobotEnum.valueOf(robot);
        if (RobotClass.F_CLASS.contains(re)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only onSuccess takes action; start, progress and errors are at most logged.
     */
    private DownloadEventCallback downloadEventCallback = new DownloadEventCallback() {
        @Override
        public void onStart() {
            LogMgr.d("#### VersionUpdator:DownloadEventCallback : onStart()");
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onError(int code) {
            LogMgr.d("#### VersionUpdator:DownloadEventCallback onError code = " + code);
        }

        @Override
        public void onSuccess(final String path) {
            LogMgr.d("#### VersionUpdator:DownloadEventCallback onSuccess() path = " + path);
            boolean state = TCPAsyncTask.getAsyncTask().getKeepLiveConnetState();
            if (!state) {
                // TODO: 沒有连接机器人的提示窗口
            } else {
                try {
                    // The weak reference may return null once the Activity is gone. instanceof is
                    // false for null and for any non-Activity context, so in those cases no dialog
                    // is posted.
                    Context ctx = mContextRef.get();
                    if (ctx instanceof Activity) {
                        ((Activity) ctx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showStm32UpdateNotifyDialog(path);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 显示STM32更新弹框
     */
    public void showStm32UpdateNotifyDialog(final String path) {
        String state = "path= " + path;
        LogMgr.d("#### VersionUpdator:CheckeBrainDUpdateFunc " + state);
        // Does nothing while a dialog is already showing, so a second finished download does not
        // stack a second dialog.
        if (updateDialog != null && updateDialog.isShowing())
            return;
        final Context context = mContextRef.get();
        if (context == null)
            return;
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout and the view ids are looked up by name at run time through
            // Utils.getResourceIdByName.
            View root = inflater.inflate(Utils.getResourceIdByName("R.layout.dialog_brain_d_new_version_notify"), null);
            updateDialog = new BaseDialog(context);
            updateDialog.setContentView(root);
            updateDialog.show();
            updateDialog.setCanceledOnTouchOutside(false);
            TextView tv_cancel = (TextView) root.findViewById(Utils.getResourceIdByName("R.id.id_btn_cancel"));
            TextView tv_update = (TextView) root.findViewById(Utils.getResourceIdByName("R.id.id_btn_update"));
            tv_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes either way. The file is sent only if it still exists at
                    // click time, using the app type and format derived from the last robotType.
                    updateDialog.destroy();
                    File file = new File(path);
                    if (file.exists()) {
                        DalmeliaConnector.getConnector().sendFile2BrainD(SendFileUtils.getAppType(robotType), SendFileUtils.getFormat(robotType), path, file.getName());
                        isCheckUpdate = false;
                    }
                }
            });
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel calls ServiceUtils.getServiceJsonInfo and clears the flag, so no
                    // further check runs until checkBrianDUpdate is called again.
                    ServiceUtils.getServiceJsonInfo(context);
                    isCheckUpdate = false;
                    updateDialog.destroy();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭STM32更新弹框
     */
    public void closeStm32UpdateDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.destroy();
        }
    }

    /**
     * STM32更新弹框是否显示
     */
    public boolean isStm32UpdateDialogShowing() {
        if (updateDialog != null) {
            return updateDialog.isShowing();
        } else {
            return false;
        }
    }

    /**
     * 根据int类型，获取机器人名字
     */
    private String getRobotName(int robot) {
        // All C-type boards map to "C0". H-type boards map to H0's name for H0 itself and to H1's
        // name for every other H type. Any other type uses its own enum name.
        String name = "";
        if (RobotClass.isCBranDRobot(robot)) {
            name = "C0";
        } else if (RobotClass.isHBranDRobot(robot)) {
            //获取机器人type，判断是不是h0的加入后缀
            RobotEnum robotEnum = RobotEnum.getRobotType(robot);
            if (RobotEnum.H0.equals(robotEnum)) {
                name = RobotEnum.H0.getName();
            } else {
                name = RobotEnum.H1.getName();
            }
        } else {
            name = RobotEnum.getRobotType(robot).getName();
        }
        return name;
    }

    /**
     * 获取F12机器人本地版本
     */
    private String getLocalVersion(RobotEnum robotEnum) {
        // Looks for a file named DrataFen_ followed by the series name that splits on underscores
        // into exactly six parts; the version is the third part minus its first character.
        // Example: DrataFen_F1_V1.2.3_a_b_c splits into DrataFen, F1, V1.2.3, a, b, c and returns
        // 1.2.3. The first matching file wins. A missing folder is created and 00.00.00 is
        // returned.
        String localVersion = "00.00.00";
        String savePath = PathUtils.F_UPGRADE + robotEnum.getName() + File.separator;
        File saveDir = new File(savePath);
        if (!saveDir.exists()) {
            saveDir.mkdirs();
            return localVersion;
        } else {
            File[] files = getDirFilePathList(saveDir);
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    if (f != null && f.exists()) {
                        String path = f.getAbsolutePath();
                        String name = f.getName();
                        if (path != null && name.startsWith("DrataFen_" + robotEnum.getName())) {
                            String str[] = name.split("_");
                            if (str != null && str.length == 6) {
                                //第三段去掉首字符即为版本号
                                String versionName = str[2];
                                return versionName.substring(1, versionName.length());
                            }
                        }
                    }
                }
            }
        }
        return localVersion;
    }

    /**
     * 获取某文件夹下的文件路径，返回文件路径集合
     */
    private File[] getDirFilePathList(File saveDir) {
        // Returns null both when the folder was just created and when the path is not a directory,
        // so callers treat null as "no files".
        if (!saveDir.exists()) {
            saveDir.mkdirs();
            return null;
        } else {
            if (saveDir.isDirectory()) {
                File[] files = saveDir.listFiles();
                return files;
            }
            return null;
        }
    }

    /**
     * 本地固件版本高于给定版本时返回其路径
     */
    public String getFUpdatePath(int robotTypeId, String version) {
        // Returns the stored file's path only when the comparison below selects it. In every other
        // case, including any exception, the result is null.
        RobotEnum robotEnum = RobotEnum.getRobotType(robotTypeId);
        String path = PathUtils.F_UPGRADE + robotEnum.getName() + File.separator;
        try {
            String luodiVersionPath = getLocalVersionList(new File(path), version);
            return luodiVersionPath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 读取本地文件版本
     */
    private String getLocalVersionList(File saveDir, String version) throws Exception {
        File[] files = getDirFilePathList(saveDir);
        String updatePath = null;
        // Only a folder holding exactly one .pnx file named DrataFen_ with six underscore parts is
        // considered; with zero or several files the result is null.
        if (files != null && files.length == 1) {
            File f = files[0];
            if (f != null && f.exists()) {
                String path = f.getAbsolutePath();
                String name = f.getName();
                if (path != null && name.startsWith("DrataFen_")) {
                    if (path.endsWith(".pnx")) {
                        String str[] = name.split("_");
                        if (str != null && str.length == 6) {
                            //第三段去掉首字符即为版本号
                            String versionName = str[2];
                            String localVersion = versionName.substring(1, versionName.length());
                            // The robot's formatted version is passed first and the local version
                            // second; only a negative result from Utils.compareVersion selects the
                            // stored path.
                            int state = Utils.compareVersion(formatVersionName(version), localVersion);
                            if (state < 0) {
                                updatePath = path;
                            }
                        }
                    }
                }
            }
        }
        return updatePath;
    }

    /**
     * Drops leading zeros from each dot-separated part by parsing it as an integer, so 01.02.00
     * becomes 1.2.0. Null, or a string without dots, is returned unchanged. A part that is not a
     * number throws NumberFormatException, which getFUpdatePath catches and turns into null.
     */
    private String formatVersionName(String version) {
        if (version == null) return version;
        if (!version.contains(".")) return version;

        String name[] = version.split("\\.");
        String verResult = "";
        for (int i = 0; i < name.length; i++) {
            int subvar = Integer.valueOf(name[i]);
            verResult += subvar;
            if (i < name.length - 1)
                verResult += ".";
        }
        return verResult;
    }
}
