/*
 * Builds the notes the edit, detail and last-ten tests save: a fully looked-up flat with codes and
 * English names for each level from area down to unit, and a bare typed note. Each call returns a
 * new set of values, so a test can override single fields without affecting other notes.
 */
package com.brilalix.mortgage.android.hk.propertynote;

import android.content.ContentValues;

/** What the edit / detail / last-ten tests alone share: the notes they save. */
final class PnEditSupport {

	private PnEditSupport() {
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
		// These coordinates are what the detail screen hands the map as its latitude and longitude
		// extras.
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
		// Price, value, areas and years reappear on the detail screen and as the calculator's
		// extras.
		cv.put("intPropertyPrice", 8800000L);
		cv.put("marketValue", 9600000L);
		// This reference becomes the first reference once the note is revalued.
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
		// Marked manual, with no valuation date or market value of its own.
		ContentValues cv = new ContentValues();
		cv.put("isManualInput", 1);
		cv.put("strPropertyNameE", name);
		cv.put("strPropertyNameC", name);
		cv.put("strPropertyNameS", name);
		cv.put("intPropertyPrice", 5000000L);
		return cv;
	}
}
