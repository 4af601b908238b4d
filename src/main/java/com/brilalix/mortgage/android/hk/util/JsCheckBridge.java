/*
 * Runs a chain of four checks against JavaScript in a WebView. Each step loads a javascript: URL
 * whose result is passed to CheckCallback.returnValue, and JsCallback routes that answer by the
 * current checkStep. The order is: call method present, call allowed, status function present,
 * then status value. Outcomes reach ActionCallback on the WebView's thread as allowed, blocked or
 * failed, and one shared instance comes from getInstance.
 */
package com.brilalix.mortgage.android.hk.util;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class JsCheckBridge {

    private WebView webView;
    /**
     * The single callback object handed out by getJsCallback, for registering with the WebView.
     */
    private JsCallback jsCallback = new JsCallback();
    private ActionCallback actionCallback;
    private static JsCheckBridge instance;

    /**
     * Listed in the order the chain advances through them.
     */
    private enum CheckStep{
        CHECKCALLMETHOD,
        CHECKCALLSTATUS,
        CHECKWEBVIEWMETHOD,
        CHECKWEBVIEWSTATUS
    }

    /**
     * Set before each script is loaded, so that the answer arriving later goes to the handler for
     * that step.
     */
    private CheckStep checkStep;

    private void onWebViewMethodResult(String result) {
        Logger.logDebug("CheckCallForAction", "goTo " + result);
        // Moved forward before any script runs, so the next answer reaches onWebViewStatusResult.
        checkStep = CheckStep.CHECKWEBVIEWSTATUS;
        if ("true".equals(result)) {
            String webViewStatusJs = "javascript:CheckCallback.returnValue(checkWebViewStatus());";
            evaluateJs(webViewStatusJs);
        }
        else {
            notifyFailed();
        }
    }

    private void onWebViewStatusResult(String result) {
        Logger.logDebug("CheckCallForAction", "goTo " + result);
        // Ready requires exactly three comma-separated parts. "a,b,c" is ready, but "a,b," fails,
        // because split drops trailing empty strings and leaves 2.
        String elements[] = result.split(",");
        if (elements.length == 3) {
            notifyReady();
        }
        else {
            notifyFailed();
        }
    }

    private void onCheckCallMethodResult(String result) {
        Logger.logDebug("CheckCallForAction", "goTo " + result);
        this.checkStep = CheckStep.CHECKCALLSTATUS;
        if ("true".equals(result)) {
            String callStatusJs = "javascript:CheckCallback.returnValue(canCallAction());";
            evaluateJs(callStatusJs);
        }
        else if ("false".equals(result)) {
            notifyFailed();
        }
    }

    private void onCallStatusResult(String result) {
        Logger.logDebug("CheckCallForAction", "goTo " + result);
        // "true" moves on to the WebView checks, and any other answer is reported as blocked
        // rather than failed.
        if ("true".equals(result)) {
            this.requestWebViewMethodCheck();
        }
        else {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    actionCallback.onCallBlocked();
                }
            });

        }
    }

    /**
     * JavascriptInterface methods are called on a background thread, so loadUrl is posted to the
     * WebView's own thread.
     */
    private void evaluateJs(final String js) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                Logger.logDebug("CheckCallForAction", "goTo load js ->" + js);
                webView.loadUrl(js);
            }
        });
    }

    private void requestWebViewMethodCheck() {
        this.checkStep = CheckStep.CHECKWEBVIEWMETHOD;
        // typeof yields false instead of throwing when the page lacks the function.
        String webViewCheckJs = "javascript:CheckCallback.returnValue(typeof checkWebViewStatus!='undefined');";
        evaluateJs(webViewCheckJs);
    }

    /**
     * An inner, non-static class, so it can read checkStep and call the bridge's private handlers.
     */
    public class JsCallback {
        // Receives the page's answer for the current check step
        @JavascriptInterface
        public void returnValue(String result) {
            Logger.logDebug("CheckCallForAction", "returnValue->" + result);

            // An answer that arrives while checkStep is null is ignored.
            if (checkStep == CheckStep.CHECKCALLMETHOD) {
                onCheckCallMethodResult(result);
            }
            else if (checkStep == CheckStep.CHECKCALLSTATUS) {
                onCallStatusResult(result);
            }
            else if (checkStep == CheckStep.CHECKWEBVIEWMETHOD) {
                onWebViewMethodResult(result);
            }
            else if (checkStep == CheckStep.CHECKWEBVIEWSTATUS) {
                onWebViewStatusResult(result);
            }
        }
    }

    public interface ActionCallback {
        void onCallBlocked();
        void onCallAllowed();
        void onCheckFailed();
    }

    /**
     * Creates the shared bridge on the first call and checks again inside the class lock.
     */
    public static JsCheckBridge getInstance() {
        if (instance == null) {
            synchronized (JsCheckBridge.class) {
                if (instance == null) {
                    instance = new JsCheckBridge();
                }
            }
        }
        return instance;
    }

    /**
     * Posted so the caller's success handler runs on the WebView's thread.
     */
    private void notifyReady() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                actionCallback.onCallAllowed();
            }
        });
    }

    /**
     * Every failing step ends here, on the WebView's thread.
     */
    private void notifyFailed() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                actionCallback.onCheckFailed();
            }
        });
    }

    public JsCallback getJsCallback() {
        return jsCallback;
    }
}
