/*
 * Shows one event from the shared CalendarManager event list and lets the user edit or delete it.
 * onCreate turns the "eventId" extra into a position in that list, stores it in eventIndex and
 * draws the details; the later handlers all read the list at that stored position. Deleting
 * removes the event from the calendar provider when isCalSync is set, asking for WRITE_CALENDAR
 * first if needed, or from the saved list otherwise, then returns result 5 and finishes. Editing
 * opens CalendarEventActivity with request code 5 and redraws when it returns. When the activity
 * is being recreated from saved state, it builds no views and starts MainActivity in a cleared new
 * task instead.
 */
package com.brilalix.mortgage.android.hk.calendar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.MainActivity;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.permission.AppPermission;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PermissionHelper;
import com.ncbhk.mortgage.android.hk.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class CalendarEventDetailActivity extends _AbstractActivity implements
		View.OnClickListener {

	private TextView categoryText;
	private TextView dateText;
	private TextView descText;
	private String eventDate;
	private TextView deleteButton;
	private TextView editButton;
	/**
	 * Both formatters use Locale.US so digits and separators do not change with the device locale;
	 * timeFormat is 24-hour.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd",
			Locale.US);
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm",
			Locale.US);
	/**
	 * Position of the shown event in CalendarManager's eventList, or -1 when the id was not found.
	 * Every handler reads the list at this position, so it is only valid while that list keeps the
	 * same order.
	 */
	private int eventIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored instance has no event to show, so the app restarts at MainActivity rather
		// than drawing an empty detail page.
		if (null != savedInstanceState) {
			Intent i = new Intent(this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} else {
			setContentView(R.layout.activity_calendar_event_detail);
			findView();
			setListener();

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// The id arrives as a string extra, and Long.parseLong throws on a missing or
				// non-numeric value. Without extras, eventIndex keeps the int default 0.
				eventIndex = findEventIndex(Long.parseLong(extras
						.getString("eventId")));
				Logger.logDebug("eventIndex", "" + eventIndex);
				eventDate = extras.getString("date");
			}

			// Skipped for -1 so the list is not read at an invalid index; the views then keep
			// their layout defaults.
			if (eventIndex >= 0) {
				refreshDetails();
			}

			HitRateManager.getInstance()
					.logHit(_self, HitRateType.calendar.calendar.name(),
							HitRateType.calendar.event_detail.name());
		}

	}

	private void findView() {
		categoryText = (TextView) findViewById(R.id.txtcateName);
		dateText = (TextView) findViewById(R.id.txtDate);
		descText = (TextView) findViewById(R.id.txtDesc);
		deleteButton = (TextView) findViewById(R.id.btn_del);
		editButton = (TextView) findViewById(R.id.btn_edit);

	}

	/**
	 * Linear scan by id that returns the first match, or -1 when the list is empty or no event has
	 * that id.
	 */
	private int findEventIndex(long id) {
		for (int i = 0; i < CalendarManager.getInstance().eventList.size(); i++) {
			if (CalendarManager.getInstance().eventList.get(i).id == id) {
				return i;
			}
		}
		return -1;
	}

	private void refreshDetails() {
		// Passing false keeps a title that matches no option, so a custom title is shown as typed.
		categoryText.setText(CalendarManager.getInstance().localizeOption(
				CalendarManager.getInstance().eventList.get(eventIndex).title,
				false));
		SimpleDateFormat sdf_day;
		// English shows a short weekday such as "Mon" in US locale. Any other language shows the
		// full Chinese weekday name.
		if ((LanguageManager.getLanguage(_self)).equals("en_US"))
			sdf_day = new SimpleDateFormat("EE", Locale.US);
		else
			sdf_day = new SimpleDateFormat("EEEE", Locale.CHINESE);
		CalendarEvent event = CalendarManager.getInstance().eventList
				.get(eventIndex);
		if (event.allDay) {
			// Days are compared through the yyyy/MM/dd strings, so an event from 09:00 to 23:00 on
			// one day counts as a single day whatever the hours.
			if (!dateFormat.format(event.endDate).equals(dateFormat.format(event.startDate))) {
				dateText.setText("(" + sdf_day.format(event.startDate.getTime())
						+ ") " + dateFormat.format(event.startDate) + " - ("
						+ sdf_day.format(event.endDate.getTime()) + ") "
						+ dateFormat.format(event.endDate));
			} else {
				dateText.setText("(" + sdf_day.format(event.endDate.getTime())
						+ ") " + dateFormat.format(event.endDate));
			}
		} else {
			if (!dateFormat.format(event.endDate).equals(dateFormat.format(event.startDate))) {
				dateText.setText("(" + sdf_day.format(event.startDate.getTime())
						+ ") " + dateFormat.format(event.startDate) + " "
						+ timeFormat.format(event.startDate) + " - ("
						+ sdf_day.format(event.endDate.getTime()) + ") "
						+ dateFormat.format(event.endDate) + " "
						+ timeFormat.format(event.endDate));
			} else {
				// A same-day timed event shows one date and two times, e.g. "(day) yyyy/MM/dd
				// 09:00 - 10:30".
				dateText.setText("(" + sdf_day.format(event.startDate.getTime())
						+ ") " + dateFormat.format(event.startDate) + " "
						+ timeFormat.format(event.startDate) + " - "
						+ timeFormat.format(event.endDate));
			}
		}
		Logger.logDebug("CalendarManager.getInstance().mCalendarEventList", ""
				+ CalendarManager.getInstance().eventList.size());
		Logger.logDebug("CalendarManager.getInstance().mCalendarEventList.get(eventIndex)",
				"" + CalendarManager.getInstance().eventList.get(eventIndex));
		Logger.logDebug("CalendarManager.getInstance().mCalendarEventList.get(eventIndex).description",
				"" + CalendarManager.getInstance().eventList.get(eventIndex).description);
		// An empty or null description is replaced by the calendar_no_remarks text, so the field
		// is never blank.
		if (CalendarManager.getInstance().eventList.get(eventIndex).description == null
				|| CalendarManager.getInstance().eventList.get(eventIndex) == null
				|| (CalendarManager.getInstance().eventList.get(eventIndex)).description
						.equals(""))
			descText.setText(this.getResources().getString(
					R.string.calendar_no_remarks));
		else
			descText.setText(CalendarManager.getInstance().eventList
					.get(eventIndex).description);
	}

	/**
	 * Re-reads whichever store the events live in and redraws at the same eventIndex. In sync mode
	 * without READ_CALENDAR the list is left as it was.
	 */
	private void reloadEvents() {
		if (isCalSync) {
			if (PermissionHelper.isGranted(this,
					AppPermission.READ_CALENDAR.getPermissionName())) {
				CalendarManager.getInstance().refreshEvents(this, null);
			}
		} else {

			CalendarManager.getInstance().loadEventList(this);
		}
		refreshDetails();
	}

	private void setListener() {
		deleteButton.setOnClickListener(this);
		editButton.setOnClickListener(this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 5 is the request code used for the edit screen, so after an edit the event is reloaded
		// from its store.
		if (requestCode == 5) {
			reloadEvents();
			Logger.logDebug("refreshEventList", "Cal refreshEventList");
		}
		if (PermissionHelper.isGranted(this,
				AppPermission.WRITE_CALENDAR.getPermissionName())) {
			// 4120 is the same value as the 0x1018 request code used when asking for
			// WRITE_CALENDAR during a delete, so this finishes that delete once the permission is
			// granted.
			if (requestCode == 4120) {
				CalendarManager.getInstance().deleteCalendarEvent(
						getApplicationContext(),
						CalendarManager.getInstance().eventList.get(eventIndex).id);
				setResult(5);
				finish();
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Nothing is handled without a valid event, because both actions read the list at
		// eventIndex.
		if (eventIndex < 0) {
			return;
		}
		switch (v.getId()) {
		case R.id.btn_del:
			HitRateManager
					.getInstance()
					.logHit(_self, HitRateType.calendar.calendar.name(),
							HitRateType.calendar.delete_event.name());
			Logger.logDebug("del id",
					""
							+ CalendarManager.getInstance().eventList
									.get(eventIndex).id);
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);

			alertDialogBuilder
					.setMessage(getString(R.string.edit_property_page_comfirm_delete_dialog_txt));
			alertDialogBuilder.setCancelable(true);
			alertDialogBuilder.setPositiveButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Sync mode deletes the provider row by event id. Local mode removes
							// the entry at eventIndex and rewrites the saved JSON. Both report
							// result 5 to the caller.
							if (isCalSync) {
								if (!PermissionHelper
										.isGranted(CalendarEventDetailActivity.this,
												AppPermission.WRITE_CALENDAR
														.getPermissionName())) {
									// The delete waits for the permission result, which comes back
									// under request code 0x1018 (4120) to onActivityResult or
									// onPermissionsGranted.
									PermissionHelper
											.requestPermissionWithCallback(CalendarEventDetailActivity.this,
													0x1018,
													AppPermission.WRITE_CALENDAR,
													CalendarEventDetailActivity.this,
													null);
								} else {
									CalendarManager
											.getInstance()
											.deleteCalendarEvent(
													getApplicationContext(),
													CalendarManager
															.getInstance().eventList
															.get(eventIndex).id);
									setResult(5);
									finish();
								}
							} else {
								CalendarManager.getInstance().removeEvent(
										getApplicationContext(), eventIndex);
								setResult(5);
								finish();
							}
						}
					});

			alertDialogBuilder.setNegativeButton(R.string.normal_no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(

						DialogInterface dialog, int id) {
							dialog.cancel();

						}
					});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			break;
		case R.id.btn_edit:
			HitRateManager
					.getInstance()
					.logHit(_self, HitRateType.calendar.calendar.name(),
							HitRateType.calendar.edit_event.name());
			Intent intent = new Intent();
			intent.setClass(this, CalendarEventActivity.class);
			// The edit screen receives the list position, not the event id, so it edits the same
			// eventList entry shown here.
			intent.putExtra("date", eventDate);
			intent.putExtra("eventIndex", eventIndex);
			startActivityForResult(intent, 5);
			break;

		}

	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		super.onPermissionsGranted(requestCode, perms);
		if (PermissionHelper.isGranted(this,
				AppPermission.WRITE_CALENDAR.getPermissionName())) {
			// Same delete path as in onActivityResult, for when the grant is delivered through the
			// permission callback.
			if (requestCode == 4120) {
				CalendarManager.getInstance().deleteCalendarEvent(
						getApplicationContext(),
						CalendarManager.getInstance().eventList.get(eventIndex).id);
				setResult(5);
				finish();
			}
		}
	};
}
