package com.brilalix.mortgage.android.hk.applynow;

import android.MTEL.spinner.MTELSpinner;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import common.data.json.mapper.JsonMapper;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.permission.AppPermission;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.mortgageplaninfo.TNCMortgagePlanUtil;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.share.TncObjectList;
import com.brilalix.mortgage.android.hk.util.BrowserLauncher;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PermissionHelper;
import com.brilalix.mortgage.android.hk.util.PhoneDialer;
import com.ncbhk.mortgage.android.hk.R;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApplyNowActivity extends _AbstractActivity implements View.OnClickListener, View.OnFocusChangeListener,
        MTELSpinner.MTELSpinnerSelcetedListener, CompoundButton.OnCheckedChangeListener,
        TextView.OnEditorActionListener {
    String applicantName = "";
    String caseId = "";
    EditText nameEdit, downPaymentInput, addressEdit, addressInput;
    EditText emailInput, commentInput;
    String errorText = "";
    long startTime;
    boolean fromCalcPage = false;

    String lastInput = "";
    String branchCode = "";
    ImageView resultImage;
    String pdfPath = "";
    int ownerType = 0;
    ApplicantInfo[] applicantRecords;
    String applicationRef = "";
    long dateMillis = -1;
    int loanTerm = -1;

    public class ApplicantInfo {
        double firstAmount;
        double annualRate;
        double loanLimit;
        double fourthAmount;
        double dsrRatio;
        double creditCard;
        double fee;
        String dateOfBirth;
    }

    int applicantCount = 0;
    MTELSpinner districtSpinner;
    MTELSpinner areaSpinner;
    RadioGroup purposeGroup, repaymentGroup;
    RadioButton radioYes, radioNo, firstOption, monthlyButton, biWeeklyButton;
    MTELSpinner contactTimeSpinner;
    CheckBox agreeCheckBox;

    RadioButton[] radioButtons;
    RadioButton[] radioButtons2;
    EditText[] amountFields;
    String[] answerValues;

    SlidingDrawer detailsDrawer;
    WebView helpWebView, tncWebView;
    ImageView arrowImage;
    AIPLayout aipLayout;
    AipFormController aipForm;
    private double foreignRatio;
    private int dependentCount;
    RadioButton msButton;
    boolean eAssessmentMode = false;
    Bitmap pendingBitmap;
    private Pattern mortgageKfsPattern;
    ArrayList<String> itemList = new ArrayList<>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pending bitmap is saved only for request 4101, and only once the write permission
        // has been granted.
        if (PermissionHelper.isGranted(this, AppPermission.WRITE_EXTERNAL_STORAGE.getPermissionName())) {
            if (requestCode == 4101) {
                saveBitmap(pendingBitmap);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation tncObjectList may not have been rebuilt yet, so it is reloaded from the
        // local TNC JSON. Later code reads tncObjectList.TNCForApplication, emailTo and
        // MortagagePlan.
        if (savedInstanceState != null && tncObjectList == null) {
            tncObjectList = (TncObjectList) JsonMapper.fromJson(getTNCFromLocal(), new TncObjectList());
        }
        setContentView(R.layout.activity_applynow);
        mortgageKfsPattern = Pattern.compile("mortgageKFSUrl:", Pattern.CASE_INSENSITIVE);

        // The array has five slots. applicantCount comes from the caller's extras and is used
        // unchecked, so a count above 5 would overflow this array.
        applicantRecords = new ApplicantInfo[5];
        fromCalcPage = getIntent().getBooleanExtra("fromCalpage", false);
        if (fromCalcPage) {
            applicantCount = getIntent().getIntExtra("numApplicantCalPage", 0);
            // Each applicant's values are read from extras suffixed with the index, from "_0" up
            // to applicantCount - 1. Missing doubles default to 0 and the date of birth may be
            // null.
            for (int i = 0; i < applicantCount; i++) {
                ApplicantInfo info = new ApplicantInfo();
                info.firstAmount = getIntent().getDoubleExtra("localIncome_" + i, 0);
                info.annualRate = getIntent().getDoubleExtra("overseaIncome_" + i, 0);
                info.loanLimit = getIntent().getDoubleExtra("mortgageTotal_" + i, 0);
                info.fourthAmount = getIntent().getDoubleExtra("mortgageTotalMonth_" + i, 0);
                info.dsrRatio = getIntent().getDoubleExtra("personalLoan_" + i, 0);
                info.creditCard = getIntent().getDoubleExtra("creditCard_" + i, 0);
                info.fee = getIntent().getDoubleExtra("overdraftLoan_" + i, 0);
                info.dateOfBirth = getIntent().getStringExtra("dateOfBirth_" + i);
                applicantRecords[i] = info;
            }

            applicationRef = getIntent().getStringExtra("resultloan");
            pdfPath = getIntent().getStringExtra("resultmonth");
            startTime = getIntent().getLongExtra("price", 0);
            lastInput = getIntent().getStringExtra("propertyname");
            ownerType = getIntent().getIntExtra("repaymentmethod", 0);
            branchCode = getIntent().getStringExtra("refcode");
            dateMillis = getIntent().getLongExtra("valuationdate", -1);

            // The term arrives as a long extra and is narrowed to int. When the extra is missing,
            // -1 means no term was passed.
            loanTerm = (int) getIntent().getLongExtra("propertyyears", -1);
        }

        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        findView();

        setListener();
        HitRateManager.getInstance().logHit(_self, HitRateType.apply_now.apply_now.name(), HitRateType.apply_now.apply_now_section.name());

        aipForm = new AipFormController(this, aipLayout);

        refreshBranchDb(false);
        // The AIP sections, captcha and data are only set up for banks other than "012". Mode
        // selection further down uses the same check.
        if (!"012".equals(CoreData.BANK_ID)) {
            setupAipSections();
            refreshCaptcha();
            fetchAipData();
            // The first section is expanded after a 200 ms delay rather than at once, presumably
            // so the layout is built before it runs.
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    aipLayout.sections.get(0).expand();
                }
            }, 200);
        }

        // These arrays are built after findView so they hold the real view references instead of
        // nulls.
        radioButtons = new RadioButton[]{radioYes, radioNo, firstOption, msButton};
        radioButtons2 = new RadioButton[]{monthlyButton, biWeeklyButton};
        amountFields = new EditText[]{nameEdit, downPaymentInput, addressEdit, addressInput, emailInput, commentInput};

        addressEdit.setText(lastInput);

        if (startTime > 0) {
            addressInput.setText(nf.format(startTime));
        }

        // applicationRef comes from getStringExtra and is compared with "" before the null check.
        // Without a "resultloan" extra, that comparison would throw before the null check is ever
        // reached. A non-empty value must parse as a Long.
        if (!applicationRef.equals("")) {
            if (applicationRef != null) {
                emailInput.setText(nf.format(Long.valueOf(applicationRef)));
            }
        }

        commentInput.setText(pdfPath);

        // ownerType 1 selects bi-weekly; any other value, including the default 0, selects
        // monthly. caseId holds the label that goes into the email body.
        if (ownerType == 1) {
            caseId = biWeeklyButton.getText().toString();
            repaymentGroup.check(biWeeklyButton.getId());

        } else {
            caseId = monthlyButton.getText().toString();
            repaymentGroup.check(monthlyButton.getId());

        }

        ArrayAdapter<String> contractAdapter = new ArrayAdapter<String>(_self, android.R.layout.simple_spinner_dropdown_item,
                R.array.arrContactTime);
        contractAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        contactTimeSpinner.setContentList(getResources().getStringArray(R.array.arrContactTime));
        contactTimeSpinner.setMTELSpinnerSelectedListener(this);
        contactTimeSpinner.setSelected(0);

        arrowImage = (ImageView) findViewById(R.id.imgArrow);
        detailsDrawer = (SlidingDrawer) findViewById(R.id.sdTNC);

        helpWebView = (WebView) findViewById(R.id.wvTNC);
        tncWebView = (WebView) findViewById(R.id.wvApply_nowTNC);

        detailsDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            public void onDrawerOpened() {
                arrowImage.setImageResource(R.drawable.main_arrow_down);


            }
        });

        detailsDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            public void onDrawerClosed() {
                arrowImage.setImageResource(R.drawable.main_arrow_up);
            }
        });

        if (tncObjectList != null) {
            helpWebView.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A link containing "mortgageKFSUrl:", in any case, is opened in an external
                    // browser after the "mortgageKFSUrl:url=" prefix is removed. Only the
                    // lowercased prefix is replaced, so a link with a different case keeps its
                    // prefix in the opened URL.
                    Matcher kfsMatcher = mortgageKfsPattern.matcher(url);
                    if (kfsMatcher.find()) {
                        String toBeReplaced = "mortgageKFSUrl:url=";
                        String externalUrl = url.replace(toBeReplaced.toLowerCase(), "");
                        if (!TextUtils.isEmpty(externalUrl)) {
                            BrowserLauncher.openLink(ApplyNowActivity.this, externalUrl);
                            return true;
                        }
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });

            helpWebView.loadData(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.TNCForApplication), "text/html; charset=utf-8", "UTF-8");
        }
        Logger.logDebug("jordan", "AIPForm.isInResultPage: " + AipFormController.isInResultPage);

        // Mode 3 shows a saved result QR code and is chosen before the bank check. Otherwise bank
        // "012" gets mode 2 and all others get mode 1.
        if (AipFormController.isInResultPage) {
            resultImage.setImageBitmap(AipFormController.qrCodeBitmap);
            changeMode(3);
        } else if ("012".equals(CoreData.BANK_ID)) {
            changeMode(2);
        } else {
            changeMode(1);
        }
        setCurrentView();

        Logger.logInfo("aipLayout size", "" + aipLayout);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // The saved custom state is dropped on destroy so a later instance does not restore stale
        // data from it.
        customSavedInstanceState = null;
    }

    @Override public void onPermissionsDenied(int reqCode, List<String> perms) {
        super.onPermissionsDenied(reqCode, perms);
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = null;
        switch (v.getId()) {
            case R.id.btnSubmit:
                if (eAssessmentMode) {
                    HitRateManager.getInstance().logHit(_self, HitRateType.apply_now.apply_now.name(), HitRateType.apply_now.submit_mortgage_eAssessment.name());

                    // All sections are collapsed before validation so that whichever validator
                    // fails first can show its own section. Validation stops at the first failure,
                    // applicant by applicant, and then runs the form-wide checks.
                    for (AIPLayout.Section section : aipLayout.sections) {
                        section.collapse();
                    }
                    for (int i = 0; i < aipLayout.getNumApplicant(); i++) {
                        if (!validateApplicantDetails(i)) return;
                        if (!validateEmployment(i)) return;
                        if (!validateResidence(i)) return;
                        if (!validateIncomeSources(i)) return;
                    }

                    if (!validateCoApplicants()) return;
                    if (!validateLoanAmount()) return;
                    if (!validateMortgageTerm()) return;
                    if (!validateProductChoice()) return;
                    if (!validateCaptcha()) return;

                    // Both totals are ints, so parseAmount results are summed into int and large
                    // incomes add up in int range. Empty fields are skipped instead of parsed as
                    // zero.
                    int totalForeign = 0;
                    int totalIncome = 0;
                    for (int i = 0; i < aipLayout.getNumApplicant(); i++) {
                        if (!aipForm.applicants[i].primaryIncomeInput.getText().toString().isEmpty()) {
                            totalForeign += parseAmount(aipForm.applicants[i].primaryIncomeInput);
                        }
                        if (!aipForm.applicants[i].secondaryIncomeInput.getText().toString().isEmpty()) {
                            totalIncome += parseAmount(aipForm.applicants[i].secondaryIncomeInput);
                        }
                    }
                    // After this line totalIncome holds the primary plus secondary sum across all
                    // applicants, so the ratio below is primary income over everything.
                    totalIncome += totalForeign;

                    // Below the threshold percentage the applicant has to confirm the income split first
                    if (totalIncome != 0) {
                        // Integer division before the comparison: with totalForeign 30 and
                        // totalIncome 70, 30 * 100 / 70 gives 42 rather than 42.86, so a threshold
                        // of 43 still triggers the prompt. The check runs only when totalIncome is
                        // non-zero, which avoids a division by zero.
                        if (totalForeign * 100 / totalIncome < dependentCount) {
                            // The chain needs an explicit answer at each step because none of the
                            // dialogs can be cancelled. Either "yes" path ends at the same confirm
                            // dialog, which reruns validateInsurancePlan before reloadForm. "No"
                            // on both questions ends with an error and no submission.
                            new AlertDialog.Builder(this)
                                    .setMessage(R.string.apply_now_aip_foreign_larger_prompt)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            new AlertDialog.Builder(ApplyNowActivity.this)
                                                    .setMessage(R.string.apply_now_aip_foreign_larger_q1)
                                                    .setCancelable(false)
                                                    .setPositiveButton(R.string.apply_now_aip_general_yes, new DialogInterface.OnClickListener() {
                                                        @Override public void onClick(DialogInterface dialog, int which) {
                                                            new AlertDialog.Builder(ApplyNowActivity.this)
                                                                    .setMessage(R.string.apply_now_aip_foreign_larger_continue)
                                                                    .setCancelable(false)
                                                                    .setPositiveButton(R.string.apply_now_aip_datepicker_confirm, new DialogInterface.OnClickListener() {
                                                                        @Override public void onClick(DialogInterface dialog, int which) {
                                                                            if (!validateInsurancePlan()) return;
                                                                            reloadForm();
                                                                        }
                                                                    })
                                                                    .show();
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.apply_now_aip_general_no, new DialogInterface.OnClickListener() {
                                                        @Override public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            new AlertDialog.Builder(ApplyNowActivity.this)
                                                                    .setMessage(R.string.apply_now_aip_foreign_larger_q2)
                                                                    .setCancelable(false)
                                                                    .setPositiveButton(R.string.apply_now_aip_general_yes, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            dialog.dismiss();
                                                                            new AlertDialog.Builder(ApplyNowActivity.this)
                                                                                    .setMessage(R.string.apply_now_aip_foreign_larger_continue)
                                                                                    .setCancelable(false)
                                                                                    .setPositiveButton(R.string.apply_now_aip_datepicker_confirm, new DialogInterface.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                                            if (!validateInsurancePlan()) return;
                                                                                            reloadForm();
                                                                                        }
                                                                                    })
                                                                                    .show();
                                                                        }
                                                                    })
                                                                    .setNegativeButton(R.string.apply_now_aip_general_no, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            dialog.dismiss();
                                                                            alert(getString(R.string.apply_now_aip_foreign_larger_error));
                                                                        }
                                                                    })
                                                                    .show();
                                                        }
                                                    }).show();
                                        }
                                    })
                                    .show();
                            // Submission goes on only from the dialog callbacks, so the
                            // synchronous path must stop here or reloadForm would also run without
                            // the confirmation.
                            return;
                        }
                    }

                    // This is the path taken when no income was entered or the ratio meets the
                    // threshold. It runs the same final check and reload as the dialog paths.
                    if (!validateInsurancePlan()) return;
                    reloadForm();
                } else {
                    if (!validateBasicInfo()) {
                        return;
                    }

                    HitRateManager.getInstance().logHit(_self, HitRateType.apply_now.apply_now.name(), HitRateType.apply_now.appointment_submit.name());
                    // Without the agreement checkbox, validation passes and the hit is logged, but
                    // no email is composed.
                    if (agreeCheckBox.isChecked()) {
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

                        emailIntent.setData(Uri.parse("mailto:"));
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{tncObjectList.emailTo});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.apply_now_page_email_subject));
                        String tmpStr = "";
                        // For en_US, applicantName goes before the name field's text; for other
                        // languages the order is reversed.
                        if (LanguageManager.getLanguage(_self).equals("en_US")) {
                            tmpStr = applicantName + " " + nameEdit.getText().toString();
                        } else {
                            tmpStr = nameEdit.getText().toString() + " " + applicantName;
                        }

                        String aInput = "\n\n" + getResources().getString(R.string.apply_now_page_name_eng_hins) + " "
                                + tmpStr + "\n" + getResources().getString(R.string.apply_now_page_tel_hins) + " "
                                + downPaymentInput.getText().toString() + "\n" + getResources().getString(R.string.apply_now_page_property_address_eng_hins)
                                + " " + addressEdit.getText().toString() + "\n" + getResources().getString(R.string.apply_now_page_price_hins)
                                + (getResources().getString(R.string.add_property_record_page_property_hkd)) + " " + addressInput.getText().toString()
                                + "\n" + getResources().getString(R.string.apply_now_page_request_loan_amount_hins)
                                + (getResources().getString(R.string.add_property_record_page_property_hkd)) + " " + emailInput.getText().toString()
                                + "\n" + getResources().getString(R.string.apply_now_page_content_loantenor_hins) + " " + commentInput.getText().toString()
                                + "\n" + getResources().getString(R.string.apply_now_page_replayment_method_hins) + " " + caseId + "\n"
                                + getResources().getString(R.string.apply_now_page_contact_time_hins) + " " + contactTimeSpinner.getText().toString();

                        emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.apply_now_page_email_header) + aInput);

                        try {
                            // A chooser is used, and if no app can handle the mailto intent a
                            // toast is shown instead of crashing.
                            startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(_self, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case R.id.btnDial:
                HitRateManager.getInstance().logHit(_self, HitRateType.apply_now.apply_now.name(), HitRateType.apply_now.call_phone.name());
                String tel = TNCMortgagePlanUtil.getTel(_self, tncObjectList.MortagagePlan.get(0));
                if (tel != null) {
                    // Anything from the first "| (" onward is dropped, then the remaining "|"
                    // characters are removed. For example, "1234|5678| (x)" becomes "12345678".
                    tel = tel.contains("| (") ? tel.substring(0, tel.indexOf("| (")) : tel;
                    tel = tel.replace("|", "");
                    PhoneDialer.dialNumber(this, tel);
                }
                break;
            case R.id.btnReset:
                builder = new AlertDialog.Builder(this).setMessage(R.string.apply_now_aip_alert_reset).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        nameEdit.setText("");
                        downPaymentInput.setText("");
                        addressEdit.setText("");
                        addressInput.setText("");
                        emailInput.setText("");
                        commentInput.setText("");
                        monthlyButton.setSelected(false);
                        biWeeklyButton.setSelected(false);
                        contactTimeSpinner.setText("");
                        contactTimeSpinner.setSelected(0);

                        // Auto-save is turned off while the form is cleared and reset to one
                        // applicant, so the intermediate state is not saved. It is then turned
                        // back on and one explicit save stores the empty form.
                        if (!"012".equals(CoreData.BANK_ID)) {
                            aipForm.setAutoSaveEnabled(false);
                            aipForm.clearAll();
                            aipLayout.showApplicants1();
                            aipForm.setAutoSaveEnabled(true);
                            aipForm.saveForm2(aipLayout.numApplicant);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    aipLayout.sections.get(0).expand();
                                }
                            }, 200);
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false);
                builder.show();
                break;
            case R.id.btnBranch:
                errorText = "";
                // If the branch database is missing it is refreshed with true instead of opening
                // the dialog. errorText is cleared first so an old error is not shown.
                if (isBranchDBExist()) {
                    showBranchLocatorDialog();
                } else {
                    refreshBranchDb(true);
                }
                break;
            // When BANK_ID is "012" this header swaps to ApplyNowBOCActivity and finishes this
            // one. Otherwise control falls through into the btnok case and switches to mode 1, so
            // keep the btnok case directly below.
            case R.id.txt_header1: {

                _AbstractActivity.currentSection = 1;
                if ("012".equals(CoreData.BANK_ID)) {
                    Intent intent = new Intent(this, ApplyNowBOCActivity.class);
                    this.startActivity(intent);
                    this.finish();
                    return;
                } else {
                    HitRateManager.getInstance().logHit(_self, HitRateType.apply_now.apply_now.name(), HitRateType.apply_now.mortgage_eAssessment.name());
                    //fall through
                }
            }
            case R.id.btnok:{
                changeMode(1);
                break;}
            case R.id.txt_header2:{
                _AbstractActivity.currentSection = 2;
                changeMode(2);
                break;
            }
        }

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes every editor action, so the keyboard's action key does nothing
        // by default.
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.edtLoanAmount:
                // Commas are stripped before parsing, and an empty field is left as it is. Any
                // other non-digit text makes Long.valueOf throw.
                if (emailInput.getText().toString().replace(",", "").equals("")) {
                    return;
                }
                Long l = Long.valueOf(emailInput.getText().toString().replace(",", ""));
                emailInput.setText(nf.format(l));
                break;
            case R.id.edtValution:
                if (addressInput.getText().toString().replace(",", "").equals("")) {
                    return;
                }
                Long t = Long.valueOf(addressInput.getText().toString().replace(",", ""));
                addressInput.setText(nf.format(t));
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed by returning true, so the activity is not finished here.
        // Coming from the calculator page, it instead sets the main page tab to 2 once and clears
        // the flag.
        super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fromCalcPage) {
                fromCalcPage = false;
                CoreData.mainpagetabinPosition = 2;
            }
            return true;
        }
        return false;
    }


}
