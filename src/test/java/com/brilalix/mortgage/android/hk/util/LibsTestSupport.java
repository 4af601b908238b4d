package com.brilalix.mortgage.android.hk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.MainActivity;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.share.TncObjectList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import bankstub.BankStubServer;

/**
 * What the tests of settings, consultation and mortgage plans share: a fresh process state (the
 * app keeps it in static fields), the stand-in server, MainActivity's start, the screen a click
 * started, waiting for background work.
 */
public final class LibsTestSupport {

    private LibsTestSupport() {
    }

    public static void freshProcess() throws Exception {
        BankStubServer.start();
        BankStubServer.reset();
        CoreData.isFirstOpenApp = true;
        CoreData.callback_url = null;
        CoreData.ComeFromReceivedPush = false;
        CoreData.is404 = false;
        CoreData.isTimeout = false;
        CoreData.isNoNetworkDialogShow = false;
        CoreData.url_result = null;
        CoreData.urllist.clear();
        CoreData.mainpagetabinPosition = 0;
        CoreData.isInitalCertList = false;
        CoreData.init_cert_list.clear();
        CoreData.certList.clear();
        setStatic(CoreData.class, "registrationId", "");
        setStatic(CoreData.class, "fcmToken", "");
        setStatic(LanguageManager.class, "configuration", null);
        setStatic(_AbstractActivity.class, "tncObjectList", null);
        setStatic(_AbstractActivity.class, "customSavedInstanceState", null);
        setStatic(_AbstractActivity.class, "currentSection", 1);
        HitRateManager.hitRateMgrInstance = null;
        PinnedSSLSocketFactory.instance = null;
    }

    public static void setStatic(Class<?> c, String name, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A static field of the app's (protected ones included). */
    public static Object getStatic(Class<?> c, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static TncObjectList tnc() {
        return (TncObjectList) getStatic(_AbstractActivity.class, "tncObjectList");
    }

    /** The controller of the MainActivity startMain made. */
    public static ActivityController<MainActivity> mainController;

    /** MainActivity after its start-up chain has loaded the T&C config. */
    public static MainActivity startMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = mainController.get();
        waitFor("the start-up chain", () -> tnc() != null && !main.pd.isShowing()
                && !BankStubServer.received("/device.json").isEmpty());
        return main;
    }

    /** Clicks the view and brings up the activity that the click started, of the class expected. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Activity from, int viewId, Class<T> expected) {
        from.findViewById(viewId).performClick();
        return next(from, expected);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        idle();
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return (T) Robolectric.buildActivity(expected, started).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds; background threads go on meanwhile. */
    public static void waitFor(String what, BooleanSupplier cond) {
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
        StringBuilder paths = new StringBuilder();
        for (java.util.Map<String, String> m : BankStubServer.received("")) {
            paths.append(' ').append(m.get("path"));
        }
        fail("timed out waiting for " + what + "; dialog: " + latestMessage() + "; requests:" + paths);
    }

    /** The texts of the TextViews under v, in layout order (those of hidden groups too). */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** The message of the dialog showing last, or null. */
    public static String latestMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }
}
