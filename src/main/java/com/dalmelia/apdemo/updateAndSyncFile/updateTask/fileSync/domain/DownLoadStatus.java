/*
 * Enum pairing each download status with a string name and a value from 1 to 4. getName returns
 * the stored string, which for DOWN_LOADING is "DOWNLOADING". getRobotType searches by value and
 * returns null for anything else, such as 0 or 5.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.fileSync.domain;

public enum  DownLoadStatus {

    NOT_DOWNLOAD("NOT_DOWNLOAD", 1),
    DOWN_LOADING("DOWNLOADING", 2),
    DOWNLOAD_FINISH("DOWNLOAD_FINISH", 3),
    SEND_FINISH("SEND_FINISH", 4);

    private String name;
    private int value;

    private DownLoadStatus(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public static DownLoadStatus getRobotType(int value) {
        for (DownLoadStatus i : DownLoadStatus.values()) {
            if (i.getValue() == value) {
                return i;
            }
        }
        return null;
    }
}
