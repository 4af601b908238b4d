/*
 * Holds one image slot's upload settings as received: size limits, compress and thumbnail
 * dimensions, accepted file types, source and ids. Every field is a String that stays null until
 * it is set, so numeric values must be parsed before comparison.
 */
package com.brilalix.mortgage.android.hk.bean;

import java.io.Serializable;

/**
 * 存放获取到扫描上传图片接口对应的数据
 *
 */
public class SelectImageBean implements Serializable {
    /**
     * Because every field is a String, the class stays Serializable and can be put into a Bundle
     * or Intent extra; nothing here checks that both compress values are set or that they parse as
     * numbers.
     */
    private String compressHeight;

    private String compressWidth;

    /**
     * The size bounds are unparsed strings; their unit, and whether the minimum is below the
     * maximum, are not checked here.
     */
    private String fileMaxSize;

    private String fileMinSize;

    /**
     * Stored as text, so it must be converted before it is used as an index.
     */
    private String fileParentIndex;

    private String fileSupportType; // 文件上传类型

    private String imageFormat; // 图片格式

    private String imageName; // 图片名称

    /**
     * The minimum dimensions are strings like the others; whoever parses them has to handle an
     * empty or null value.
     */
    private String minHeight;

    private String minWidth;

    private String sourceType; // 图片来源

    /**
     * The thumbnail dimensions are independent of the compress dimensions; setting one pair leaves
     * the other unchanged.
     */
    private String thumbnailHeight;

    private String thumbnailWidth;

    private String uploadItemId;

    public String getCompressHeight() {
        return compressHeight;
    }

    public String getCompressWidth() {
        return compressWidth;
    }

    public String getFileMaxSize() {
        return fileMaxSize;
    }

    public String getFileMinSize() {
        return fileMinSize;
    }

    public String getFileParentIndex() {
        return fileParentIndex;
    }

    public String getFileSupportType() {
        return fileSupportType;
    }

    public String getImageFormat() {
        return imageFormat;
    }

    public String getImageName() {
        return imageName;
    }

    public String getMinHeight() {
        return minHeight;
    }

    public String getMinWidth() {
        return minWidth;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getThumbnailHeight() {
        return thumbnailHeight;
    }

    public String getThumbnailWidth() {
        return thumbnailWidth;
    }

    public String getUploadItemId() {
        return uploadItemId;
    }

    public void setCompressHeight(String compressHeight) {
        this.compressHeight = compressHeight;
    }

    public void setCompressWidth(String compressWidth) {
        this.compressWidth = compressWidth;
    }

    public void setFileMaxSize(String fileMaxSize) {
        this.fileMaxSize = fileMaxSize;
    }

    public void setFileMinSize(String fileMinSize) {
        this.fileMinSize = fileMinSize;
    }

    public void setFileParentIndex(String fileParentIndex) {
        this.fileParentIndex = fileParentIndex;
    }

    public void setFileSupportType(String fileSupportType) {
        this.fileSupportType = fileSupportType;
    }

    public void setImageFormat(String imageFormat) {
        this.imageFormat = imageFormat;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setMinHeight(String minHeight) {
        this.minHeight = minHeight;
    }

    public void setMinWidth(String minWidth) {
        this.minWidth = minWidth;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setThumbnailHeight(String thumbnailHeight) {
        this.thumbnailHeight = thumbnailHeight;
    }

    public void setThumbnailWidth(String thumbnailWidth) {
        this.thumbnailWidth = thumbnailWidth;
    }

    public void setUploadItemId(String uploadItemId) {
        this.uploadItemId = uploadItemId;
    }

}
