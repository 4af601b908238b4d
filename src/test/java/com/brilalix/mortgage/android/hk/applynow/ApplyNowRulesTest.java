/*
 * Robolectric tests that drive the apply-now form through its views and check what the activity
 * derives from it. They cover ltvRatio and the insurance message, the fields posted to the bank
 * stub at /aip/sourcing, the validator dialogs with the form section each one expands, and where
 * the form config comes from. setUp calls fresh() before each test, and open() builds a new
 * activity, keeping it in a and its form controller in f. The ltv and expectError helpers always
 * end by dismissing their dialog with answer(), so several calls can follow one another in one
 * test.
 */
package com.brilalix.mortgage.android.hk.applynow;

import static com.brilalix.mortgage.android.hk.applynow.ApplyNowActivityTest.annuity;
import static com.brilalix.mortgage.android.hk.applynow.ApplyNowActivityTest.fillValidForm;
import static com.brilalix.mortgage.android.hk.applynow.ApplyNowActivityTest.openAip;
import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Map;

import bankstub.BankStubServer;

/** The rules the AIP jobs rest on: LTV and insurance eligibility, the figures sent, validators, config fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class ApplyNowRulesTest {

    /**
     * Replaced by every open(); f is always the aipForm of the activity held here.
     */
    private ApplyNowActivity a;
    private AipFormController f;

    @Before
    public void setUp() {
        fresh();
    }

    private void open() {
        a = openAip(new Intent(RuntimeEnvironment.getApplication(), ApplyNowActivity.class));
        f = a.aipForm;
    }

    /** Sets the property, the loan and the applicant's incomes; returns what the insurance cover says when tapped. */
    private String ltv(int type, int use, String value, String loan, String local, String oversea) {
        f.applicants[0].incomeEdit.setText(local);
        f.applicants[0].overseaIncomeEdit.setText(oversea);
        f.propertyTypeSpinner.setSelected(type);
        f.propertyUseSpinner.setSelected(use);
        f.propertyValuationEdit.setText(value);
        f.mortgageAmountEdit.setText(loan);
        // The visibility check comes after all six fields are set, so it reflects the whole set;
        // when cover is offered nothing is tapped and no dialog is left to dismiss.
        if (f.insuranceLayout.getVisibility() == View.VISIBLE) {
            return "offered";
        }
        f.insuranceCoverView.performClick();
        String why = latestMessage();
        // Dismissed so the next call starts with no dialog showing and latestMessage reads only
        // its own.
        answer(AlertDialog.BUTTON_POSITIVE);
        return why;
    }

    @Test
    public void ltvCapsAndInsuranceEligibility() {
        open();
        // Birthday and mortgage answer are set once and kept by every ltv call below, which only
        // rewrites its six fields.
        f.applicants[0].birthdayPicker.setDate(1985, 5, 1);
        f.applicants[0].isMortgage2.setChecked(true);
        // 3,750,000 of 5,000,000 is 0.75: property type 1 for own use with 60,000 local income is
        // offered cover.
        assertEquals("offered", ltv(1, 0, "5000000", "3750000", "60000", ""));
        assertEquals(0.75, a.ltvRatio, 1e-9);
        // The same figures with property type 0 are refused because of the property.
        assertEquals(str(R.string.apply_now_aip_alert_insurance_property), ltv(0, 0, "5000000", "3750000", "60000", ""));
        // 2,750,000 of 5,000,000 is 0.55, refused as too low.
        assertEquals(str(R.string.apply_now_aip_alert_insurance_ltvtoolow), ltv(1, 0, "5000000", "2750000", "60000", ""));
        // 4,400,000 of 5,000,000 is 0.88, too high; next, 4,900,000 of 7,000,000 is only 0.70 yet
        // also too high, so the upper limit falls as the valuation rises.
        assertEquals(str(R.string.apply_now_aip_alert_insurance_ltvtoohigh), ltv(1, 0, "5000000", "4400000", "60000", ""));
        assertEquals(str(R.string.apply_now_aip_alert_insurance_ltvtoohigh), ltv(1, 0, "7000000", "4900000", "60000", ""));
        // not for own use: capped at 0.5, no insurance
        assertEquals(str(R.string.apply_now_aip_alert_insurance_property), ltv(1, 2, "5000000", "4000000", "60000", ""));
        // ltvRatio holds the 0.5 cap, not the 0.8 asked for.
        assertEquals(0.5, a.ltvRatio, 1e-9);
        // local income under the config's 50%: own use capped at 0.8, or 0.7 with a mortgaged home
        ltv(1, 0, "5000000", "4500000", "20000", "30000");
        assertEquals(0.8, a.ltvRatio, 1e-9);
        // The extra mortgage answer lowers the own-use cap from 0.8 to 0.7 with the same figures.
        f.applicants[0].isMortgage1.setChecked(true);
        ltv(1, 0, "5000000", "4500000", "20000", "30000");
        assertEquals(0.7, a.ltvRatio, 1e-9);
        // Use 3 drops the cap to 0.3 with both answers kept.
        ltv(1, 3, "5000000", "4500000", "20000", "30000");
        assertEquals(0.3, a.ltvRatio, 1e-9);
    }

    @Test
    public void instalmentDebtsAndDsrSent() {
        open();
        fillValidForm(a);
        AipFormController.ApplicantViews p = f.applicants[0];
        // Age is computed as the app does, since the stressed tenor below depends on 70 minus it.
        int age = ViewUtils.getFullYearsBetween(p.birthdayPicker.getDate(), Calendar.getInstance());
        // Comma-grouped inputs; the payload checks below expect plain digits (2000, 10000, 20000).
        p.otherMonthlyEdit.setText("2,000");
        p.mortgageEdit.setText("10,000");
        p.creditEdit.setText("20,000");
        f.loanAnyHave1.setChecked(true);
        AipFormController.LoanRowViews row = f.loanRows[0];
        // Type index 1 is expected to go out as MT02 and loan-years index 9 as tenor 10.
        row.propertyTypeSpinner.setSelected(1);
        row.outstandingEdit.setText("1,000,000");
        row.loanYearsSpinner.setSelected(9);
        a.findViewById(R.id.btnSubmit).performClick();
        // waitFor polls until the stub has logged a request; only the first one is read.
        waitFor("the application", () -> !BankStubServer.received("/aip/sourcing").isEmpty());
        Map<String, String> sent = BankStubServer.received("/aip/sourcing").get(0);

        // config: P 5.875 -> 5.88, Mortgage_IntRate 2.5, IntRate 3.375 -> 3.38, StressTsRate 2
        double debts = 2000 + 10000 * ((0.0588 + 0.03) / 12 + 0.01) + 20000 * ((0.0588 + 0.06) / 12 + 0.03);
        // The existing loan runs at P less 2.5 points, 3.38%, the same figure sent as
        // mortgageIntRate1.
        double loan = annuity(1000000, (0.0588 - 0.025) / 12, 120);
        // a commercial loan (Mortgage_propertyType 2, tenor 20): the longer of its 10 years and min(25, 70 - age, 20)
        double stressed = annuity(1000000, (0.0588 - 0.025 + 0.02) / 12, 12 * Math.max(10, Math.min(25, Math.min(70 - age, 20))));
        assertEquals("MT02", sent.get("mortgagePrptyTp1"));
        assertEquals("3.38", sent.get("mortgageIntRate1"));
        assertEquals("10", sent.get("mortgageTenor1"));
        assertEquals(String.format("%.2f", loan + debts), sent.get("MmPymtFixRateOnOthDbt"));
        assertEquals(String.format("%.2f", stressed + debts), sent.get("MmPymtFltRateOnOthDbtSs"));
        // Both ratios divide the monthly total by 60,000 income and go out as two-decimal strings.
        assertEquals(String.format("%.2f", (loan + debts) / 60000), sent.get("DSRLmtCAW"));
        assertEquals(String.format("%.2f", (stressed + debts) / 60000), sent.get("SDSRLmtCAW"));
        // The new loan's instalment is 3,600,000 over 300 months at the unstressed 3.38%.
        assertEquals(String.format("%.2f", annuity(3600000, 0.0338 / 12, 300)), sent.get("eachInstalmt"));
        assertEquals("2000", sent.get("TotMmCrPymtA1"));
        assertEquals("10000", sent.get("SOtsndBalA1"));
        assertEquals("20000", sent.get("UOtsndBalA1"));
        assertEquals("Y", sent.get("MultMortInd"));
        // Y here, against the N sent once local income is under half in
        // lowLocalIncomeIsConfirmedBeforeSubmitting.
        assertEquals("Y", sent.get("HKIncmInd"));
    }

    /** Submits; the message shown and the one section left open (-1: none). */
    private void expectError(int message, int section) {
        a.findViewById(R.id.btnSubmit).performClick();
        // Lets the validator's dialog appear before it is read.
        idle();
        assertEquals(str(message), latestMessage());
        // Every section is checked, so the failing one must be expanded and all others collapsed;
        // with -1 no index matches, so all must be collapsed.
        for (int i = 0; i < a.aipLayout.sections.size(); i++) {
            assertEquals("section " + i, i == section, a.aipLayout.sections.get(i).expanded);
        }
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void validatorsOpenTheFailingSection() {
        open();
        // Each case below breaks one field of the valid form, expects its message and section,
        // then restores the field, so only one error is live at a time.
        fillValidForm(a);
        AipFormController.ApplicantViews p = f.applicants[0];
        p.englishNameEdit.setText("CHAN 1");
        expectError(R.string.apply_now_aip_errormsg_1_1_english, 0);
        p.englishNameEdit.setText("CHAN TAI MAN");
        // (-1, -1) clears both levels of the industry selection.
        p.industrySpinner.setSelected(-1, -1);
        expectError(R.string.apply_now_aip_errormsg_2_1_empty, 1);
        p.industrySpinner.setSelected(2, 0);
        p.liveStartPicker.setDate(null);
        expectError(R.string.apply_now_aip_errormsg_3_2_empty, 2);
        p.liveStartPicker.setDate(2010, 0, 1);
        // A value here alone is refused with a section 3 message; clearing it again lets the form
        // pass.
        p.propertyEdit.setText("100");
        expectError(R.string.apply_now_aip_errormsg_4_2_empty, 3);
        p.propertyEdit.setText("");
        // Answering yes to other loans with no loan row filled opens section 20.
        f.loanAnyHave1.setChecked(true);
        expectError(R.string.apply_now_aip_errormsg_5_1_empty, 20);
        f.loanAnyHave2.setChecked(true);
        f.propertyValuationEdit.setText("");
        expectError(R.string.apply_now_aip_errormsg_6_6_empty_2, 21);
        f.propertyValuationEdit.setText("6000000");
        f.mortgageYearSpinner.setSelected(-1);
        expectError(R.string.apply_now_aip_errormsg_7_2_empty, 22);
        f.mortgageYearSpinner.setSelected(24);
        f.othersFromSpinner.setSelected(-1);
        expectError(R.string.apply_now_aip_errormsg_8_2_empty, 23);
        f.othersFromSpinner.setSelected(0);
        // 4,900,000 of 6,000,000 is about 0.817, refused against the insurance plan.
        f.mortgageAmountEdit.setText("4900000");
        expectError(R.string.apply_now_aip_errormsg_insuranceplan_toohigh, 22);
        f.propertyValuationEdit.setText("8000000");
        // 5,200,000 of 8,000,000 is 0.65, refused with the new60 message.
        f.mortgageAmountEdit.setText("5200000");
        expectError(R.string.apply_now_aip_errormsg_borrowlargerthan_new60, 22);
        f.propertyValuationEdit.setText("7000000");
        // 4,300,000 of 7,000,000 is about 0.614, refused with the new70 message; 4,000,000, about
        // 0.571, then passes.
        f.mortgageAmountEdit.setText("4300000");
        expectError(R.string.apply_now_aip_errormsg_borrowlargerthan_new70, 22);
        f.mortgageAmountEdit.setText("4000000");
        // The added applicant's empty name opens section 4, four sections after the first
        // applicant's.
        a.aipLayout.addApplicant();
        expectError(R.string.apply_now_aip_errormsg_1_1_empty, 4);
        // With the second applicant removed only the captcha fails, and that opens no section.
        a.aipLayout.applicantRow1.findViewById(R.id.aip_remove_applicant).performClick();
        f.captchaEdit.setText("");
        expectError(R.string.apply_now_aip_errormsg_captcha, -1);
        // None of the refused submits reached the server.
        assertTrue(BankStubServer.received("/aip/sourcing").isEmpty());
    }

    @Test
    public void lowLocalIncomeIsConfirmedBeforeSubmitting() {
        open();
        fillValidForm(a);
        // 20,000 local against 30,000 overseas is 40% of 50,000, which brings up the extra
        // questions on submit.
        f.applicants[0].incomeEdit.setText("20000");
        f.applicants[0].overseaIncomeEdit.setText("30000");
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals(str(R.string.apply_now_aip_foreign_larger_prompt), latestMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(str(R.string.apply_now_aip_foreign_larger_q1), latestMessage());
        // Declining both questions ends in an error and nothing is sent.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(str(R.string.apply_now_aip_foreign_larger_q2), latestMessage());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(str(R.string.apply_now_aip_foreign_larger_error), latestMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(BankStubServer.received("/aip/sourcing").isEmpty());

        // Second round: agreeing to the prompt and the first question skips the second one and
        // leads to the continue message.
        a.findViewById(R.id.btnSubmit).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(str(R.string.apply_now_aip_foreign_larger_continue), latestMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor("the application", () -> !BankStubServer.received("/aip/sourcing").isEmpty());
        assertEquals("N", BankStubServer.received("/aip/sourcing").get(0).get("HKIncmInd"));
    }

    @Test
    public void configFallsBackToTheSavedCopyThenTheAsset() {
        // With the config request failing and no copy saved since fresh(), the bundled asset
        // supplies six employment options ending in Other.
        BankStubServer.fail("/aip/config", 500, -1);
        open();
        assertEquals(6, a.employmentOptions.size());
        assertEquals("Other", a.employmentOptions.get(5).value);

        // a config the server once sent is used when it fails again
        BankStubServer.reset();
        open();
        // The server's config has five options and is written to the aip_form preferences under
        // aip_form_json.
        assertEquals(5, a.employmentOptions.size());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("aip_form", Context.MODE_PRIVATE)
                .getString("aip_form_json", "").contains("Finance and insurance"));
        // Order matters: the copy saved by the previous open() is what this open() reads when the
        // server fails again, so its first option comes from the server's list.
        BankStubServer.fail("/aip/config", 500, -1);
        open();
        assertEquals("Finance and insurance", a.employmentOptions.get(0).value);
    }
}
