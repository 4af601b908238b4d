package com.brilalix.mortgage.android.hk.valuation;

import static com.brilalix.mortgage.android.hk.calc.ValCalcSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.MTEL.spinner.MTELSpinner;
import android.content.DialogInterface;

import com.brilalix.mortgage.android.hk.MainActivity;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bankstub.BankStubServer;

/** Issue 12 job 1: the instant valuation, from the home screen's icon, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ValuationTest {

	@Before
	public void setUp() {
		fresh();
	}

	@Test
	public void explore() {
		MainActivity main = home();
		main.findViewById(R.id.btnIcon2).performClick();
		ValuationActivity v = follow(main, ValuationActivity.class);
		System.out.println("TNC " + message());
		answer(DialogInterface.BUTTON_POSITIVE);
		idle(v);
		MTELSpinner area = v.findViewById(R.id.spArea);
		System.out.println("AREAS " + area.getContentList());
		pick(area, "Hong Kong Island");
		idle(v);
		pick((MTELSpinner) v.findViewById(R.id.spDistrict), "Central and Western");
		idle(v);
		System.out.println("ESTATES " + ((MTELSpinner) v.findViewById(R.id.spEstate)).getContentList());
		System.out.println("BUILDINGS " + ((MTELSpinner) v.findViewById(R.id.spBuilding)).getContentList());
		pick((MTELSpinner) v.findViewById(R.id.spEstate), "Harbourfront Court Phase 1");
		idle(v);
		System.out.println("BLOCKS " + ((MTELSpinner) v.findViewById(R.id.spBlock)).getContentList());
		pick((MTELSpinner) v.findViewById(R.id.spBlock), "Tower 1");
		idle(v);
		System.out.println("FLOORS " + ((MTELSpinner) v.findViewById(R.id.spFloor)).getContentList());
		pick((MTELSpinner) v.findViewById(R.id.spFloor), "12");
		System.out.println("UNITS " + ((MTELSpinner) v.findViewById(R.id.spUnit)).getContentList());
		pick((MTELSpinner) v.findViewById(R.id.spUnit), "B");
		v.findViewById(R.id.btnValution).performClick();
		idle(v);
		System.out.println("NAME " + text(v, R.id.txtValutionName) + " PRICE " + text(v, R.id.txtValutionPrice) + " REF " + text(v, R.id.txtValutionRefNo)
				+ " DATE " + text(v, R.id.txtValutionDate) + " S " + text(v, R.id.txtSaleableArea) + " G " + text(v, R.id.txtGrossArea) + " AGE " + text(v, R.id.txtPropertyAge));
		System.out.println("MSG " + message());
		System.out.println("RECEIVED " + BankStubServer.received("/evaluate/unit.json"));
	}
}
