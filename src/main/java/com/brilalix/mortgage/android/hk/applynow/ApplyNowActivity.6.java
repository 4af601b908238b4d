package com.brilalix.mortgage.android.hk.applynow;

import android.MTEL.spinner.MTELSpinner;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.ncbhk.mortgage.android.hk.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class ApplyNowActivity extends _AbstractActivity implements View.OnClickListener, View.OnFocusChangeListener,
        MTELSpinner.MTELSpinnerSelcetedListener, CompoundButton.OnCheckedChangeListener,
        TextView.OnEditorActionListener {

    EditText[] inputEdits;
    private ProgressDialog progressDialog;
    String[] optionLabels;
    String[] optionValues;
    WebView contentWebView;
    ImageView headerImage;
    TextView titleText;
    TextView subtitleText;
    ScrollView scrollView;
    AIPLayout aipLayout;
    LinearLayout contentLayout;
    ImageView footerImage;
    AipFormController aipForm;
    WebView popupWebView;
    Bitmap cachedBitmap;
    long timestamp;
    EditText firstEdit;
    EditText secondEdit;
    EditText thirdEdit;
    ImageView iconImage;
    MTELSpinner firstSpinner;
    String captchaId;
    MTELSpinner secondSpinner;
    MTELSpinner thirdSpinner;
    RadioGroup firstGroup;
    RadioGroup secondGroup;
    ArrayList<PropertyType> propertyTypes;
    RadioButton firstRadio;
    RadioButton secondRadio;
    RadioButton thirdRadio;
    RadioButton fourthRadio;
    RadioButton fifthRadio;
    RadioButton sixthRadio;
    CheckBox checkBox;
    RadioButton[] firstRadios;
    RadioButton[] secondRadios;
    ArrayList<PropertyType> tenorOptions;
    String firstValue = "";
    String secondValue = "";
    boolean handled = false;
    String thirdValue = "";
    long lastTimestamp = -1L;

    public class DecimalPlaceFilter implements InputFilter {
        private final int maxDecimals;

        public DecimalPlaceFilter(int i) {
            this.maxDecimals = i;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            String string;
            int separatorIndex = -1;
            // Finds the first '.' or ',' already in the field; either character counts as the
            // decimal separator.
            for (int i = 0, len = dest.length(); i < len; i++) {
                char ch = dest.charAt(i);
                if (ch == '.' || ch == ',') {
                    separatorIndex = i;
                    break;
                }
            }
            // With no separator in the field, any input is accepted unchanged (null keeps the
            // source as typed).
            if (separatorIndex >= 0) {
                // A second separator is rejected outright, so the field never holds more than one.
                if (source.equals(".") || source.equals(",")) {
                    return "";// decimal point is not needed as there are already one
                }
                // here to calculation the scale
                if (dend <= separatorIndex) {
                    return null;// keep original
                }
                // Counts the separator itself plus every digit after it. With maxDecimals 2,
                // "12.34" gives 5 - 2 = 3, so any further digit after the point is dropped; "12.3"
                // gives 2, so one more digit is allowed.
                int octets = dest.length() - separatorIndex;
                // check if the operation is allow
                if (octets <= maxDecimals) {
                    return null;// keep original
                }
                // Returning an empty string discards the whole inserted source.
                string = "";
            } else
                return null;

            return string;
        }
    }

    // Limits the number of characters, not counting thousands separators
    public class AmountLengthFilter implements InputFilter{
        int maxLength;

        public AmountLengthFilter(int max){
            this.maxLength = max;
        }
        public CharSequence filter(CharSequence src, int start, int end,
                                   Spanned dst, int dstart, int dend) {
            // Commas from the thousand-separator formatting are stripped before counting, so
            // "1,234,567" counts as 7 characters against the limit.
            String destStr = dst.toString().replaceAll(",","");
            String srcStr = src.toString().replaceAll(",","");
            int lengthNeeded = destStr.length() + srcStr.length();
            if ( lengthNeeded  > this.maxLength) {
                // The slice length is based on the raw destination length including commas, so it
                // can differ from the comma-free count above. If the destination is already at or
                // past maxLength, the end index is zero or negative; a negative end throws from
                // subSequence.
                return src.subSequence(0, this.maxLength - dst.toString().length());
            }else if(src.length() < 1 && (dend-dstart >= 1)){//backspace
                // The result keeps the replaced range minus its last character.
                return dst.subSequence(dstart, dend - 1);
            }
            return src;
        }
    }

    /**
     * Shows plain digits while the field is being edited and thousand-separated digits once focus
     * leaves. For example, 1234567 is displayed as "1,234,567".
     */
    public class ThousandSeparatorFocusListener implements
            View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View arg0, boolean hasFocus) {
            if (arg0 instanceof EditText) {
                EditText editText = (EditText) arg0;
                String value;
                if (hasFocus) {
                    // Commas are removed on focus so the AmountLengthFilter and the cursor work on
                    // raw digits.
                    value = editText.getText().toString().replaceAll(",", "");
                } else {
                    value = editText.getText().toString();
                    // An empty field is left alone, because Long.valueOf("") would throw.
                    if (value.isEmpty()) {
                        return;
                    }
                    // Any non-digit left after removing commas, such as a decimal point, makes
                    // Long.valueOf throw a NumberFormatException.
                    value = String.format("%,d", Long.valueOf(editText.getText().toString().replaceAll(",", "")));
                }
                // setText here triggers the field's TextWatchers, which may recalculate and save
                // the form.
                editText.setText(value);
            }
        }

    }

    ApplicantInfo[] applicantRecords;

    /**
     * Each refresh uses a new id of the form random UUID, a dash, and the current millis, so the
     * captcha image request is never reused. The typed answer is cleared so it can't be submitted
     * against the new image.
     */
    public void refreshCaptcha() {
        captchaId = UUID.randomUUID().toString() + "-" + System.currentTimeMillis();
        aipForm.captchaEdit.setText("");
        aipForm.captchaRefresh.setOnClickListener(branchClickListener);
        // When offline, the old image is removed so it can't be answered against the new
        // captchaId.
        if( !isInternetConnection() )
        {
            aipForm.captchaImage.setImageBitmap(null);
            return;
        }

        // The image is only shown when the certificate-pinning check passes. A failure or timeout
        // blanks the image rather than keeping a stale one.
        CoreData.getIsCertPinningForAIPImage(CoreData.HTTPDOMAIN_CAPTCHAIMAGE + captchaId, new CoreData.certCheckingResultCallback() {
            @Override
            public void sendResult(boolean result){
                Bitmap bitmap;
                if( result ){
                    // The bitmap is read from shared CoreData, not from the callback; when it is
                    // null, the previous image stays.
                    bitmap = CoreData.AIPImage;
                    if( bitmap != null ){
                        aipForm.captchaImage.setImageBitmap(bitmap);
                    }
                }else{
                    aipForm.captchaImage.setImageBitmap(null);
                }

            }

            @Override
            public void sendTimeOutResult(boolean result){
                aipForm.captchaImage.setImageBitmap(null);
            }
        });
    }

    View.OnClickListener branchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            refreshCaptcha();
        }
    };

    /**
     * Wires one applicant's amount fields. The length caps are counted in digits, excluding
     * commas: 8 for property value, 7 for the monthly amounts, and 8 for mortgage and credit.
     */
    public void setupMortgageInputs(final AipFormController.ApplicantViews views){
        views.propertyEdit.setFilters(new InputFilter[]{new AmountLengthFilter(8)});
        views.propertyEdit.setOnFocusChangeListener(new ThousandSeparatorFocusListener());
        views.propertyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // isMortgage follows the amounts: a non-empty value other than "0" in either
                // property field selects yes, otherwise no. "00" or a value with commas such as
                // "0,000" still counts as non-zero.
                if ((!views.propertyEdit.getText().toString().isEmpty()&&!views.propertyEdit.getText().toString().equals("0")) || (!views.propertyMonthlyEdit.getText().toString().isEmpty()&&!views.propertyMonthlyEdit.getText().toString().equals("0"))){
                    views.isMortgage1.setChecked(true);
                    Logger.logDebug("taylor", "setIsMortgage1 true");
                }else{
                    views.isMortgage2.setChecked(true);
                }
                // Every change is saved immediately for the current number of applicants.
                aipForm.saveForm2(aipLayout.getNumApplicant());
            }
        });

        views.propertyMonthlyEdit.setFilters(new InputFilter[]{new AmountLengthFilter(7)});
        views.propertyMonthlyEdit.setOnFocusChangeListener(new ThousandSeparatorFocusListener());
        views.propertyMonthlyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The same rule as in the property value watcher, so editing either field keeps
                // the radio button consistent.
                if ((!views.propertyEdit.getText().toString().isEmpty()&&!views.propertyEdit.getText().toString().equals("0")) || (!views.propertyMonthlyEdit.getText().toString().isEmpty()&&!views.propertyMonthlyEdit.getText().toString().equals("0"))){
                    views.isMortgage1.setChecked(true);
                    Logger.logDebug("taylor", "setIsMortgage1 true");
                }else{
                    views.isMortgage2.setChecked(true);
                }
                aipForm.saveForm2(aipLayout.getNumApplicant());
            }
        });

        views.otherMonthlyEdit.setFilters(new InputFilter[]{new AmountLengthFilter(7)});
        views.otherMonthlyEdit.setOnFocusChangeListener(new ThousandSeparatorFocusListener());
        views.otherMonthlyEdit.addTextChangedListener(amountWatcher);

        views.mortgageEdit.setFilters(new InputFilter[]{new AmountLengthFilter(8)});
        views.mortgageEdit.setOnFocusChangeListener(new ThousandSeparatorFocusListener());
        views.mortgageEdit.addTextChangedListener(amountWatcher);

        views.creditEdit.setFilters(new InputFilter[]{new AmountLengthFilter(8)});
        views.creditEdit.setOnFocusChangeListener(new ThousandSeparatorFocusListener());
        views.creditEdit.setOnEditorActionListener(this);
        views.creditEdit.addTextChangedListener(amountWatcher);

        // Changing the mortgage answer can change the insurance calculation, so it is recomputed
        // before saving.
        views.isMortgageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                calculateInsurance();
                aipForm.saveForm2(aipLayout.getNumApplicant());
            }
        });
    }

    /**
     * Sets up five fixed loan rows; aipForm.loanRows must hold at least five entries. The form
     * starts on "no loans" with only one row prepared and the loan section hidden.
     */
    public void setupAipRows(){

        aipForm.loanAnyHave2.setChecked(true);

        for(int i = 0; i < 5; i++) {
            final int idx = i;
            final AipFormController.LoanRowViews row = aipForm.loanRows[idx];
            row.addButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    aipForm.addLoanRow();
                }
            });
            row.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing a row shifts every later row up one position, then drops the last
                    // row. This keeps the visible rows contiguous.
                    for( int j = idx; j < (aipForm.loanRows.length-1); j++ ) {
                        aipForm.moveLoanRow(j + 1, j);
                    }
                    aipForm.removeLoanRow();
                    aipForm.saveForm2(aipLayout.getNumApplicant());
                }
            });

            // The row's type list comes from tenorOptions codes, so tenorOptions must be loaded
            // before this method runs.
            String[] contentList = new String[tenorOptions.size()];
            for(int j = 0; j < tenorOptions.size(); j++) {
                contentList[j] = tenorOptions.get(j).code;
            }
            row.propertyTypeSpinner.setContentList(contentList);
            row.propertyTypeSpinner.setMTELSpinnerSelectedListener(new MTELSpinner.MTELSpinnerSelcetedListener() {
                @Override
                public void selceted(MTELSpinner mtelSpinner, int index) {
                    // Unlike the property spinner, loan rows always offer 1 to 30 years, whatever
                    // type is selected.
                    List<String> tenorYears = new ArrayList<String>();
                    for (int i = 1; i <= 30; i++) {
                        tenorYears.add(String.format(getString(R.string.apply_now_aip_mortgage_years_choice), i));
                    }
                    String[] contentList = new String[tenorYears.size()];
                    tenorYears.toArray(contentList);
                    row.loanYearsSpinner.setContentList(contentList);
                    aipForm.saveForm2(aipLayout.getNumApplicant());
                }

            });
            row.outstandingEdit.setFilters(new InputFilter[]{new AmountLengthFilter(9)});
            row.outstandingEdit.setOnFocusChangeListener(new ThousandSeparatorFocusListener());
            row.outstandingEdit.addTextChangedListener(amountWatcher);

            row.loanYearsSpinner.setMTELSpinnerNoContentListener(new MTELSpinner.MTELSpinnerNoContentListener() {
                @Override public void handleNoContentEvent(MTELSpinner mtelSpinner) {
                    alert(getString(R.string.apply_now_aip_errormsg_5_1_empty));
                }
            });

            // Interest rate allows at most five characters and two decimal places, for example
            // "12.34". No thousand-separator listener is attached, so the field is never
            // reformatted with commas.
            row.interestRateEdit.setFilters(new InputFilter[]{new AmountLengthFilter(5), new DecimalPlaceFilter(2)});
            row.interestRateEdit.addTextChangedListener(amountWatcher);
            row.interestRateEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
        }

        // Hiding the loan section does not clear the rows that were already entered.
        aipForm.loanAnyHaveGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (aipForm.loanAnyHave1.isChecked()) {
                    aipForm.loanLayout.setVisibility(View.VISIBLE);
                } else {
                    aipForm.loanLayout.setVisibility(View.GONE);
                }
            }
        });
        aipForm.showLoanRows(1);
        aipForm.loanLayout.setVisibility(View.GONE);
    }

    /**
     * propertyTypes must be loaded first; the tenor of each type limits the choices in the
     * mortgage year spinner.
     */
    public void setupPropertyFields() {

        String[] contentList = new String[propertyTypes.size()];
        for(int i = 0; i < propertyTypes.size(); i++) {
            contentList[i] = propertyTypes.get(i).code;
        }
        aipForm.propertyTypeSpinner.setContentList(contentList);
        aipForm.propertyTypeSpinner.setMTELSpinnerSelectedListener(new MTELSpinner.MTELSpinnerSelcetedListener() {
            @Override
            public void selceted(MTELSpinner mtelSpinner, int index) {
                // Insurance is recalculated before the insurance types and year list are rebuilt,
                // and the form is saved last.
                calculateInsurance();
                updateInsuranceTypes();
                List<String> tenorYears = new ArrayList<String>();
                // With a tenor of 25, the year spinner offers 1 to 25 years; a tenor of 0 leaves
                // it empty, which triggers the no-content alert.
                for(int i = 1; i <= propertyTypes.get(index).tenor; i++) {
                    tenorYears.add(String.format(getString(R.string.apply_now_aip_mortgage_years_choice), i));
                }
                String[] contentList = new String[tenorYears.size()];
                tenorYears.toArray(contentList);
                aipForm.mortgageYearSpinner.setContentList(contentList);
                aipForm.saveForm2(aipLayout.getNumApplicant());
            }

        });

        aipForm.propertyUseSpinner.setContentList(getResources().getStringArray(R.array.arrAipPropertyUse));
        aipForm.propertyUseSpinner.setMTELSpinnerSelectedListener(new MTELSpinner.MTELSpinnerSelcetedListener() {

            public void selceted(MTELSpinner spinnerRoot, int selectedPosition) {
                calculateInsurance();
                aipForm.saveForm2(aipLayout.getNumApplicant());
            }

        });

        aipForm.propertyToBuyEdit.addTextChangedListener(amountWatcher);
        aipForm.propertyToBuyEdit.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new CappedTextFilter(200)});

        aipForm.isAlreadyBuyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (aipForm.isAlreadyBuy1.isChecked()) {
                    aipForm.signDateLayout.setVisibility(View.VISIBLE);
                } else {
                    aipForm.signDateLayout.setVisibility(View.GONE);
                    // Choosing "not bought yet" clears any sign date so a hidden date is not
                    // saved.
                    aipForm.signDatePicker.setDate(null);
                }
                // Showing or hiding the date row moves the sections below it, so their stored
                // positions are recomputed.
                aipLayout.refreshSectionPositions(true);
                aipForm.saveForm2(aipLayout.getNumApplicant());
            }
        });
        aipForm.signDatePicker.setMTELSpinnerDateSelectedListener(new MTELSpinner.MTELSpinnerDateSelectedListener() {
            @Override
            public boolean onDateSelected(MTELSpinner spinner, int year, int month, int day) {
                Calendar selectedDate = Calendar.getInstance();
                // Calendar months are zero-based, so set(2015, 1, 28) below means 28 February
                // 2015.
                selectedDate.set(year, month, day);
                Calendar todayDate = Calendar.getInstance();
                Calendar startDate = Calendar.getInstance();
                startDate.set(2015, 1, 28);
                // An accepted date must not be in the future and must not be before the start
                // date.
                if (!selectedDate.after(todayDate)) {
                    if (selectedDate.before(startDate)) {
                        alert(getString(R.string.apply_now_aip_property_signdate_laterthan2015228));
                        return false;
                    } else {
                        Calendar limitDate = Calendar.getInstance();
                        // The date must also lie within five years of today. For example, a date
                        // in March 2016 passes until March 2021, then is rejected.
                        limitDate.set(year + 5, month, day);
                        if (!limitDate.before(todayDate)) {
                            aipForm.saveForm2(aipLayout.getNumApplicant());
                            return true;
                        } else {
                            alert(getString(R.string.apply_now_aip_property_signdate_error));
                            return false;
                        }
                    }
                } else {
                    alert(getString(R.string.apply_now_aip_property_signdate_error));
                    return false;
                }

            }
        });

        // Valuation and mortgage amount allow up to 11 digits, counted without commas.
        aipForm.propertyValuationEdit.setFilters(new InputFilter[]{new AmountLengthFilter(11)});
        aipForm.propertyValuationEdit.setOnFocusChangeListener(new ThousandSeparatorFocusListener());
        aipForm.propertyValuationEdit.setEnabled(true);
        aipForm.propertyValuationEdit.setOnEditorActionListener(this);
        aipForm.propertyValuationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Insurance depends on valuation, so every edit recalculates it before saving.
                calculateInsurance();
                aipForm.saveForm2(aipLayout.getNumApplicant());
            }
        });

        aipForm.propertyInfoLayout.setVisibility(View.GONE);
        aipForm.propertyValuationEdit.setEnabled(true);
        aipForm.propertyYearsView.setOnEditorActionListener(this);
        aipForm.propertyYearsView.addTextChangedListener(amountWatcher);

        aipForm.propertyValCodeView.setOnEditorActionListener(this);
        aipForm.propertyValCodeView.addTextChangedListener(amountWatcher);

        aipForm.propertyValDateView.setOnEditorActionListener(this);
        aipForm.propertyValDateView.addTextChangedListener(amountWatcher);

    }

    public void setupMortgageAmountFields() {

        aipForm.mortgageAmountEdit.setFilters(new InputFilter[]{new AmountLengthFilter(11)});
        aipForm.mortgageAmountEdit.setOnFocusChangeListener(new ThousandSeparatorFocusListener());
        aipForm.mortgageAmountEdit.setOnEditorActionListener(this);
        aipForm.mortgageAmountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Amount changes feed both the insurance calculation and the monthly payment
                // calculation, in that order, before saving.
                calculateInsurance();
                calculateMonthlyPayment2();
                aipForm.saveForm2(aipLayout.getNumApplicant());
            }
        });

        aipForm.mortgageAmountTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert(getString(R.string.apply_now_aip_mortgage_amount_tip));
            }
        });

        aipForm.mortgageYearSpinner.setMTELSpinnerNoContentListener(new MTELSpinner.MTELSpinnerNoContentListener() {
            @Override public void handleNoContentEvent(MTELSpinner mtelSpinner) {
                alert(getString(R.string.apply_now_aip_errormsg_6_1_empty));
            }
        });

        aipForm.mortgageYearSpinner.setMTELSpinnerSelectedListener(new MTELSpinner.MTELSpinnerSelcetedListener() {
            @Override
            public void selceted(MTELSpinner mtelSpinner, int index) {
                calculateInsurance();
                calculateMonthlyPayment2();
                aipForm.saveForm2(aipLayout.getNumApplicant());
            }

        });
        aipForm.mortgageTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                calculateMonthlyPayment2();
                aipForm.saveForm2(aipLayout.getNumApplicant());
            }
        });

        // The insurance radio buttons and type spinner start disabled. Tapping the cover view asks
        // for property details first.
        ViewUtils.setViewEnabled(aipForm.isInsurance1, false);
        ViewUtils.setViewEnabled(aipForm.isInsurance2, false);
        aipForm.insuranceCoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert(getString(R.string.apply_now_aip_alert_inputproperty));
            }
        });
        aipForm.isInsuranceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                calculateInsurance();
                aipForm.saveForm2(aipLayout.getNumApplicant());
            }
        });
        ViewUtils.setViewEnabled(aipForm.insuranceTypeSpinner, false);
        aipForm.insuranceTypeSpinner.setMTELSpinnerNoContentListener(new MTELSpinner.MTELSpinnerNoContentListener() {
            @Override public void handleNoContentEvent(MTELSpinner mtelSpinner) {
                alert(getString(R.string.apply_now_aip_mortgage_insurancetype_nocontent));
            }
        });
        aipForm.insuranceTypeSpinner.setMTELSpinnerSelectedListener(new MTELSpinner.MTELSpinnerSelcetedListener() {
            @Override
            public void selceted(MTELSpinner mtelSpinner, int index) {
                aipForm.saveForm2(aipLayout.getNumApplicant());
            }

        });
        aipForm.insuranceAmountEdit.setOnEditorActionListener(this);
        aipForm.insuranceAmountEdit.addTextChangedListener(amountWatcher);

        ViewUtils.setViewEnabled(aipForm.includeInsurance1, false);
        ViewUtils.setViewEnabled(aipForm.includeInsurance2, false);
        aipForm.includeInsuranceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                calculateMonthlyPayment2();
                aipForm.saveForm2(aipLayout.getNumApplicant());
            }
        });

        aipForm.payAmountEdit.addTextChangedListener(amountWatcher);
    }

    public void setupContactFields() {
        aipForm.contactTimeSpinner.setContentList(getResources().getStringArray(R.array.arrContactTime));
        // The first contact time is preselected, so the field is never left empty.
        aipForm.contactTimeSpinner.setSelected(0);
        aipForm.contactTimeSpinner.setMTELSpinnerSelectedListener(new MTELSpinner.MTELSpinnerSelcetedListener() {

            public void selceted(MTELSpinner spinnerRoot, int selectedPosition) {
                aipForm.saveForm2(aipLayout.getNumApplicant());
            }

        });

        aipForm.othersFromSpinner.setContentList(getResources().getStringArray(R.array.arrAipOthersFrom));
        aipForm.othersFromSpinner.setMTELSpinnerSelectedListener(new MTELSpinner.MTELSpinnerSelcetedListener() {

            public void selceted(MTELSpinner spinnerRoot, int selectedPosition) {
                aipForm.saveForm2(aipLayout.getNumApplicant());
            }

        });
    }

}
