/*
 * Robolectric tests of adding a property note, run against BankStubServer, which records alert
 * requests and stored alerts; saved rows are read back through column(). A looked-up note is built
 * by choosing down the spinner chain (area, district, estate, block, floor, unit, or a whole
 * building), valued after the terms dialog is accepted, and given a price alert band from the seek
 * bars. The tests also cover a typed name saved as a manual note, refusal to submit with nothing
 * entered or with no network, photos from the camera and the gallery, and reset dropping an
 * attached photo. Each test starts from fresh() with permissions granted.
 */
package com.brilalix.mortgage.android.hk.propertynote;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static com.brilalix.mortgage.android.hk.propertynote.PnAddSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.MTEL.spinner.MTELSpinner;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brilalix.mortgage.android.hk.CameraActivity;
import com.brilalix.mortgage.android.hk.ViewImageActivity;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import bankstub.BankStubServer;

/** Adding a property note, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class AddPropertyNoteTest {

	@Before
	public void setUp() {
		fresh();
		grantPermissions();
	}

	/**
	 * Idles after each pick so the next spinner's list is loaded before it is chosen from. Each
	 * choice in the chain fills the level below it.
	 */
	private static void choose(Activity add, int spinner, String text) {
		pick((MTELSpinner) add.findViewById(spinner), text);
		idle(add);
	}

	/** Accepts the valuation terms and waits for the value. */
	private static void value(Activity add) {
		add.findViewById(R.id.btnValuation).performClick();
		// The positive button accepts the valuation terms. The idle that follows lets the value
		// arrive and be shown.
		answer(DialogInterface.BUTTON_POSITIVE);
		idle(add);
	}

	/**
	 * Full lookup path: the chain down to flat B on floor 12A is valued, a +10% upper limit is
	 * set, a price is typed, and the note is saved. Then the posted alert and the saved columns
	 * are checked.
	 */
	@Test
	public void addsALookedUpUnitWithItsValueAndPriceAlert() {
		PropertyNoteActivity notes = Robolectric.buildActivity(PropertyNoteActivity.class).setup().get();
		notes.findViewById(R.id.btnAdd).performClick();
		AddPropertyNoteActivity add = follow(notes, AddPropertyNoteActivity.class);
		idle(add);
		choose(add, R.id.spArea, "Hong Kong Island");
		choose(add, R.id.spDistrict, "Central and Western");
		choose(add, R.id.spEstate, "Harbourfront Court Phase 1");
		choose(add, R.id.spBlock, "Tower 1");
		choose(add, R.id.spFloor, "12A");
		// Floor 12A offers exactly the units A, B and C.
		assertEquals("[A, B, C]", ((MTELSpinner) add.findViewById(R.id.spUnit)).getContentList().toString());
		choose(add, R.id.spUnit, "B");
		value(add);
		// The value is shown with grouping commas.
		assertEquals("11,204,000", text(add, R.id.txtValutionPrice));
		assertEquals(View.VISIBLE, add.findViewById(R.id.LayoutPriceHins).getVisibility());
		add.findViewById(R.id.imgAlertBtnOnOff).performClick();
		((SeekBar) add.findViewById(R.id.seekBarPlus)).setProgress(10);
		// The upper limit is the value plus 10%: 11,204,000 + 1,120,400 = 12,324,400. The lower
		// side, left alone, shows "--".
		assertEquals("12,324,400", text(add, R.id.edtPlusHinsPrice));
		assertEquals("--", text(add, R.id.edtSubHinsPrice));
		((EditText) add.findViewById(R.id.edtPropertyPrice)).setText("10500000");
		// The note is saved in the background. The add screen finishing marks the end of the save.
		add.findViewById(R.id.btnSubmit).performClick();
		waitFor("the note to be saved", add::isFinishing);

		// The alert request carries the limits without grouping commas. The unitId ends in the
		// chosen floor and flat, 12A and B.
		Map<String, String> alert = BankStubServer.received("/alert.json").get(0);
		assertEquals("B00011-12A-B", alert.get("unitId"));
		assertEquals("12324400", alert.get("maxValue"));
		// -2147483648 is Integer.MIN_VALUE, the value sent for an open lower end.
		assertEquals("-2147483648", alert.get("minValue")); // "--": no lower limit
		// The id under which the stub stored the alert is saved as the note's UnitPushId. This
		// links the local note to the server alert.
		String alertId = BankStubServer.stored("alerts").get(0).get("id");
		assertEquals("[" + alertId + "]", column("UnitPushId").toString());
		// The English name runs from the flat up to the area.
		assertEquals("[Flat B, Floor 12A, Block Tower 1, Harbourfront Court Phase 1, Central and Western, Hong Kong Island]",
				column("strPropertyNameE").toString());
		assertEquals("[0]", column("isManualInput").toString());
		assertEquals("[1]", column("isValAlertOn").toString());
		assertEquals("[11204000]", column("marketValue").toString());
		assertEquals("[10500000]", column("intPropertyPrice").toString());
		assertEquals("[518]", column("ftsaleablefloorarea").toString()); // flat B's own area
		// After saving, the add screen opens the detail screen for the note at position 0.
		Intent detail = shadowOf(add).getNextStartedActivity();
		assertEquals(PropertyNoteDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(0, detail.getIntExtra("position", -1));
	}

	/**
	 * Choosing from spBuilding values the whole building, and the floor row is hidden. Switching
	 * the alert on while both limits stay at 0% sends no request and saves the alert as off.
	 */
	@Test
	public void aWholeBuildingIsValuedWithoutFloorOrUnitAndAnEmptyBandSendsNoAlert() {
		AddPropertyNoteActivity add = Robolectric.buildActivity(AddPropertyNoteActivity.class).setup().get();
		idle(add);
		choose(add, R.id.spArea, "New Territories");
		choose(add, R.id.spDistrict, "Sha Tin");
		choose(add, R.id.spBuilding, "Shek Lane House");
		assertEquals(View.GONE, add.findViewById(R.id.LayoutFloor).getVisibility());
		value(add);
		add.findViewById(R.id.imgAlertBtnOnOff).performClick(); // on, but both limits left at 0%
		add.findViewById(R.id.btnSubmit).performClick();
		waitFor("the note to be saved", add::isFinishing);
		assertTrue(BankStubServer.received("/alert.json").isEmpty());
		assertEquals("[0]", column("isValAlertOn").toString());
		// A whole building is saved with the unit code "D0002-000-0000" and intchooseBuilding 1.
		assertEquals("[D0002-000-0000]", column("strunitcode").toString());
		assertEquals("[1]", column("intchooseBuilding").toString());
	}

	@Test
	public void aTypedNameIsSavedAsAManualNoteAndSubmitRefusesNothingOrNoNetwork() {
		AddPropertyNoteActivity add = Robolectric.buildActivity(AddPropertyNoteActivity.class).setup().get();
		idle(add);
		// Submitting with no unit chosen and no name typed only shows mortgage_select_unit.
		add.findViewById(R.id.btnSubmit).performClick();
		assertEquals(str(R.string.mortgage_select_unit), latestMessage());
		answer(DialogInterface.BUTTON_POSITIVE);

		((EditText) add.findViewById(R.id.edtSearchProperty)).setText("My flat in Mong Kok");
		// The current network info is kept so it can be restored after the offline check. Setting
		// it to null makes the device look offline.
		ConnectivityManager cm = (ConnectivityManager) add.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		add.findViewById(R.id.btnSubmit).performClick();
		// When offline, submit shows error_msg3 and saves no row, so the id column stays empty.
		assertEquals(str(R.string.error_msg3), latestMessage());
		assertTrue(column("id").isEmpty());

		// Back online, the same typed name saves on the next submit.
		shadowOf(cm).setActiveNetworkInfo(online);
		add.findViewById(R.id.btnSubmit).performClick();
		waitFor("the note to be saved", add::isFinishing);
		assertEquals("[1]", column("isManualInput").toString());
		assertEquals("[My flat in Mong Kok]", column("strPropertyNameC").toString());
		// A manual note has no valuation, so marketValue is 0.
		assertEquals("[0]", column("marketValue").toString());
	}

	/** Picks a picture from the gallery for the agent's name card. */
	private static void agentCardFromGallery(AddPropertyNoteActivity add) throws Exception {
		// The photo source dialog opens. Its negative button chooses the gallery, and the positive
		// one chooses the camera.
		add.findViewById(R.id.LayoutAddAgentImg).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A 40x30 PNG is written to the cache to stand as the picked file.
		File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.png");
		try (OutputStream o = new FileOutputStream(card)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		// The PNG is delivered as the pick result, with its file Uri as the data, to the same
		// intent that was started.
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(card)));
	}

	@Test
	public void photosComeFromTheCameraAndTheGallery() throws Exception {
		AddPropertyNoteActivity add = Robolectric.buildActivity(AddPropertyNoteActivity.class).setup().get();
		idle(add);
		add.findViewById(R.id.LayoutAddPropertyImg).performClick();
		// The positive button chooses the camera. CameraActivity is built from the intent the add
		// screen started.
		answer(DialogInterface.BUTTON_POSITIVE);
		ActivityController<CameraActivity> cam = Robolectric.buildActivity(CameraActivity.class,
				shadowOf(add).getNextStartedActivity()).setup();
		Intent capture = shadowOf(cam.get()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The picture is written to the EXTRA_OUTPUT Uri the camera screen asked for, as a camera
		// app would, before RESULT_OK is delivered.
		try (OutputStream o = add.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		shadowOf(cam.get()).receiveResult(capture, Activity.RESULT_OK, null);
		cam.pause().resume(); // the camera screen closes on its return
		// Control then passes back to the add screen, which should show one thumbnail.
		back(add, cam.get());
		LinearLayout photos = add.findViewById(R.id.LayoutAddView);
		assertEquals(1, photos.getChildCount());
		// Tapping the thumbnail opens ViewImageActivity.
		photos.getChildAt(0).findViewById(R.id.imgView).performClick();
		assertEquals(ViewImageActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
		agentCardFromGallery(add);
		assertEquals(View.VISIBLE, add.findViewById(R.id.imgAgentNameCard).getVisibility());
		((EditText) add.findViewById(R.id.edtSearchProperty)).setText("Photo note");
		add.findViewById(R.id.btnSubmit).performClick();
		waitFor("the note to be saved", add::isFinishing);
		// Property photos are saved as a bracketed list. Here it holds one IMG_*.jpg under a
		// .media folder. The agent card is saved as a single plain path to a file that must exist.
		assertTrue(column("strPropertPhotoPath").get(0).matches("\\[.*/\\.media/IMG_.*\\.jpg\\]"));
		assertTrue(new File(column("strAgentPhotoPath").get(0)).exists());
	}

	/**
	 * Reset, once confirmed, drops the agent card. Its add button shows again, and the saved agent
	 * photo path is empty.
	 */
	@Test
	public void resetDropsThePhotosWithTheirViews() throws Exception {
		AddPropertyNoteActivity add = Robolectric.buildActivity(AddPropertyNoteActivity.class).setup().get();
		idle(add);
		agentCardFromGallery(add);
		add.findViewById(R.id.btnReset).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, add.findViewById(R.id.LayoutAddAgentImg).getVisibility());
		((EditText) add.findViewById(R.id.edtSearchProperty)).setText("Reset note");
		add.findViewById(R.id.btnSubmit).performClick();
		waitFor("the note to be saved", add::isFinishing);
		assertEquals("", column("strAgentPhotoPath").get(0));
	}
}
