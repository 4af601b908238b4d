package com.brilalix.mortgage.android.hk.propertynote;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.MTEL.spinner.MTELSpinner;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.database.MortgageDatabaseHelper;
import com.brilalix.mortgage.android.hk.share.CoreData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import bankstub.BankStubServer;

/** What the edit / detail / last-ten tests share: fresh state, saved notes, waiting, spinners, dialogs. */
final class PnEditSupport {

	private PnEditSupport() {
	}

	/** The static state a new process starts with (Robolectric keeps statics between tests). */
	static void fresh() {
		BankStubServer.start();
		BankStubServer.reset();
		CoreData.isNoNetworkDialogShow = false;
		CoreData.isTimeout = false;
		CoreData.ComeFromReceivedPush = false;
		CoreData.mainpagetabinPosition = 0;
		list().clear();
		setStatic("isApplyFilter", false);
		setStatic("tncObjectList", null);
	}

	static void setStatic(String name, Object value) {
		try {
			java.lang.reflect.Field f = _AbstractActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A protected field of _AbstractActivity, of a screen (or a static with null). */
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

	static java.util.ArrayList<com.brilalix.mortgage.android.hk.share.MortgageRecordObject> list() {
		return base(null, "MortgageRecordObjectList");
	}

	static boolean busy(Activity screen) {
		android.app.ProgressDialog pd = base(screen, "pd");
		return pd != null && pd.isShowing();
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

	static void idle(Activity screen) {
		waitFor("the screen's requests", () -> !busy(screen));
	}

	/** A note looked up on the stand-in's data: Harbourfront Court Phase 1, Tower 1, floor 12, flat A. */
	static ContentValues towerOneFlat() {
		ContentValues cv = new ContentValues();
		cv.put("strareacode", "HK");
		cv.put("intareacode", 0);
		cv.put("strareaE", "Hong Kong Island");
		cv.put("strdistrictcode", "HK01");
		cv.put("intdistrictcode", 0);
		cv.put("strdistrictE", "Central and Western");
		cv.put("strestatecode", "E0001");
		cv.put("intestatecode", 0);
		cv.put("strestateE", "Harbourfront Court Phase 1");
		cv.put("strphasecode", "P01");
		cv.put("strstreetcode", "S001");
		cv.put("strblockcode", "B00011");
		cv.put("strblockE", "Tower 1");
		cv.put("fltwgs84latitude", 22.2861);
		cv.put("fltwgs84longitude", 114.1502);
		cv.put("strunitcode", "B00011-012-A");
		cv.put("strfloor", "012");
		cv.put("intfloor", 4);
		cv.put("strunit", "A");
		cv.put("intunitcode", 0);
		cv.put("isManualInput", 0);
		cv.put("strPropertyNameE", "Flat A, 12/F, Block Tower 1, Harbourfront Court Phase 1, Central and Western, Hong Kong Island");
		cv.put("strPropertyNameC", "Tower 1 (C)");
		cv.put("strPropertyNameS", "Tower 1 (S)");
		cv.put("intPropertyPrice", 8800000L);
		cv.put("marketValue", 9600000L);
		cv.put("ref", "VAL2025010100001");
		cv.put("saleAbleFloorArea", 452);
		cv.put("grossFloorArea", 590);
		cv.put("years", 27);
		cv.put("intValDate", 1735689600000L);
		cv.put("intEditDate", 1735689600000L);
		cv.put("isValAlertOn", 0);
		cv.put("strPropertRemark", "sea view");
		cv.put("strAgentName", "Mr Chan");
		cv.put("strAgentPhone", "2345 6789");
		return cv;
	}

	/** A note typed by hand (no lookup). */
	static ContentValues manualNote(String name) {
		ContentValues cv = new ContentValues();
		cv.put("isManualInput", 1);
		cv.put("strPropertyNameE", name);
		cv.put("strPropertyNameC", name);
		cv.put("strPropertyNameS", name);
		cv.put("intPropertyPrice", 5000000L);
		return cv;
	}

	static long save(ContentValues cv) {
		SQLiteDatabase db = new MortgageDatabaseHelper(RuntimeEnvironment.getApplication(), "MortgageRecord").getWritableDatabase();
		// the app's own insert (bookmark) writes every column, text ones as "" when unset
		Cursor c = db.rawQuery("PRAGMA table_info(MortgageRecord)", null);
		while (c.moveToNext()) {
			if (!cv.containsKey(c.getString(1)) && !c.getString(1).equals("id")) {
				if (c.getString(2).equals("TEXT")) {
					cv.put(c.getString(1), "");
				} else {
					cv.put(c.getString(1), 0);
				}
			}
		}
		c.close();
		long id = db.insert("MortgageRecord", null, cv);
		db.close();
		return id;
	}

	/** A column of a saved note, null when the row is gone. */
	static String column(long id, String column) {
		SQLiteDatabase db = new MortgageDatabaseHelper(RuntimeEnvironment.getApplication(), "MortgageRecord").getReadableDatabase();
		Cursor c = db.rawQuery("select " + column + " from MortgageRecord where id = ?", new String[] {String.valueOf(id)});
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return v;
	}

	/** The screen the last startActivity(ForResult) of from opened, built and resumed. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", next);
		org.junit.Assert.assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Hands callee's result back to caller, as the system does when callee finishes. */
	static void back(Activity caller, Activity callee) {
		ShadowActivity.IntentForResult sent = shadowOf(caller).getNextStartedActivityForResult();
		ShadowActivity s = shadowOf(callee);
		shadowOf(caller).receiveResult(sent == null ? new Intent() : sent.intent, s.getResultCode(), s.getResultIntent());
	}

	/** Opens a spinner's choice list and taps the entry with that text, as a user does. */
	static void pick(MTELSpinner spinner, String text) {
		spinner.performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView lv = d.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
				shadowOf(lv).performItemClick(i);
				return;
			}
		}
		fail(text + " is not offered in " + spinner.getContentList());
	}

	/** Taps a button of the last dialog (DialogInterface.BUTTON_POSITIVE / _NEGATIVE). */
	static void answer(int which) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return null;
		}
		TextView t = d.findViewById(android.R.id.message);
		return t == null ? null : t.getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
