package com.brilalix.mortgage.android.hk.propertynote;

import static com.brilalix.mortgage.android.hk.propertynote.PnAddSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.MTEL.spinner.MTELSpinner;
import android.content.DialogInterface;
import android.view.View;

import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bankstub.BankStubServer;

@RunWith(RobolectricTestRunner.class)
public class AddPropertyNoteTest {

	@Before
	public void setUp() {
		fresh();
	}

	@Test
	public void walksTheChainValuesAndSaves() {
		PropertyNoteActivity notes = Robolectric.buildActivity(PropertyNoteActivity.class).setup().get();
		notes.findViewById(R.id.btnAdd).performClick();
		AddPropertyNoteActivity add = follow(notes, AddPropertyNoteActivity.class);
		idle(add);
		pick((MTELSpinner) add.findViewById(R.id.spArea), "Hong Kong Island");
		idle(add);
		pick((MTELSpinner) add.findViewById(R.id.spDistrict), "Central and Western");
		idle(add);
		pick((MTELSpinner) add.findViewById(R.id.spEstate), "Harbourfront Court Phase 1");
		idle(add);
		pick((MTELSpinner) add.findViewById(R.id.spBlock), "Tower 1");
		idle(add);
		System.out.println("FLOORS " + ((MTELSpinner) add.findViewById(R.id.spFloor)).getContentList());
		pick((MTELSpinner) add.findViewById(R.id.spFloor), "G");
		System.out.println("UNITS-G " + ((MTELSpinner) add.findViewById(R.id.spUnit)).getContentList());
		pick((MTELSpinner) add.findViewById(R.id.spFloor), "12A");
		System.out.println("UNITS " + ((MTELSpinner) add.findViewById(R.id.spUnit)).getContentList());
		pick((MTELSpinner) add.findViewById(R.id.spUnit), "B");
		add.findViewById(R.id.btnValuation).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		idle(add);
		System.out.println("VAL " + text(add, R.id.txtValutionName) + " / " + text(add, R.id.txtValutionPrice));
		add.findViewById(R.id.btnSubmit).performClick();
		waitFor("the detail", () -> add.isFinishing());
		System.out.println("SAVED " + column("strPropertyNameE") + column("ftsaleablefloorarea") + column("strunitcode"));
	}
}
