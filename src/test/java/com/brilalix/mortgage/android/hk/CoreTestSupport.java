package com.brilalix.mortgage.android.hk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.database.MortgageDatabaseHelper;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.util.PinnedSSLSocketFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import bankstub.BankStubServer;

/**
 * What CORE's tests share: a fresh process state for each test (the app keeps its state in static
 * fields, which Robolectric does not reset), the stand-in server, launching MainActivity, waiting
 * for the background work to come back to the main thread, saved records, dialogs.
 */
final class CoreTestSupport {

    private CoreTestSupport() {
    }

    /** Resets the static state a new process would start with, and the stand-in server. */
    static void freshProcess() throws Exception {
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
        CoreData.scrollbarPosition = 0;
        CoreData.isInitalCertList = false;
        CoreData.init_cert_list.clear();
        CoreData.certList.clear();
        setStatic(CoreData.class, "registrationId", "");
        setStatic(CoreData.class, "fcmToken", "");
        setStatic(LanguageManager.class, "configuration", null);
        _AbstractActivity.tncObjectList = null;
        _AbstractActivity.MortgageRecordObjectList.clear();
        _AbstractActivity.isApplyFilter = false;
        HitRateManager.hitRateMgrInstance = null;
        PinnedSSLSocketFactory.instance = null;
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static MainActivity launch() {
        return launch(new Intent(app(), MainActivity.class));
    }

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the main looper (and its delayed tasks) until cond holds; background threads go on meanwhile. */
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
        fail("timed out waiting for " + what + "; server received " + paths() + "; dialog: " + latestMessage());
    }

    /**
     * Lets the app's background requests of a test come back before the next test resets the
     * state they would land in (the main looper outlives a test).
     */
    static void settle() {
        waitFor("the app's background threads", () -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t != Thread.currentThread() && t.isAlive()) {
                    for (StackTraceElement e : t.getStackTrace()) {
                        if (e.getClassName().startsWith("com.brilalix.")) {
                            return false;
                        }
                    }
                }
            }
            return true;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits until the start-up chain has reached its end: T&C loaded, hit rates and the device posted. */
    static void finishStartUp(MainActivity main) {
        waitFor("the end of the start-up chain", () -> _AbstractActivity.tncObjectList != null && !main.pd.isShowing()
                && !BankStubServer.received("/device.json").isEmpty() && !BankStubServer.received("/hitRate/summary").isEmpty());
    }

    /** The paths of the requests the server received, in order, without the "/api" prefix. */
    static List<String> paths() {
        List<String> out = new ArrayList<String>();
        for (java.util.Map<String, String> m : BankStubServer.received("")) {
            out.add(m.get("path").replaceFirst("^/api", ""));
        }
        return out;
    }

    /** Saves a record the way the app's table holds it; the name is the same in each language. */
    static long saveRecord(String name, String unitCode, long price, long marketValue, String photoPath, long isValAlertOn) {
        ContentValues cv = new ContentValues();
        cv.put("strPropertyNameE", name);
        cv.put("strPropertyNameC", name + " (C)");
        cv.put("strPropertyNameS", name + " (S)");
        cv.put("strunitcode", unitCode);
        cv.put("isManualInput", unitCode.isEmpty() ? 1 : 0);
        cv.put("intPropertyPrice", price);
        cv.put("marketValue", marketValue);
        cv.put("saleAbleFloorArea", 452);
        cv.put("grossFloorArea", 590);
        cv.put("intEditDate", 1735689600000L);
        cv.put("strPropertPhotoPath", photoPath);
        cv.put("isValAlertOn", isValAlertOn);
        cv.put("intValHighPrice", 2147483647L);
        cv.put("intValLowPrice", 1L);
        cv.put("UnitPushId", "");
        SQLiteDatabase db = new MortgageDatabaseHelper(app(), "MortgageRecord").getWritableDatabase();
        long id = db.insert("MortgageRecord", null, cv);
        db.close();
        return id;
    }

    static String column(long id, String column) {
        SQLiteDatabase db = new MortgageDatabaseHelper(app(), "MortgageRecord").getReadableDatabase();
        android.database.Cursor c = db.rawQuery("select " + column + " from MortgageRecord where id = ?", new String[] {String.valueOf(id)});
        c.moveToFirst();
        String v = c.getString(0);
        c.close();
        db.close();
        return v;
    }

    /** The next screen a started (the notification-permission request of the start is passed over). */
    static Intent nextStarted(android.app.Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
            i = shadowOf(a).getNextStartedActivity();
        }
        return i;
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the dialog shown last (an AlertDialog's android.R.id.message). */
    static String latestMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    static String str(int id) {
        return app().getString(id);
    }

    /** Every text a visible TextView under v shows, in layout order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Runs r and reports whether it called System.exit (which is stopped, not carried out). */
    @SuppressWarnings("removal")
    static boolean exits(Runnable r) {
        SecurityManager before = System.getSecurityManager();
        final boolean[] exited = {false};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            r.run();
        } catch (SecurityException e) {
            // the exit was stopped here
        } finally {
            System.setSecurityManager(before);
        }
        return exited[0];
    }
}
