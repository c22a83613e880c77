package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain;

import java.util.List;

/**
 * Answer of the robot file-sync version endpoint, read with Gson. code 1 means sync_list holds the
 * media URLs of a newer version; json_data is the robot's JSON as a string.
 */
public class RobotJsonInfo {

    private int code;
    private String model;
    private String lang;
    private String ver_name;
    private String json_data;
    private List<String> sync_list;

    public int getCode() {
        return code;
    }

    public String getModel() {
        return model;
    }

    public String getLang() {
        return lang;
    }

    public String getVer_name() {
        return ver_name;
    }

    public String getJson_data() {
        return json_data;
    }

    public List<String> getSync_list() {
        return sync_list;
    }
}
