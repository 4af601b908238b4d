package com.brilalix.mortgage.android.hk.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.MTEL.spinner.MTELSpinner;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.MainActivity;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.share.CoreData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import bankstub.BankStubServer;

/** What the valuation and calculator tests share: fresh state, MainActivity, waiting, spinners, dialogs. */
public final class ValCalcSupport {

	private ValCalcSupport() {
	}

	/** The static state a new process starts with (Robolectric keeps statics between tests). */
	public static void fresh() {
		BankStubServer.start();
		BankStubServer.reset();
		CoreData.isNoNetworkDialogShow = false;
		CoreData.isTimeout = false;
		CoreData.is404 = false;
		CoreData.url_result = null;
		CoreData.mainpagetabinPosition = 0;
		staticField("tncObjectList", null);
		staticField("isApplyFilter", false);
		((ArrayList<?>) field(null, "MortgageRecordObjectList")).clear();
	}

	/** MainActivity after its start-up requests have had time to come back. */
	public static MainActivity home() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end && (field(null, "tncObjectList") == null || busy(main))) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return main;
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object screen, String name) {
		try {
			Field f = _AbstractActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(screen);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void staticField(String name, Object value) {
		try {
			Field f = _AbstractActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean busy(Activity screen) {
		ProgressDialog pd = field(screen, "pd");
		return pd != null && pd.isShowing();
	}

	public static void waitFor(String what, BooleanSupplier cond) {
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
	public static void idle(Activity screen) {
		waitFor("the screen's requests", () -> !busy(screen));
	}

	/** The screen the last startActivity(ForResult) of from opened, built and resumed. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Hands callee's result back to caller, as the system does when callee finishes. */
	public static void back(Activity caller, Activity callee) {
		ShadowActivity.IntentForResult sent = shadowOf(caller).getNextStartedActivityForResult();
		ShadowActivity s = shadowOf(callee);
		shadowOf(caller).receiveResult(sent == null ? new Intent() : sent.intent, s.getResultCode(), s.getResultIntent());
	}

	/** Opens a spinner's choice list and taps the entry with that text, as a user does. */
	public static void pick(MTELSpinner spinner, String text) {
		waitFor(text + " in the choices", () -> spinner.getContentList() != null && spinner.getContentList().contains(text));
		spinner.performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView lv = d.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
				shadowOf(lv).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail(text + " is not offered in " + spinner.getContentList());
	}

	/** The showing dialog that holds the view with that id (a dialog with its own layout). */
	public static AlertDialog dialogWith(int viewId) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(viewId) != null) {
				return (AlertDialog) d;
			}
		}
		fail("no dialog shows view " + viewId);
		return null;
	}

	/** The message of the last dialog still showing with a message (progress dialogs aside), null when none. */
	public static String message() {
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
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
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.isShowing() && !(d instanceof ProgressDialog)) {
				((AlertDialog) d).getButton(which).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no dialog to answer");
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
