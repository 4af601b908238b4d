package com.brilalix.mortgage.android.hk.propertynote;

import static com.brilalix.mortgage.android.hk.propertynote.PnEditSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.MTEL.spinner.MTELSpinner;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import bankstub.BankStubServer;

/** Issue 11 job 3: edit a saved note, opened from the list's detail screen and from last ten. */
@RunWith(RobolectricTestRunner.class)
public class EditPropertyNoteTest {

	@Before
	public void setUp() {
		fresh();
	}

	private static MTELSpinner spinner(EditPropertyNoteActivity edit, int id) {
		return edit.findViewById(id);
	}

	/** Opens the note at list row 0: list, detail, its Edit button. */
	private static EditPropertyNoteActivity[] openFromList(PropertyNoteDetailActivity[] detailOut) {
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
		long id = save(towerOneFlat());
		PropertyNoteDetailActivity[] detail = new PropertyNoteDetailActivity[1];
		EditPropertyNoteActivity edit = openFromList(detail)[0];
		// the saved chain and values are restored
		assertEquals("Hong Kong Island", spinner(edit, R.id.spArea).getText().toString());
		assertEquals("Tower 1", spinner(edit, R.id.spBlock).getText().toString());
		assertEquals("12", spinner(edit, R.id.spFloor).getText().toString());
		assertEquals("A", spinner(edit, R.id.spUnit).getText().toString());
		assertEquals("8,800,000", text(edit, R.id.edtPropertyPrice));
		assertEquals("9,600,000", text(edit, R.id.txtValutionPrice));

		pick(spinner(edit, R.id.spArea), "Kowloon");
		idle(edit);
		pick(spinner(edit, R.id.spDistrict), "Kowloon City");
		idle(edit);
		pick(spinner(edit, R.id.spEstate), "Kowloon Peak Residence");
		idle(edit);
		pick(spinner(edit, R.id.spBlock), "Tower 1");
		idle(edit);
		pick(spinner(edit, R.id.spFloor), "15A");
		pick(spinner(edit, R.id.spUnit), "A");
		edit.findViewById(R.id.btnValuation).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		idle(edit);
		// 560 ft2 x 17,200 x (1 + 0.5% x floor index 5), to the thousand
		assertEquals("9,873,000", text(edit, R.id.txtValutionPrice));

		edit.findViewById(R.id.imgAlertBtnOnOff).performClick();
		((SeekBar) edit.findViewById(R.id.seekBarPlus)).setProgress(10);
		assertEquals("10,860,300", text(edit, R.id.edtPlusHinsPrice));
		((EditText) edit.findViewById(R.id.edtRemarks)).setText("moved to Kowloon");
		edit.findViewById(R.id.btnSubmit).performClick();
		waitFor("the save", edit::isFinishing);

		List<Map<String, String>> alerts = BankStubServer.received("/alert.json");
		Map<String, String> posted = alerts.get(alerts.size() - 1);
		assertEquals("B00041-15A-A", posted.get("unitId"));
		assertEquals("10860300", posted.get("maxValue"));
		assertEquals("-2147483648", posted.get("minValue"));
		assertEquals("KLN", column(id, "strareacode"));
		assertEquals("KL02", column(id, "strdistrictcode"));
		assertEquals("E0003", column(id, "strestatecode"));
		assertEquals("B00041-15A-A", column(id, "strunitcode"));
		assertEquals("560", column(id, "ftsaleablefloorarea"));
		assertEquals("9873000", column(id, "marketValue"));
		assertEquals("1", column(id, "isValAlertOn"));
		assertTrue(column(id, "UnitPushId").startsWith("AL"));
		assertEquals("moved to Kowloon", column(id, "strPropertRemark"));

		back(detail[0], edit);
		assertTrue(text(detail[0], R.id.txt_strPropertyName).contains("Kowloon Peak Residence"));
		assertEquals("9,873,000", text(detail[0], R.id.txt_MarketValue));
	}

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
		assertEquals("B00011-012-A", column(id, "strunitcode"));
		back(detail, edit);
		assertEquals("Ms Lee", text(detail, R.id.txt_strAgentName));
	}
}
