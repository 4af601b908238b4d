/*
 * Robolectric tests of editing a saved property note, which is stored with save() and checked
 * through column(id, name) and the alert requests BankStubServer received. The editor is reached
 * from the property list, from the last ten valuations, or by building the detail screen directly
 * with a position extra. Its Edit button is then followed. Once a save finishes the editor, back()
 * returns to the detail screen, which must show the new values. The tests cover the restored
 * address chain, moving to a new unit and revaluing it, the alert band's open "--" ends, turning a
 * looked-up note into a manual one, presetting the chain from a map pick, reset, and removing and
 * adding photos.
 */
package com.brilalix.mortgage.android.hk.propertynote;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static com.brilalix.mortgage.android.hk.propertynote.PnEditSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.MTEL.spinner.MTELSpinner;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.brilalix.mortgage.android.hk.CameraActivity;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.util.FileUtil;
import com.google.android.gms.maps.SupportMapFragment;

import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import bankstub.BankStubServer;

/** Edit a saved note, opened from the list's detail screen and from last ten. */
@RunWith(RobolectricTestRunner.class)
public class EditPropertyNoteTest {

	@Before
	public void setUp() {
		fresh();
	}

	/**
	 * Shorthand that returns the spinner with the given id, typed as MTELSpinner.
	 */
	private static MTELSpinner spinner(EditPropertyNoteActivity edit, int id) {
		return edit.findViewById(id);
	}

	/** Opens the note at list row 0: list, detail, its Edit button. */
	private static EditPropertyNoteActivity[] openFromList(PropertyNoteDetailActivity[] detailOut) {
		// The detail screen is returned through detailOut so that tests can go back to it and
		// check what it shows after the edit.
		PropertyNoteActivity list = Robolectric.buildActivity(PropertyNoteActivity.class).setup().get();
		shadowOf((ListView) list.findViewById(R.id.listProperty)).performItemClick(1);
		PropertyNoteDetailActivity detail = follow(list, PropertyNoteDetailActivity.class);
		detail.findViewById(R.id.btnEdit).performClick();
		EditPropertyNoteActivity edit = follow(detail, EditPropertyNoteActivity.class);
		idle(edit);
		detailOut[0] = detail;
		return new EditPropertyNoteActivity[] {edit};
	}

	@Test
	public void editFromTheListChangesTheAddressRevaluesSetsTheAlertAndSaves() {
		// save() returns the row id, and later column checks read that row.
		long id = save(towerOneFlat());
		PropertyNoteDetailActivity[] detail = new PropertyNoteDetailActivity[1];
		EditPropertyNoteActivity edit = openFromList(detail)[0];
		// the saved chain and values are restored
		assertEquals("Hong Kong Island", spinner(edit, R.id.spArea).getText().toString());
		assertEquals("Tower 1", spinner(edit, R.id.spBlock).getText().toString());
		// The saved chain is restored down to floor 12 and unit A. Prices are shown with grouping
		// commas.
		assertEquals("12", spinner(edit, R.id.spFloor).getText().toString());
		assertEquals("A", spinner(edit, R.id.spUnit).getText().toString());
		assertEquals("8,800,000", text(edit, R.id.edtPropertyPrice));
		assertEquals("9,600,000", text(edit, R.id.txtValutionPrice));

		// Picking a new area drops the old unit's valuation to "0".
		pick(spinner(edit, R.id.spArea), "Kowloon");
		idle(edit);
		// the old unit's valuation no longer holds for the new address
		assertEquals("0", text(edit, R.id.txtValutionPrice));
		pick(spinner(edit, R.id.spDistrict), "Kowloon City");
		idle(edit);
		pick(spinner(edit, R.id.spEstate), "Kowloon Peak Residence");
		idle(edit);
		pick(spinner(edit, R.id.spBlock), "Tower 1");
		idle(edit);
		pick(spinner(edit, R.id.spFloor), "15A");
		pick(spinner(edit, R.id.spUnit), "A");
		// After the terms are accepted, the new unit is valued: 560 × 17,200 = 9,632,000, and ×
		// 1.025 that is 9,872,800, shown to the thousand as 9,873,000.
		edit.findViewById(R.id.btnValuation).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		idle(edit);
		// 560 ft2 x 17,200 x (1 + 0.5% x floor index 5), to the thousand
		assertEquals("9,873,000", text(edit, R.id.txtValutionPrice));

		// The alert is switched on with a +10% upper limit: 9,873,000 × 1.10 = 10,860,300.
		edit.findViewById(R.id.imgAlertBtnOnOff).performClick();
		((SeekBar) edit.findViewById(R.id.seekBarPlus)).setProgress(10);
		assertEquals("10,860,300", text(edit, R.id.edtPlusHinsPrice));
		((EditText) edit.findViewById(R.id.edtRemarks)).setText("moved to Kowloon");
		edit.findViewById(R.id.btnSubmit).performClick();
		waitFor("the save", edit::isFinishing);

		// The last request is the one sent by this save.
		List<Map<String, String>> alerts = BankStubServer.received("/alert.json");
		Map<String, String> posted = alerts.get(alerts.size() - 1);
		assertEquals("B00041-15A-A", posted.get("unitId"));
		assertEquals("10860300", posted.get("maxValue"));
		assertEquals("-2147483648", posted.get("minValue"));
		// The area, district, estate and unit codes, the floor area and the value are all
		// rewritten for the new address. UnitPushId holds a new alert id beginning with "AL".
		assertEquals("KLN", column(id, "strareacode"));
		assertEquals("KL02", column(id, "strdistrictcode"));
		assertEquals("E0003", column(id, "strestatecode"));
		assertEquals("B00041-15A-A", column(id, "strunitcode"));
		assertEquals("560", column(id, "ftsaleablefloorarea"));
		assertEquals("9873000", column(id, "marketValue"));
		assertEquals("1", column(id, "isValAlertOn"));
		assertTrue(column(id, "UnitPushId").startsWith("AL"));
		assertEquals("moved to Kowloon", column(id, "strPropertRemark"));

		// The detail screen shows the new estate name and value once the editor returns to it.
		back(detail[0], edit);
		assertTrue(text(detail[0], R.id.txt_strPropertyName).contains("Kowloon Peak Residence"));
		assertEquals("9,873,000", text(detail[0], R.id.txt_MarketValue));
	}

