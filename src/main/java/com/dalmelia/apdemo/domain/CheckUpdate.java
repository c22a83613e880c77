/*
 * Holds one update-check result as plain mutable fields (a numeric code, a version name and a
 * file's name, length and CRC), with one getter and setter per field and no checks on stored
 * values.
 */
package com.dalmelia.apdemo.domain;

public class CheckUpdate {
    private int code;
    private String verName;
    /**
     * Length and CRC are kept as text, so a caller must parse them before any numeric use.
     */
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
	public void setFileLen(String fileLen) {
		FileLen = fileLen;
	}
	public String getFileCrc() {
		return FileCrc;
	}
	public void setFileCrc(String fileCrc) {
		FileCrc = fileCrc;
	}
	public String getFileName() {
		return FileName;
	}
	public void setFileName(String fileName) {
		FileName = fileName;
	}
}
