/*
 * Holds an image upload response: a state string, an error message and one ImgUploadFid per file,
 * through plain getters and setters that store and return values as given.
 */
package com.brilalix.mortgage.android.hk.bean;

import java.util.List;

public class ImgUploadBean {
    private String errorMessage;

    private List<ImgUploadFid> imageList;

    private String state;

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<ImgUploadFid> getImageList() {
        return imageList;
    }

    public String getState() {
        return state;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setImageList(List<ImgUploadFid> imageList) {
        this.imageList = imageList;
    }

    public void setState(String state) {
        this.state = state;
    }

}