	/**
	 * The manual note is saved first and the tower flat second. Last-ten row 0 opens the tower
	 * flat, as its agent name "Mr Chan" shows.
	 */
	@Test
	public void editFromLastTenOpensTheNoteShownAndSavesIt() {
		save(manualNote("typed flat"));
		long id = save(towerOneFlat());
		LastTenValuationActivity last = Robolectric.buildActivity(LastTenValuationActivity.class).setup().get();
		shadowOf((ListView) last.findViewById(R.id.listProperty)).performItemClick(0);
		PropertyNoteDetailActivity detail = follow(last, PropertyNoteDetailActivity.class);
		detail.findViewById(R.id.btnEdit).performClick();
		EditPropertyNoteActivity edit = follow(detail, EditPropertyNoteActivity.class);
		idle(edit);
		assertEquals("Mr Chan", text(edit, R.id.edtAgentName));

		((EditText) edit.findViewById(R.id.edtAgentName)).setText("Ms Lee");
		edit.findViewById(R.id.btnSubmit).performClick();
		waitFor("the save", edit::isFinishing);
		assertEquals("Ms Lee", column(id, "strAgentName"));
		// Changing only the agent leaves the unit code as it was saved.
		assertEquals("B00011-012-A", column(id, "strunitcode"));
		back(detail, edit);
		assertEquals("Ms Lee", text(detail, R.id.txt_strAgentName));
	}

	/** The detail screen of list row `position` and the editor its Edit button opens. */
	private static EditPropertyNoteActivity openFromDetail(int position, PropertyNoteDetailActivity[] detailOut) {
		// Builds the detail screen straight from a "position" extra, skipping the list, then
		// follows its Edit button.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PropertyNoteDetailActivity.class).putExtra("position", position);
		detailOut[0] = Robolectric.buildActivity(PropertyNoteDetailActivity.class, i).setup().get();
		detailOut[0].findViewById(R.id.btnEdit).performClick();
		EditPropertyNoteActivity edit = follow(detailOut[0], EditPropertyNoteActivity.class);
		idle(edit);
		return edit;
	}

	/**
	 * The editor finishes once the save is done, so isFinishing marks completion.
	 */
	private static void submit(EditPropertyNoteActivity edit) {
		edit.findViewById(R.id.btnSubmit).performClick();
		waitFor("the save", edit::isFinishing);
	}

	/**
	 * Position 0 is the manual note and position 1 the looked-up one, the same order they were
	 * saved in. A manual note hides the address chain and price hints, and only its name is
	 * edited.
	 */
	@Test
	public void aTypedNameMakesAManualNoteAndAManualNoteEditsOnlyItsName() {
		long manual = save(manualNote("typed flat"));
		long lookedUp = save(towerOneFlat());
		PropertyNoteDetailActivity[] detail = new PropertyNoteDetailActivity[1];
		EditPropertyNoteActivity edit = openFromDetail(0, detail);
		assertEquals("typed flat", text(edit, R.id.edtSearchProperty));
		assertEquals(View.GONE, edit.findViewById(R.id.LayoutArea).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.LayoutPriceHins).getVisibility());
		((EditText) edit.findViewById(R.id.edtSearchProperty)).setText("typed flat, 3/F");
		submit(edit);
		assertEquals("typed flat, 3/F", column(manual, "strPropertyNameC"));
		assertEquals("1", column(manual, "isManualInput"));

