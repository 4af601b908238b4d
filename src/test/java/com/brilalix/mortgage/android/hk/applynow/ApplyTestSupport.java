package com.brilalix.mortgage.android.hk.applynow;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.MainActivity;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.share.CoreData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import bankstub.BankStubServer;

/** What the apply-now tests share: a fresh state, the stand-in server, waiting, dialogs. */
final class ApplyTestSupport {

    private ApplyTestSupport() {
    }

    /** The static state a new process starts with (Robolectric keeps statics between tests), for bankId. */
    static void fresh(String bankId) {
        BankStubServer.start();
        BankStubServer.reset();
        CoreData.BANK_ID = bankId;
        CoreData.isNoNetworkDialogShow = false;
        CoreData.isTimeout = false;
        CoreData.AIPImage = null;
        CoreData.mainpagetabinPosition = 0;
        // the upload folders are kept in statics, set once from the (per-test) files dir
        com.brilalix.mortgage.android.hk.upload.image.ImageUploadHelper.BASE_DIR = "";
        AipFormController.savedFormJson = null;
        AipFormController.resultBitmap = null;
        AipFormController.inResultPage = false;
        setStatic("tncObjectList", null);
        setStatic("currentSection", 1);
        setStatic("customSavedInstanceState", null);
    }

    /** A static of _AbstractActivity (protected there). */
    static void setStatic(String name, Object value) {
        try {
            java.lang.reflect.Field f = _AbstractActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of _AbstractActivity (protected there), of a screen or static (a null). */
    @SuppressWarnings("unchecked")
    static <T> T base(Object screen, String name) {
        try {
            java.lang.reflect.Field f = _AbstractActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean busy(Object screen) {
        android.app.ProgressDialog pd = base(screen, "pd");
        return pd != null && pd.isShowing();
    }

    /** Starts the app, waits for its start-up (the T&amp;C list), and taps home icon 4. */
    static Intent tapApplyNowFromHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the T&C list", () -> base(null, "tncObjectList") != null && !busy(main));
        main.findViewById(com.ncbhk.mortgage.android.hk.R.id.btnIcon4).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The T&amp;C list as the app's start-up loads it from the server. */
    static void loadTnc() throws Exception {
        org.json.JSONObject json = lib.common.net.http.JsonFetcher.fetchJson(CoreData.HTTPDOMAIN_TNC);
        setStatic("tncObjectList", common.data.json.mapper.JsonMapper.fromJson(json.getJSONArray("datas").get(0).toString(),
                new com.brilalix.mortgage.android.hk.share.TncObjectList()));
    }

    /** The controller of the screen open() opened last. */
    static org.robolectric.android.controller.ActivityController<?> last;

    static <T extends Activity> T open(Class<T> c, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(c, intent);
        last = controller;
        return controller.setup().get();
    }

    static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    static String latestMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the AlertDialog shown last. */
    static void tap(int which) {
        idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Taps an item of the list dialog shown last. */
    static void pickItem(int position) {
        idle();
        android.widget.ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, position, position);
        idle();
    }

    /** Robolectric's WebView loads nothing; this one reports each load as finished, as a device does. */
    @org.robolectric.annotation.Implements(android.webkit.WebView.class)
    public static class PageLoadingWebView extends org.robolectric.shadows.ShadowWebView {
        @org.robolectric.annotation.Implementation
        protected void setWebViewClient(android.webkit.WebViewClient client) {
            performSuccessfulPageLoadClientCallbacks();
            super.setWebViewClient(client);
        }
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
