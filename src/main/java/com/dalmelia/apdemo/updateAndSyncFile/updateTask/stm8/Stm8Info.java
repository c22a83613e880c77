/*
 * Holds the reply of the STM8 version check, which OkHttpUtils fills as Stm8Info in
 * Stm8Update.getStm8Info. Unlike the STM32 reply, code is an int compared with 1. FileName builds
 * the download URL and the saved name, and FileCrc goes through Long.parseLong.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm8;

public class Stm8Info {

    private int code;
    private String verName;
    private String FileLen;
    private String FileCrc;
    private String FileName;
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getVerName() {
        return verName;
    }

    public void setVerName(String verName) {
        this.verName = verName;
    }

    public String getFileLen() {
        return FileLen;
    }

    public void setFileLen(String FileLen) {
        this.FileLen = FileLen;
    }

    public String getFileCrc() {
        return FileCrc;
    }

    public void setFileCrc(String FileCrc) {
        this.FileCrc = FileCrc;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String FileName) {
        this.FileName = FileName;
    }

}
