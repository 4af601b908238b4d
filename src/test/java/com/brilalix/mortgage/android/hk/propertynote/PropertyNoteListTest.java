/*
 * Checks the property-note list screen under Robolectric, one scenario per test. Each test seeds
 * the MortgageRecord table, either through save() and note() or by writing an older-version
 * database file by hand. It then builds PropertyNoteActivity and reads the rows back through the
 * ListView's adapter. Assertions cover what each row shows, where row taps and arc-menu taps lead,
 * the twenty-note limit shared by the list and the Add button, and the price-update notice that
 * shows only once.
 */
package com.brilalix.mortgage.android.hk.propertynote;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static com.brilalix.mortgage.android.hk.propertynote.PnAddSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brilalix.mortgage.android.hk.database.MortgageDatabaseHelper;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** The list of property notes (tab 1), its header, rows and arc menu. */
@RunWith(RobolectricTestRunner.class)
public class PropertyNoteListTest {

	@Before
	public void setUp() {
		fresh();
		grantPermissions();
	}

	/**
	 * Asks the adapter for position + 1, so callers count notes from 0 and skip the header.
	 * Passing null as the convertView makes the adapter build a new row on every call. A TextView
	 * gives back its text; any other view gives "true" or "false" for whether it is VISIBLE, which
	 * is how the indicator image is checked.
	 */
	private static String row(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position + 1, null, list); // row 0 is the header
		View v = row.findViewById(id);
		return v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText().toString()
				: String.valueOf(v.getVisibility() == View.VISIBLE);
	}

	@Test
	public void notesSavedBeforeAnUpgradeStillList() {
		// The file is written before any activity opens the database, so the helper finds an
		// existing file rather than creating one.
		File path = app().getDatabasePath(MortgageDatabaseHelper.DATABASE_NAME);
		// openOrCreateDatabase needs the databases directory to exist, and on a fresh app it may
		// not.
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL(MortgageDatabaseHelper.CREATE_STATEMENTS[0]);
		old.insert("MortgageRecord", null, note("Flat B, Tower 2", "HK02", 7000000L, 1735689600000L));
		// One version below the current one makes SQLiteOpenHelper run its upgrade on the next
		// open, so the test passes only if the upgrade keeps the row saved under the first schema.
		old.setVersion(MortgageDatabaseHelper.DATABASE_VERSION - 1);
		// Closed so the helper used by the activity opens the file itself.
		old.close();
		PropertyNoteActivity notes = Robolectric.buildActivity(PropertyNoteActivity.class).setup().get();
		ListView list = notes.findViewById(R.id.listProperty);
		assertEquals("Flat B, Tower 2", row(list, 0, R.id.txtName));
	}

	@Test
	public void showsTheNotesAndOpensThemFromRowsAndTheArcMenu() {
		// This note has its push indicator on, so its row shows the indicator image; the second
		// note is manual, with zero price and area, so its row shows "--".
		ContentValues looked = note("Flat A, Tower 1", "HK01", 9600000L, 1735689600000L);
		looked.put("UnitPushIndicator", 1);
		save(looked);
		ContentValues manual = note("My own flat", "", 0L, 0L);
		manual.put("isManualInput", 1);
		manual.put("intPropertyPrice", 0L);
		manual.put("saleAbleFloorArea", 0);
		save(manual);
		PropertyNoteActivity notes = Robolectric.buildActivity(PropertyNoteActivity.class).setup().get();
		ListView list = notes.findViewById(R.id.listProperty);
		// Three adapter entries: the header plus the two saved notes.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Flat A, Tower 1", row(list, 0, R.id.txtName));
		assertEquals("452", row(list, 0, R.id.txtSaleableArea));
		assertEquals("$8,800,000", row(list, 0, R.id.txtPrice));
		// The 9600000 passed to note() shows as the estimated price, with a dollar sign and comma
		// grouping.
		assertEquals("$9,600,000", row(list, 0, R.id.txtEPrice));
		assertEquals("true", row(list, 0, R.id.ImgIndicator));
		assertEquals("My own flat", row(list, 1, R.id.txtName));
		assertEquals("--", row(list, 1, R.id.txtEPrice));
		assertEquals("--", row(list, 1, R.id.txtSaleableArea));
		assertEquals("false", row(list, 1, R.id.ImgIndicator));
		assertEquals(View.VISIBLE, notes.findViewById(R.id.TxtIndicatorMsg).getVisibility());

		// performItemClick takes the adapter position, so 2 is the second note; the detail intent
		// carries 1, the note's index without the header.
		shadowOf(list).performItemClick(2);
		Intent detail = shadowOf(notes).getNextStartedActivity();
		assertEquals(PropertyNoteDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("position", -1));

		// The arc children are, in order, add, manage and the last-ten valuations. Only manage is
		// started for a result, with request code 999.
		ViewGroup arc = notes.findViewById(R.id.arc_menu);
		arc.getChildAt(0).performClick();
		assertEquals(AddPropertyNoteActivity.class.getName(), shadowOf(notes).getNextStartedActivity().getComponent().getClassName());
		arc.getChildAt(1).performClick();
		ShadowActivity.IntentForResult manage = shadowOf(notes).getNextStartedActivityForResult();
		assertEquals(MultiSelectPropertNoteActivity.class.getName(), manage.intent.getComponent().getClassName());
		assertEquals(999, manage.requestCode);
		arc.getChildAt(2).performClick();
		assertEquals(LastTenValuationActivity.class.getName(), shadowOf(notes).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theListShowsTwentyNotesAndItsAddStopsThere() {
		// Twenty-one notes are saved, one more than the list shows.
		for (int i = 1; i <= 21; i++) {
			save(note("Note " + i, "HK01", 1000000L * i, 0L));
		}
		PropertyNoteActivity notes = Robolectric.buildActivity(PropertyNoteActivity.class).setup().get();
		ListView list = notes.findViewById(R.id.listProperty);
		// The 21st note is left out, so the count is the header plus twenty.
		assertEquals(21, list.getAdapter().getCount()); // the header and the first 20
		assertEquals("Note 20", row(list, 19, R.id.txtName));
		// With twenty notes listed, Add shows the limit message and starts no activity.
		notes.findViewById(R.id.btnAdd).performClick();
		assertEquals(str(R.string.main_page_max_error_msg), latestMessage());
		assertNull(shadowOf(notes).getNextStartedActivity());
	}

	@Test
	public void aPriceUpdateShowsItsNoticeOnce() {
		// The isPriceUpdated extra makes the screen show push_msg1 on setup. After it is answered,
		// a pause and resume must not bring it back.
		Intent pushed = new Intent(RuntimeEnvironment.getApplication(), PropertyNoteActivity.class).putExtra("isPriceUpdated", true);
		ActivityController<PropertyNoteActivity> c = Robolectric.buildActivity(PropertyNoteActivity.class, pushed).setup();
		assertEquals(str(R.string.push_msg1), latestMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		c.pause().resume();
		assertNull(latestMessage());
	}
}
