/*
 * Connects a WebView page and native Java in both directions. Inbound, register stores a target
 * object and its declared methods, then posts dispatchRequest to the main thread. dispatchRequest
 * reads actionName and the parameters from the url, reports them to the BridgeCallback and
 * reflectively calls the matching method with a JSON string or with no argument. Outbound,
 * callJsFunction turns a String, Map or ArrayList into a "javascript:" call that is evaluated on
 * the main thread.
 */
package com.brilalix.mortgage.android.hk.helper.hybrid;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.brilalix.mortgage.android.hk.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {
    private static final String TAG = "b";
    /**
     * Declared methods of the last registered target; each dispatch takes the first name match in
     * array order.
     */
    private Method[] methods;
    private Object target;
    private static JsBridge instance;
    /**
     * Created only in getInstance, so postJs and register rely on getInstance having run at least
     * once.
     */
    private static Handler handler;

    private void postJs(final WebView webView, final String jsString) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                evaluateJs(webView, jsString, null);
            }
        });
    }

    /**
     * Only a JSON object passes; an array such as "[1,2]" makes the JSONObject constructor throw,
     * which gives false.
     */
    private boolean isJson(String str) {
        try {
            new JSONObject(str);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    /**
     * Passes the JSON string to the first declared method named by actionName that takes exactly
     * one parameter. Methods with other parameter counts are skipped, and no match is reported
     * through the callback.
     */
    private void invokeByAction(String newParams, BridgeCallback callback, String url) throws IllegalAccessException, InvocationTargetException {
        Uri uri = Uri.parse(url);
        String methodName = uri.getQueryParameter("actionName");

        for (Method method : methods) {
            if (method.getName().equals(methodName) && method.getParameterTypes().length == 1) {
                method.invoke(target, newParams);
                return;
            }
        }
        callback.errorMsg(new NullPointerException("The method name was not found"));
    }

    public static JsBridge getInstance() {
        if (instance == null) {
            synchronized (JsBridge.class) {
                if (instance == null) {
                    instance = new JsBridge();
                    handler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return instance;
    }

    /**
     * param goes in verbatim, so string arguments must carry their own quotes; actionName "show"
     * with param "1" gives "javascript:show(1)".
     */
    private void callJsSimple(WebView webView, String actionName, String param, BridgeCallback callback) {
        if (webView == null || TextUtils.isEmpty(actionName) || callback == null) {
            throw new NullPointerException("The webview or actionName or callback is empty");
        }
        String jsString;
        if (TextUtils.isEmpty(param)) {
            jsString = "javascript:" + actionName + "()";
        } else {
            jsString = "javascript:" + actionName + "(" + param + ")";
        }
        postJs(webView, jsString);
    }

    /**
     * An empty or null list gives "f()", one element is inserted unquoted as in callJsSimple, and
     * two or more are quoted and comma-joined.
     */
    private void callJsWithList(WebView webView, String actionName, ArrayList<String> params, BridgeCallback callback) {
        if (webView == null || TextUtils.isEmpty(actionName) || callback == null) {
            throw new NullPointerException("The webview or actionName or callback is empty");
        }

        String jsString = null;

        if (params == null || params.size() == 0) {
            jsString = "javascript:" + actionName + "()";
        } else if (params.size() == 1) {
            jsString = "javascript:" + actionName + "(" + params.get(0) + ")";

        } else if (params.size() > 1) {
            // Elements are joined with "','" inside outer quotes, so ["a","b","c"] becomes
            // "javascript:f('a','b','c')".
            String mparam = "";
            for (int i = 0; i < params.size(); i++) {
                if (i != params.size() - 1) {
                    mparam += params.get(i) + "','";
                } else {
                    mparam += params.get(i);
                }
            }

            jsString = "javascript:" + actionName + "('" + mparam + "')";
        }

        postJs(webView, jsString);
    }

    /**
     * Missing input is reported through the callback rather than thrown. The map becomes a JSON
     * object literal, so {a=1} gives "javascript:f({"a":1})".
     */
    private void callJsWithMap(final WebView webView, String actionName, Map<String, Object> params, BridgeCallback callback) {
        if (webView == null || TextUtils.isEmpty(actionName)) {
            callback.errorMsg(new NullPointerException("The webview or actionName is empty"));
            return;
        }
        String jsString;
        if (params == null || params.size() == 0) {
            jsString = "javascript:" + actionName + "()";
        } else {
            JSONObject jsonObject = new JSONObject(params);
            jsString = "javascript:" + actionName + "(" + jsonObject.toString() + ")";
        }

        postJs(webView, jsString);
    }

    /**
     * Accepts a JSON object after "param=", or else plain key=value pairs after the first '&',
     * which are converted into a flat JSON object of string values. With neither, the action is
     * called with no argument.
     */
    private void dispatchRequest(BridgeCallback callback, String url) throws IllegalAccessException, InvocationTargetException, JSONException {
        Uri uri = android.net.Uri.parse(url);
        String methodName = uri.getQueryParameter("actionName");
        String params = decodeParam(uri.toString());
        if (!TextUtils.isEmpty(params) && isJson(params)) {
            callback.getOldParams(params);
            callback.getNewParams(params);
            for (Method method : methods) {
                if (method.getName().equals(methodName) && method.getParameterTypes().length == 1) {
                    method.invoke(target, params);
                    return;
                }
            }
            callback.errorMsg(new NullPointerException("The method name was not found"));
        } else {
            // Fall back to converting the query pairs after the first '&' into a JSON object
            if (url.contains("&")) {
                int length = url.length();
                int end = url.indexOf("&") + 1;
                // length != end means the '&' is not the last character; "...?actionName=a&" has
                // end equal to length and takes the no-argument path.
                if (length != end && length >= end) {
                    String param = url.substring(end, length);
                    String[] paramItmes = param.split("&");
                    // split drops trailing empty strings, so a remainder made only of '&'
                    // characters, as in "...&&", yields no items.
                    if (paramItmes.length == 0) {
                        callback.getOldParams("");
                        callback.getNewParams("");
                        invokeDefault(callback, url);
                    } else {
                        // For "?actionName=go&a=1&b=2", the raw "a=1&b=2" goes to getOldParams and
                        // {"a":"1","b":"2"} goes to getNewParams. Values stay strings and are not
                        // URL-decoded, and an actionName placed after the first '&' becomes a key
                        // too.
                        callback.getOldParams(param);
                        JSONObject jsonObject = new JSONObject();
                        for (String str : paramItmes) {
                            // A lone "k" maps to an empty string, "k=v=w" keeps only "v", and a
                            // repeated key keeps its last value. An empty key, as in "=v", stops
                            // the dispatch with an error.
                            String[] keyAndValue = str.split("=");
                            String key = keyAndValue[0];
                            if (TextUtils.isEmpty(key)) {
                                callback.errorMsg(new NullPointerException("The json key can't be empty"));
                                return;
                            }
                            if (keyAndValue.length == 1) {
                                jsonObject.put(key, "");
                            } else {
                                jsonObject.put(key, keyAndValue[1]);
                            }
                        }
                        callback.getNewParams(jsonObject.toString());
                        invokeByAction(jsonObject.toString(), callback, url);
                    }
                } else {
                    callback.getOldParams("");
                    callback.getNewParams("");
                    invokeDefault(callback, url);
                }
            } else {
                callback.getOldParams("");
                callback.getNewParams("");
                invokeDefault(callback, url);
            }
        }
    }


    private void evaluateJs(WebView wv, String jsString, ValueCallback callback) {
        Logger.logDebug(TAG, ">> Load jsString -> " + jsString);
        // evaluateJavascript exists from API 19; earlier versions use loadUrl to run the
        // "javascript:" url, and the ValueCallback is never used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            wv.evaluateJavascript(jsString, callback);
        } else {
            wv.loadUrl(jsString);
        }
    }

    /**
     * Invokes each declared method carrying the action's name with no arguments, whatever its
     * parameters, until one succeeds. A failed invoke is reported and the loop goes on, and if
     * none succeeds a not-found error follows. When methods is null nothing is reported.
     */
    private void invokeDefault(BridgeCallback callback, String url) {
        Uri uri = Uri.parse(url);
        String methodName = uri.getQueryParameter("actionName");

        if (methods != null) {
            for (Method method : methods) {
                if (method.getName().equals(methodName)) {
                    try {
                        method.invoke(target);
                        return;
                    } catch (Exception e) {
                        callback.errorMsg(e);
                    }
                }
            }
            callback.errorMsg(new NullPointerException("The method name was not found"));
        }
    }

    /**
     * Returns everything after the first "param=", rejoining later pieces so repeated "param="
     * text survives, then URL-decodes it as UTF-8; "x?actionName=a&param=%7B%7D" gives "{}".
     * Without "param=", or with it at the very end, the result is "", and any following "&k=v"
     * text is included.
     */
    public String decodeParam(String url){

        String b = "";
        String[] initFrames = url.split("param=");

        if(initFrames.length>1){
            for (int n = 1; n < initFrames.length; n++) {
                if (n == initFrames.length - 1) {
                    b = b+initFrames[n];
                }else {b = b+initFrames[n]+"param=";}

            }
        }

        try {
            String des = URLDecoder.decode(b, "UTF-8");
            return des;
        } catch (Exception e) {
            Logger.logError("HybridUtil", e.getMessage());
            return b;
        }
    }

    /**
     * The callback hears the url and action name before any check can fail. Dispatch is posted to
     * run later on the main thread, so a second register before it runs replaces target and
     * methods for both. Its exceptions are only logged and never passed to the callback.
     */
    public void register(final String url, Object target, final BridgeCallback callback) {
        this.target = target;
        if (target == null || callback == null) {
            throw new NullPointerException("All params Can't be empty");
        }
        callback.getUrl(url);
        String actionName = Uri.parse(url).getQueryParameter("actionName");
        callback.getActionName(actionName);

        if (TextUtils.isEmpty(actionName)) {
            callback.errorMsg(new NullPointerException("The method name cannot be empty"));
            return;
        }

        methods = target.getClass().getDeclaredMethods();

        if (methods == null || methods.length == 0) {
            callback.errorMsg(new NullPointerException("action error"));
            return;
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        dispatchRequest(callback, url);
                    } catch (Exception e) {
                        Logger.logError("HybridUtil", e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * The format follows the runtime type of params. Only ArrayList counts as a list, so other
     * List types reach the error branch.
     */
    public void callJsFunction(final WebView webView, String jsFuncName, Object params, BridgeCallback callback) {
        if (webView == null || TextUtils.isEmpty(jsFuncName) || callback == null) {
            throw new NullPointerException("The webview or actionName or callBack is empty");
        }

        if (params == null) {
            callJsSimple(webView, jsFuncName, "", callback);
        } else if (params instanceof String) {
            String param = params.toString();
            // A string already holding a full "javascript:" call is evaluated as given, ignoring
            // jsFuncName. It runs on the calling thread rather than through postJs.
            if (param.contains("javascript:")) {
                if (param.contains("(") && param.contains(")") && !param.contains(":(")) {
                    evaluateJs(webView, param, null);
                } else {
                    callback.errorMsg(new NullPointerException("The url is not correct"));
                }
            } else {
                callJsSimple(webView, jsFuncName, param, callback);
            }
        } else if (params instanceof Map) {
            callJsWithMap(webView, jsFuncName, (Map) params, callback);
        } else if (params instanceof ArrayList) {
            callJsWithList(webView, jsFuncName, (ArrayList) params, callback);
        } else {
            callback.errorMsg(new NullPointerException("The type parameter must be a String or a map or list,Please check it"));
        }
    }
}
