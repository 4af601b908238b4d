/*
 * Helpers for the list, add, manage and map tests: granting the permissions those screens check,
 * building a looked-up note, and reading one column back from the notes table in id order.
 */
package com.brilalix.mortgage.android.hk.propertynote;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.app;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilalix.mortgage.android.hk.database.MortgageDatabaseHelper;

import java.util.ArrayList;

/** What the list / add / manage / map tests alone share: their permissions, saved notes. */
final class PnAddSupport {

	private PnAddSupport() {
	}

	/**
	 * Granted on the application's shadow, so activities started afterwards see location,
	 * media-image and camera access.
	 */
	static void grantPermissions() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
	}

	/** A looked-up note saved in the table; fields beyond the name may be added by the caller. */
	static ContentValues note(String name, String district, long marketValue, long valDate) {
		ContentValues cv = new ContentValues();
		cv.put("isManualInput", 0);
		cv.put("strdistrictcode", district);
		// Every note built here shares this unit code, so tests tell notes apart by name,
		// district, value and date.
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
		// An empty photo list, in the bracketed form the detail tests use for stored paths.
		cv.put("strPropertPhotoPath", "[]");
		return cv;
	}

	/** Every saved note's column, in id order. */
	static ArrayList<String> column(String column) {
		SQLiteDatabase db = new MortgageDatabaseHelper(app(), "MortgageRecord").getReadableDatabase();
		// The column name is joined into the SQL text, so it must be a real column of
		// MortgageRecord; a NULL value comes back as a null entry.
		Cursor c = db.rawQuery("select " + column + " from MortgageRecord order by id", null);
		ArrayList<String> out = new ArrayList<String>();
		while (c.moveToNext()) {
			out.add(c.getString(0));
		}
		c.close();
		// Cursor and database are closed on every call, so no read keeps the database open between
		// steps of a test.
		db.close();
		return out;
	}
}
