/*
 * Keeps the app's calendar events in one process-wide eventList and stores them in one of two
 * places. One is a JSON string in the "calendar_event" SharedPreferences. The other is rows in the
 * Android calendar provider under a local calendar account named ACCOUNT_NAME. The local-mode
 * methods change eventList and rewrite the JSON, while the provider methods run queries, inserts,
 * updates and deletes on provider rows, and refreshEvents rebuilds eventList from those rows.
 * syncEventsToCalendar moves events from the local store into the provider and then clears the
 * JSON. Titles are shown in the current language by matching them against three parallel option
 * arrays, which loadOptionArrays must fill before localizeOption is called.
 */
package com.brilalix.mortgage.android.hk.calendar;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.ncbhk.mortgage.android.hk.R;
import common.data.json.mapper.JsonMapper;

import java.lang.Character.UnicodeBlock;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarManager extends _AbstractActivity {

	/**
	 * Single shared instance, created the first time getInstance is called. Callers reach
	 * eventList through it.
	 */
	public static CalendarManager ins;
	public ArrayList<CalendarEvent> eventList = new ArrayList<CalendarEvent>();
	/**
	 * Provider row id of the app's local calendar. -1 means not yet known; createLocalCalendar and
	 * queryCalendarId set it.
	 */
	protected int calendarId = -1;
	/**
	 * The three option arrays are parallel: the same index holds the same option in Traditional
	 * Chinese, Simplified Chinese and English.
	 */
	public static String[] tcOptions;
	public static String[] cnOptions;
	public static String[] engOptions;

	public static CalendarManager getInstance() {
		if (ins == null) {
			ins = new CalendarManager();

		}
		return ins;
	}

	private Uri calendarsUri() {
		// Inserting a calendar row needs the sync-adapter caller flag together with the account
		// name and type, so the row is created under the local account.
		return Calendars.CONTENT_URI
				.buildUpon()
				.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER,
						"true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, "LOCAL").build();
	}

	public void saveEventList(Context context, CalendarEvent event) {
		ArrayList<CalendarEvent> temp;
		// temp is the live eventList, not a copy, so a non-null event is appended to the shared
		// list before the whole list is written. Passing null only saves the current list.
		temp = CalendarManager.getInstance().eventList;
		Logger.logDebug("CalendarActivity.mCalendarEventList", ""
				+ CalendarManager.getInstance().eventList.size());
		if (event != null)
			temp.add(event);
		SharedPreferences preferences = context.getSharedPreferences(
				"calendar_event", Activity.MODE_PRIVATE);
		Editor editor = preferences.edit();
		String strCalendarEventList;
		strCalendarEventList = JsonMapper.toJson(temp);
		// An empty serialization is not written, so the stored value stays as it was. The key
		// "strCalendarEvenList" must match readSavedEvents and clearSavedEvents exactly.
		if (!strCalendarEventList.equals(""))
			editor.putString("strCalendarEvenList",
					strCalendarEventList).commit();
	}

	public long insertEvent(Activity context, CalendarEvent event) {
		ContentValues values = new ContentValues();
		// Uses the cached calendarId, so createLocalCalendar or queryCalendarId must have set it
		// before this call.
		values.put(Events.CALENDAR_ID, calendarId);
		values.put(Events.TITLE, event.title);
		values.put(Events.DESCRIPTION, event.description);

		Calendar ca = Calendar.getInstance();
		Calendar ca2 = Calendar.getInstance();
		ca.setTime(event.startDate);
		ca2.setTime(event.endDate);
		values.put(Events.DTSTART, ca.getTimeInMillis());
		values.put(Events.DTEND, ca2.getTimeInMillis());
		values.put(Events.ALL_DAY, event.allDay);

		values.put(Events.HAS_ALARM, 0);

		values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		Uri uri = context
				.getContentResolver()
				.insert(Uri.parse("content://com.android.calendar/events"),
						values);
		// The provider returns the new row's URI, and its last path segment is the new event id
		// that is returned.
		long eventID = Long.parseLong(uri.getLastPathSegment());
		Logger.logVerbose("eventID", "" + eventID);
		return eventID;

	}

	public void syncEventsToCalendar(Context context, int mcalendarId,
			ArrayList<CalendarEvent> events) {
		Uri uri;
		Calendar ca = Calendar.getInstance();
		Calendar ca2 = Calendar.getInstance();
		int count = 0;
		// Without the app's calendar the inserts would carry calendar id -1, so it is created first.
		if (mcalendarId < 0)
			mcalendarId = createLocalCalendar(context);
		// The Calendar objects are reused, and each event is converted to epoch milliseconds in
		// the device's default time zone.
		for (int i = 0; i < events.size(); i++) {
			ContentValues values = new ContentValues();
			values.put(Events.CALENDAR_ID, mcalendarId);
			values.put(Events.TITLE, events.get(i).title);
			values.put(Events.DESCRIPTION, events.get(i).description);

			ca.setTime(events.get(i).startDate);
			ca2.setTime(events.get(i).endDate);
			values.put(Events.DTSTART, ca.getTimeInMillis());
			values.put(Events.DTEND, ca2.getTimeInMillis());
			values.put(Events.ALL_DAY, events.get(i).allDay);

			values.put(Events.HAS_ALARM, 0);

			values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
			uri = context
					.getContentResolver()
					.insert(Uri.parse("content://com.android.calendar/events"),
							values);
			long eventID = Long.parseLong(uri.getLastPathSegment());
			count++;
			Logger.logVerbose("eventID", "" + eventID);
		}
		// The saved JSON is cleared only once every event has been inserted, so the events do not
		// stay in both stores.
		if (((count) == events.size())) {
			clearSavedEvents(context);
		}
	}

	public int createLocalCalendar(Context context) {
		ContentValues values = new ContentValues();
		values.put(Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
		values.put(Calendars.ACCOUNT_TYPE, "LOCAL");
		values.put(Calendars.NAME, ACCOUNT_NAME);
		values.put(Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT_NAME);
		values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
		values.put(Calendars.OWNER_ACCOUNT, true);
		values.put(Calendars.VISIBLE, 1);
		values.put(Calendars.SYNC_EVENTS, 1);
		Uri calendarsUri = calendarsUri();

		Uri calUri = context.getContentResolver().insert(calendarsUri, values);
		// The new calendar's id is cached in calendarId and also returned. The cast to int keeps
		// only the low 32 bits of the row id.
		calendarId = (int) Long.parseLong(calUri.getLastPathSegment());
		return calendarId;

	}

	// Deletes every non-deleted event of the app's calendar account
	public void deleteAppCalendarEvents(Activity context) {
		// The query reads only Events._ID at index 0 and DELETED at index 10.
		String[] proj = new String[] { Events._ID, Events.CALENDAR_ID,
				Events.ACCOUNT_NAME, Events.TITLE, Events.DESCRIPTION,
				Events.EVENT_LOCATION, Events.DTSTART, Events.DTEND,
				Events.ALL_DAY, Events.HAS_ALARM, Events.DELETED };

		Calendar importBeginDate = Calendar.getInstance();
		Calendar importEndDate = Calendar.getInstance();

		importBeginDate.set(1900, 1, 1, 0, 0);
		importEndDate.set(2100, 12, 31, 0, 0);
		String selection = "(" + "( " + Events.DTSTART + " >= "
				+ (importBeginDate.getTimeInMillis()) + " ) AND " + "( "
				+ Events.DTSTART + " <= " + (importEndDate.getTimeInMillis())
				+ " )" + " AND (" + Events.ACCOUNT_NAME + " LIKE ?))";
		// The account name is bound as the LIKE argument rather than placed in the selection text.
		String[] selectionArgs = new String[] { ACCOUNT_NAME };
		Cursor cursor = context.getBaseContext().getContentResolver()
				.query(Events.CONTENT_URI, proj, selection, selectionArgs, null);
		if (cursor.moveToFirst()) {
			do {
				String deleted = cursor.getString(10);
				// DELETED is read as a string, and only rows with "0", not yet marked deleted, are
				// removed.
				if (deleted.equals("0")) {
					long id = Long.parseLong(cursor.getString(0));
					deleteCalendarEvent(context, id);
				}
			} while (cursor.moveToNext());
		}
	}

	public void removeEvent(Context context, int index) {
		// Later entries shift down by one, so any index stored by a caller, such as eventIndex, is
		// stale after this call.
		eventList.remove(index);
		saveEventList(context, null);
	}

	public int deleteCalendarEvent(Context context, long entryId) {

		Uri deleteUri = null;

		deleteUri = ContentUris.withAppendedId(
				Uri.parse("content://com.android.calendar/events"), entryId);

		// Returns the number of rows deleted, which is 0 when no event has that id.
		int rows = context.getContentResolver().delete(deleteUri, null, null);
		Logger.logInfo("CalendarEventDetailActivity", "Deleted " + rows
				+ " calendar entry.");
		return rows;
	}

	public void clearSavedEvents(Context context) {

		SharedPreferences preferences = context.getSharedPreferences(
				"calendar_event", Activity.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.remove("strCalendarEvenList")
				.commit();
	}

	public int queryCalendarId(Context context) {
		// Run query
		String[] projection = new String[] { BaseColumns._ID };
		// The account name is placed inside quotes in the selection string, not bound as an
		// argument.
		Cursor cur = context.getContentResolver().query(Calendars.CONTENT_URI,
				projection,
				"((" + Calendars.ACCOUNT_NAME + " = '" + ACCOUNT_NAME + "'))",
				null, null);

		// Only the first matching calendar is used; its id is cached in calendarId and returned at
		// once. -1 means no calendar exists for the account.
		while (cur.moveToNext()) {
			int id = cur.getInt(0);
			Logger.logDebug("id", "" + id);
			calendarId = id;
			return id;
		}
		return -1;
	}

	public void loadEventList(Context context) {

		// The list is left empty when nothing is saved.
		CalendarManager.getInstance().eventList = new ArrayList<CalendarEvent>();
		// eventList is replaced with a new list object, so any reference taken to the old list no
		// longer sees later changes.
		String strCalendarEventList;
		strCalendarEventList = getInstance().readSavedEvents(
				context);
		Logger.logDebug("strCalendarEventList", strCalendarEventList);
		if (!strCalendarEventList.equals("")) {

			// The JSON written by saveEventList is parsed back into CalendarEvent objects.
			CalendarManager.getInstance().eventList = JsonMapper
					.parseArray(strCalendarEventList, CalendarEvent.class);
		}
	}

	public String readSavedEvents(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"calendar_event", Activity.MODE_PRIVATE);
		// An empty string is the "nothing saved" value that loadEventList checks for.
		return preferences.getString(
				"strCalendarEvenList", "");
	}

	public void refreshEvents(Activity context,
			CalendarActivity.EventListAdapter adapter) {
		String[] proj = new String[] { Events._ID, Events.ACCOUNT_NAME,
				Events.TITLE, Events.DESCRIPTION, Events.EVENT_LOCATION,
				Events.DTSTART, Events.DTEND, Events.ALL_DAY,
				Events.HAS_ALARM, Events.DELETED };

		Calendar importBeginDate = Calendar.getInstance();
		Calendar importEndDate = Calendar.getInstance();

		importBeginDate.set(1980, 1, 1, 0, 0);
		importEndDate.set(2100, 12, 31, 0, 0);
		// Only events that start at or after the begin bound and end at or before the end bound
		// are read, for the local account only.
		String selection = "(" + "( " + Events.DTSTART + " >= "
				+ (importBeginDate.getTimeInMillis()) + " ) AND " + "( "
				+ Events.DTEND + " <= " + (importEndDate.getTimeInMillis())
				+ " ) AND (" + Events.ACCOUNT_NAME + " LIKE ?))";
		String[] selectionArgs = new String[] { ACCOUNT_NAME };
		Cursor cursor = context.getBaseContext().getContentResolver()
				.query(Events.CONTENT_URI, proj, selection, selectionArgs, null);
		// The list is cleared in place before it is refilled, so an adapter built on the same list
		// object sees the new rows.
		eventList.clear();
		if (cursor.moveToFirst()) {
			do {
				Logger.logDebug("temp1111.eventId", cursor.getString(0));
				// In this projection DELETED is at index 9, not 10 as in deleteAppCalendarEvents,
				// because CALENDAR_ID is not selected here.
				String deleted = cursor.getString(9);
				if (deleted.equals("0")) {
					CalendarEvent temp = new CalendarEvent();
					Logger.logDebug("temp.eventId", cursor.getString(0));
					temp.id = Long.parseLong(cursor.getString(0));
					cursor.getString(1);
					temp.title = cursor.getString(2);
					temp.description = cursor.getString(3);
					cursor.getString(4);
					temp.startDate = new Date(cursor.getLong(5));
					temp.endDate = new Date(cursor.getLong(6));
					// ALL_DAY is stored as 0 or 1, so any value other than "0" counts as all-day.
					temp.allDay = !cursor.getString(7).equals("0");
					Calendar cal = Calendar.getInstance();
					cal.setTime(temp.startDate);
					cal.get(Calendar.MONTH);
					cal.get(Calendar.YEAR);
					eventList.add(temp);
					Logger.logInfo("EVENT",
							"ID: " + temp.id + " Title: " + cursor.getString(2)
									+ " Start-Time: "
									+ new Date(cursor.getLong(5)).toString());
				}
			} while (cursor.moveToNext());
		}
		// The adapter is optional; the detail screen passes null and redraws by itself.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Maps a stored option title to the same option in the current language. A first character
	 * that is a CJK ideograph makes it search the Traditional and Simplified arrays; otherwise it
	 * searches the English array. For example, a title equal to engOptions[2] returns tcOptions[2]
	 * under zh_TW and cnOptions[2] under any language other than en_US or zh_TW. A title that
	 * matches no option is returned unchanged, or as "" when removeIfInvalid is true. Null or
	 * empty input returns "".
	 */
	public String localizeOption(String s, boolean removeIfInvalid) {
		int i, j = -1;
		if (s == null)
			return "";
		if (s.equals(""))
			return "";
		if (isChineseChar(s.charAt(0))) {
			// cnOptions is read at each index of tcOptions, so the two arrays must be the same
			// length.
			for (i = 0; i < tcOptions.length; i++)
				if ((s.equals(tcOptions[i])) || s.equals(cnOptions[i])) {
					j = i;
					break;
				}

		} else {
			j = -1;
			for (i = 0; i < engOptions.length; i++)
				if (s.equals(engOptions[i])) {
					j = i;
					break;
				}
		}
		if (j == -1) {
			if (removeIfInvalid) {
				s = "";
			}
		} else {
			if ((LanguageManager.getLanguage(_self)).equals("en_US"))
				s = engOptions[j];
			else if ((LanguageManager.getLanguage(_self)).equals("zh_TW"))
				s = tcOptions[j];
			else
				s = cnOptions[j];
		}
		return s;
	}

	public void loadOptionArrays(Context context) {

		tcOptions = context.getResources().getStringArray(
				R.array.calendar_option_tc);
		cnOptions = context.getResources().getStringArray(
				R.array.calendar_option_cn);
		engOptions = context.getResources().getStringArray(
				R.array.calendar_option_eng);
	}

	public boolean isChineseChar(Character c) {
		// Only the basic, compatibility and Extension A ideograph blocks count. A single char that
		// is half of a surrogate pair is in none of them, so ideographs outside those blocks are
		// treated as non-Chinese.
		UnicodeBlock group = Character.UnicodeBlock.of(c);
		if (Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(group)
				|| Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
						.equals(group)
				|| Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
						.equals(group)) {
			return true;
		} else {
			return false;
		}
	}

	public void updateEvent(Context context, int index, String title,
			String description, Calendar start, Calendar end, boolean isAllDay) {
		// Update database item
		eventList.get(index).title = title;
		eventList.get(index).description = description;
		eventList.get(index).startDate = start.getTime();
		eventList.get(index).endDate = end.getTime();
		eventList.get(index).allDay = isAllDay;
		Calendar temp = Calendar.getInstance();
		temp.setTime(start.getTime());
		// Calendar.MONTH is zero-based, so month holds 0 for January. Month and year are taken
		// from the start time only.
		eventList.get(index).month = temp.get(Calendar.MONTH);
		eventList.get(index).year = temp.get(Calendar.YEAR);
		saveEventList(context, null);
	}

	public int updateCalendarEntry(Context context, int index, String title,
			String description, Calendar start, Calendar end, boolean allDay) {
		Uri updateUri = null;
		// The provider row is found by the stored event id. eventList itself is not changed, so
		// callers reload it afterwards.
		long entryId = eventList.get(index).id;
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.TITLE, title);
		values.put(CalendarContract.Events.DESCRIPTION, description);
		values.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
		values.put(CalendarContract.Events.DTEND, end.getTimeInMillis());
		values.put(CalendarContract.Events.ALL_DAY, allDay);
		updateUri = ContentUris.withAppendedId(
				Uri.parse("content://com.android.calendar/events"), entryId);

		// Returns the number of updated rows, which is 0 when that event no longer exists in the
		// provider.
		int rows = context.getContentResolver().update(updateUri, values, null,
				null);
		Logger.logInfo("UpdateCalendarEntry", "Updated " + rows + " calendar entry.");
		return rows;
	}
}
