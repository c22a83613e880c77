package com.dalmelia.apdemo.updateAndSyncFile.updateTask.appUpdate.domain;

/**
 * Answer of the app-update endpoint, read with Gson. code 1 means an update is offered at apk_url;
 * force_update 1 allows no "later". The bean is passed to the update dialog as JSON, so it must
 * survive a JsonUtil round trip.
 */
public class UpdateInfo {

    private int code;
    private String apk_url;
    private int force_update;
    private String update_detail;

    public int getCode() {
        return code;
    }

    public String getApk_url() {
        return apk_url;
    }

    public int getForce_update() {
        return force_update;
    }

    public String getUpdate_detail() {
        return update_detail;
    }
}
