/*
 * Plain data holder of five public string fields, with no methods.
 */
package com.brilalix.mortgage.android.hk.share;

public class BlackListObject {
    public String id;
    public String bankId;
    public String device;
    public String version;
    public String updateAt;
}
