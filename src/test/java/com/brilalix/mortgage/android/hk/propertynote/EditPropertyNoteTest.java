package com.brilalix.mortgage.android.hk.propertynote;

import static com.brilalix.mortgage.android.hk.propertynote.PnEditSupport.*;
import static org.junit.Assert.assertEquals;

import android.MTEL.spinner.MTELSpinner;
import android.content.Intent;

import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 11 job 3: edit a saved note, reached from the list's detail screen and from last ten. */
@RunWith(RobolectricTestRunner.class)
public class EditPropertyNoteTest {

	@Before
	public void setUp() {
		fresh();
	}

	@Test
	public void explore() {
		long id = save(towerOneFlat());
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PropertyNoteDetailActivity.class).putExtra("position", 0);
		PropertyNoteDetailActivity detail = Robolectric.buildActivity(PropertyNoteDetailActivity.class, i).setup().get();
		System.out.println("NAME " + text(detail, R.id.txt_strPropertyName));
		detail.findViewById(R.id.btnEdit).performClick();
		EditPropertyNoteActivity edit = follow(detail, EditPropertyNoteActivity.class);
		idle(edit);
		for (int sp : new int[] {R.id.spArea, R.id.spDistrict, R.id.spEstate, R.id.spStreet, R.id.spBuilding, R.id.spBlock, R.id.spFloor, R.id.spUnit}) {
			MTELSpinner s = edit.findViewById(sp);
			System.out.println("SP " + edit.getResources().getResourceEntryName(sp) + " [" + s.getText() + "] " + s.getContentList() + " vis " + ((android.view.View) s.getParent()).getVisibility());
		}
		System.out.println("PRICE " + text(edit, R.id.edtPropertyPrice) + " VAL " + text(edit, R.id.txtValutionPrice) + " " + message());
	}
}
