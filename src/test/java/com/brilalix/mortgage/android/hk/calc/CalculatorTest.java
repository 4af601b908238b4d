/*
 * These tests drive the calculator screen from start to finish under Robolectric. Each one opens
 * the screen from the home icon or from a property note, fills its fields, presses calculate, and
 * then checks the figures shown, the dialog messages and the intent that Apply Now starts. The
 * helpers open, type, age and number are package-visible so other tests in this package can use
 * them. setUp and tearDown save and restore the static CoreData.BANK_ID, because one test switches
 * it to "012" and the change would otherwise carry into every later test in the same run.
 */
package com.brilalix.mortgage.android.hk.calc;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static com.brilalix.mortgage.android.hk.calc.ValCalcSupport.dialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.MainActivity;
import com.brilalix.mortgage.android.hk.applynow.ApplyNowActivity;
import com.brilalix.mortgage.android.hk.applynow.ApplyNowBOCActivity;
import com.brilalix.mortgage.android.hk.propertynote.PropertyNoteDetailActivity;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import bankstub.BankStubServer;

/** The two calculators, from the home screen's icon, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

	/**
	 * The value CoreData.BANK_ID had before the test ran, so tearDown can restore it.
	 */
	private String bank;

	@Before
	public void setUp() {
		fresh();
		bank = CoreData.BANK_ID;
	}

	@After
	public void tearDown() {
		// The field is static and outlives the test. Without this line, the "012" set by the bank
		// test would still be in place when the next test opens the calculator.
		CoreData.BANK_ID = bank;
	}

	/** Home icon 3, the force-update check and the rate come back. */
	static CalculatorActivity open() {
		MainActivity main = startMain();
		main.findViewById(R.id.btnIcon3).performClick();
		CalculatorActivity c = follow(main, CalculatorActivity.class);
		// The screen checks the app version when it starts. Waiting until BankStubServer has
		// recorded a /version request, then idling, lets that response arrive before any field is
		// typed.
		waitFor("the version check", () -> !BankStubServer.received("/version").isEmpty());
		idle(c);
		return c;
	}

	static void type(CalculatorActivity c, int id, String value) {
		((EditText) c.findViewById(id)).setText(value);
	}

	/** A date of birth that makes the applicant the given age today. */
	static void age(Cal2ViewManager row, int years) {
		// Going back a further 10 days moves the birthday clear of today. The completed age is
		// then exactly years, however the screen treats a birthday that falls today.
		Calendar dob = Calendar.getInstance();
		dob.add(Calendar.YEAR, -years);
		dob.add(Calendar.DATE, -10);
		row.ui_edi_dob.setDate(dob.get(Calendar.YEAR), dob.get(Calendar.MONTH), dob.get(Calendar.DAY_OF_MONTH));
	}

	static long number(CalculatorActivity c, int id) {
		// Strips thousands separators, so "1,337,904" becomes 1337904. A decimal point or any
		// other character makes parseLong throw.
		return Long.parseLong(text(c, id).replace(",", ""));
	}

	@Test
	public void instalmentCalculatorWithTwoPhasesAndApplyNow() {
		CalculatorActivity c = open();
		// The instalment calculator is the panel shown by default, before any header is tapped.
		assertEquals(View.VISIBLE, c.findViewById(R.id.ll_c1).getVisibility());
		type(c, R.id.edi_loanAmount, "3000000");
		type(c, R.id.edi_TextPeriod, "20");
		type(c, R.id.edi_phase1, "2.5");
		type(c, R.id.edi_TextPeriodOp, "10");
		type(c, R.id.edi_phase2, "3.5");
		c.findViewById(R.id.txt_cal).performClick();
		// No dialog means every field passed validation.
		assertNull(latestMessage());
		assertEquals(View.VISIBLE, c.findViewById(R.id.ll_result).getVisibility());
		// Phase 1 as if 30 years ran at 2.5%; phase 2 repays the balance left after 20 years at 3.5%.
		assertEquals("3,000,000", text(c, R.id.txt_resultloan));
		// The phase 1 figure is the 30-year annuity at 2.5%. With r = 0.025/12 ≈ 0.0020833,
		// (1+r)^360 ≈ 2.1155, and 3,000,000 × r / (1 − 1/2.1155) ≈ 6,250 / 0.5273 ≈ 11,854.
		assertEquals("11,854", text(c, R.id.txt_resultmonth));
		// Both longs widen to doubles here, so the third argument is a tolerance. It absorbs
		// rounding in the balance that phase 2 carries forward.
		assertEquals(12434, number(c, R.id.txt_resultpay), 25);
		assertEquals(1337904, number(c, R.id.txt_resultprofit), 1500);

		c.findViewById(R.id.txt_apply).performClick();
		Intent apply = shadowOf(c).getNextStartedActivity();
		// Apply Now passes the loan and the period as strings. Repayment method 0 and applicant
		// count 0 mark the instalment tab, and the calculator then finishes itself.
		assertEquals(ApplyNowActivity.class.getName(), apply.getComponent().getClassName());
		assertEquals("3000000", apply.getStringExtra("resultloan"));
		// The "resultmonth" extra carries 20, the value typed into edi_TextPeriod.
		assertEquals("20", apply.getStringExtra("resultmonth"));
		assertEquals(0, apply.getIntExtra("repaymentmethod", -1));
		assertEquals(0, apply.getIntExtra("numApplicantCalPage", -1));
		assertTrue(c.isFinishing());
	}

	@Test
	public void affordableLoanForTwoApplicantsAndApplyNow() {
		CalculatorActivity c = open();
		// The second header switches to the affordable-loan panel.
		c.findViewById(R.id.txt_header2).performClick();
		idle(c);
		assertEquals(View.VISIBLE, c.findViewById(R.id.ll_c2).getVisibility());
		// Bank 043: the rate comes from the bundled AIP config.
		assertEquals("3.5", text(c, R.id.edi_calculator2_precentage));
		c.findViewById(R.id.btn_addApplicant).performClick();
		assertEquals(2, ((LinearLayout) c.findViewById(R.id.ll_Applicantlsit)).getChildCount());
		// ApplicantlsitList holds one row manager per applicant, in the order the rows were added.
		Cal2ViewManager first = c.ApplicantlsitList[0];
		Cal2ViewManager second = c.ApplicantlsitList[1];
		assertEquals("Applicant 2", second.ui_txt_calculator2_item_Applicant.getText().toString());
		// Refused: under 18, no income, debts above what the income carries.
		age(first, 17);
		first.ui_edi_hkincome.setText("40000");
		c.findViewById(R.id.txt_cal_c2).performClick();
		// The age check comes first: the under-18 refusal is shown even though the first applicant
		// has an income.
		assertEquals(str(R.string.calculator2_checking_msg_age_3), latestMessage());
		answer(DialogInterface.BUTTON_NEGATIVE);
		age(first, 50);
		age(second, 40);
		c.findViewById(R.id.txt_cal_c2).performClick();
		// Both ages now pass. The second applicant's income is still empty, and that alone is
		// refused.
		assertEquals(str(R.string.calculator2_checking_msg_income_1), latestMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		second.ui_edi_hkincome.setText("30000");
		second.ui_edi_PersonalInstallmentLoans.setText("50000");
		c.findViewById(R.id.txt_cal_c2).performClick();
		// Personal loans of 50,000 against incomes of 70,000 leave nothing to lend. The result
		// panel stays hidden after the message.
		assertEquals(str(R.string.calculator2_NegativeResultMSG), latestMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.GONE, c.findViewById(R.id.ll_result_c2).getVisibility());

		second.ui_edi_PersonalInstallmentLoans.setText("2000");
		c.findViewById(R.id.txt_cal_c2).performClick();
		assertNull(latestMessage());

		// First property, HK income, no mortgage: DSR 50%; the term runs to the top earner's age 75,
		// 300 months. 50% of 70,000 less 2,000 at 3.5% is worth 6,591,779; 60% less 2,000 at 6.5%,
		// 5,924,108, is the lower, and is paid back at 29,657 a month at 3.5%.
		assertEquals("5,924,108", text(c, R.id.txt_resultloan_c2));
		// The first applicant earns more (40,000 against 30,000) and is 50. The term is 75 − 50 =
		// 25 years, which is 300 months.
		assertEquals("300", text(c, R.id.txt_resultmonth_c2));
		assertEquals("29,657", text(c, R.id.txt_resultpay_c2));
		// This result case shows the tnc_bot3 wording under the result.
		assertEquals(str(R.string.calculator2_tnc_bot3), text(c, R.id.tvTNCBot2));

		c.findViewById(R.id.txt_apply_c2).performClick();
		Intent apply = shadowOf(c).getNextStartedActivity();
		assertEquals(ApplyNowActivity.class.getName(), apply.getComponent().getClassName());
		assertEquals(2, apply.getIntExtra("numApplicantCalPage", -1));
		// Extras are suffixed by applicant index, so _1 is the second applicant.
		assertEquals(30000.0, apply.getDoubleExtra("localIncome_1", 0), 0);
		assertEquals(2000.0, apply.getDoubleExtra("personalLoan_1", 0), 0);
		// Eight characters means the date of birth is sent as digits with no separators.
		assertEquals(8, apply.getStringExtra("dateOfBirth_0").length());
	}

	@Test
	public void bank012TakesTheRateFromTheServerAndAppliesThroughItsOwnScreen() {
		MainActivity main = startMain();
		// The bank id is switched after the home screen has started but before the calculator
		// opens, so only the calculator sees "012".
		CoreData.BANK_ID = "012";
		main.findViewById(R.id.btnIcon3).performClick();
		CalculatorActivity c = follow(main, CalculatorActivity.class);
		// For this bank the rate comes from a /aip/config request. The wait ends only when that
		// request has been made and the screen is no longer busy.
		waitFor("the AIP config", () -> !BankStubServer.received("/aip/config").isEmpty() && !busy(c));
		assertEquals("3.375", text(c, R.id.edi_calculator2_precentage));
		// The fetched config is also kept in SharedPreferences, under aip_form_json in
		// aip_form_cal_boc.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("aip_form_cal_boc", 0).getString("aip_form_json", "").contains("3.375"));
		c.findViewById(R.id.txt_header2).performClick();
		waitFor("the AIP config again", () -> !busy(c));
		age(c.ApplicantlsitList[0], 30);
		// Only non-HK income is given here, which is enough for a result.
		c.ApplicantlsitList[0].ui_edi_nonhkincome.setText("50000");
		c.findViewById(R.id.txt_cal_c2).performClick();
		c.findViewById(R.id.txt_apply_c2).performClick();
		// For this bank, Apply Now goes to ApplyNowBOCActivity rather than ApplyNowActivity.
		assertEquals(ApplyNowBOCActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void fromAPropertyNoteTheAffordableCalculatorOpensFirstWithTheProperty() {
		ContentValues cv = new ContentValues();
		cv.put("isManualInput", 0);
		cv.put("strunitcode", "B00011-012-B");
		cv.put("strPropertyNameE", "Flat B, Floor 12, Block Tower 1");
		cv.put("strPropertyNameC", "C");
		cv.put("strPropertyNameS", "S");
		cv.put("intPropertyPrice", 11800000L);
		cv.put("marketValue", 11150000L);
		cv.put("grossFloorArea", 662);
		cv.put("saleAbleFloorArea", 518);
		cv.put("ref", "VAL2025010100001");
		// Position 0 in the intent below selects this saved note.
		save(cv);
		startMain();
		PropertyNoteDetailActivity note = Robolectric.buildActivity(PropertyNoteDetailActivity.class,
				new Intent().putExtra("position", 0)).setup().get();
		note.findViewById(R.id.txt_Cal).performClick();
		CalculatorActivity c = follow(note, CalculatorActivity.class);
		idle(c);
		// Coming from a note, the affordable panel opens first, the instalment panel is hidden,
		// and the note's property details are filled in.
		assertEquals(View.VISIBLE, c.findViewById(R.id.ll_c2).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.ll_c1).getVisibility());
		assertEquals(View.VISIBLE, c.findViewById(R.id.LayoutPropertyDetail2).getVisibility());
		assertEquals("Flat B, Floor 12, Block Tower 1", text(c, R.id.TxtPropertyName2));
		assertEquals("662", text(c, R.id.TxtPropertyGrossArea2));
		// The price is shown as stored, with no separators. The valuation may be formatted, so its
		// commas are stripped before comparing.
		assertEquals("11800000", text(c, R.id.TxtPropertyPrice2));
		assertTrue(text(c, R.id.TxtPropertyValuation2).replace(",", "").contains("11150000"));
	}

	@Test
	public void forcedUpdateTermsAndKeyFactsLinks() throws Exception {
		// The terms dialog and the KFS link of the instalment calculator.
		CalculatorActivity c = open();
		type(c, R.id.edi_loanAmount, "1000000");
		type(c, R.id.edi_TextPeriod, "10");
		type(c, R.id.edi_phase1, "3");
		c.findViewById(R.id.txt_cal).performClick();
		c.findViewById(R.id.txt_tnc).performClick();
		// dialogWith finds the terms dialog by the content view in its own layout.
		assertTrue(((TextView) dialogWith(R.id.txtTNCContent).findViewById(R.id.txtTNCContent)).getText().length() > 0);
		TextView tipView = c.findViewById(R.id.tvKfsTips);
		Spanned tip = (Spanned) tipView.getText();
		ClickableSpan[] link = tip.getSpans(0, tip.length(), ClickableSpan.class);
		// The tip carries one ClickableSpan over the spannable_string text. Clicking it opens the
		// config_kfs_en address.
		assertEquals(str(R.string.spannable_string), tip.subSequence(tip.getSpanStart(link[0]), tip.getSpanEnd(link[0])).toString());
		link[0].onClick(tipView);
		assertEquals(str(R.string.config_kfs_en), shadowOf(c).getNextStartedActivity().getData().toString());

		// A server version above the installed one forces the update (once this screen's own check has come back).
		settle();
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		// Lowering the installed version name below the one the server reports makes the next
		// version check demand an update.
		info.versionName = "0.8.0";
		MainActivity main = startMain();
		main.findViewById(R.id.btnIcon3).performClick();
		CalculatorActivity old = follow(main, CalculatorActivity.class);
		waitFor("the update reminder", () -> str(R.string.remind_forceUpdate).equals(latestMessage()));
		answer(DialogInterface.BUTTON_NEGATIVE);
		// The negative button opens the store page for this package, and the screen finishes.
		assertEquals("market://details?id=" + old.getPackageName(), shadowOf(old).getNextStartedActivity().getData().toString());
		assertTrue(old.isFinishing());
	}
}
