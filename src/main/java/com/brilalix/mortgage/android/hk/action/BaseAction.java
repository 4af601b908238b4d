/*
 * Holds what every page action needs: the activity it runs against, a callback whose only
 * behaviour is logging errors reported to it, and the page's token. A Token holder is provided so
 * fastjson can map the token.
 */
package com.brilalix.mortgage.android.hk.action;

import android.app.Activity;

import com.brilalix.mortgage.android.hk.helper.hybrid.BridgeCallback;
import com.brilalix.mortgage.android.hk.util.Logger;

/**
 * Base of the page actions JsBridge dispatches to. JsBridge only looks up the methods the
 * subclass declares, so no page action belongs here.
 */
public class BaseAction {

    private static final String TAG = BaseAction.class.getSimpleName();

    protected Activity activity;

    /**
     * Passed with every call into the page; JsBridge requires it to be non-null.
     */
    protected BridgeCallback callBack = new BridgeCallback() {
        @Override
        public void errorMsg(Exception err_msg) {
            Logger.logError(TAG, err_msg.getMessage());
        }
    };

    /**
     * The token the page passed with its last request.
     */
    protected String tokenStr;

    public BaseAction(Activity activity) {
        this.activity = activity;
    }

    /**
     * The token the page sends as {"token": "..."}, mapped with fastjson.
     */
    public static class Token {
        /**
         * fastjson fills this private field through the public getter and setter below.
         */
        private String token;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }
}
