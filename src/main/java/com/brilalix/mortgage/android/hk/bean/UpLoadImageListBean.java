/*
 * Wraps a list of UploadImageBean entries; the getter returns the list as stored, or null if it
 * was never set.
 */
package com.brilalix.mortgage.android.hk.bean;

import java.util.List;

public class UpLoadImageListBean {
    private List<UploadImageBean> imageList;

    public List<UploadImageBean> getImageList() {
        return imageList;
    }

    public void setImageList(List<UploadImageBean> imageList) {
        this.imageList = imageList;
    }
}
