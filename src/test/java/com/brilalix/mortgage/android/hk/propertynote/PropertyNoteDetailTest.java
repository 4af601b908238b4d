/*
 * Tests the detail screen of one saved note, opened by list position: the figures it shows,
 * revaluation through the evaluate endpoint and how the earlier valuation is kept as the first
 * one, the intents its buttons start, sharing by email with photos, deleting from the last-ten
 * list, and opening from a price-alert push. Rows are read back by id through column(id, name),
 * where a null result means the row is gone. Requests the screen sends are checked on
 * BankStubServer's record.
 */
package com.brilalix.mortgage.android.hk.propertynote;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static com.brilalix.mortgage.android.hk.propertynote.PnEditSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brilalix.mortgage.android.hk.MainActivity;
import com.brilalix.mortgage.android.hk.calc.CalculatorActivity;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.util.FileUtil;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import bankstub.BankStubServer;

/** The detail screen of a note, and the rules its delete and push paths rest on. */
@RunWith(RobolectricTestRunner.class)
public class PropertyNoteDetailTest {

	@Before
	public void setUp() {
		fresh();
	}

	/** The detail screen as the list opens it for row `position`. */
	private static PropertyNoteDetailActivity open(int position) {
		// The position indexes the notes list; with a single saved note, position 0 is that note.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PropertyNoteDetailActivity.class).putExtra("position", position);
		return Robolectric.buildActivity(PropertyNoteDetailActivity.class, i).setup().get();
	}

