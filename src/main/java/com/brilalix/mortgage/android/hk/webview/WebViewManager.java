/*
 * Configures a WebView and routes all of its navigation. After construction, configureSettings
 * applies settings, registers the CheckCallback JavaScript interface, clears the cache, turns on
 * third-party cookies and installs the clients; initUrlPattern must be called before the clients
 * see any URL, since both interception paths match against urlPattern. shouldOverrideUrlLoading
 * handles every link itself: phone links are dialed, KFS links open in an external browser, URLs
 * matching the pattern are registered with JsBridge, and the rest are loaded again through
 * loadUrl, which adds a fontScale parameter for the MBA domain. Load errors on a few specific
 * paths call the error callback and then replace the page with a blank one.
 */
package com.brilalix.mortgage.android.hk.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.action.BaseAction;
import com.brilalix.mortgage.android.hk.constants.Constants;
import com.brilalix.mortgage.android.hk.helper.hybrid.BridgeCallback;
import com.brilalix.mortgage.android.hk.helper.hybrid.JsBridge;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.util.BrowserLauncher;
import com.brilalix.mortgage.android.hk.util.JsCheckBridge;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PhoneDialer;

import java.util.regex.Pattern;

/**
 * WebView configuration manager
 * 
 */
public class WebViewManager implements JsCheckBridge.ActionCallback {
    /**
     * Log tag built from the class's simple name.
     */
    private final String tag = WebViewManager.class.getSimpleName();
    /**
     * Only ever false in this class, so every configureSettings call turns off caching and clears
     * the cache.
     */
    private boolean cacheCleared = false;

    private WebView webView;
    private BaseAction action;
    private ErrorCallback errorCallback;
    private _AbstractActivity activity;
    /**
     * Null until initUrlPattern is called.
     */
    private Pattern urlPattern;
    /**
     * Passed to each JsBridge registration; it only logs the exception message.
     */
    private BridgeCallback errorHandler = new BridgeCallback() {
        @Override
        public void errorMsg(Exception e) {
            Logger.logError(tag, e.getMessage());
        }
    };

    /**
     * Interface for error callback when WebView loading fails
     */
    public interface ErrorCallback {
        /**
         * Called when WebView fails to load a page
         */
        void onLoadFailed();
    }

    /**
     * Only stores the references; nothing is applied to the WebView until configureSettings.
     */
    public WebViewManager(_AbstractActivity activity,
            WebView webView, BaseAction action) {
        this.activity = activity;
        this.webView = webView;
        this.action = action;
    }

    @Override
    public void onCallAllowed() {
        Logger.logDebug(tag, "loadJsAfterCheck");
    }

    @Override
    public void onCallBlocked() {
    }

    @Override
    public void onCheckFailed() {
        Logger.logDebug(tag, "loadUrlAfterCheck");
    }

    public String appendParam(String url, String key, String value) {
        String param = key + '=' + value;
        String delimiter = url.indexOf("?") >= 0 ? "&" : "?";
        return url + delimiter + param;
    }

    /**
     * clear WebView cookies
     * 
     * @param context
     */
    public void clearCookies(Context context) {
        // The sync manager instance is created before using CookieManager; passing null to
        // removeAllCookies means no completion callback.
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Configure WebView settings including cookies, cache, and web clients
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void configureSettings() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setGeolocationEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        // Text zoom is fixed at 100 percent, so system font size does not rescale pages; loadUrl
        // instead passes the app's font scale as a query parameter.
        webSettings.setTextZoom(100);

        // Exposes the JsCheckBridge callback object to page scripts under the name CheckCallback.
        webView.addJavascriptInterface(JsCheckBridge.getInstance().getJsCallback(), "CheckCallback");

        // Sets no-cache mode and empties the disk and memory cache before any page loads.
        if (!cacheCleared) {
            // Make sure cache is clear
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.clearCache(true);
        }
        enableThirdPartyCookies(webView);
        setupWebClients();
    }

    /**
     * Stops any load before destroying; the reference is kept, so the manager must not be used
     * afterwards.
     */
    public void destroyWebView() {
        if (this.webView != null) {
            this.webView.stopLoading();
            this.webView.destroy();
        }
    }

    private void enableThirdPartyCookies(WebView webView) {
        try {
            // Any exception from the cookie setting is only logged, so configuration still
            // continues.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } catch (Exception e) {
            Logger.logError(tag, e.getMessage());
        }
    }

    private void loadUrl(String url) {
        // The fontScale parameter is added only when the MBA domain is set and the URL contains
        // it; other URLs load unchanged.
        if (!TextUtils.isEmpty(CoreData.MBA_HTTP_DOMAIN)) {
            if (url.contains(CoreData.MBA_HTTP_DOMAIN)) {
                url = appendParam(url, "fontScale",
                    String.valueOf(Constants.CURRENT_WEB_FONT_SCALE));
            }
        }

        webView.loadUrl(url);
    }

