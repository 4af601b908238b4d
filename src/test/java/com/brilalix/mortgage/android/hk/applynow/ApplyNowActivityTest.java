/*
 * Drives ApplyNowActivity with Robolectric against BankStubServer, for a bank other than 012. It
 * covers the AIP form's config and live calculation, adding and removing applicants, and the form
 * kept across launches. It also covers submission with its result image and gallery save, captcha
 * renewal, calculator prefill, the emailed appointment request, and the call and branch buttons.
 * Each test starts from fresh() and the loaded terms, then opens the screen through openAip, which
 * waits for the employment config and a drawn captcha before any field is touched. fillValidForm
 * supplies one applicant the server accepts, and annuity recomputes the expected instalment so
 * amount assertions follow the formula rather than fixed figures.
 */
package com.brilalix.mortgage.android.hk.applynow;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static com.brilalix.mortgage.android.hk.applynow.ApplyTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.brilalix.mortgage.android.hk.branch.BranchLocaterActivity;
import com.brilalix.mortgage.android.hk.branch.BranchNearByActivity;
import com.brilalix.mortgage.android.hk.share.TncObjectList;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import bankstub.BankStubServer;

/** The apply-now jobs of a bank other than 012 (ApplyNowActivity) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApplyTestSupport.PageLoadingWebView.class)
public class ApplyNowActivityTest {

    /**
     * fresh() runs before loadTnc(), so the terms are loaded into the reset state; the terms
     * dialogs and the appointment tab's terms page read from that list.
     */
    @Before
    public void setUp() throws Exception {
        fresh();
        loadTnc();
    }

    /**
     * A plain launch with no calculator extras; tests that need prefill add extras to it.
     */
    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), ApplyNowActivity.class);
    }

    @Test
    public void aipFormLoadsItsConfigAndCalculatesLive() {
        // After openAip the first dialog is the terms; the negative answer lands on the
        // appointment tab.
        ApplyNowActivity a = openAip(tapApplyNowFromHome());
        // the terms: declining shows the appointment tab, the e-assessment tab asks again
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.scrollview_appointment).getVisibility());
        // Tapping the first header brings the terms back; idle lets that dialog be posted before
        // it is answered, and the positive answer shows the AIP layout.
        a.findViewById(R.id.txt_header1).performClick();
        idle();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, a.aipLayout.getVisibility());
        // The config request must already have reached the server by the time the form shows.
        assertFalse(BankStubServer.received("/aip/aip/config").isEmpty());

        AipFormController f = a.aipForm;
        AipFormController.ApplicantViews p = f.applicants[0];
        // The industry spinner has two levels: the first pick chooses level-1 item 0, the second
        // its level-2 item 1, and the text shows the level-2 label.
        p.industrySpinner.performClick();
        pickItem(0);
        pickItem(1);
        assertEquals("Insurance", p.industrySpinner.getText().toString());
        assertEquals(0, p.industrySpinner.getSelectedIndexLevel1());
        assertEquals(1, p.industrySpinner.getSelectedIndexLevel2());

        // LTV 0.75 on a Home Ownership Scheme flat for own use: insurance offered, premium 1.38%
        f.propertyTypeSpinner.setSelected(1);
        // Choosing property type 1 rebuilds the tenor list, which must then hold 25 entries.
        assertEquals(25, f.mortgageYearSpinner.getContentList().size());
        f.propertyUseSpinner.setSelected(0);
        // 3,750,000 / 5,000,000 gives the LTV of 0.75, which must make the insurance section
        // visible.
        f.propertyValuationEdit.setText("5000000");
        f.mortgageAmountEdit.setText("3750000");
        assertEquals(View.VISIBLE, f.insuranceLayout.getVisibility());
        f.isInsurance1.setChecked(true);
        // Index 19 is the 20th entry, so the tenor is 20 years or 240 months; the premium is
        // 3,750,000 × 1.38% = 51,750.00, and the instalment uses 3.38% a year, so 3.38/1200 a
        // month.
        f.mortgageYearSpinner.setSelected(19);
        assertEquals("51,750.00", f.insuranceAmountEdit.getText().toString());
        assertEquals(String.format("%,.2f", annuity(3750000, 3.38 / 1200, 240)), f.payAmountEdit.getText().toString());

        p.englishNameEdit.setText("CHAN TAI MAN");
        // Adding a second applicant must reveal section 4's header; removing it brings the count
        // back to 1.
        a.aipLayout.applicantRow1.findViewById(R.id.aip_add_applicant).performClick();
        assertEquals(2, a.aipLayout.getNumApplicant());
        assertEquals(View.VISIBLE, a.aipLayout.sections.get(4).header.getVisibility());
        f.applicants[1].englishNameEdit.setText("WONG MEI");
        a.aipLayout.applicantRow2.findViewById(R.id.aip_remove_applicant).performClick();
        assertEquals(1, a.aipLayout.getNumApplicant());

        // the form is kept while the app runs
        ApplyNowActivity again = openAip(intent());
        // A second launch in the same process must read the saved form back, including the level-2
        // industry index.
        assertEquals("CHAN TAI MAN", again.aipForm.applicants[0].englishNameEdit.getText().toString());
        assertEquals("3750000", again.aipForm.mortgageAmountEdit.getText().toString());
        assertEquals(1, again.aipForm.applicants[0].industrySpinner.getSelectedIndexLevel2());
    }

    @Test
    public void submittedAipShowsTheResultPageAndKeepsIt() {
        ApplyNowActivity a = openAip(intent());
        fillValidForm(a);
        a.findViewById(R.id.btnSubmit).performClick();
        // inResultPage is static, so the wait holds whichever instance submitted.
        waitFor("the AIP result", () -> AipFormController.inResultPage);

        // The first recorded sourcing request carries the form, with ID number A123 sent as 1A123
        // after the first ID type was chosen. The LTV is 3,600,000 / 6,000,000 = 0.6, sent as
        // 0.6000 with four decimals.
        Map<String, String> sent = BankStubServer.received("/aip/sourcing").get(0);
        assertEquals("CHAN TAI MAN", sent.get("nameA1"));
        assertEquals("1A123", sent.get("NatIdTpNoA1"));
        assertEquals("3600000", sent.get("LnAmt"));
        assertEquals("BP001", sent.get("LnTp"));
        assertEquals("0.6000", sent.get("BOCLTV"));
        // Index 24 of the tenor spinner is 25 years, so the instalment is taken over 300 months
        // and sent with two decimals and no grouping, unlike the form's display.
        assertEquals(String.format("%.2f", annuity(3600000, 3.38 / 1200, 300)), sent.get("eachInstalmt"));
        assertEquals("043", sent.get("BkCdProcBkCd"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.aip_result_layout).getVisibility());
        Bitmap result = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.aip_result_image)).getDrawable()).getBitmap();
        assertTrue(result.getHeight() >= 820);
        assertEquals(str(R.string.apply_now_aip_saveimageingallery), latestMessage());
        // After a successful submission the form is cleared, so a later fillValidForm starts from
        // empty fields.
        assertEquals("", a.aipForm.applicants[0].englishNameEdit.getText().toString());

        // A new instance must reopen on the result page and show the stored result bitmap instead
        // of returning to the form.
        ApplyNowActivity again = open(ApplyNowActivity.class, intent());
        idle();
        assertEquals(View.VISIBLE, again.findViewById(R.id.aip_result_layout).getVisibility());
        assertEquals(result, ((BitmapDrawable) ((ImageView) again.findViewById(R.id.aip_result_image)).getDrawable()).getBitmap());
    }

    @Test
    public void resultImageIsSavedToTheGallery() {
        ApplyNowActivity a = openAip(intent());
        fillValidForm(a);
        a.findViewById(R.id.btnSubmit).performClick();
        waitFor("the AIP result", () -> AipFormController.inResultPage);
        // On the current SDK the positive answer to the save prompt saves straight away, with no
        // permission request.
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor("the saved alert", () -> str(R.string.apply_now_aip_saveimagesuccess).equals(latestMessage()));

        // below API 29 the storage permission is asked for first (request 4101)
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to 28 makes the activity ask for the storage permission before saving;
        // the finally block restores the real value so later tests see it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // Tapping btnok leaves the result so the form can be filled and submitted a second
            // time.
            a.findViewById(R.id.btnok).performClick();
            fillValidForm(a);
            a.findViewById(R.id.btnSubmit).performClick();
            waitFor("the second result", () -> str(R.string.apply_now_aip_saveimageingallery).equals(latestMessage()));
            answer(AlertDialog.BUTTON_POSITIVE);
            assertEquals(4101, shadowOf(a).getLastRequestedPermission().requestCode);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The grant is made in the shadow application before the callback is invoked, so a
            // permission check inside onRequestPermissionsResult also passes.
            a.onRequestPermissionsResult(4101, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {PackageManager.PERMISSION_GRANTED});
            waitFor("the saved alert", () -> str(R.string.apply_now_aip_saveimagesuccess).equals(latestMessage()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void wrongCaptchaFetchesANewOneAndRefreshDoesToo() {
        ApplyNowActivity a = openAip(intent());
        fillValidForm(a);
        // captchaId names the captcha the server issued; BankStubServer.captchaCode maps it to the
        // expected text.
        String first = a.captchaId;
        assertNotNull(CoreDataImage());
        // Entering 11111 when the real code is 00000, and 00000 otherwise, guarantees a wrong
        // answer whatever code was issued.
        a.aipForm.captchaEdit.setText("00000".equals(BankStubServer.captchaCode(first)) ? "11111" : "00000");
        a.findViewById(R.id.btnSubmit).performClick();
        waitFor("the wrong-captcha alert", () -> str(R.string.apply_now_aip_errormsg_invalid_captcha).equals(latestMessage()));
        // A wrong captcha must fetch a new id while keeping the entered fields and clearing only
        // the captcha field.
        assertNotEquals(first, a.captchaId);
        waitFor("the new captcha", () -> BankStubServer.captchaCode(a.captchaId) != null);
        assertEquals("CHAN TAI MAN", a.aipForm.applicants[0].englishNameEdit.getText().toString());
        assertEquals("", a.aipForm.captchaEdit.getText().toString());

        String second = a.captchaId;
        // The refresh button alone must also replace the id, without any submission.
        a.aipForm.captchaRefresh.performClick();
        waitFor("the refreshed captcha", () -> BankStubServer.captchaCode(a.captchaId) != null);
        assertNotEquals(second, a.captchaId);
    }

    /**
     * Reads the AIP image held in CoreData, which must already be loaded when the form opens.
     */
    private static Bitmap CoreDataImage() {
        return com.brilalix.mortgage.android.hk.share.CoreData.AIPImage;
    }

    @Test
    public void calculatorFiguresPrefillTheAppointmentAndTheForm() {
        // Extras ending in _0 and _1 belong to applicants 1 and 2, and numApplicantCalPage 2 makes
        // the form open with two applicant rows.
        Intent i = intent().putExtra("fromCalpage", true).putExtra("numApplicantCalPage", 2)
                .putExtra("localIncome_0", 50000d).putExtra("overseaIncome_0", 10000d).putExtra("mortgageTotal_0", 1000000d)
                .putExtra("mortgageTotalMonth_0", 8000d).putExtra("personalLoan_0", 2000d).putExtra("creditCard_0", 30000d)
                .putExtra("overdraftLoan_0", 5000d).putExtra("dateOfBirth_0", "19800101")
                .putExtra("localIncome_1", 20000d).putExtra("dateOfBirth_1", "19820202")
                .putExtra("resultloan", "4000000").putExtra("resultmonth", "25").putExtra("price", 6000000L)
                .putExtra("propertyname", "HARBOURFRONT COURT").putExtra("repaymentmethod", 1).putExtra("refcode", "VAL202501010001")
                .putExtra("valuationdate", 1735689600000L).putExtra("propertyyears", 12L);
        ApplyNowActivity a = openAip(i);
        // Amounts are shown with thousands grouping, so 6000000L reads 6,000,000; resultmonth 25
        // fills the tenor as given, and repaymentmethod 1 selects bi-weekly.
        assertEquals("HARBOURFRONT COURT", text(a, R.id.edtPropertyAddressEng));
        assertEquals("6,000,000", text(a, R.id.edtValution));
        assertEquals("4,000,000", text(a, R.id.edtLoanAmount));
        assertEquals("25", text(a, R.id.edtLoanTenor));
        assertTrue(((RadioButton) a.findViewById(R.id.cbBiWeekly)).isChecked());

        AipFormController f = a.aipForm;
        assertEquals(2, a.aipLayout.getNumApplicant());
        assertEquals("HARBOURFRONT COURT", f.propertyToBuyEdit.getText().toString());
        assertEquals("6,000,000", f.propertyValuationEdit.getText().toString());
        // The valuation comes from the calculator and is disabled, so it cannot be edited.
        assertFalse(f.propertyValuationEdit.isEnabled());
        assertEquals("12", f.propertyYearsView.getText().toString());
        assertEquals("VAL202501010001", f.propertyValCodeView.getText().toString());
        assertEquals("4,000,000", f.mortgageAmountEdit.getText().toString());
        assertTrue(f.mortgageType2.isChecked());
        AipFormController.ApplicantViews p = f.applicants[0];
        // The extras map to fields by meaning, not by name: personalLoan_0 2,000 goes to
        // otherMonthlyEdit, overdraftLoan_0 5,000 to mortgageEdit, and mortgageTotal_0 1,000,000
        // to propertyEdit.
        assertEquals("50,000", p.incomeEdit.getText().toString());
        assertEquals("10,000", p.overseaIncomeEdit.getText().toString());
        assertEquals("1,000,000", p.propertyEdit.getText().toString());
        assertEquals("8,000", p.propertyMonthlyEdit.getText().toString());
        assertEquals("2,000", p.otherMonthlyEdit.getText().toString());
        assertEquals("30,000", p.creditEdit.getText().toString());
        assertEquals("5,000", p.mortgageEdit.getText().toString());
        // formatDate turns the picker's date back into yyyyMMdd, so it must equal the
        // dateOfBirth_0 extra.
        assertEquals("19800101", AipFormController.formatDate(p.birthdayPicker.getDate()));
        assertEquals("20,000", f.applicants[1].incomeEdit.getText().toString());
    }

    @Test
    public void appointmentIsRequestedByEmail() {
        ApplyNowActivity a = openAip(intent());
        answer(AlertDialog.BUTTON_POSITIVE);
        // The second header opens the appointment tab, whose terms WebView must show the English
        // apply-now terms from the loaded list.
        a.findViewById(R.id.txt_header2).performClick();
        WebView tnc = a.findViewById(R.id.wvApply_nowTNC);
        TncObjectList list = tnc();
        assertEquals(list.TNCForApplicationApplyNow.en, shadowOf(tnc).getLastLoadData().data);

        a.findViewById(R.id.btnSubmit).performClick();
        // Submitting an empty form stops at the first empty-field error.
        assertEquals(str(R.string.apply_now_app_errormsg_1_1_empty), latestMessage());
        ((EditText) a.findViewById(R.id.edtNameEng)).setText("CHAN TAI MAN");
        ((EditText) a.findViewById(R.id.edtTel)).setText("91234567");
        ((EditText) a.findViewById(R.id.edtPropertyAddressEng)).setText("FLAT B 12/F");
        ((EditText) a.findViewById(R.id.edtValution)).setText("6,000,000");
        ((EditText) a.findViewById(R.id.edtLoanAmount)).setText("4,000,000");
        ((EditText) a.findViewById(R.id.edtLoanTenor)).setText("25");
        a.findViewById(R.id.cbMrs).performClick();
        a.findViewById(R.id.cbBiWeekly).performClick();
        a.findViewById(R.id.btnSubmit).performClick();
        // With every field filled but the terms not ticked, no intent is started.
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        a.findViewById(R.id.cbTNCAccept).performClick();
        a.findViewById(R.id.btnSubmit).performClick();
        // The mail intent travels inside the started intent's EXTRA_INTENT; its recipient is
        // emailTo from the terms list.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(list.emailTo, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(str(R.string.apply_now_page_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body joins title and name, the repayment label with the chosen method, and the
        // amount prefixed by HK.
        assertTrue(body, body.contains("Mrs CHAN TAI MAN"));
        assertTrue(body, body.contains(str(R.string.apply_now_page_replayment_method_hins) + " " + str(R.string.apply_now_page_biweekly)));
        assertTrue(body, body.contains("HK 4,000,000"));
    }

    @Test
    public void callBranchesResetAndStateKept() {
        ApplyNowActivity a = openAip(intent());
        answer(AlertDialog.BUTTON_POSITIVE);
        // At least one of the two update-check requests must have been sent when the screen
        // opened.
        assertFalse("force-update check", BankStubServer.received("forceupdate").isEmpty() && BankStubServer.received("version").isEmpty());
        a.findViewById(R.id.txt_header2).performClick();
        a.findViewById(R.id.btnDial).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertTrue(dial.getData().toString(), dial.getData().toString().startsWith("tel:"));
        // The tel: URI must not contain a pipe character.
        assertFalse(dial.getData().toString().contains("|"));

        // no branch file yet: it is fetched from the server, then the dialog opens
        a.findViewById(R.id.btnBranch).performClick();
        // The dialog counts as the branch dialog only once its area spinner exists, since another
        // dialog may be the latest while the branch file is fetched.
        waitFor("the branch dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.spArea) != null);
        android.app.Dialog branch = ShadowDialog.getLatestDialog();
        branch.findViewById(R.id.btnSearch).performClick();
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(BranchLocaterActivity.class.getName(), search.getComponent().getClassName());
        // The search must pass a non-empty district to BranchLocaterActivity.
        assertFalse(search.getStringExtra("district").isEmpty());
        // On the second tap idle alone is enough, because the branch file is no longer fetched
        // first.
        a.findViewById(R.id.btnBranch).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSearchNearBy).performClick();
        assertEquals(BranchNearByActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // the appointment tab and its fields survive backgrounding and a new instance
        ((EditText) a.findViewById(R.id.edtNameEng)).setText("CHAN TAI MAN");
        android.os.Bundle state = new android.os.Bundle();
        // Pausing, stopping and saving through the controller in last yields the bundle a restore
        // would pass, and setup(state) rebuilds a new instance from it.
        last.pause().stop().saveInstanceState(state);
        ApplyNowActivity b = org.robolectric.Robolectric.buildActivity(ApplyNowActivity.class, a.getIntent()).setup(state).get();
        idle();
        assertEquals(View.VISIBLE, b.findViewById(R.id.scrollview_appointment).getVisibility());
        assertEquals("CHAN TAI MAN", text(b, R.id.edtNameEng));

        // Reset asks for confirmation; only after the positive answer are the fields cleared.
        b.findViewById(R.id.btnReset).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", text(b, R.id.edtNameEng));
    }

    // ---------------------------------------------------------------------------------------

    static ApplyNowActivity openAip(Intent i) {
        // Waits in two stages: first for a non-empty employment list with nothing busy, then for a
        // captcha that the server has issued and the form has drawn. fillValidForm depends on the
        // second stage to read a valid code.
        ApplyNowActivity a = open(ApplyNowActivity.class, i);
        waitFor("the AIP config", () -> a.employmentOptions != null && !a.employmentOptions.isEmpty() && !busy(a));
        waitFor("the captcha", () -> BankStubServer.captchaCode(a.captchaId) != null && a.aipForm.captchaImage.getDrawable() != null);
        return a;
    }

    /** A complete one-applicant form: HK$3.6M over 25 years on a HK$6M flat, HK$60,000 a month. */
    static void fillValidForm(ApplyNowActivity a) {
        AipFormController f = a.aipForm;
        AipFormController.ApplicantViews p = f.applicants[0];
        p.englishNameEdit.setText("CHAN TAI MAN");
        p.idType1.setChecked(true);
        p.idNumEdit.setText("A123");
        p.birthdayPicker.setDate(1985, 5, 1);
        p.telEdit.setText("91234567");
        p.educationSpinner.setSelected(3);
        // Picks the same Insurance industry (level 1 index 0, level 2 index 1) as the
        // live-calculation test.
        p.industrySpinner.setSelected(0, 1);
        p.professionSpinner.setSelected(1, -1);
        p.incomeEdit.setText("60000");
        p.liveHomeSpinner.setSelected(0);
        p.liveStartPicker.setDate(2010, 0, 1);
        p.isMortgage2.setChecked(true);
        f.propertyTypeSpinner.setSelected(0);
        f.propertyUseSpinner.setSelected(0);
        f.isAlreadyBuy2.setChecked(true);
        f.propertyValuationEdit.setText("6000000");
        f.mortgageAmountEdit.setText("3600000");
        // Index 24 gives the 25 years, 300 months, of the summary above.
        f.mortgageYearSpinner.setSelected(24);
        f.mortgageType1.setChecked(true);
        f.othersFromSpinner.setSelected(1);
        // The code is looked up for the current captchaId, so the captcha is correct only if no
        // refresh happens between filling and submitting.
        f.captchaEdit.setText(BankStubServer.captchaCode(a.captchaId));
    }

    /**
     * Level-payment formula amount × r(1+r)^n / ((1+r)^n − 1), with r the monthly rate and n the
     * months; 3,600,000 at 3.38/1200 over 300 months gives the instalment the sourcing test
     * expects.
     */
    static double annuity(double amount, double rate, int n) {
        return amount * rate * Math.pow(1 + rate, n) / (Math.pow(1 + rate, n) - 1);
    }
}
