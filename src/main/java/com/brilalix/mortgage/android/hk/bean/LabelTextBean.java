/*
 * Plain holder: both fields start null and are set and read as given, with no checks or defaults.
 */
package com.brilalix.mortgage.android.hk.bean;

/**
 * One row of the shared transaction image: a label and its text. The key "KEY_FULLLINE" or
 * "LEFT_AND_BLACK" marks a row drawn as one full-width text instead of a label/text pair.
 */
public class LabelTextBean {
    private String key;

    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
