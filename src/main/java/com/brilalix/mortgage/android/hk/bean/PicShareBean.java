/*
 * Groups what a share request carries: ShareBean content plus language, share type and token
 * strings. The accessors store and return values as given with no checks, so any field left unset
 * stays null.
 */
package com.brilalix.mortgage.android.hk.bean;

public class PicShareBean {
    private ShareBean data;

    private String language;

    private String shareType;

    private String token;

    public ShareBean getData() {
        return data;
    }

    public String getLanguage() {
        return language;
    }

    public String getShareType() {
        return shareType;
    }

    public String getToken() {
        return token;
    }

    public void setData(ShareBean data) {
        this.data = data;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setShareType(String shareType) {
        this.shareType = shareType;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