    /***
     * Sets up WebView clients for WebViewClient and WebChromeClient
     */
    private void setupWebClients() {
        this.webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.logDebug(tag, "WebView:onPageFinished:" + url);

            }

            @Override
            public void onPageStarted(WebView view, String url,
                    Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.logDebug(tag, "WebView:onPageStarted:" + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.logDebug(
                    tag,
                    "WebView:onReceivedError,errorCode:" + errorCode + "\ndescription:"
                            + description + "\nfailingUrl:" + failingUrl);

                if (!TextUtils.isEmpty(failingUrl)) {
                    String[] urlParts = failingUrl.split("\\?");
                    if (urlParts != null && urlParts.length != 0) {
                        String failingPath = urlParts[0];
                        failingPath = failingPath.toLowerCase();

                        Logger.logDebug(tag, "fail url endswith:" + failingPath);

                        if (failingPath.endsWith(".doabk") ||
                                failingPath.endsWith("/main17/index.jsp") || failingPath.endsWith(".doins")) {
                            handleLoadError();
                        }
                    }
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {

                // The newer overload forwards to the older one so both share the path check; it
                // also fires for subresources, so a failed subresource on a matching path blanks
                // the page too.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(),
                    request.getUrl().toString());
                Logger.logDebug(
                    tag,
                    "WebView(after Android 6.0):onReceivedError,errorCode:" + error.getErrorCode()
                            + "\ndescription:" + error.getDescription().toString() + "\nfailingUrl:"
                            + request.getUrl().toString());
            }

            /**
             * handle certificate error, the platform default cancels the load
             */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Logger.logDebug(tag, "WebView:onReceivedSslError:" + error);
                // Defers to the default handling, which cancels the load.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Logger.logDebug(tag, "shouldInterceptRequest: url->" + url);
                // Matching requests are registered with JsBridge, but the request still continues,
                // since the default response is returned.
                if (urlPattern.matcher(url.toLowerCase()).find()) {
                    JsBridge.getInstance().register(url,
                            action, errorHandler);
                }

                Logger.logDebug(tag,
                        "getWebResourceResponse online: url->" + request.getUrl().toString());
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Logger.logDebug(tag,
                        "getWebResourceResponse online: url->" + url);
                // Older overload only logs before deferring to the default.
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Logger.logDebug(tag, "shouldOverrideUrlLoading: url->" + url);
                if (url.startsWith("tel:")) {
                    PhoneDialer.dialUri(activity, url);
                } else if (url.startsWith("mortgagekfsurl:")) {
                    String kfsUrl = url.replace(
                            "mortgageKFSUrl:url=".toLowerCase(), "");
                    if (!TextUtils.isEmpty(kfsUrl)) {
                        BrowserLauncher.openLink(activity, kfsUrl);
                    }
                } else {
                    if (urlPattern.matcher(url.toLowerCase()).find()) {
                        JsBridge.getInstance().register(url,
                                action, errorHandler);
                    } else {
                        // Because this method always returns true, this reload through loadUrl is
                        // how ordinary navigation continues, now with fontScale added where it
                        // applies.
                        loadUrl(url);
                    }
                }

                // every URL is handled here, never by the WebView itself
                return true;
            }

        });

        // Only logs console messages and load progress.
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                Logger.logDebug(WebViewManager.class.getName(), "message: " + cmsg.message() + "\n\nlineNumber: " + cmsg.lineNumber() + "\n\nsourceId: " + cmsg.sourceId());
                return super.onConsoleMessage(cmsg);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                Logger.logDebug(tag, "WebView--progress1:" + progress);

            }

        });
    }

    /**
     * Initialize URL pattern for webpages that will be intercepted for
     * callbackapps supports!
     */
    public WebViewManager initUrlPattern() {
        // The pattern is case-insensitive, and its '.' matches any single character.
        this.urlPattern = Pattern.compile("apps.callbackapps",
                Pattern.CASE_INSENSITIVE);
        return this;
    }

    /**
     * load a blank page but covered by webview
     */
    public void loadBlankPage() {
        webView.loadUrl("about:blank");
    }

    /**
     * handle webView load url error
     */
    public void handleLoadError() {
        // call error callback if there is
        if (errorCallback != null) {
            errorCallback.onLoadFailed();
        }

        if (webView == null) {
            return;
        }

        loadBlankPage();
    }

    /**
     * Public entry point; it goes through the same fontScale handling as in-page navigation.
     */
    public void openUrl(String url) {
        loadUrl(url);
    }

    /**
     * Set callback for error page handling when WebView fails to load a
     * page.
     * 
     * @param errorCallback
     */
    public void setErrorCallback(ErrorCallback errorCallback) {
        // Holds a single callback that each call replaces; passing null means load errors only
        // blank the page.
        this.errorCallback = errorCallback;
    }
}
