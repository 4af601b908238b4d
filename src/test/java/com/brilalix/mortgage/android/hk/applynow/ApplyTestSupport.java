/*
 * Static helpers for the apply-now tests: reaching the screen from home, loading the T&C list into
 * the app's static field, building screens while keeping their controller, tapping list-dialog
 * items, and a WebView shadow that reports page loads.
 */
package com.brilalix.mortgage.android.hk.applynow;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;

import android.app.Activity;
import android.content.Intent;

import com.brilalix.mortgage.android.hk.MainActivity;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.share.CoreData;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the apply-now tests alone share: the T&amp;C list, the screens opened, list dialogs, the WebView. */
final class ApplyTestSupport {

    private ApplyTestSupport() {
    }

    /** Starts the app, waits for its start-up, and taps home icon 4. */
    static Intent tapApplyNowFromHome() {
        MainActivity main = startMain();
        main.findViewById(com.ncbhk.mortgage.android.hk.R.id.btnIcon4).performClick();
        // Returns the intent icon 4 started, for the caller to build the screen from.
        return nextStarted(main);
    }

    /** The T&amp;C list as the app's start-up loads it from the server. */
    static void loadTnc() throws Exception {
        org.json.JSONObject json = lib.common.net.http.JsonFetcher.fetchJson(CoreData.HTTPDOMAIN_TNC);
        // Only the first element of datas is mapped, and it goes into a static field of
        // _AbstractActivity by reflection, so every screen built later in the same test sees it.
        ReflectionHelpers.setStaticField(_AbstractActivity.class, "tncObjectList", common.data.json.mapper.JsonMapper.fromJson(
                json.getJSONArray("datas").get(0).toString(), new com.brilalix.mortgage.android.hk.share.TncObjectList()));
    }

    /** The controller of the screen open() opened last. */
    static org.robolectric.android.controller.ActivityController<?> last;

    static <T extends Activity> T open(Class<T> c, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(c, intent);
        // Stored before setup() so last names this controller even if setup() throws.
        last = controller;
        return controller.setup().get();
    }

    /** Taps an item of the list dialog shown last. */
    static void pickItem(int position) {
        idle();
        android.widget.ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The item is clicked with no view and the position reused as the id; idle() before and
        // after lets the dialog show and its listener run.
        list.performItemClick(null, position, position);
        idle();
    }

    /** Robolectric's WebView loads nothing; this one reports each load as finished, as a device does. */
    @org.robolectric.annotation.Implements(android.webkit.WebView.class)
    public static class PageLoadingWebView extends org.robolectric.shadows.ShadowWebView {
        @org.robolectric.annotation.Implementation
        protected void setWebViewClient(android.webkit.WebViewClient client) {
            // Robolectric's successful page-load callbacks are switched on for this view before
            // its client is stored.
            performSuccessfulPageLoadClientCallbacks();
            super.setWebViewClient(client);
        }
    }
}
