package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain;

/**
 * Answer of the robot JSON endpoint, read with Gson: the JSON text (json_data) of a model, language
 * and version.
 */
public class RobotUpdateInfo {

    private String model;
    private String lang;
    private String version;
    private String json_data;

    public String getModel() {
        return model;
    }

    public String getLang() {
        return lang;
    }

    public String getVersion() {
        return version;
    }

    public String getJson_data() {
        return json_data;
    }
}
