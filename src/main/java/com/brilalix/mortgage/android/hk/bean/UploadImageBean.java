/*
 * Holds one file's upload record: the application file id, file name, local path, result code, vss
 * result and the token vss returned. It has only the default constructor, so each field stays null
 * until its setter runs.
 */
package com.brilalix.mortgage.android.hk.bean;

public class UploadImageBean {
    private String appFileId; // id;

    private String fileName; // 文件名称

    /**
     * The path is kept as a plain string; nothing here checks that the file exists.
     */
    private String filePath; // 文件路径

    private String resultCode; // 上传结果

    private String vssResult; // vss上传结果

    private String vssToken; // vss返回的token

    public String getAppFileId() {
        return appFileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getVssResult() {
        return vssResult;
    }

    public String getVssToken() {
        return vssToken;
    }

    public void setAppFileId(String appFileId) {
        this.appFileId = appFileId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setVssResult(String vssResult) {
        this.vssResult = vssResult;
    }

    public void setVssToken(String vssToken) {
        this.vssToken = vssToken;
    }

}
