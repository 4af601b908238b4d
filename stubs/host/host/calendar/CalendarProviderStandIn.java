package host.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

/**
 * Stand-in for Android's calendar provider (authority {@code com.android.calendar}), which is a
 * program of the device that Robolectric does not have. It keeps the calendars and events the app
 * reads and writes in an SQLite database of its own, with the columns the app uses: a calendar is
 * inserted only by a sync adapter ({@code CALLER_IS_SYNCADAPTER=true} with the account in the URI),
 * an event only into a calendar that exists (else the insert returns null, as the device's does),
 * and events are read through a view that adds the calendar's account name. Tests register it with
 * {@code Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY)}.
 */
public class CalendarProviderStandIn extends ContentProvider {

	private static final int CALENDARS = 1;
	private static final int EVENTS = 2;
	private static final int EVENT_ID = 3;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
		MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
		MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
	}

	private SQLiteOpenHelper helper;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			// With no name, the database is held in memory and is lost with the process; the
			// device's provider keeps its calendars on storage.
			super(context, null, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
					+ " account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_access_level INTEGER,"
					+ " ownerAccount TEXT, visible INTEGER, sync_events INTEGER)");
			db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
					+ " title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
					+ " allDay INTEGER NOT NULL DEFAULT 0, hasAlarm INTEGER NOT NULL DEFAULT 0, eventTimezone TEXT,"
					+ " deleted INTEGER NOT NULL DEFAULT 0)");
			db.execSQL("CREATE VIEW view_events AS SELECT Events.*, Calendars.account_name AS account_name,"
					+ " Calendars.account_type AS account_type FROM Events JOIN Calendars"
					+ " ON Events.calendar_id = Calendars._id");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new Helper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		switch (MATCHER.match(uri)) {
		case CALENDARS:
			return db.query("Calendars", projection, selection, selectionArgs, null, null, sortOrder);
		case EVENTS:
			return db.query("view_events", projection, selection, selectionArgs, null, null, sortOrder);
		case EVENT_ID:
			return db.query("view_events", projection, and("_id = ?", selection),
					withId(uri, selectionArgs), null, null, sortOrder);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		switch (MATCHER.match(uri)) {
		case CALENDARS:
			if (!"true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER))
					|| uri.getQueryParameter(Calendars.ACCOUNT_NAME) == null
					|| uri.getQueryParameter(Calendars.ACCOUNT_TYPE) == null) {
				throw new IllegalArgumentException("Only a sync adapter may insert a calendar: " + uri);
			}
			return ContentUris.withAppendedId(Calendars.CONTENT_URI, db.insert("Calendars", null, values));
		case EVENTS:
			Long calendarId = values.getAsLong(Events.CALENDAR_ID);
			Cursor c = db.query("Calendars", new String[] { "_id" }, "_id = ?",
					new String[] { String.valueOf(calendarId) }, null, null, null);
			boolean known = c.moveToFirst();
			c.close();
			if (!known) {
				return null;
			}
			// Stored without further checks; the device's provider rejects an event that lacks
			// dtstart, eventTimezone, or dtend or duration.
			long id = db.insert("Events", null, values);
			return id < 0 ? null : ContentUris.withAppendedId(Events.CONTENT_URI, id);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		switch (MATCHER.match(uri)) {
		case EVENTS:
			return db.update("Events", values, selection, selectionArgs);
		case EVENT_ID:
			return db.update("Events", values, and("_id = ?", selection), withId(uri, selectionArgs));
		// A calendars URI throws here; the device's provider lets apps update some calendar
		// columns, such as visible.
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** Events of a local calendar have never been synced, so a delete removes the row. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		switch (MATCHER.match(uri)) {
		case EVENTS:
			return db.delete("Events", selection, selectionArgs);
		case EVENT_ID:
			return db.delete("Events", and("_id = ?", selection), withId(uri, selectionArgs));
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		// Null here; the device's provider gives a MIME type for its calendar and event URIs.
		return null;
	}

	private static String and(String idClause, String selection) {
		return selection == null ? idClause : idClause + " AND (" + selection + ")";
	}

	private static String[] withId(Uri uri, String[] selectionArgs) {
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = uri.getLastPathSegment();
		for (int i = 0; i < n; i++) {
			args[i + 1] = selectionArgs[i];
		}
		return args;
	}
}
