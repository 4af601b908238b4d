/*
 * Holds share content: a prompt string and a list of LabelTextBean entries, through setters and
 * getters that store and return values as given.
 */
package com.brilalix.mortgage.android.hk.bean;

import java.util.List;

public class ShareBean {
    private String prompt;

    private List<LabelTextBean> transinfo;

    public String getPrompt() {
        return prompt;
    }

    public List<LabelTextBean> getTransinfo() {
        return transinfo;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setTransinfo(List<LabelTextBean> transinfo) {
        this.transinfo = transinfo;
    }

}
