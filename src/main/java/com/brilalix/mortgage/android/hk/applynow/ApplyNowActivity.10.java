package com.brilalix.mortgage.android.hk.applynow;

import android.MTEL.spinner.MTELSpinner;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.permission.AppPermission;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.ncbhk.mortgage.android.hk.R;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

/**
 * Screen for applying for a mortgage approval-in-principle (AIP).
 */
public class ApplyNowActivity extends _AbstractActivity implements View.OnClickListener, View.OnFocusChangeListener,
        MTELSpinner.MTELSpinnerSelcetedListener, CompoundButton.OnCheckedChangeListener,
        TextView.OnEditorActionListener {

    ImageView backImageView;

    TextView headerText, footerText;
    SlidingDrawer detailsDrawer;
    WebView webView;
    int currentApplicant;

    String[] answerValues;

    RadioGroup repaymentGroup, purposeGroup;
    RadioButton[] radioButtons;
    RadioButton mortgage, msButton, app, monthlyButton, firstOption;
    double ltvRatio;
    List<ApplicantDebtGroup> debtGroups;
    private int dependentCount;

    EditText addressEdit, commentInput;
    ArrayList<String> incomeItems = new ArrayList<>();
    ArrayList<String> evenDistricts = new ArrayList<>();
    MTELSpinner contactTimeSpinner, areaSpinner, districtSpinner;

    AipFormController aipForm;
    private double baseRate, discountRate, feeRate, foreignRatio;
    ArrayList<CategoryOption> careerOptions, employmentOptions;
    ArrayList<PropertyType> propertyTypes, tenorOptions;
    boolean fromCalcPage = false;
    String[] districtNames;

    AIPLayout aipLayout;

    Bitmap pendingBitmap;
    private boolean eAssessmentMode = false;
    long lastActionTime = -1L;
    boolean stateRestored = false;

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // 保存在指定位置
        if (perms.contains(AppPermission.WRITE_EXTERNAL_STORAGE.getPermissionName())) {
            // The saved bitmap is written only when the storage grant answers request 4101.
            if (requestCode == 4101) {
                saveBitmap(pendingBitmap);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any open details drawer is closed whenever the screen returns to the foreground.
        if (detailsDrawer != null && detailsDrawer.isOpened()) {
            detailsDrawer.close();
        }
        checkIsForceUpdate();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putBooleanArray("appointment_title", getCheckedTitle());
        savedInstanceState.putBooleanArray("appointment_repayment", getCheckedStates());
        savedInstanceState.putStringArray("appointment_editText", getEditTextString());
        // The spinner index is stored as a string and must be parsed back when state is restored.
        savedInstanceState.putString("appointment_time", contactTimeSpinner.getSelectedIndex() + "");
        Logger.logInfo("savedInstanceState", "savedInstanceState");
        // A reference to the bundle is kept so state can be reused from the saved bundle.
        customSavedInstanceState = savedInstanceState;

        super.onSaveInstanceState(savedInstanceState);
    }

    String errorText = "";
    boolean activityDestroyed = false;

    @Override
    public void onStop() {
        super.onStop();
        // Set in onStop, not onDestroy, so timeout messages are also suppressed while the screen
        // is only in the background.
        activityDestroyed = true;
    }

    public String getOtherDebtFlag() {
        // Returns "Y" if any active applicant has entered any other-debt, mortgage or credit
        // amount. Only the first numApplicant entries are checked, so leftover values in hidden
        // applicant slots are ignored.
        for (int i = 0; i < aipLayout.numApplicant; i++) {
            AipFormController.ApplicantViews av = aipForm.applicants[i];
            if ((!av.otherMonthlyEdit.getText().toString().isEmpty()) ||
                    (!av.mortgageEdit.getText().toString().isEmpty()) ||
                    (!av.creditEdit.getText().toString().isEmpty())) {
                return "Y";
            }
        }
        if (aipForm.loanAnyHave1.isChecked()) return "Y";
        return "N";
    }

    /**
     * Debt-servicing ratio: monthly repayments over monthly income, with overseas income weighted at 85%.
     */
    public String calculateDsr2() {
        double others = 0.0;
        double income = 0.0;
        double overseaIncome = 0.0;

        if (aipForm.loanAnyHave1.isChecked()) {
            for (int i = 0; i < aipForm.loanRowCount; i++) {
                double discount = discountRate;
                AipFormController.LoanRowViews row = aipForm.loanRows[i];
                double pv = parseAmount(row.outstandingEdit);
                double payment = 0.0;
                double rate = 0;
                if (row.interestRateEdit.getText().toString().isEmpty()) {
                    // A blank rate field falls back to base rate minus the discount plus the fee
                    // rate, all entered as percentages. For example, 5 - 1 + 0.5 gives 4.5%, which
                    // becomes 0.045 a year and then 0.00375 a month below.
                    rate = (baseRate/100 - discount / 100) + feeRate/100;
                } else {
                    rate = (parseAmount(row.interestRateEdit)/100) + feeRate/100;
                }
                rate = rate / 12;
                // The spinner index is used directly as a position in tenorOptions, so the two
                // lists must stay in the same order.
                PropertyType type = tenorOptions.get(row.propertyTypeSpinner.getSelectedIndex());
                // Spinner positions are zero-based, so index 0 means a one-year tenor.
                int tenor = aipForm.mortgageYearSpinner.getSelectedIndex() + 1;
                int tenor2 = row.loanYearsSpinner.getSelectedIndex() + 1;
                // Remaining years to age 70 for the current applicant, used as an age cap on the
                // tenor. This value is negative once the applicant is over 70.
                int minimum = 70 - AgeUtils.getFullYearsBetween(aipForm.applicants[currentApplicant].birthdayPicker.getDate(), Calendar.getInstance());
                // The age cap is also limited by the property type's own maximum tenor.
                if (minimum >= type.tenor) {
                    minimum = type.tenor;
                }
                // Default property types take the longest of the age cap, the main tenor and the
                // loan's own tenor. Other types take the loan's own tenor unless the main tenor,
                // capped by age, is longer.
                int totalTenor = type.isDefault? Math.max(minimum, Math.max(tenor, tenor2)) :
                        Math.max(tenor2, Math.min(tenor, minimum));

                // The result is negated so the payment comes out positive, since
                // calculatePayment's result is taken as the opposite sign here.
                payment = LoanCalculator.calculatePayment(rate, totalTenor*12, pv) * -1;

                Logger.logDebug("forsit", "getMmPymtFltRateOnOthDbtSs " +
                        "rate: " + rate +
                        " tenor*12: " + totalTenor*12 +
                        " pv: " + pv +
                        " pmt: " + payment);

                others += payment;
            }
        }

        for (int i = 0; i < aipLayout.numApplicant; i++) {
            AipFormController.ApplicantViews av = aipForm.applicants[i];
            others += parseAmount(av.otherMonthlyEdit);
            // Existing mortgage balances are stressed at base rate plus 3% a year, spread monthly,
            // plus 1% of the balance. With a base rate of 5% and a balance of 1,000,000, that is
            // 1,000,000 × (0.08/12 + 0.01) ≈ 16,667 a month.
            others += parseAmount(av.mortgageEdit) * ((baseRate/100 + 0.03)/12 + 0.01);
            // Credit balances use a steeper stress, base rate plus 6% a year monthly plus 3%. With
            // a base rate of 5% and a balance of 100,000, that is 100,000 × (0.11/12 + 0.03) ≈
            // 3,917 a month.
            others += parseAmount(av.creditEdit) * ((baseRate/100 + 0.06)/12 + 0.03);
        }

        for (int i = 0; i < aipLayout.numApplicant; i++) {
            AipFormController.ApplicantViews av = aipForm.applicants[i];
            income += parseAmount(av.incomeEdit);
            overseaIncome += parseAmount(av.overseaIncomeEdit);
        }

        // Monthly repayments over monthly income, with overseas income counted at 85%. Example:
        // 20,000 of repayments against 50,000 local plus 20,000 overseas gives 20,000 / 67,000 =
        // 0.30. If all income fields are zero or empty, the division gives Infinity or NaN instead
        // of throwing.
        double result = others / (income + overseaIncome * 0.85);

        return String.format("%.2f", result);
    }

    @Override
    public void selceted(MTELSpinner spinner, int position) {
        // Area positions are zero-based while getDistrict takes a one-based area number. The
        // returned list interleaves two values per district: even positions are stored in
        // evenDistricts and odd positions become the names shown in the district spinner.
        ArrayList<String> districtMap = getDistrict(position + 1);
        switch (spinner.getId()) {
            case R.id.spArea:
                incomeItems.clear();
                evenDistricts.clear();
                for (int i = 0; i < districtMap.size(); i++) {
                    if (i % 2 == 0) {
                        evenDistricts.add(districtMap.get(i));
                    } else{
                        incomeItems.add(districtMap.get(i));
                    }

                }

                districtNames = incomeItems.toArray(new String[incomeItems.size()]);
                ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(_self, android.R.layout.simple_spinner_dropdown_item, districtNames);
                districtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                districtSpinner.setContentList(districtNames);
                districtSpinner.setMTELSpinnerSelectedListener(this);
                // Selecting the first district fires this listener again with the district
                // spinner, which fills errorText.
                if (districtNames != null && districtNames.length > 0) districtSpinner.setSelected(0);
                break;

            case R.id.spDistrict:
                // This relies on the even and odd halves staying index-aligned, so district
                // position n maps to evenDistricts entry n.
                errorText = evenDistricts.get(position);
                break;
            default:
                break;
        }

    }

    public class DecimalPlaceFilter implements InputFilter {
        /** Max number of digits permitted after the decimal place. */
        private final int maxDigitsAfterDecimal;

        public DecimalPlaceFilter(int maxDigitsAfterDecimal) {
            this.maxDigitsAfterDecimal = maxDigitsAfterDecimal;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {

            // Find the location of the decimal separator (either '.' or ',')
            int decimalPointPos = -1;
            // Only the first separator in the existing text is used as the decimal point.
            for (int i = 0; i < dest.length(); i++) {
                char c = dest.charAt(i);
                if (c == '.' || c == ',') {
                    decimalPointPos = i;
                    break;
                }
            }

            // If no decimal separator is found in the destination string, allow the entry
            if (decimalPointPos < 0) {
                return null; // allow it
            }

            // Reject a second separator, or too many digits after the decimal point
            if (source.equals(".") || source.equals(",") || (dend > decimalPointPos &&
                    (dest.length() - decimalPointPos) > maxDigitsAfterDecimal)) {
                return "";
            }

            return null;
        }
    }

    public class ThousandSeparatorFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v instanceof EditText) {
                EditText editText = (EditText) v;
                String inputString = "";

                if (hasFocus) {
                    // Commas are stripped while the field has focus so the user edits plain
                    // digits. When focus is lost they are added back, so 1234567 becomes
                    // "1,234,567".
                    inputString = editText.getText().toString().replaceAll(",", "");
                } else {
                    if (!editText.getText().toString().isEmpty()) {
                        // Long.valueOf throws on anything that is not a whole number, such as a
                        // decimal point, once commas are removed.
                        inputString = String.format("%,d", Long.valueOf(editText.getText().toString().replaceAll(",", "")));
                    } else {
                        return;
                    }
                }
                editText.setText(inputString);
            }
        }
    }

    public class AmountLengthFilter implements InputFilter {
        int maxLength;

        public AmountLengthFilter(int length) {
            maxLength = length;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The length limit counts digits only, so thousands separators do not use up the
            // allowance.
            String inputString = dest.toString().replaceAll(",", "");
            inputString += source.toString().replaceAll(",", "");
            if (inputString.length() > maxLength) {
                // This keeps only as much of the new text as still fits. It measures the old text
                // including commas, so the kept part can be shorter than the digit count would
                // allow.
                return source.subSequence(0, maxLength - dest.toString().length());
            } else if (source.length() < 1 && dend - dstart >= 1) {
                // An empty source with a non-empty replaced range means a deletion. Keeping all
                // but the last char of the range leaves one char of it in place.
                return dest.subSequence(dstart, dend - 1);
            }
            return source;
        }
    }

    public class CappedTextFilter implements InputFilter {
        int maxBytes;

        public CappedTextFilter(int maxBytes) {
            this.maxBytes = maxBytes;
        }

        public String truncateToByteLimit(CharSequence source, int byteLimit) {
            // getBytes() uses the platform default charset. The lead-byte scan below reads the
            // bytes as UTF-8.
            byte[] bytes = source.toString().getBytes();
            if (bytes.length < byteLimit) byteLimit = bytes.length;

            int charCount = 0;
            int i = 0;
            while (i < byteLimit) {
                int units = 1;
                if ((bytes[i] & 0x80) == 0) {
                    i += 1;
                } else if ((bytes[i] & 0xE0) == 0xC0) {
                    i += 2;
                } else if ((bytes[i] & 0xF0) == 0xE0) {
                    i += 3;
                } else {
                    // four-byte sequences take two UTF-16 chars
                    i += 4;
                    units = 2;
                }
                // A character whose bytes would run past the limit is not counted, so a multi-byte
                // character is never split.
                if (i <= byteLimit) {
                    charCount += units;
                }
            }
            // charCount is in UTF-16 units, which is why four-byte sequences add 2, keeping
            // substring aligned with the Java string.
            return source.toString().substring(0, charCount);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            try {
                // The cap is measured in UTF-8 bytes, not characters, so each CJK character uses 3
                // bytes of the allowance.
                int destByteLength = dest.toString().getBytes("UTF-8").length;
                int keep = destByteLength + source.toString().getBytes("UTF-8").length;
                Logger.logDebug("filter", String.valueOf(keep));
                if (keep > maxBytes) {
                    return truncateToByteLimit(source, maxBytes - destByteLength);
                } else {
                    if (source.length() < 1 && dend - dstart >= 1) {
                        return dest.subSequence(dstart, dend - 1);
                    }
                    return source;
                }
            } catch (UnsupportedEncodingException e) {
                // shouldn't happen
                e.printStackTrace();
            }
            // This is reached only after an encoding exception, and it rejects the input.
            return "";
        }
    }

    public class PropertyType {
        String name="";
        String code="";
        String description = "";
        int tenor;
        boolean isDefault;
        public PropertyType(String name, String code, String description, int tenor, boolean isDefault) {
            this.name = name;
            this.code = code;
            this.description = description;
            this.tenor = tenor;
            this.isDefault = isDefault;
        }
    }

    public class CategoryOption {
        public CategoryOption(String label, String value, boolean selected, List<CategoryOption> children) {
            this.label = label;
            this.value = value;
            this.selected = selected;
            this.children = children;
        }
        public String label;
        public String value;
        public boolean selected;
        public List<CategoryOption> children;
    }

    public class RateTier {
        int tenor;
        double rate;
    }

    public class ApplicantDebtGroup {
        List<RateTier> applicants;
        double ltv;
    }

    public class ApplicantInfo {
        double firstAmount, fee, annualRate, loanLimit, dsrRatio, creditCard, fourthAmount;
        String dateOfBirth;
    }



    public void fetchAipData() {
        propertyTypes = new ArrayList<>();
        careerOptions = new ArrayList<>();
        employmentOptions = new ArrayList<>();
        debtGroups = new ArrayList<ApplicantDebtGroup>();
        tenorOptions = new ArrayList<>();

        // The progress dialog is made non-cancelable while data loads. Every path below must
        // cancel or dismiss it.
        pd.show();
        pd.setCancelable(false);

        aipLayout.showApplicants1();

        if (!isInternetConnection()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setMessage(R.string.error_msg6);
            builder.setNegativeButton(R.string.normal_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(pd.isShowing()){
                                pd.cancel();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setCancelable(false);
            // Only one no-network dialog is shown across the app. If another is already up, this
            // screen just removes its own progress dialog.
            if (!CoreData.isNoNetworkDialogShow) {
                CoreData.isNoNetworkDialogShow = true;
                AlertDialog alert = builder.show();
                TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            } else if(pd.isShowing()){
                pd.cancel();
            }
            return;
        }

        new Thread(new Runnable() {
            private HttpResponse response;
            String responseBody;


            @Override
            public void run() {

                try {
                    String url = CoreData.HTTPDOMAIN_AIPDATA;
                    if (url.startsWith("https://")) {
                        HttpClient httpclient = CoreData.MygetSSLHttpClient();
                        HttpGet request = new HttpGet(url);

                        try {
                            response = httpclient.execute(request);
                            responseBody = EntityUtils.toString(response.getEntity(), "utf-8");
                            Message responsenessage = new Message();
                            responsenessage.obj = responseBody;
                            responsenessage.what = 1;
                            responseHandler.sendMessage(responsenessage);

                        } catch (ConnectTimeoutException e) {
                            if (!activityDestroyed) {
                                responseHandler.sendEmptyMessage(4);
                            }
                            return;
                        } catch (UnknownHostException e) {
                            if (!activityDestroyed) {
                                responseHandler.sendEmptyMessage(4);
                            }
                            return;
                        } catch (Exception e) {
                            Message responsenessage = new Message();
                            responsenessage.obj = null;
                            // Sends what=1 with no body, so the handler must accept a null obj for
                            // message 1.
                            responseHandler.sendEmptyMessage(1);
                            return;
                        }

                    } else {
                        responseBody = Financial.fetch(url, null, 8000);
                        Message responsenessage = new Message();
                        responsenessage.obj = responseBody;
                        responsenessage.what = 1;
                        responseHandler.sendMessage(responsenessage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // If anything else fails, the form is built from an empty server payload on
                    // the UI thread so the screen still works offline. Auto-save stays off while
                    // the form reloads and is turned back on afterwards, which prevents saving
                    // half-loaded values.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            aipForm.setAutoSaveEnabled(false);
                            loadServerJson("");
                            bindAllListeners();
                            if (fromCalcPage) {
                                loadCalPageData();
                            } else {
                                aipForm.loadForm2();
                                // Counts outside 1 to 5 leave the single-applicant layout set
                                // earlier.
                                switch (aipLayout.numApplicant) {
                                    case 1:
                                        aipLayout.showApplicants1();
                                        break;
                                    case 2:
                                        aipLayout.showApplicants2();
                                        break;
                                    case 3:
                                        aipLayout.showApplicants3();
                                        break;
                                    case 4:
                                        aipLayout.showApplicants4();
                                        break;
                                    case 5:
                                        aipLayout.showApplicants5();
                                        break;
                                }
                            }
                            ApplyNowActivity.this.calculateInsurance();
                            pd.dismiss();
                            aipForm.setAutoSaveEnabled(true);
                            aipForm.saveForm2(aipLayout.numApplicant);
                        }
                    });
                }
            }
        }).start();
    }



    public void setupAipSections() {
        aipLayout.setApplicantListener(new AIPLayout.ApplicantListener() {
            @Override
            public void onApplicantAdded() {
                ApplyNowActivity.this.calculateInsurance();
                aipForm.saveForm2(aipLayout.getNumApplicant());
            }

            @Override
            public void onApplicantRemoved(int removeIndex) {
                Logger.logDebug("kelvin", "removeIndex: " + removeIndex + " aipLayout.getNumApplicant():" + aipLayout.getNumApplicant()+"1");
                // When an applicant is removed, every later applicant shifts down one slot.
                // getNumApplicant is read here as the count after removal.
                for (int i = removeIndex; i < aipLayout.getNumApplicant(); i++) {
                    aipForm.copyApplicant(i+1, i);
                }
                ApplyNowActivity.this.calculateInsurance();
                aipForm.saveForm2(aipLayout.getNumApplicant());
            }
        });

        // Views for all five applicant slots are built up front in a fixed order of four sections
        // then an applicant row. The layout shows or hides them by count, so the order of these
        // calls must be kept.
        aipLayout.addSection(getString(R.string.apply_now_aip_personalinfo_header), aipForm.createSection1View(0), null, R.drawable.aip_section1_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_work_header), aipForm.createSection2View(0), null,  R.drawable.aip_section2_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_live_header), aipForm.createSection3View(0), null, R.drawable.aip_section3_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_financialinfo_header), aipForm.createSection4View(0), null, R.drawable.aip_section4_number);
        aipLayout.addApplicantRow1();
        aipLayout.addSection(getString(R.string.apply_now_aip_personalinfo_header), aipForm.createSection1View(1), null,  R.drawable.aip_section1_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_work_header), aipForm.createSection2View(1), null, R.drawable.aip_section2_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_live_header), aipForm.createSection3View(1), null, R.drawable.aip_section3_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_financialinfo_header), aipForm.createSection4View(1), null, R.drawable.aip_section4_number);
        aipLayout.addApplicantRow2();
        aipLayout.addSection(getString(R.string.apply_now_aip_personalinfo_header), aipForm.createSection1View(2), null, R.drawable.aip_section1_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_work_header), aipForm.createSection2View(2), null, R.drawable.aip_section2_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_live_header), aipForm.createSection3View(2), null, R.drawable.aip_section3_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_financialinfo_header), aipForm.createSection4View(2), null, R.drawable.aip_section4_number);
        aipLayout.addApplicantRow3();
        aipLayout.addSection(getString(R.string.apply_now_aip_personalinfo_header), aipForm.createSection1View(3), null, R.drawable.aip_section1_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_work_header), aipForm.createSection2View(3), null, R.drawable.aip_section2_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_live_header), aipForm.createSection3View(3), null, R.drawable.aip_section3_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_financialinfo_header), aipForm.createSection4View(3), null, R.drawable.aip_section4_number);
        aipLayout.addApplicantRow4();
        aipLayout.addSection(getString(R.string.apply_now_aip_personalinfo_header), aipForm.createSection1View(4), null, R.drawable.aip_section1_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_work_header), aipForm.createSection2View(4), null, R.drawable.aip_section2_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_live_header), aipForm.createSection3View(4), null, R.drawable.aip_section3_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_financialinfo_header), aipForm.createSection4View(4), null, R.drawable.aip_section4_number);
        aipLayout.addHiddenApplicantRow();



        aipLayout.addSection(getString(R.string.apply_now_aip_loaninfo_header), aipForm.createLoanSectionView(), null, R.drawable.aip_section5_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_property_header), aipForm.createPropertySectionView(), null, R.drawable.aip_section6_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_mortgage_header), aipForm.createMortgageSectionView(), null, R.drawable.aip_section7_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_others_header), aipForm.createOthersSectionView(), null, R.drawable.aip_section8_number);

        aipLayout.addToContainer(aipForm.createCaptchaView());
        aipLayout.addIcons();
        aipLayout.addFloatingHeader();

    }

}
