/*
 * These tests drive the calendar screens as a user would: the grid and list, the add/edit form and
 * the detail screen. Robolectric does not run a started activity by itself. So follow() pops the
 * intent a screen started for a result, checks its target and request code, and builds the next
 * activity from it; back() later hands that activity's result code to its caller. setUp clears the
 * CalendarManager singleton, registers CalendarProviderStandIn under the CalendarContract
 * authority and grants calendar permissions. The "CalSyncisOn" flag in user_setting then decides
 * whether events go to the provider or to the JSON list in calendar_event.
 */
package com.brilalix.mortgage.android.hk.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.MTEL.spinner.DateTimePicker;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.MainActivity;
import com.ncbhk.mortgage.android.hk.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import bankstub.BankStubServer;
import host.calendar.CalendarProviderStandIn;

/**
 * The calendar jobs through their screens: the month grid and list (CalendarActivity), adding and
 * editing (CalendarEventActivity), the detail (CalendarEventDetailActivity); with sync on through
 * the calendar provider stand-in, with sync off through the JSON list in SharedPreferences.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarScreensTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Cleared so a manager left by an earlier test, tied to that test's application, is not
		// reused.
		CalendarManager.ins = null;
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		// Without both grants, reading and writing Events would be refused.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
	}

	private void setSync(boolean on) {
		// commit() writes synchronously, so the flag is in place before the activity that reads it
		// is built.
		app.getSharedPreferences("user_setting", Context.MODE_PRIVATE).edit().putBoolean("CalSyncisOn", on).commit();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private CalendarActivity openCalendar() {
		return openCalendar(new Intent(app, CalendarActivity.class));
	}

	/** The way a user comes: the app starts, then the home screen's calendar icon. */
	private CalendarActivity openCalendarFromHome() throws InterruptedException {
		BankStubServer.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits up to 500 rounds of 20 ms, about 10 seconds, until the home screen has stored
		// tnc_json. If it never arrives, the loop simply ends, without failing.
		for (int i = 0; i < 500 && main.getSharedPreferences("tnc_json", Context.MODE_PRIVATE).getString("tnc_json", "").isEmpty(); i++) {
			idle();
			Thread.sleep(20);
		}
		idle();
		main.findViewById(R.id.btnIcon7).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(CalendarActivity.class.getName(), next.getComponent().getClassName());
		// Drains any other intents the home screen started, so none of them is left queued.
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		return openCalendar(next);
	}

	private CalendarActivity openCalendar(Intent intent) {
		CalendarActivity cal = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
		// The first header shows the month grid.
		cal.findViewById(R.id.rl_header1).performClick();
		idle();
		// the grid draws once, as on a device, before it takes taps and month changes
		View grid = cal.findViewById(R.id.ui_calendar);
		grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
		return cal;
	}

	private static <T extends Activity> T follow(Activity from, Class<T> type, int requestCode, IntentForResult[] out) {
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		// Request codes differ by caller: 1 from the add button and a day row, 5 from the list and
		// from the detail screen's edit.
		assertEquals(requestCode, started.requestCode);
		out[0] = started;
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	private static void back(Activity caller, IntentForResult started, Activity callee) {
		// The callee must already have called finish(). Its result code reaches the caller with no
		// data intent.
		assertTrue(callee.isFinishing());
		shadowOf(caller).receiveResult(started.intent, shadowOf(callee).getResultCode(), null);
		idle();
	}

	private static void chooseType(Activity form, int index) {
		form.findViewById(R.id.spType).performClick();
		// Item indexes map to types as the tests show them: 0 Property Viewing, 1 Provisional
		// Agreement, 2 Formal Agreement, and 11 the type that asks for its own remark.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	private static String lastAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Adds an event through the add screen and returns to the calendar. */
	private void addEvent(CalendarActivity cal, int type, String remark) {
		IntentForResult[] started = new IntentForResult[1];
		cal.findViewById(R.id.txt_add_event).performClick();
		CalendarEventActivity form = follow(cal, CalendarEventActivity.class, 1, started);
		chooseType(form, type);
		((EditText) form.findViewById(R.id.edtRemark)).setText(remark);
		form.findViewById(R.id.btnSubmit).performClick();
		back(cal, started[0], form);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dayRows(Activity cal) {
		LinearLayout rows = cal.findViewById(R.id.ll_eventlist);
		StringBuilder sb = new StringBuilder();
		// Each event row is a group whose second child is a LinearLayout; its second TextView
		// holds the title. Titles are joined with ';', so no events gives "".
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (row instanceof android.view.ViewGroup) {
				LinearLayout texts = (LinearLayout) ((android.view.ViewGroup) row).getChildAt(1);
				sb.append(((TextView) texts.getChildAt(1)).getText()).append(';');
			}
		}
		return sb.toString();
	}

	private static void tapDay(View grid, int dayOfMonth) {
		tapDay(grid, Calendar.getInstance(), dayOfMonth);
	}

	/** Taps a day of the month the grid shows, which holds the date month. */
	private static void tapDay(View grid, Calendar month, int dayOfMonth) {
		Calendar c = (Calendar) month.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);
		// Cells run from Sunday, since DAY_OF_WEEK 1 is Sunday. For a month whose first day is a
		// Wednesday (4), day 10 falls at index 3 + 9 = 12, which is row 1, column 5.
		int index = c.get(Calendar.DAY_OF_WEEK) - 1 + dayOfMonth - 1;
		// The grid is split into seven equal rows, and the first is the weekday header, so y skips
		// one row height. With a width of 700, cw is 100 and column 5 is tapped at x = 550, the
		// cell's centre.
		float cw = grid.getWidth() / 7f, ch = grid.getHeight() / 7f;
		float x = (index % 7 + 0.5f) * cw, y = ch + (index / 7 + 0.5f) * ch;
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A DOWN and an UP at the same point, 10 ms apart, make a tap.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	@Test
	public void addWithSyncOnWritesTheAppCalendarAndListsTheEventOnItsDay() throws Exception {
		// Sync is left at its default here, and the event goes to the provider.
		CalendarActivity cal = openCalendarFromHome();
		addEvent(cal, 0, "Bring ID");

		Cursor c = app.getContentResolver().query(Events.CONTENT_URI,
				new String[] { Events.TITLE, Events.DESCRIPTION, Events.ACCOUNT_NAME }, null, null, null);
		// The one provider row takes its title from the chosen type, its description from the
		// remark, and its account name from calendar_title.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Property Viewing", c.getString(0));
		assertEquals("Bring ID", c.getString(1));
		assertEquals(app.getString(R.string.calendar_title), c.getString(2));
		c.close();

		assertEquals("Property Viewing;", dayRows(cal));
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		View grid = cal.findViewById(R.id.ui_calendar);
		// Any day other than today shows no rows. Day 2 is used when today is the 1st.
		tapDay(grid, today == 1 ? 2 : 1);
		assertEquals("", dayRows(cal));
		tapDay(grid, today);
		assertEquals("Property Viewing;", dayRows(cal));

		// The second header switches to the list of all events.
		cal.findViewById(R.id.rl_header2).performClick();
		ListView list = cal.findViewById(R.id.lv_eventlist);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void withSyncOffEventsGetDistinctIdsAndDetailEditDeleteActOnTheChosenOne() throws Exception {
		setSync(false);
		CalendarActivity cal = openCalendar();
		addEvent(cal, 0, "first");
		addEvent(cal, 1, "");
		JSONArray saved = new JSONArray(app.getSharedPreferences("calendar_event", Context.MODE_PRIVATE)
				.getString("strCalendarEvenList", ""));
		assertEquals(2, saved.length());
		// Two events saved one after the other must still get different ids, or the detail screen
		// could edit or delete the wrong one.
		assertNotEquals(saved.getJSONObject(0).getLong("id"), saved.getJSONObject(1).getLong("id"));

		cal.findViewById(R.id.rl_header2).performClick();
		ListView list = cal.findViewById(R.id.lv_eventlist);
		// Row 1 is the second event added, type 1, with an empty remark.
		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.ll_detail).performClick();
		IntentForResult[] toDetail = new IntentForResult[1];
		CalendarEventDetailActivity detail = follow(cal, CalendarEventDetailActivity.class, 5, toDetail);
		assertEquals("Provisional Agreement", text(detail, R.id.txtcateName));
		// An empty remark is shown as calendar_no_remarks.
		assertEquals(app.getString(R.string.calendar_no_remarks), text(detail, R.id.txtDesc));

		detail.findViewById(R.id.btn_edit).performClick();
		IntentForResult[] toEdit = new IntentForResult[1];
		CalendarEventActivity form = follow(detail, CalendarEventActivity.class, 5, toEdit);
		assertEquals("Provisional Agreement", text(form, R.id.spType));
		((EditText) form.findViewById(R.id.edtRemark)).setText("sign at noon");
		form.findViewById(R.id.btnSubmit).performClick();
		back(detail, toEdit[0], form);
		// On returning from the edit, the detail screen shows the new remark without being
		// reopened.
		assertEquals("sign at noon", text(detail, R.id.txtDesc));

		detail.findViewById(R.id.btn_del).performClick();
		// Delete asks first; the positive button confirms it.
		confirm();
		back(cal, toDetail[0], detail);
		saved = new JSONArray(app.getSharedPreferences("calendar_event", Context.MODE_PRIVATE)
				.getString("strCalendarEvenList", ""));
		assertEquals(1, saved.length());
		assertEquals("Property Viewing", saved.getJSONObject(0).getString("title"));
		// The list adapter drops the deleted event as soon as the calendar receives the result.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void detailWithSyncOnEditsAndDeletesTheProviderRow() {
		CalendarActivity cal = openCalendar();
		addEvent(cal, 2, "at the lawyer");
		LinearLayout rows = cal.findViewById(R.id.ll_eventlist);
		rows.getChildAt(0).performClick();
		IntentForResult[] toDetail = new IntentForResult[1];
		CalendarEventDetailActivity detail = follow(cal, CalendarEventDetailActivity.class, 1, toDetail);
		assertEquals("Formal Agreement", text(detail, R.id.txtcateName));
		assertEquals("at the lawyer", text(detail, R.id.txtDesc));
		String day = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(Calendar.getInstance().getTime());
		// The detail date includes today in yyyy/MM/dd form.
		assertTrue(text(detail, R.id.txtDate).contains(day));

		detail.findViewById(R.id.btn_edit).performClick();
		IntentForResult[] toEdit = new IntentForResult[1];
		CalendarEventActivity form = follow(detail, CalendarEventActivity.class, 5, toEdit);
		((EditText) form.findViewById(R.id.edtRemark)).setText("moved online");
		form.findViewById(R.id.btnSubmit).performClick();
		back(detail, toEdit[0], form);
		assertEquals("moved online", text(detail, R.id.txtDesc));

		detail.findViewById(R.id.btn_del).performClick();
		confirm();
		back(cal, toDetail[0], detail);
		Cursor c = app.getContentResolver().query(Events.CONTENT_URI, null, null, null, null);
		// Deleting with sync on removes the provider row itself, and the day list is left empty.
		assertEquals(0, c.getCount());
		c.close();
		assertEquals("", dayRows(cal));
	}

	@Test
	public void theFormRefusesAMissingTypeAnOthersWithoutRemarkAndAnEndBeforeTheStart() throws Exception {
		setSync(false);
		CalendarActivity cal = openCalendar();
		cal.findViewById(R.id.txt_add_event).performClick();
		IntentForResult[] started = new IntentForResult[1];
		CalendarEventActivity form = follow(cal, CalendarEventActivity.class, 1, started);

		form.findViewById(R.id.btnSubmit).performClick();
		// Checks run in order: a missing type is refused before anything else.
		assertEquals(app.getString(R.string.calendar_select_type_msg), lastAlert());

		chooseType(form, 11);
		// Type 11 reveals a separate remark field, and a submit without it is refused.
		assertEquals(View.VISIBLE, form.findViewById(R.id.edtOptionRemark).getVisibility());
		form.findViewById(R.id.btnSubmit).performClick();
		assertEquals(app.getString(R.string.calendar_option_remark), lastAlert());
		((EditText) form.findViewById(R.id.edtOptionRemark)).setText("Notary");

		// This is yesterday, and it is set as the end date so the end falls before the start.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, -1);
		form.findViewById(R.id.spEndDay).performClick();
		DateTimePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.DateTimePicker);
		picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		form.findViewById(R.id.btnSubmit).performClick();
		assertEquals(app.getString(R.string.calendar_select_enddate_error_msg), lastAlert());
		// A refused submit keeps the form open.
		assertTrue(!form.isFinishing());

		// Yesterday plus two days is tomorrow, which passes.
		start.add(Calendar.DAY_OF_MONTH, 2);
		form.findViewById(R.id.spEndDay).performClick();
		picker = ShadowDialog.getLatestDialog().findViewById(R.id.DateTimePicker);
		picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		form.findViewById(R.id.btnSubmit).performClick();
		back(cal, started[0], form);
		JSONArray saved = new JSONArray(app.getSharedPreferences("calendar_event", Context.MODE_PRIVATE)
				.getString("strCalendarEvenList", ""));
		// For type 11, the saved title is the text of the option remark.
		assertEquals("Notary", saved.getJSONObject(0).getString("title"));
	}

	@Test
	public void theMonthButtonsCrossTheYearEnd() {
		CalendarActivity cal = openCalendar();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// At most 12 clicks reach December from any starting month.
		for (int i = 0; i < 12 && !text(cal, R.id.currentDate).endsWith("/12"); i++) {
			cal.findViewById(R.id.btn_right).performClick();
		}
		assertEquals(year + "/12", text(cal, R.id.currentDate));
		cal.findViewById(R.id.btn_right).performClick();
		assertEquals((year + 1) + "/01", text(cal, R.id.currentDate));
		cal.findViewById(R.id.btn_left).performClick();
		assertEquals(year + "/12", text(cal, R.id.currentDate));
		cal.findViewById(R.id.btn_left).performClick();
		assertEquals(year + "/11", text(cal, R.id.currentDate));
		// Ten steps back from November reach January of the same year.
		for (int i = 0; i < 10; i++) {
			cal.findViewById(R.id.btn_left).performClick();
		}
		assertEquals(year + "/01", text(cal, R.id.currentDate));
		cal.findViewById(R.id.btn_left).performClick();
		assertEquals((year - 1) + "/12", text(cal, R.id.currentDate));
	}

	@Test
	public void theNextMonthKeepsTheChosenDayInsideThatMonth() {
		CalendarActivity cal = openCalendar();
		Calendar january = Calendar.getInstance();
		// Next year's January 1st is the target the grid is stepped to.
		january.set(january.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1);
		while (!text(cal, R.id.currentDate).equals(january.get(Calendar.YEAR) + "/01")) {
			cal.findViewById(R.id.btn_right).performClick();
		}
		View grid = cal.findViewById(R.id.ui_calendar);
		// The grid is drawn again after the month changes, so the tap below lands on that month's
		// cells.
		grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
		// Tapping the 31st and then moving forward must clamp the day to February's last day (28
		// or 29), not spill into March.
		tapDay(grid, january, 31);
		cal.findViewById(R.id.btn_right).performClick();
		Calendar chosen = Calendar.getInstance();
		// currentDate is a private field of CalendarActivity, read through reflection.
		chosen.setTime(ReflectionHelpers.getField(cal, "currentDate"));
		// The same year's February supplies the expected maximum day, including a leap year's 29.
		january.set(Calendar.MONTH, Calendar.FEBRUARY);
		assertEquals(Calendar.FEBRUARY, chosen.get(Calendar.MONTH));
		assertEquals(january.getActualMaximum(Calendar.DATE), chosen.get(Calendar.DATE));
	}
}
