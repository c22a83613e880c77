/*
 * Runs the two server steps of voice and JSON sync for the connected robot. getServiceJsonInfo
 * checks the sync switch, board type, robot support and firmware version, then posts model,
 * language and media version to the compare endpoint. On success it records the file name, saves
 * the returned JSON or falls back to getServiceUpdateInfo, and then shows the sync list or ends
 * the task. getServiceUpdateInfo posts to the update endpoint, saves the JSON and reports the
 * saved path through GetJsonFileInterface. The first step ends the TaskManager task on every path
 * except when a non-empty sync list goes to showSyncFragment.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.util;

import android.content.Context;
import android.text.TextUtils;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.updateAndSyncFile.ApiUtils.ApiConstantPath;
import com.dalmelia.apdemo.updateAndSyncFile.task.TaskManager;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain.GetJsonFileInterface;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain.RobotJsonInfo;
import com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain.RobotUpdateInfo;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.example.mylibrary.utils.FileUtils;
import com.example.mylibrary.utils.JsonUtil;
import com.example.mylibrary.utils.OkHttpStopCallback;
import com.example.mylibrary.utils.OkHttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class ServiceUtils {


    //1.同步服务接口
    public static void getServiceJsonInfo(Context mContext) {
        // With the sync switch off nothing is requested and the task ends at once.
        if (!GlobalConfig.IS_OPEN_FILE_SYNC){
            TaskManager.getTaskManager().endTask();
            LogMgr.d("--同步-同步功能关闭-->" + GlobalConfig.IS_OPEN_FILE_SYNC);
            return;
        }
        //新版本的stm32使用udp 指令
        boolean supportsUdpSync = Utils.isSupportUdpVerBrianD(ScanQRAsyncTask.getAsyncTask().getConnectedRobotType(),GlobalConfig.STM32_VERSION);
        if (supportsUdpSync) {//支持udp 新版本 GlobalConfig.STM32_VERSION
            LogMgr.d("--同步 新版本的stm32 不再支持从服务器同步音频-->" + GlobalConfig.STM32_VERSION);
            TaskManager.getTaskManager().endTask();
            return;
        }
        String robotName = RobotEnum.getRobotType(ScanQRAsyncTask.getAsyncTask().getConnectedRobotType()).getName();
        String mediaVersion = ScanQRAsyncTask.getAsyncTask().getBrainDMediaVersion(mContext);
        String connectedBrainDVersion = ScanQRAsyncTask.getAsyncTask().getConnectedBrainDVersion();
        // Both a known media version and the ActivityConfigs.isUpdateSyncFile flag are needed;
        // otherwise the else branch at the end ends the task.
        if (mediaVersion != null && ActivityConfigs.isUpdateSyncFile){
            if (!ServiceCtrl.isSupportRotbot(robotName)){
                TaskManager.getTaskManager().endTask();
                LogMgr.d("同步功能不支持该机器" + robotName);
                return;
            }
            //判断主板版本是否支持跟新
            if (!ServiceCtrl.isNeedGetService(robotName,connectedBrainDVersion) ){
                TaskManager.getTaskManager().endTask();
                LogMgr.d("同步功能 当前机器人版本无法同步" +  connectedBrainDVersion);
                return;
            }
            // The M2 name is swapped for the M1 name only after the support and version checks, so
            // those checks still use M2 while the request and file name use the M1 model.
            if (robotName.equals(RobotEnum.M2_1.getName())){
                robotName = RobotEnum.M1_1.getName();
            }

            Map<String, String> map = new HashMap<>();
            String lang = ServiceCtrl.getLang(mContext);
            String model = robotName.toLowerCase();
            map.put("model", model);
            map.put("lang", lang);
            map.put("version", mediaVersion);
            //请求同步服务器 获取json  ;   mediaVersion = 0 时文件名的版本按1处理
            if (mediaVersion != null){
                // A media version of 0 is stored in the file name as 1, for example m0_cn_1,
                // before the request is sent; a non-numeric value makes parseInt throw.
                int elemnt = Integer.parseInt(mediaVersion);
                if (elemnt == 0) {
                    String fileName = model.toLowerCase() + "_" + lang.toLowerCase() + "_1";
                    DownLoadPath.setJsonFileName(mContext, model.toLowerCase(), lang.toLowerCase(), 1 + "");
                }
            }


            OkHttpUtils.getInstance().post(ApiConstantPath.stmContrastUrl, map, RobotJsonInfo.class, new OkHttpStopCallback<RobotJsonInfo>() {
                @Override
                public void onSuccess(Response response, RobotJsonInfo responseInfo) {
                    LogMgr.d( "--sync--http-post->" + JsonUtil.toJson(responseInfo));
                    //保存json文件
                    if (responseInfo != null) {
                        // The file name must be set before saveJsonFile because the save path is
                        // read back from the cached name; an empty json_data triggers the update
                        // request instead, with no callback.
                        DownLoadPath.setJsonFileName(mContext, responseInfo.getModel(), responseInfo.getLang(), responseInfo.getVer_name() + "");
                        if (responseInfo.getJson_data() != null && !TextUtils.isEmpty(responseInfo.getJson_data())) {
                            JsonFileUtils.saveJsonFile(mContext, responseInfo.getJson_data());
                        } else {
                            getServiceUpdateInfo(mContext, null);
                        }
                    }
                    // Only code 1 counts as new data: the audio folder is created and a non-empty
                    // sync list goes to the dialog, while any other code or a null response ends
                    // the task.
                    if (responseInfo != null && responseInfo.getCode() == 1) {
                        FileUtils.mkdirs(DownLoadPath.getDownLoadAudio(mContext));
                        List<String> sync_list = responseInfo.getSync_list();
                        if (sync_list != null && sync_list.size() > 0) {
                            ServiceCtrl.showSyncFragment(mContext, sync_list);
                        } else {
                            TaskManager.getTaskManager().endTask();
                        }
                    } else {
                        TaskManager.getTaskManager().endTask();
                        LogMgr.d( "已经是最新的json 版本了");
                    }
                }

                @Override
                public void onFailure(Request request, Exception e) {
                    //请求同步失败
                    super.onFailure(request, e);
                    // On request failures and HTTP errors the task is ended after the base
                    // callback runs, and nothing is saved.
                    TaskManager.getTaskManager().endTask();
                }

                @Override
                public void onError(Response response, int code, Exception e) {
                    super.onError(response, code, e);
                    TaskManager.getTaskManager().endTask();
                }
            });
        }else {
            TaskManager.getTaskManager().endTask();
            LogMgr.d("--同步-不更新文件-->" + ActivityConfigs.isUpdateSyncFile);
        }
    }

    //2.更新服务接口
    //获取json数据并保存到本地
    public static void getServiceUpdateInfo(Context mContext, GetJsonFileInterface getJsonFileInterface) {
        // Unlike the first step, the model is sent as RobotEnum gives it, neither lowercased nor
        // mapped from M2 to M1, and mediaVersion may be null here.
        String lang = ServiceCtrl.getLang(mContext);
        String mediaVersion = ScanQRAsyncTask.getAsyncTask().getBrainDMediaVersion(mContext);
        String robotName = RobotEnum.getRobotType(ScanQRAsyncTask.getAsyncTask().getConnectedRobotType()).getName();
        Map<String, String> map = new HashMap<>();
        map.put("model", robotName);
        map.put("lang", lang);
        map.put("version", mediaVersion);
        OkHttpUtils.getInstance().post(ApiConstantPath.stmUpdateUrl, map, RobotUpdateInfo.class, new OkHttpStopCallback<RobotUpdateInfo>() {
            @Override
            public void onSuccess(Response response, RobotUpdateInfo responseInfo) {
                LogMgr.d( "----http-post->" + JsonUtil.toJson(responseInfo));
                //保存json文件
                if (responseInfo != null) {
                    // The name is stored before saving for the same path reason as in the first
                    // step, and the saved path is then read back and passed to the callback.
                    DownLoadPath.setJsonFileName(mContext, responseInfo.getModel(), responseInfo.getLang(), (responseInfo.getVersion() + ""));
                    JsonFileUtils.saveJsonFile(mContext, responseInfo.getJson_data());
                    if (getJsonFileInterface != null) {
                        String sendMachineJsonPath = DownLoadPath.getJsonFile(mContext);//保存的json文件路径
                        getJsonFileInterface.onSuccess(sendMachineJsonPath);
                    }
                } else {
                    // A null response, a request failure and an HTTP error all report through
                    // onFailure, and each call is skipped when no callback was given, as in the
                    // fallback from the first step.
                    if (getJsonFileInterface != null) {
                        getJsonFileInterface.onFailure("未获取到json数据");
                    }
                }

            }

            @Override
            public void onFailure(Request request, Exception e) {
                super.onFailure(request, e);
                if (getJsonFileInterface != null) {
                    getJsonFileInterface.onFailure(e.getMessage());
                }
            }

            @Override
            public void onError(Response response, int code, Exception e) {
                super.onError(response, code, e);
                if (getJsonFileInterface != null) {
                    getJsonFileInterface.onFailure(e.getMessage());
                }
            }
        });
    }
}
