/*
 * Holds the outcome for one uploaded image: its application file id, file name, vss result and
 * result code, all as strings with getters and setters.
 */
package com.brilalix.mortgage.android.hk.bean;

public class ImgUploadFid {
    private String appFileId; // id;

    private String fileName; // 图片名称

    private String vssResult; // vss上传结果

    private String resultCode; // 上传结果

    /**
     * This is the only constructor, so every instance is built with all four values supplied,
     * though null is accepted for any of them.
     */
    public ImgUploadFid(String appFileId, String fileName, String vssResult, String resultCode) {
        this.appFileId = appFileId;
        this.fileName = fileName;
        this.vssResult = vssResult;
        this.resultCode = resultCode;
    }

    public String getAppFileId() {
        return appFileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getVssResult() {
        return vssResult;
    }

    public void setAppFileId(String appFileId) {
        this.appFileId = appFileId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setVssResult(String vssResult) {
        this.vssResult = vssResult;
    }

}
