/*
 * Drives the multi-select manage screen, opened from the second arc-menu item of the notes list,
 * over three saved notes. Ticking rows or the select-all box and confirming removes those rows
 * from the table and the list, the sort dialog reorders by value or date, and the filter dialog
 * narrows by area and district. Rows are read straight from the adapter and each dialog is found
 * as Robolectric's latest one. The last test checks that a filter chosen here also decides which
 * note a list position opens on the notes screen.
 */
package com.brilalix.mortgage.android.hk.propertynote;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static com.brilalix.mortgage.android.hk.propertynote.PnAddSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.MTEL.spinner.MTELSpinner;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Managing the notes: tick and delete, sort, filter by district. */
@RunWith(RobolectricTestRunner.class)
public class ManageNotesTest {

	/**
	 * Kept as a controller so the notes list can be paused and resumed after the manage screen
	 * finishes.
	 */
	private ActivityController<PropertyNoteActivity> notes;
	private MultiSelectPropertNoteActivity manage;

	@Before
	public void setUp() {
		fresh();
		grantPermissions();
		// Saved in id order A, B, C with values 9.6M, 5M, 12M and valuation dates 1000, 3000,
		// 2000, so value order, date order and id order all differ.
		save(note("Harbour A", "HK01", 9600000L, 1000L));
		save(note("Mong Kok B", "KL01", 5000000L, 3000L));
		save(note("Harbour C", "HK01", 12000000L, 2000L));
		notes = Robolectric.buildActivity(PropertyNoteActivity.class).setup();
		((android.view.ViewGroup) notes.get().findViewById(R.id.arc_menu)).getChildAt(1).performClick();
		manage = follow(notes.get(), MultiSelectPropertNoteActivity.class);
		idle(manage);
	}

	private List<String> shown() {
		ListView list = manage.findViewById(R.id.listProperty);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtName)).getText().toString());
		}
		return names;
	}

	/** Taps a row's record area (Layout1, whose id the screen replaces with the record's) to tick or untick it. */
	private void tap(int position) {
		ListView list = manage.findViewById(R.id.listProperty);
		((android.view.ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(0).performClick();
	}

	@Test
	public void deletesTheTickedRowsOrAll() {
		// Row 1 is Mong Kok B in the unsorted, id-ordered list.
		tap(1);
		manage.findViewById(R.id.btnDelete).performClick();
		assertEquals(str(R.string.edit_property_page_comfirm_delete_dialog_txt), latestMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[Harbour A, Harbour C]", column("strPropertyNameE").toString());
		assertEquals("[Harbour A, Harbour C]", shown().toString());
		manage.findViewById(R.id.btnDelete).performClick(); // nothing is ticked now
		assertEquals(null, latestMessage());

		((CheckBox) manage.findViewById(R.id.cb_selectall)).setChecked(true);
		manage.findViewById(R.id.btnDelete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[]", column("strPropertyNameE").toString());
	}

	@Test
	public void untickingAllLeavesNothingToDelete() {
		tap(0);
		CheckBox all = manage.findViewById(R.id.cb_selectall);
		all.setChecked(true);
		// Unticking select-all must also clear the single tick from tap(0); a dialog is answered
		// only if one appears, so the test fails on the remaining names rather than on a missing
		// dialog.
		all.setChecked(false);
		manage.findViewById(R.id.btnDelete).performClick();
		if (latestMessage() != null) {
			answer(DialogInterface.BUTTON_POSITIVE);
		}
		assertEquals("[Harbour A, Mong Kok B, Harbour C]", column("strPropertyNameE").toString());
	}

	@Test
	public void sortsByValueOrDateAndFiltersByDistrict() {
		sortBy(str(R.string.valution_property_sorting_option3));
		// Highest market value first: 12M, 9.6M, 5M.
		assertEquals("[Harbour C, Harbour A, Mong Kok B]", shown().toString());
		sortBy(str(R.string.valution_property_sorting_option2));
		// Oldest valuation date first: 1000, 2000, 3000.
		assertEquals("[Harbour A, Harbour C, Mong Kok B]", shown().toString());

		filterByYauTsimMong();
		// Only Mong Kok B was saved with a district other than HK01.
		assertEquals("[Mong Kok B]", shown().toString());

		manage.findViewById(R.id.btnFilter).performClick();
		idle(manage);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSearchNearBy).performClick(); // Reset
		// The list is back in id order, so reset also undoes the date sort applied above.
		assertEquals("[Harbour A, Mong Kok B, Harbour C]", shown().toString());
	}

	@Test
	public void aNoteOpenedFromTheFilteredListIsTheOneDeleted() {
		filterByYauTsimMong();
		manage.finish();
		notes.pause().resume();
		ListView list = notes.get().findViewById(R.id.listProperty);
		shadowOf(list).performItemClick(1); // row 0 is the header
		PropertyNoteDetailActivity detail = follow(notes.get(), PropertyNoteDetailActivity.class);
		// Position 1 opens the filtered list's only note, so the delete removes Mong Kok B and not
		// Harbour A, which heads the unfiltered list.
		PropertyNoteDetailTest.arc(detail, 2);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[Harbour A, Harbour C]", column("strPropertyNameE").toString());
	}

	private void filterByYauTsimMong() {
		manage.findViewById(R.id.btnFilter).performClick();
		AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
		// Lets the area spinner's choices load before one is picked.
		idle(manage);
		pick((MTELSpinner) filter.findViewById(R.id.spArea), "Kowloon");
		// Lets the district choices for the picked area load.
		idle(manage);
		pick((MTELSpinner) filter.findViewById(R.id.spDistrict), "Yau Tsim Mong");
		filter.findViewById(R.id.btnSearch).performClick();
	}

	private void sortBy(String option) {
		manage.findViewById(R.id.btnSorting).performClick();
		AlertDialog sorting = (AlertDialog) ShadowDialog.getLatestDialog();
		pick((MTELSpinner) sorting.findViewById(R.id.spSorting), option);
		sorting.findViewById(R.id.btnSorting).performClick();
		// Runs queued main-looper work so the list is re-sorted before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
