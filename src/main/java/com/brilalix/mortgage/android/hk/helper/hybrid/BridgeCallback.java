/*
 * Receives progress reports from JsBridge: the url, the action name, and raw and converted
 * parameters. Only errorMsg must be implemented.
 */
package com.brilalix.mortgage.android.hk.helper.hybrid;

public abstract  class BridgeCallback {

    public abstract void errorMsg(Exception err_msg) ;

    public void getActionName(String methodName){
    }
    public  void getUrl(String url){
    }
    public  void getNewParams(String newParams){
    }
    public  void getOldParams(String oldParams){
    }
}