	/** Taps arc-menu item n (0 edit, 1 share, 2 delete). */
	static void arc(PropertyNoteDetailActivity detail, int n) {
		// Only ImageView children count as menu items, so other children of the arc menu do not
		// shift the index.
		ViewGroup menu = detail.findViewById(R.id.arc_menu);
		List<View> items = new ArrayList<View>();
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (menu.getChildAt(i) instanceof android.widget.ImageView) {
				items.add(menu.getChildAt(i));
			}
		}
		items.get(n).performClick();
	}

	private static String photo(String name) throws Exception {
		File dir = new File(FileUtil.getImagesPath(RuntimeEnvironment.getApplication()));
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		// The content does not matter; the file only has to exist so the tests can check it is
		// shared or deleted.
		out.write(new byte[] {1, 2, 3});
		out.close();
		return f.getAbsolutePath();
	}

	@Test
	public void showsTheNoteAndRevaluesIt() {
		ContentValues cv = towerOneFlat();
		cv.put("isValAlertOn", 1);
		// The high limit is 10% above the 9,600,000 market value and the low limit equals it.
		cv.put("intValHighPrice", 10560000L);
		cv.put("intValLowPrice", 9600000L);
		long id = save(cv);
		PropertyNoteDetailActivity detail = open(0);
		assertTrue(text(detail, R.id.txt_strPropertyName).startsWith("Flat A, 12/F, Block Tower 1"));
		assertEquals("8,800,000", text(detail, R.id.txt_intPropertyPrice));
		assertEquals("9,600,000", text(detail, R.id.txt_MarketValue));
		assertEquals("VAL2025010100001", text(detail, R.id.txt_ref));
		assertEquals("452", text(detail, R.id.txt_saleAbleFloorArea));
		assertEquals("590", text(detail, R.id.txt_grossFloorArea));
		assertEquals("27", text(detail, R.id.txt_years));
		assertEquals(detail.getString(R.string.edit_property_page_alert_on), text(detail, R.id.txtIsValAlertOn));
		// the lower limit equals the market value: no lower limit
		assertEquals("HK$10,560,000\n--", text(detail, R.id.txt_intPropertyAlert));
		assertEquals("sea view", text(detail, R.id.txt_strPropertRemark));
		assertEquals("Mr Chan", text(detail, R.id.txt_strAgentName));

		// 452 × 21,000 = 9,492,000, times 1.025 gives 9,729,300, kept to the thousand as
		// 9,729,000, which is also written back to the row.
		detail.findViewById(R.id.btnValution).performClick();
		idle(detail);
		// 452 ft2 x 21,000 x (1 + 0.5% x floor index 5), to the thousand
		assertEquals("9,729,000", text(detail, R.id.txt_MarketValue));
		assertEquals("B00011-012-A", BankStubServer.received("/evaluate/unit.json").get(0).get("unitId"));
		assertEquals("9729000", column(id, "marketValue"));
		// the earlier valuation (another day) becomes the first one, and the change is shown
		assertEquals("9600000", column(id, "firstMarketValue"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_first_Valution).getVisibility());
		assertEquals("9,600,000", text(detail, R.id.txt_firstMarketValue));
		assertEquals("VAL2025010100001", text(detail, R.id.txt_firstRef));
		assertEquals("VAL2025010100001", column(id, "firstRef"));
		// The rise is 129,000 on 9,600,000, about 1.3%, and the screen shows it as 2%.
		assertEquals(detail.getString(R.string.add_property_record_page_valution_up, "2%"), text(detail, R.id.tv_compare_first_valution_precent));
	}

	@Test
	public void opensTheMapTheCalculatorTheDialerAndTheEditorWithTheNotesFigures() {
		save(towerOneFlat());
		PropertyNoteDetailActivity detail = open(0);

		detail.findViewById(R.id.btnNearBy).performClick();
		// The map gets the note's coordinates as strings, in property-details mode.
		Intent map = shadowOf(detail).getNextStartedActivity();
		assertEquals(AddPropertyNoteNearByActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("propertydetails", map.getStringExtra("frompage"));
		assertEquals("22.2861", map.getStringExtra("latitude"));
		assertEquals("114.1502", map.getStringExtra("longitude"));

		detail.findViewById(R.id.txt_Cal).performClick();
		// The calculator gets price, value, gross area and years as long extras, plus a flag
		// marking it as opened from another page.
		Intent calc = shadowOf(detail).getNextStartedActivity();
		assertEquals(CalculatorActivity.class.getName(), calc.getComponent().getClassName());
		assertEquals(8800000L, calc.getLongExtra("propertyprice", 0));
		assertEquals(9600000L, calc.getLongExtra("valuationprice", 0));
		assertEquals(590L, calc.getLongExtra("propertygrossarea", 0));
		assertEquals(27L, calc.getLongExtra("propertyyears", 0));
		assertTrue(calc.getBooleanExtra("fromperviospage", false));

		detail.findViewById(R.id.img_strAgentPhone).performClick();
		// The dial is started from the application, and the space in the stored phone number is
		// gone from the tel: URI.
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Uri.parse("tel:23456789"), dial.getData());

		arc(detail, 0);
		// The editor is started for a result, with the same position and not marked as from the
		// last-ten list.
		Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(EditPropertyNoteActivity.class.getName(), edit.getComponent().getClassName());
		assertFalse(edit.getBooleanExtra("isFromLastTen", true));
		assertEquals(0, edit.getIntExtra("position", -1));
	}

	@Test
	public void sharesTheNoteByEmailWithItsPhotos() throws Exception {
		ContentValues cv = towerOneFlat();
		// Photo paths are stored as one bracketed, comma-separated string of absolute paths.
		cv.put("strPropertPhotoPath", "[" + photo("IMG_1.jpg") + ", " + photo("IMG_2.jpg") + "]");
		save(cv);
		PropertyNoteDetailActivity detail = open(0);
		arc(detail, 1);
		// The share goes through a chooser started for a result; the email intent is carried
		// inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(detail).getNextStartedActivityForResult().intent;
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals(detail.getString(R.string.share_property_page_title1), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body.contains("Harbourfront Court Phase 1") && body.contains("9,600,000") && body.contains("IMG_2.jpg"));
		ArrayList<Uri> photos = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, photos.size());
		// The streams keep the stored order, so the second photo is last.
		assertTrue(photos.get(1).toString().endsWith("IMG_2.jpg"));
	}

	@Test
	public void deleteFromLastTenRemovesTheNoteShownWithItsPhotosAndAlert() throws Exception {
		// Two notes on the same block; the second has another unit code, a later valuation date so
		// it heads the last-ten list, its alert on and two photos.
		long kept = save(towerOneFlat());
		ContentValues cv = towerOneFlat();
		cv.put("strunitcode", "B00011-012-B");
		cv.put("intValDate", 1738368000000L);
		cv.put("isValAlertOn", 1);
		String first = photo("IMG_3.jpg");
		String second = photo("IMG_4.jpg");
		cv.put("strPropertPhotoPath", "[" + first + ", " + second + "]");
		long shown = save(cv);
		LastTenValuationActivity last = Robolectric.buildActivity(LastTenValuationActivity.class).setup().get();
		// newest valuation first
		shadowOf((ListView) last.findViewById(R.id.listProperty)).performItemClick(0);
		PropertyNoteDetailActivity detail = follow(last, PropertyNoteDetailActivity.class);
		arc(detail, 2);
		assertEquals(detail.getString(R.string.edit_property_page_comfirm_delete_dialog_txt), latestMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(detail.isFinishing());
		// Only the shown note's row is gone; the other keeps its id.
		assertNull(column(shown, "id"));
		assertEquals(String.valueOf(kept), column(kept, "id"));
		// Both photo files are deleted from disk with the note.
		assertFalse(new File(first).exists());
		assertFalse(new File(second).exists());
		// The deleted note had its alert on, so a DELETE for its unit code reaches the alert
		// endpoint; it arrives asynchronously, so the test waits for it.
		waitFor("the alert's deletion", () -> !BankStubServer.received("/alert.json").isEmpty());
		Map<String, String> del = BankStubServer.received("/alert.json").get(0);
		assertEquals("DELETE", del.get("method"));
		assertEquals("B00011-012-B", del.get("unitId"));
	}

	@Test
	public void aPriceAlertPushRevaluesClearsTheAlertAndLeadsBackHome() {
		ContentValues cv = towerOneFlat();
		cv.put("isValAlertOn", 1);
		cv.put("UnitPushIndicator", 1);
		long id = save(cv);
		// Global push state is set before the screen is built, together with the push extras on
		// its intent.
		CoreData.ComeFromReceivedPush = true;
		Intent push = new Intent(RuntimeEnvironment.getApplication(), PropertyNoteDetailActivity.class)
				.putExtra("position", 0).putExtra("ReceivedAlertPush", true).putExtra("ReceiveUnitId", "B00011-012-A");
		PropertyNoteDetailActivity detail = Robolectric.buildActivity(PropertyNoteDetailActivity.class, push).setup().get();
		// On opening, the push dialog is shown and the alert and push indicator are already
		// cleared in the row before any answer.
		assertEquals(detail.getString(R.string.property_record_detail_receive_push_dialog_txt), latestMessage());
		assertEquals("0", column(id, "isValAlertOn"));
		assertEquals("0", column(id, "UnitPushIndicator"));
		// Accepting revalues the note to the same 9,729,000 the revalue button gives.
		answer(DialogInterface.BUTTON_POSITIVE);
		idle(detail);
		assertEquals("9,729,000", text(detail, R.id.txt_MarketValue));
		assertEquals("9729000", column(id, "marketValue"));

		// After a push, the back button starts the home screen.
		detail.findViewById(R.id.btnBack).performClick();
		Intent home = shadowOf(detail).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
	}
}
