package com.brilalix.mortgage.android.hk.propertynote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.MTEL.spinner.MTELSpinner;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import com.brilalix.mortgage.android.hk.share.MortgageRecordObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import bankstub.BankStubServer;

/** What the list / add / manage / map tests share: fresh state, saved notes, waiting, spinners, dialogs. */
final class PnAddSupport {

	private PnAddSupport() {
	}

	/** The static state a new process starts with (Robolectric keeps statics between tests). */
	static void fresh() {
		BankStubServer.start();
		BankStubServer.reset();
		CoreData.isNoNetworkDialogShow = false;
		CoreData.isTimeout = false;
		CoreData.ComeFromReceivedPush = false;
		CoreData.havePinningErrorInAddProperty = false;
		CoreData.havePinningErrorInMultiSelectProperty = false;
		list().clear();
		setStatic("isApplyFilter", false);
		setStatic("tncObjectList", null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
	}

	@SuppressWarnings("unchecked")
	static <T> T base(Object screen, String name) {
		try {
			Field f = _AbstractActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(screen);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void setStatic(String name, Object value) {
		try {
			Field f = _AbstractActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static ArrayList<MortgageRecordObject> list() {
		return base(null, "MortgageRecordObjectList");
	}

	static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (cond.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Waits until the screen's progress dialog is gone (its requests have come back). */
	static void idle(Activity screen) {
		waitFor("the screen's requests", () -> {
			ProgressDialog pd = base(screen, "pd");
			return pd == null || !pd.isShowing();
		});
	}

	/** A looked-up note saved in the table; fields beyond the name may be added by the caller. */
	static ContentValues note(String name, String district, long marketValue, long valDate) {
		ContentValues cv = new ContentValues();
		cv.put("isManualInput", 0);
		cv.put("strdistrictcode", district);
		cv.put("strunitcode", "B00011-012-A");
		cv.put("strPropertyNameE", name);
		cv.put("strPropertyNameC", name + " C");
		cv.put("strPropertyNameS", name + " S");
		cv.put("intPropertyPrice", 8800000L);
		cv.put("marketValue", marketValue);
		cv.put("saleAbleFloorArea", 452);
		cv.put("grossFloorArea", 590);
		cv.put("intValDate", valDate);
		cv.put("intEditDate", 1735689600000L);
		cv.put("strPropertPhotoPath", "[]");
		return cv;
	}

	static long save(ContentValues cv) {
		SQLiteDatabase db = new MortgageDatabaseHelper(RuntimeEnvironment.getApplication(), "MortgageRecord").getWritableDatabase();
		long id = db.insert("MortgageRecord", null, cv);
		db.close();
		return id;
	}

	/** Every saved note's column, in id order. */
	static ArrayList<String> column(String column) {
		SQLiteDatabase db = new MortgageDatabaseHelper(RuntimeEnvironment.getApplication(), "MortgageRecord").getReadableDatabase();
		Cursor c = db.rawQuery("select " + column + " from MortgageRecord order by id", null);
		ArrayList<String> out = new ArrayList<String>();
		while (c.moveToNext()) {
			out.add(c.getString(0));
		}
		c.close();
		db.close();
		return out;
	}

	/** The screen the last startActivity(ForResult) of from opened, built and resumed. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Hands callee's result back to caller, as the system does when callee finishes. */
	static void back(Activity caller, Activity callee) {
		ShadowActivity s = shadowOf(callee);
		shadowOf(caller).receiveResult(callee.getIntent(), s.getResultCode(), s.getResultIntent());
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

	/** The message of the dialog shown last, null when none is showing. */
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

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