		// Typing a name on a looked-up note turns it into a manual one. isManualInput becomes 1,
		// the English name is replaced, and the floor area is cleared. The detail screen then
		// hides its valuation button, and no alert is posted.
		edit = openFromDetail(1, detail);
		((EditText) edit.findViewById(R.id.edtSearchProperty)).setText("my own name");
		submit(edit);
		assertEquals("1", column(lookedUp, "isManualInput"));
		assertEquals("my own name", column(lookedUp, "strPropertyNameE"));
		assertEquals("0", column(lookedUp, "grossFloorArea"));
		back(detail[0], edit);
		assertEquals(View.GONE, detail[0].findViewById(R.id.btnValution).getVisibility());
		assertTrue(BankStubServer.received("/alert.json").isEmpty());
	}

	/**
	 * Both limits at "--" leave nothing to watch, so the saved alert is turned off and a DELETE
	 * request is sent. A later edit with only a lower limit posts a new alert that is open at the
	 * top.
	 */
	@Test
	public void theAlertBandsDashLimitsTurnTheAlertOffOrLeaveThatEndOpen() {
		long id = save(towerOneFlat());
		PropertyNoteDetailActivity[] detail = new PropertyNoteDetailActivity[1];
		EditPropertyNoteActivity edit = openFromDetail(0, detail);
		// alert switched on with both ends at "--": nothing to watch, so the alert goes off
		edit.findViewById(R.id.imgAlertBtnOnOff).performClick();
		assertEquals("--", text(edit, R.id.edtPlusHinsPrice));
		assertEquals("--", text(edit, R.id.edtSubHinsPrice));
		submit(edit);
		assertEquals("0", column(id, "isValAlertOn"));
		// The deletion request can arrive after the editor has finished, so the test waits for it.
		waitFor("the alert's deletion", () -> !BankStubServer.received("/alert.json").isEmpty());
		assertEquals("DELETE", BankStubServer.received("/alert.json").get(0).get("method"));
		back(detail[0], edit);

		detail[0].findViewById(R.id.btnEdit).performClick();
		edit = follow(detail[0], EditPropertyNoteActivity.class);
		idle(edit);
		edit.findViewById(R.id.imgAlertBtnOnOff).performClick();
		((SeekBar) edit.findViewById(R.id.seekBarSub)).setProgress(10);
		assertEquals("8,640,000", text(edit, R.id.edtSubHinsPrice));
		submit(edit);
		List<Map<String, String>> alerts = BankStubServer.received("/alert.json");
		Map<String, String> posted = alerts.get(alerts.size() - 1);
		assertEquals("POST", posted.get("method"));
		// 2147483647 is Integer.MAX_VALUE, the value sent for an open upper end. The detail screen
		// shows that end as "--" above the HK$ lower limit.
		assertEquals("2147483647", posted.get("maxValue"));
		assertEquals("8640000", posted.get("minValue"));
		assertEquals("1", column(id, "isValAlertOn"));
		back(detail[0], edit);
		assertEquals("--\nHK$8,640,000", text(detail[0], R.id.txt_intPropertyAlert));
	}

	@Test
	public void aUnitPickedOnTheMapPresetsTheAddressChain() {
		save(towerOneFlat());
		PropertyNoteDetailActivity[] detail = new PropertyNoteDetailActivity[1];
		EditPropertyNoteActivity edit = openFromDetail(0, detail);
		// Nearby opens the map screen with frompage "addproperty". The network provider and
		// location permissions are set up before that screen is followed and started.
		edit.findViewById(R.id.btnNearBy).performClick();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		AddPropertyNoteNearByActivity map = follow(edit, AddPropertyNoteNearByActivity.class);
		assertEquals("addproperty", map.getIntent().getStringExtra("frompage"));
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(22.2858);
		here.setLongitude(114.1500);
		here.setTime(System.currentTimeMillis());
		waitFor("the map", () -> true);
		// A network fix in Central makes the map show markers for nearby units as child views.
		// Their content descriptions carry the unit titles.
		shadowOf(lm).simulateLocation(here);
		ViewGroup mapView = (ViewGroup) ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getView();
		waitFor("the nearby units", () -> mapView.getChildCount() > 2);
		View towerTwo = null;
		for (int i = 0; i < mapView.getChildCount(); i++) {
			CharSequence title = mapView.getChildAt(i).getContentDescription();
			if (title != null && title.toString().contains("Tower 2")) {
				towerTwo = mapView.getChildAt(i);
			}
		}
		// The Tower 2 marker is clicked, then the last child view of the map, and the editor
		// resumes.
		towerTwo.performClick();
		mapView.getChildAt(mapView.getChildCount() - 1).performClick();
		back(edit, map);
		// The chain is preset in steps. The test waits until Tower 2 is chosen, its floor list is
		// loaded and the editor is no longer busy.
		waitFor("the preset chain", () -> ((MTELSpinner) edit.findViewById(R.id.spFloor)).getContentList() != null
				&& "Tower 2".equals(spinner(edit, R.id.spBlock).getText().toString()) && !busy(edit));
		assertEquals("Hong Kong Island", spinner(edit, R.id.spArea).getText().toString());
		assertEquals("Central and Western", spinner(edit, R.id.spDistrict).getText().toString());
		assertEquals("Harbourfront Court Phase 1", spinner(edit, R.id.spEstate).getText().toString());
		// The floor list is Tower 2's own.
		assertEquals("[1, 2, 3, 5, 12]", spinner(edit, R.id.spFloor).getContentList().toString());
	}

	@Test
	public void afterResetTheAddressCanBePickedAgain() {
		save(towerOneFlat());
		PropertyNoteDetailActivity[] detail = new PropertyNoteDetailActivity[1];
		EditPropertyNoteActivity edit = openFromDetail(0, detail);
		// Reset, once confirmed, empties the chain and the price. The area spinner must still work
		// afterwards, and district and estate load as before.
		edit.findViewById(R.id.btnReset).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", spinner(edit, R.id.spArea).getText().toString());
		assertEquals("", text(edit, R.id.edtPropertyPrice));
		pick(spinner(edit, R.id.spArea), "New Territories");
		idle(edit);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.LayoutDistrict).getVisibility());
		pick(spinner(edit, R.id.spDistrict), "Sha Tin");
		idle(edit);
		assertEquals("[Lakeside Garden]", spinner(edit, R.id.spEstate).getContentList().toString());
	}

	/**
	 * Creates the folder if needed and writes an 8x8 JPEG at quality 90. It is used for the saved
	 * photo, the camera output and the gallery pick.
	 */
	private static File file(String dir, String name) throws Exception {
		File d = new File(dir);
		d.mkdirs();
		File f = new File(d, name);
		FileOutputStream out = new FileOutputStream(f);
		android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	@Test
	public void photosAreRemovedAndAddedFromTheCameraAndTheGallery() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		// Gallery access needs READ_MEDIA_IMAGES to be granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		File old = file(FileUtil.getImagesPath(app), "IMG_old.jpg");
		ContentValues cv = towerOneFlat();
		// The saved photo list is a bracketed path, so the editor opens with one thumbnail.
		cv.put("strPropertPhotoPath", "[" + old.getAbsolutePath() + "]");
		long id = save(cv);
		PropertyNoteDetailActivity[] detail = new PropertyNoteDetailActivity[1];
		EditPropertyNoteActivity edit = openFromDetail(0, detail);
		LinearLayout strip = edit.findViewById(R.id.LayoutAddView);
		assertEquals(1, strip.getChildCount());
		// Its close button removes the thumbnail from the strip.
		strip.getChildAt(0).findViewById(R.id.imgClose).performClick();
		assertEquals(0, strip.getChildCount());

		edit.findViewById(R.id.LayoutAddPropertyImg).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
		// The capture file is placed in the media path and isImageCapture is set before result
		// code 1 is delivered with no data. One thumbnail then appears.
		file(FileUtil.getMediaPath(app), "IMG_camera.jpg");
		CoreData.isImageCapture = true;
		shadowOf(edit).receiveResult(camera.intent, 1, null);
		assertEquals(1, strip.getChildCount());

		// The negative button chooses the gallery for the agent card. Its close button shows once
		// the picked file is received.
		edit.findViewById(R.id.LayoutAddAgentImg).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		Uri picked = Uri.fromFile(file(app.getCacheDir().getAbsolutePath(), "card.jpg"));
		shadowOf(edit).receiveResult(gallery.intent, android.app.Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.imgAddAgentImgClose).getVisibility());
		submit(edit);

		String photos = column(id, "strPropertPhotoPath");
		// A single bracketed entry with no comma means only the new photo is saved, and the
		// removed IMG_old is gone.
		assertTrue(photos, photos.startsWith("[") && !photos.contains("IMG_old") && !photos.contains(","));
		// Stripping the brackets leaves the photo's path, and that file must exist.
		assertTrue(new File(photos.substring(1, photos.length() - 1)).exists());
		assertTrue(new File(column(id, "strAgentPhotoPath")).exists());
	}
}
