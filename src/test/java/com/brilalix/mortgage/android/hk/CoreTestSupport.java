/*
 * Static helpers the Robolectric tests build on. fresh runs at the start of each test: it waits
 * out background threads left by the last test, clears BankStubServer's record and puts back the
 * static fields of CoreData, _AbstractActivity and the others. Main-thread work the app posts runs
 * when these helpers advance the main looper. waitFor repeatedly advances the looper clock and
 * sleeps, so real background threads can reach BankStubServer and post back. The other helpers
 * read what came out: request paths, database rows, dialogs, spinner choices and visible texts.
 */
package com.brilalix.mortgage.android.hk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.MTEL.spinner.MTELSpinner;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.brilalix.mortgage.android.hk.applynow.AipFormController;
import com.brilalix.mortgage.android.hk.database.MortgageDatabaseHelper;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.share.TncObjectList;
import com.brilalix.mortgage.android.hk.upload.image.ImageUploadHelper;
import com.brilalix.mortgage.android.hk.util.PinnedSSLSocketFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import bankstub.BankStubServer;

/**
 * What the tests share: a fresh process state for each test (the app keeps its state in static
 * fields, which Robolectric does not reset), the stand-in server, launching MainActivity and the
 * screens it starts, waiting for the background work to come back to the main thread, saved
 * records, dialogs and spinners. The members that are not public are CORE's own.
 */
public final class CoreTestSupport {

    /**
     * No instances; everything is static.
     */
    private CoreTestSupport() {
    }

    /**
     * Lets the last test's background requests end, then resets the static state a new process
     * would start with, and the stand-in server.
     */
    public static void fresh() {
        // settle runs before reset, so requests still finishing from the previous test are
        // recorded before the record is cleared, not during this test.
        BankStubServer.start();
        settle();
        BankStubServer.reset();
        CoreData.isFirstOpenApp = true;
        CoreData.callback_url = null;
        CoreData.ComeFromReceivedPush = false;
        CoreData.is404 = false;
        CoreData.isTimeout = false;
        CoreData.isNoNetworkDialogShow = false;
        CoreData.havePinningErrorInAddProperty = false;
        CoreData.havePinningErrorInMultiSelectProperty = false;
        CoreData.url_result = null;
        CoreData.urllist.clear();
        CoreData.mainpagetabinPosition = 0;
        CoreData.scrollbarPosition = 0;
        CoreData.isInitalCertList = false;
        CoreData.init_cert_list.clear();
        CoreData.certList.clear();
        CoreData.AIPImage = null;
        ReflectionHelpers.setStaticField(CoreData.class, "registrationId", "");
        ReflectionHelpers.setStaticField(CoreData.class, "fcmToken", "");
        ReflectionHelpers.setStaticField(LanguageManager.class, "configuration", null);
        _AbstractActivity.tncObjectList = null;
        _AbstractActivity.customSavedInstanceState = null;
        _AbstractActivity.currentSection = 1;
        _AbstractActivity.MortgageRecordObjectList.clear();
        _AbstractActivity.isApplyFilter = false;
        HitRateManager.hitRateMgrInstance = null;
        // Cleared so the next use builds the factory again instead of keeping the one an earlier
        // test created.
        PinnedSSLSocketFactory.instance = null;
        // State the form controller keeps between screens, cleared so one test's saved form or
        // result bitmap doesn't show up in the next.
        AipFormController.savedFormJson = null;
        AipFormController.resultBitmap = null;
        AipFormController.inResultPage = false;
        // the upload folders are kept in statics, set once from the (per-test) files dir
        ImageUploadHelper.BASE_DIR = "";
        // FileProvider keeps each authority's folders in a static cache, those of the test that used it
        // first; each test has its own temporary folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static String str(int id) {
        return app().getString(id);
    }

    /** The T&amp;C config the start-up chain loaded. */
    public static TncObjectList tnc() {
        return _AbstractActivity.tncObjectList;
    }

    public static MainActivity launch() {
        return launch(new Intent(app(), MainActivity.class));
    }

    public static MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; onCreate's
        // requests have been started on other threads but are not waited for.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** MainActivity after its start-up chain has ended. */
    public static MainActivity startMain() {
        MainActivity main = launch();
        finishStartUp(main);
        return main;
    }

