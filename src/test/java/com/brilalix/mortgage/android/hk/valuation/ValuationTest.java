/*
 * Drives the instant valuation screen, opened from a home-screen icon. open() taps the icon,
 * accepts the terms dialog and returns the screen. choose() picks a spinner entry and idles, so
 * the next spinner's list has loaded before the next choice. Tests move through the area,
 * district, estate, street, block, floor and unit chain, or take the building branch or a unit
 * picked on the nearby map. They then press valuation and check the result views and the requests
 * BankStubServer received. row() reads back what was saved in MortgageRecord.
 */
package com.brilalix.mortgage.android.hk.valuation;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static com.brilalix.mortgage.android.hk.calc.ValCalcSupport.dialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.MTEL.spinner.MTELSpinner;
import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.brilalix.mortgage.android.hk.MainActivity;
import com.brilalix.mortgage.android.hk.database.MortgageDatabaseHelper;
import com.brilalix.mortgage.android.hk.propertynote.AddPropertyNoteNearByActivity;
import com.brilalix.mortgage.android.hk.propertynote.PropertyNoteDetailActivity;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import bankstub.BankStubServer;

/** The instant valuation, from the home screen's icon, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ValuationTest {

	@Before
	public void setUp() {
		fresh();
	}

	/** Home icon 2, terms accepted, the screen's area list loaded. */
	static ValuationActivity open() {
		MainActivity main = startMain();
		main.findViewById(R.id.btnIcon2).performClick();
		ValuationActivity v = follow(main, ValuationActivity.class);
		// The terms dialog is found by its content view, and its positive button must carry the
		// accept label.
		AlertDialog terms = dialogWith(R.id.text_valution_property_tnc_content);
		assertEquals(str(R.string.apply_now_aip_tnc_dialog_accept), terms.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the acceptance posts; the dialog must then be closed.
		idle(v);
		assertFalse(terms.isShowing());
		return v;
	}

	static void choose(ValuationActivity v, int spinner, String entry) {
		pick((MTELSpinner) v.findViewById(spinner), entry);
		// Each choice starts loading the next spinner's list, and idling lets that load finish
		// before the caller goes on.
		idle(v);
	}

	/**
	 * Returns the given column of the newest MortgageRecord row, ordered by descending id, or null
	 * when the table is empty. The column name is joined straight into the SQL, so only fixed
	 * names from the tests are passed.
	 */
	static String row(String column) {
		SQLiteDatabase db = new MortgageDatabaseHelper(RuntimeEnvironment.getApplication(), "MortgageRecord").getReadableDatabase();
		Cursor c = db.rawQuery("select " + column + " from MortgageRecord order by id desc", null);
		String out = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return out;
	}

	@Test
	public void valuesAUnitAndSavesItAsANoteWithItsAlert() {
		ValuationActivity v = open();
		choose(v, R.id.spArea, "Hong Kong Island");
		choose(v, R.id.spDistrict, "Central and Western");
		// A two-street phase first, then the one-street phase: its street replaces the other's.
		choose(v, R.id.spEstate, "Harbourfront Court Phase 2");
		choose(v, R.id.spStreet, "2 Hill Lane");
		// Choosing Phase 1 after a Phase 2 street must replace that street. The unit name below
		// therefore shows 8 Seaview Road, not 2 Hill Lane.
		choose(v, R.id.spEstate, "Harbourfront Court Phase 1");
		choose(v, R.id.spBlock, "Tower 1");
		choose(v, R.id.spFloor, "12");
		choose(v, R.id.spUnit, "B");
		v.findViewById(R.id.btnValution).performClick();
		idle(v);

		assertEquals("Flat B, Floor 12, Block Tower 1, 8 Seaview Road, Harbourfront Court Phase 1, Central and Western, Hong Kong Island",
				text(v, R.id.txtValutionName));
		Map<String, String> asked = BankStubServer.received("/evaluate/unit.json").get(0);
		// The unit id is the block code, the floor padded to three digits and the unit:
		// B00011-012-B.
		assertEquals("B00011-012-B", asked.get("unitId"));
		// Everything but digits and commas is stripped, so any currency sign or label does not
		// matter.
		assertEquals("11,150,000", text(v, R.id.txtValutionPrice).replaceAll("[^0-9,]", ""));
		assertTrue(text(v, R.id.txtValutionRefNo).startsWith("VAL"));
		// The valuation date is today's date in the default zone, formatted yyyy/MM/dd.
		assertEquals(new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date()), text(v, R.id.txtValutionDate));
		assertEquals("518", text(v, R.id.txtSaleableArea));
		assertEquals("662", text(v, R.id.txtGrossArea));
		assertEquals("28", text(v, R.id.txtPropertyAge));

		// The alert band: on, +10% / -20%.
		v.findViewById(R.id.imgAlertBtnOnOff).performClick();
		((SeekBar) v.findViewById(R.id.seekBarPlus)).setProgress(10);
		((SeekBar) v.findViewById(R.id.seekBarSub)).setProgress(20);
		// The band is worked out from the valuation: 11,150,000 × 1.10 = 12,265,000, and
		// 11,150,000 × 0.80 = 8,920,000.
		assertEquals("12,265,000", text(v, R.id.edtPlusHinsPrice).replaceAll("[^0-9,]", ""));
		assertEquals("8,920,000", text(v, R.id.edtSubHinsPrice).replaceAll("[^0-9,]", ""));

		// Submitting saves the note, finishes the screen and opens the note's detail at position
		// 0.
		v.findViewById(R.id.btnSubmit).performClick();
		waitFor("the note to be saved", () -> v.isFinishing());
		PropertyNoteDetailActivity note = follow(v, PropertyNoteDetailActivity.class);
		assertEquals(0, note.getIntent().getIntExtra("position", -1));
		assertEquals(row("strPropertyNameE"), text(note, R.id.txt_strPropertyName));
		List<Map<String, String>> alerts = BankStubServer.received("/evaluate/pushMessage/alert.json");
		assertEquals("B00011-012-B", alerts.get(0).get("unitId"));
		// The alert request carries the band limits as plain digits. The id the server stores for
		// the alert becomes the row's UnitPushId.
		assertEquals("12265000", alerts.get(0).get("maxValue"));
		assertEquals("8920000", alerts.get(0).get("minValue"));
		assertEquals(BankStubServer.stored("alerts").get(0).get("id"), row("UnitPushId"));
		assertEquals("1", row("isValAlertOn"));
		assertEquals("11150000", row("marketValue"));
		assertEquals("B00011-012-B", row("strunitcode"));
		// The saved areas are the chosen unit's (not another unit's at the floor's index).
		assertEquals("518", row("ftsaleablefloorarea"));
		assertEquals("662", row("ftgrossfloorarea"));
		assertTrue(v.isFinishing());
	}

	@Test
	public void valuesAWholeBuildingChosenByBuilding() {
		ValuationActivity v = open();
		choose(v, R.id.spArea, "New Territories");
		choose(v, R.id.spDistrict, "Sha Tin");
		choose(v, R.id.spBuilding, "Shek Lane House");
		v.findViewById(R.id.btnValution).performClick();
		idle(v);
		// A whole building is valued under the building code, with zero floor and unit parts.
		assertEquals("D0002-000-0000", BankStubServer.received("/evaluate/unit.json").get(0).get("unitId"));
		assertTrue(text(v, R.id.txtValutionName).contains("Shek Lane House"));
	}

	/**
	 * Returns the first child of the map view whose content description starts with the title, or
	 * null when none does, so callers can poll until a pin appears.
	 */
	static View pin(ViewGroup pins, String title) {
		for (int i = 0; i < pins.getChildCount(); i++) {
			CharSequence d = pins.getChildAt(i).getContentDescription();
			if (d != null && d.toString().startsWith(title)) {
				return pins.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void aUnitPickedOnTheNearbyMapRestoresTheChain() {
		ValuationActivity v = open();
		// Location permissions and the network provider are set up before the nearby map opens, so
		// the map can receive the simulated location.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) v.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		v.findViewById(R.id.btnNearBy).performClick();
		AddPropertyNoteNearByActivity map = follow(v, AddPropertyNoteNearByActivity.class);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(22.2858);
		here.setLongitude(114.1500);
		// The location fix is delivered to the map's listeners, which then load the nearby units.
		shadowOf(lm).simulateLocation(here);
		ViewGroup pins = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		waitFor("the nearby units", () -> pin(pins, "Tower 1, Harbourfront Court Phase 1") != null);
		pin(pins, "Tower 1, Harbourfront Court Phase 1").performClick();
		// After the pin, the last child is clicked; the map then sets result code 6.
		pins.getChildAt(pins.getChildCount() - 1).performClick();
		assertEquals(6, shadowOf(map).getResultCode());
		// Returning to the valuation screen delivers the map's result. The screen then rebuilds
		// the chain down to the block, and the wait lasts until the floor list has loaded.
		back(v, map);
		waitFor("the restored chain", () -> !busy(v) && ((MTELSpinner) v.findViewById(R.id.spFloor)).getContentList() != null);
		assertEquals("Hong Kong Island", text(v, R.id.spArea));
		assertEquals("Central and Western", text(v, R.id.spDistrict));
		assertEquals("Harbourfront Court Phase 1", text(v, R.id.spEstate));
		assertEquals("Tower 1", text(v, R.id.spBlock));
		choose(v, R.id.spFloor, "3");
		choose(v, R.id.spUnit, "C");
		v.findViewById(R.id.btnValution).performClick();
		idle(v);
		// Floor 3 is padded to 003 in the unit id.
		assertEquals("B00011-003-C", BankStubServer.received("/evaluate/unit.json").get(0).get("unitId"));
	}

	@Test
	public void refusals() {
		// Declining the terms closes the screen.
		MainActivity main = startMain();
		main.findViewById(R.id.btnIcon2).performClick();
		ValuationActivity declined = follow(main, ValuationActivity.class);
		// Declining the terms finishes the screen.
		dialogWith(R.id.text_valution_property_tnc_content).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(declined);
		assertTrue(declined.isFinishing());

		ValuationActivity v = open();
		// No unit chosen.
		assertFalse(v.findViewById(R.id.btnValution).isClickable());
		v.findViewById(R.id.btnValution).performClick();
		assertEquals(str(R.string.error_msg1), latestMessage());
		answer(DialogInterface.BUTTON_POSITIVE);

		choose(v, R.id.spArea, "Kowloon");
		choose(v, R.id.spDistrict, "Yau Tsim Mong");
		choose(v, R.id.spBuilding, "Wing Fat Mansion");
		choose(v, R.id.spFloor, "1");
		choose(v, R.id.spUnit, "2");
		// No network.
		ConnectivityManager cm = (ConnectivityManager) v.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes every try show error_msg6, until the saved network info is
		// put back.
		shadowOf(cm).setActiveNetworkInfo(null);
		v.findViewById(R.id.btnValution).performClick();
		assertEquals(str(R.string.error_msg6), latestMessage());
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Still offline: the next try says so again.
		v.findViewById(R.id.btnValution).performClick();
		assertEquals(str(R.string.error_msg6), latestMessage());
		answer(DialogInterface.BUTTON_NEGATIVE);
		shadowOf(cm).setActiveNetworkInfo(online);
		// A server error.
		BankStubServer.fail("/evaluate/unit.json", 500, -1);
		v.findViewById(R.id.btnValution).performClick();
		waitFor("the error", () -> latestMessage() != null);
		assertEquals(str(R.string.remind_certPinning), latestMessage());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(v.isFinishing());
	}
}
