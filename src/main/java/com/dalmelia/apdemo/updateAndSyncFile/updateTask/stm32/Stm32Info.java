/*
 * Holds the reply of the STM32 version check, which OkHttpUtils fills as Stm32Info in
 * Stm32Update.getStm32Info. There the code string is compared with "1", FileName is appended to
 * the download URL and also names the saved file, and FileCrc is parsed to a long for
 * DownLoadTask.
 */
package com.dalmelia.apdemo.updateAndSyncFile.updateTask.stm32;

public class Stm32Info {

    private String code;
    private String verName;
    private String FileLen;
    private String FileCrc;
    private String FileName;
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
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