    /** Waits until the start-up chain has reached its end: T&C loaded, hit rates and the device posted. */
    public static void finishStartUp(MainActivity main) {
        // All four must hold at once: the T&C object is set, the progress dialog is closed, and
        // BankStubServer has received both requests; main.pd is read directly, so it must exist
        // once launch returns.
        waitFor("the end of the start-up chain", () -> tnc() != null && !main.pd.isShowing()
                && !BankStubServer.received("/device.json").isEmpty() && !BankStubServer.received("/hitRate/summary").isEmpty());
    }

    /** The next screen a started (the notification-permission request of the start is passed over). */
    public static Intent nextStarted(Activity a) {
        // Each call removes one intent from the shadow's queue, so a second call returns the next
        // start; permission requests are started with that action and are skipped.
        Intent i = shadowOf(a).getNextStartedActivity();
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
            i = shadowOf(a).getNextStartedActivity();
        }
        return i;
    }

    /** The screen the last startActivity(ForResult) of from opened, built and resumed. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        // The looper runs first, so a startActivity posted by a click has happened; the intent
        // must name the expected class, and the new screen is built through resume with that same
        // intent.
        idle();
        Intent next = nextStarted(from);
        assertNotNull("no screen was started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Clicks the view and brings up the screen that the click started, of the class expected. */
    public static <T extends Activity> T open(Activity from, int viewId, Class<T> type) {
        from.findViewById(viewId).performClick();
        return follow(from, type);
    }

    /** Hands callee's result back to caller, as the system does when callee finishes. */
    public static void back(Activity caller, Activity callee) {
        // receiveResult matches the callee's own intent to the request that started it, then calls
        // the caller's onActivityResult with the code and data the callee set.
        ShadowActivity s = shadowOf(callee);
        shadowOf(caller).receiveResult(callee.getIntent(), s.getResultCode(), s.getResultIntent());
    }

    public static void idle() {
        // Runs only main-looper tasks that are already due; background threads are not waited for,
        // so requests need idle(screen) or waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean busy(Activity screen) {
        // The screen must be an _AbstractActivity; having no progress dialog at all counts as not
        // busy.
        ProgressDialog pd = ((_AbstractActivity) screen).pd;
        return pd != null && pd.isShowing();
    }

    /** Waits until the screen's progress dialog is gone (its requests have come back). */
    public static void idle(Activity screen) {
        waitFor("the screen's requests", () -> !busy(screen));
    }

    /** Runs the main looper (and its delayed tasks) until cond holds; background threads go on meanwhile. */
    public static void waitFor(String what, BooleanSupplier cond) {
        // The limit is 20 s of real time. Each round advances the looper clock by 100 ms, running
        // whatever falls due, then checks cond, then sleeps 25 ms so other threads can progress;
        // even a cond that is already true costs one 100 ms step.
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
        // The message carries the request paths so far and the last dialog message, which shows
        // where a flow stopped.
        fail("timed out waiting for " + what + "; server received " + paths() + "; dialog: " + latestMessage());
    }

    /** Waits until no thread runs the app's code (a request of the last test would land in the next). */
    public static void settle() {
        // A live thread other than the caller counts as busy while any frame of its stack is a
        // class in the app's package, whatever it is doing.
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
        // After those threads have ended, one more second of looper time runs whatever they
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The paths of the requests the server received, in order, without the "/api" prefix. */
    static List<String> paths() {
        List<String> out = new ArrayList<String>();
        for (Map<String, String> m : BankStubServer.received("")) {
            // Only a leading "/api" is removed: "/api/device.json" gives "/device.json", and other
            // paths stay as they are.
            out.add(m.get("path").replaceFirst("^/api", ""));
        }
        return out;
    }

    /** Saves a record as the app's own insert (bookmark) does: every column, text ones "" and others 0 when unset. */
    public static long save(ContentValues cv) {
        SQLiteDatabase db = new MortgageDatabaseHelper(app(), "MortgageRecord").getWritableDatabase();
        // In table_info rows, column 1 is the column's name and column 2 its declared type.
        Cursor c = db.rawQuery("PRAGMA table_info(MortgageRecord)", null);
        while (c.moveToNext()) {
            // Missing columns are added to the caller's own ContentValues, and id is left out so
            // SQLite assigns it; only a type declared exactly "TEXT" gets "", any other type gets
            // 0.
            if (!cv.containsKey(c.getString(1)) && !c.getString(1).equals("id")) {
                if (c.getString(2).equals("TEXT")) {
                    cv.put(c.getString(1), "");
                } else {
                    cv.put(c.getString(1), 0);
                }
            }
        }
        c.close();
        // insert returns the new row id, or -1 when the row couldn't be inserted.
        long id = db.insert("MortgageRecord", null, cv);
        db.close();
        return id;
    }

    /** A column of a saved record, null when the row is gone. */
    public static String column(long id, String column) {
        SQLiteDatabase db = new MortgageDatabaseHelper(app(), "MortgageRecord").getReadableDatabase();
        // The column name is pasted into the SQL, so it must be a real column; the id is bound.
        // getString also returns numbers as text, and gives null both for a NULL value and for a
        // missing row.
        Cursor c = db.rawQuery("select " + column + " from MortgageRecord where id = ?", new String[] {String.valueOf(id)});
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return v;
    }

    /** Saves a record the way the app's table holds it; the name is the same in each language. */
    static long saveRecord(String name, String unitCode, long price, long marketValue, String photoPath, long isValAlertOn) {
        ContentValues cv = new ContentValues();
        cv.put("strPropertyNameE", name);
        // The C and S name columns get " (C)" and " (S)" appended: "Tower" gives "Tower (C)" and
        // "Tower (S)".
        cv.put("strPropertyNameC", name + " (C)");
        cv.put("strPropertyNameS", name + " (S)");
        cv.put("strunitcode", unitCode);
        // isManualInput is 1 for an empty unit code and 0 otherwise, so unitCode must not be null.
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
        return save(cv);
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The page a WebView was given, by loadUrl or (after the app's own pinning check) by
     * loadDataWithBaseURL with the page's url as base; null before either.
     */
    public static String loadedPage(WebView web) {
        if (shadowOf(web).getLastLoadedUrl() != null) {
            // A URL given to loadUrl comes first; the base URL of loadDataWithBaseURL is used only
            // when there is none.
            return shadowOf(web).getLastLoadedUrl();
        }
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
    }

    /** The message of the last dialog still showing with a message (progress dialogs aside), null when none. */
    public static String latestMessage() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first; dismissed dialogs, progress dialogs and dialogs without a message are
        // passed over, so an older alert can be returned while a newer list dialog is showing.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && !(d instanceof ProgressDialog)) {
                TextView t = d.findViewById(android.R.id.message);
                if (t != null && t.getText().length() > 0) {
                    return t.getText().toString();
                }
            }
        }
        return null;
    }

    /** Taps a button of the last dialog still showing (DialogInterface.BUTTON_POSITIVE / _NEGATIVE). */
    public static void answer(int which) {
        // The looper is run before, so a dialog posted by the last step is showing, and again
        // after the click, so the button's handler and whatever it posts have run.
        idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            // The newest showing dialog that is not a progress dialog must be an AlertDialog, or
            // the cast fails.
            if (d.isShowing() && !(d instanceof ProgressDialog)) {
                ((AlertDialog) d).getButton(which).performClick();
                idle();
                return;
            }
        }
        fail("no dialog to answer");
    }

    /** Opens a spinner's choice list and taps the entry with that text, as a user does. */
    public static void pick(MTELSpinner spinner, String text) {
        // The choices are filled by requests on other threads, so they are awaited first, within
        // waitFor's limit; the dialog the click opens is then the latest one.
        waitFor(text + " in the choices", () -> spinner.getContentList() != null && spinner.getContentList().contains(text));
        spinner.performClick();
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Entries are compared by their String.valueOf text, and only the first match is
            // tapped.
            if (text.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                shadowOf(lv).performItemClick(i);
                idle();
                return;
            }
        }
        fail(text + " is not offered in " + spinner.getContentList());
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Every text a visible TextView under v shows, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that isn't VISIBLE stops the walk and hides its whole subtree, and the visibility
        // of v's own ancestors isn't checked; buttons are included because they are TextViews, and
        // empty texts are skipped.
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
        // The installed manager allows every other check, so only exit is stopped: checkExit
        // records the call and throws, which unwinds out of r to the catch below.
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
            // The previous manager is put back even when r throws something other than the stopped
            // exit, and that exception then propagates.
            System.setSecurityManager(before);
        }
        return exited[0];
    }
}
