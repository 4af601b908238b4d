/*
 * Checks the last-ten screen against the saved table: only looked-up notes with a valuation date
 * are listed, newest date first and at most ten, and tapping a row opens the detail screen for
 * that same note, flagged as coming from this list.
 */
package com.brilalix.mortgage.android.hk.propertynote;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static com.brilalix.mortgage.android.hk.propertynote.PnEditSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The last ten valuations, newest first; a row opens that note. */
@RunWith(RobolectricTestRunner.class)
public class LastTenValuationTest {

	@Before
	public void setUp() {
		fresh();
	}

	/**
	 * Renders the adapter's row at the given position with no recycled view and reads the text of
	 * the child with the given id, so rows are checked without scrolling the list.
	 */
	private static String row(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheTenNewestLookedUpValuationsAndOpensTheOneTapped() {
		// The typed note's date is larger than every other date saved here, yet it must not be
		// listed, so a late date alone does not put a note on the list.
		ContentValues typed = manualNote("typed flat");
		typed.put("intValDate", 1767225600000L);
		save(typed);
		ContentValues notValued = towerOneFlat();
		notValued.put("strPropertyNameE", "not valued");
		// A zero valuation date marks a note never valued, which must not take one of the ten
		// places.
		notValued.put("intValDate", 0);
		save(notValued);
		// Eleven valued notes, one day (86,400,000 ms) apart, so the oldest, day 1, falls off a
		// list of ten.
		for (int day = 1; day <= 11; day++) {
			ContentValues cv = towerOneFlat();
			cv.put("strPropertyNameE", "valued on day " + day);
			cv.put("marketValue", 9000000L + day * 1000);
			cv.put("intValDate", 1735689600000L + day * 86400000L);
			save(cv);
		}
		LastTenValuationActivity last = Robolectric.buildActivity(LastTenValuationActivity.class).setup().get();
		ListView list = last.findViewById(R.id.listProperty);
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("valued on day 11", row(list, 0, R.id.txtName));
		assertEquals("9,011,000", row(list, 0, R.id.txtEPrice));
		assertEquals("valued on day 2", row(list, 9, R.id.txtName));

		// Row 3 counting down from day 11 is day 8, whose value is 9,000,000 + 8 × 1,000 =
		// 9,008,000.
		shadowOf(list).performItemClick(3);
		PropertyNoteDetailActivity detail = follow(last, PropertyNoteDetailActivity.class);
		assertEquals("valued on day 8", text(detail, R.id.txt_strPropertyName));
		assertEquals("9,008,000", text(detail, R.id.txt_MarketValue));
		assertTrue(detail.getIntent().getBooleanExtra("isFromLastTen", false));
	}
}
