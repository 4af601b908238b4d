package com.brilalix.mortgage.android.hk.applynow;

import android.MTEL.spinner.MTELSpinner;
import android.MTEL.spinner.MTELTwoLevelSpinner;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.permission.AppPermission;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.util.FileUtil;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PermissionHelper;
import com.ncbhk.mortgage.android.hk.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyNowActivity extends _AbstractActivity implements View.OnClickListener, View.OnFocusChangeListener, MTELSpinner.MTELSpinnerSelcetedListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener {

    ArrayList<PropertyType> tenorOptions;

    AipFormController aipForm;

    Bitmap pendingBitmap;

    RadioButton[] radioButtons;

    AIPLayout aipLayout;

    EditText primaryEdit;
    EditText secondaryEdit;

    MTELSpinner contactTimeSpinner;
    MTELSpinner optionSpinner;
    MTELSpinner choiceSpinner;

    RadioGroup primaryRadioGroup;
    RadioGroup secondaryRadioGroup;
    RadioButton primaryRadioButton;
    RadioButton secondaryRadioButton;
    CheckBox checkBox;

    private int dependentCount;
    private double baseRate;
    private double foreignRatio;
    private double feeRate;
    private double discountRate;

    public class RateTier {
        double rate;
        int tenor;
    }

    public class ApplicantDebtGroup {
        double ltv;
        List<RateTier> applicants;
    }
    List<ApplicantDebtGroup> applicantDebts;
    ArrayList<CategoryOption> employmentOptions;
    ArrayList<CategoryOption> careerOptions;
    ArrayList<PropertyType> propertyTypes;

    public class PropertyType {
        String internalCode, name, subContype;
        int tenor;
        boolean defaultPT;

        public PropertyType(String internalCode, String name, String subContype, int tenor, boolean isDefaultPT){
           this.internalCode = internalCode;
            this.name = name;
            this.subContype = subContype;
            this.tenor = tenor;
            this.defaultPT = isDefaultPT;
        }
    }

    public class CategoryOption {
        public String label, value;
        public List<CategoryOption> children;
        public boolean selected;

        public CategoryOption(String label, String value, boolean selected, List<CategoryOption> children) {
            this.label = label;
            this.value = value;
            this.selected = selected;
            this.children = children;
        }

    }
    /**
     * Appends to applicantDebts, employmentOptions, careerOptions, propertyTypes and tenorOptions,
     * which must already be non-null; calling this twice adds every entry again. Any required key
     * that is missing makes getJSONArray, getString, getInt or getDouble throw JSONException,
     * leaving the lists partly filled.
     */
    private void parseConfig(JSONObject json) throws JSONException {

        // Each "MIP" entry becomes one group holding its "ltv" and its own list of rate/tenor
        // tiers, kept in JSON order.
        JSONArray jsonLtv = json.getJSONArray("MIP");
        for (int i = 0; i < jsonLtv.length(); i++) {
            ApplicantDebtGroup debtTierGroup = new ApplicantDebtGroup();
            List<RateTier> applicants = new ArrayList<>();
            JSONObject jsonLtvObject = jsonLtv.getJSONObject(i);

            JSONArray jsonApplicantRate = jsonLtvObject.getJSONArray("rate");
            for (int j = 0; j < jsonApplicantRate.length(); j++) {
                JSONObject jsonApplicantObject = jsonApplicantRate.getJSONObject(j);

                RateTier rateTier = new RateTier();
                rateTier.rate = jsonApplicantObject.getDouble("rate");
                rateTier.tenor = jsonApplicantObject.getInt("tenor");

                applicants.add(rateTier);
            }

            debtTierGroup.ltv = (double) jsonLtvObject.getDouble("ltv");
            debtTierGroup.applicants = applicants;

            applicantDebts.add(debtTierGroup);
        }

        JSONArray employment = json.getJSONArray("industry");
        for (int i = 0; i < employment.length(); i++) {
            JSONObject option = employment.getJSONObject(i);
            String zh_TW = option.getString("zh_TW");
            String en = option.getString("en");
            String zh_CN = option.getString("zh_CN");
            String index = option.getString("index");

            // "sub" is optional; optJSONArray returns null when it is absent, which gives a leaf
            // option with no children.
            JSONArray sub = option.optJSONArray("sub");
            CategoryOption categoryOption;
            if (sub != null) {
                ArrayList<CategoryOption> children = new ArrayList<>();
                for (int subIndex = 0; subIndex < sub.length(); subIndex++) {
                    JSONObject subOption = sub.getJSONObject(subIndex);
                    String index2 = subOption.getString("index");
                    // "en_US" picks English, "zh_TW" picks Traditional Chinese, and any other
                    // language falls back to "zh_CN".
                    if (LanguageManager.getLanguage(_self).equals("en_US")) {
                        children.add(new CategoryOption(index2, subOption.getString("en"), false, null));
                    } else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
                        children.add(new CategoryOption(index2, subOption.getString("zh_TW"), false, null));
                    } else {
                        children.add(new CategoryOption(index2, subOption.getString("zh_CN"), false, null));
                    }
                }
                if (LanguageManager.getLanguage(_self).equals("en_US")) {
                    // An option is created with selected set to true only when it has a child
                    // list; leaf options are created with false.
                    categoryOption = new CategoryOption(index, en, true, children);
                } else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
                    categoryOption = new CategoryOption(index, zh_TW, true, children);
                } else {
                    categoryOption = new CategoryOption(index, zh_CN, true, children);
                }
            } else if (LanguageManager.getLanguage(_self).equals("en_US")) {
                categoryOption = new CategoryOption(index, en, false, null);
            } else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
                categoryOption = new CategoryOption(index, zh_TW, false, null);
            } else {
                categoryOption = new CategoryOption(index, zh_CN, false, null);
            }
            employmentOptions.add(categoryOption);
        }

        JSONArray career = json.getJSONArray("career");
        for (int i = 0; i < career.length(); i++) {
            JSONObject option = career.getJSONObject(i);
            String zh_TW = option.getString("zh_TW");
            String en = option.getString("en");
            String zh_CN = option.getString("zh_CN");
            String index = option.getString("index");

            JSONArray sub = option.optJSONArray("sub");
            if (sub != null) {
                ArrayList<CategoryOption> children = new ArrayList<>();
                for (int subIndex = 0; subIndex < sub.length(); subIndex++) {
                    JSONObject subOption = sub.getJSONObject(subIndex);
                    String index2 = subOption.getString("index");
                    if (LanguageManager.getLanguage(_self).equals("en_US")) {
                        children.add(new CategoryOption(index2, subOption.getString("en"), false, null));
                    } else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
                        children.add(new CategoryOption(index2, subOption.getString("zh_TW"), false, null));
                    } else {
                        children.add(new CategoryOption(index2, subOption.getString("zh_CN"), false, null));
                    }
                }
                CategoryOption categoryOption;
                if (LanguageManager.getLanguage(_self).equals("en_US")) {
                    categoryOption = new CategoryOption(index, en, true, children);
                } else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
                    categoryOption = new CategoryOption(index, zh_TW, true, children);
                } else {
                    categoryOption = new CategoryOption(index, zh_CN, true, children);
                }
                careerOptions.add(categoryOption);
            } else {
                CategoryOption categoryOption;
                if (LanguageManager.getLanguage(_self).equals("en_US")) {
                    categoryOption = new CategoryOption(index, en, false, null);
                } else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
                    categoryOption = new CategoryOption(index, zh_TW, false, null);
                } else {
                    categoryOption = new CategoryOption(index, zh_CN, false, null);
                }
                careerOptions.add(categoryOption);
            }
        }

        // Get the property type data here
        JSONArray properties = json.getJSONArray("propertyType");
        for (int i = 0; i < properties.length(); i++) {
            JSONObject option = properties.getJSONObject(i);
            String zh_TW = option.getString("zh_TW");
            String en = option.getString("en");
            String zh_CN = option.getString("zh_CN");
            String internalCode = option.getString("subContype");
            int tenor = option.getInt("tenor");
            // The JSON "resident" flag becomes defaultPT.
            boolean isDefaultPT = option.getBoolean("resident");
            String subContype = option.getString("id");

            if (LanguageManager.getLanguage(_self).equals("en_US")) {
                // The constructor takes (internalCode, name, subContype, ...), so the field
                // internalCode gets the JSON "id" and the field subContype gets the JSON
                // "subContype"; the local names are the other way round.
                this.propertyTypes.add(new PropertyType(subContype,en, internalCode, tenor, isDefaultPT));
            } else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
                this.propertyTypes.add(new PropertyType(subContype,zh_TW, internalCode, tenor, isDefaultPT));
            } else {
                this.propertyTypes.add(new PropertyType(subContype,zh_CN, internalCode, tenor, isDefaultPT));
            }
        }

        // Get the rates here
        dependentCount = json.getInt("incomeRatio");
        // Rounds to two decimals as a double, e.g. 4.126 gives 412.6, then 413, then 4.13. The
        // same rounding is applied to the other rates read here.
        baseRate = ((double)Math.round(json.getDouble("P")*100))/100;
        foreignRatio = ((double)Math.round(json.getDouble("IntRate")*100))/100;
        feeRate = ((double)Math.round(json.getDouble("StressTsRate")*100))/100;

        Logger.logDebug("devlog", "IncomeRatio: " + this.dependentCount + " P: " + this.baseRate + " IntRate: " +
                this.foreignRatio + " StresstTsRate: " + this.feeRate);

        for (PropertyType pt : propertyTypes){

            Logger.logDebug("devlog", "pt.name " + pt.name + " pt.internalCode " + pt.internalCode + " pt.subContype " +  pt.subContype);
        }

        // Get the property type data here
        JSONArray mPropertyTypes = json.getJSONArray("Mortgage_propertyType");

        for (int i = 0; i < mPropertyTypes.length(); i++) {
            JSONObject option = mPropertyTypes.getJSONObject(i);
            String zh_TW = option.getString("zh_TW");
            String en = option.getString("en");
            String zh_CN = option.getString("zh_CN");
            String internalCode = option.getString("subContype");
            int tenor = option.getInt("tenor");
            boolean isDefaultPT = option.getBoolean("resident");
            String subContype = option.getString("id");

            if (LanguageManager.getLanguage(_self).equals("en_US")) {
                // Same argument mapping as propertyTypes: field internalCode holds "id" and field
                // subContype holds "subContype".
                this.tenorOptions.add(new PropertyType(subContype,en, internalCode, tenor, isDefaultPT));
            } else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
                this.tenorOptions.add(new PropertyType(subContype,zh_TW, internalCode, tenor, isDefaultPT));
            } else {
                this.tenorOptions.add(new PropertyType(subContype,zh_CN, internalCode, tenor, isDefaultPT));
            }
        }
        // Rounded to two decimals in the same way as the other rates.
        discountRate = ((double)Math.round(json.getDouble("Mortgage_IntRate")*100))/100;

    }

    // Rounds to two decimals, then integer division drops the fraction
    private long roundAmount(double value) {
        return Math.round(value * 100.0) / 100L;
    }

    private void saveImageIfPermitted() {
        // From Android Q on, the gallery save path needs no storage permission. Below Q, saving
        // goes ahead only after WRITE_EXTERNAL_STORAGE is granted; otherwise the permission is
        // requested with code 4101, and the permission result has to call saveBitmap again.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q ||
            PermissionHelper.isGranted(_self, AppPermission.WRITE_EXTERNAL_STORAGE.getPermissionName())) {
            saveBitmap(pendingBitmap);
        } else {
            PermissionHelper.requestPermission(_self, 4101, AppPermission.WRITE_EXTERNAL_STORAGE, this);
        }
    }


    /**
     * Writes on a worker thread so the UI thread is not blocked. The success alert is posted back
     * through mHandler because dialogs must be shown on the main thread.
     */
    public void saveBitmap(final Bitmap bitmap) {
        new Thread(new Runnable() {
            public void run() {
                // On Q and above a different FileUtil call is used, matching the permission check
                // in saveImageIfPermitted.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                    FileUtil.saveBitmapToGallery(_self, bitmap);
                else
                    FileUtil.saveImageToGallery(_self, bitmap);

                mHandler.post(new Runnable() {
                    public void run() {
                        alert(getString(R.string.apply_now_aip_saveimagesuccess));
                    }
                });
            }
        }).start();
    }



    private ProgressDialog progressDialog2;
    WebView webView;
    ImageView dialButton;
    ImageView backImageView;

    long dateMillis = -1;

    public class ThousandSeparatorFocusListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if (v instanceof EditText) {
                EditText editText = (EditText) v;
                if (hasFocus) {
                    // On focus the commas are removed so the user edits plain digits.
                    editText.setText(editText.getText().toString().replaceAll("" + ',', ""));
                } else if (!editText.getText().toString().isEmpty()) {
                    // On losing focus a non-empty value is reformatted with grouping, e.g. 1234567
                    // becomes 1,234,567. Long.valueOf throws NumberFormatException if the text
                    // holds anything other than digits.
                    editText.setText(String.format("%,d", new Object[]{Long.valueOf(editText.getText().toString().replaceAll("" + ',', ""))}));
                }
            }
        }
    }

    // Limits the digit count, ignoring thousand separators
    public class AmountLengthFilter implements InputFilter {
        int maxLength;

        public AmountLengthFilter(int maxLength2) {
            this.maxLength = maxLength2;
        }

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String sourceFiltered = source.toString().replaceAll("" + ',', "");
            // The length is counted without commas, so "1,234,567" counts as 7 digits against
            // maxLength.
            if ((dest.toString().replaceAll("" + ',', "") + sourceFiltered).length() > this.maxLength) {
                return source.subSequence(0, this.maxLength - dest.toString().length());
            }
            // Insertions that fit, and changes that replace nothing, pass through unchanged.
            if (source.length() >= 1 || dend - dstart < 1) {
                return source;
            }
            return dest.subSequence(dstart, dend - 1);
        }
    }

    public void bindAllListeners() {
        // Per-applicant views are bound first; the shared rows, property, amount and contact
        // fields are bound after the loop, once.
        for (AipFormController.ApplicantViews applicant : this.aipForm.applicants) {
            bindPersonalInfo(applicant);
            bindEmployment(applicant);
            bindResidence(applicant);
            setupMortgageInputs(applicant);
        }
        setupAipRows();
        setupPropertyFields();
        setupMortgageAmountFields();
        setupContactFields();
    }

    public void updateInsuranceTypes() {
        // Property type index 4 offers only insurance type 3; every other index offers types 1 and
        // 2.
        if (this.aipForm.propertyTypeSpinner.getSelectedIndex() == 4) {
            this.aipForm.insuranceTypeSpinner.setContentList(new String[]{getResources().getString(R.string.apply_now_aip_mortgage_insurancetype_3)});
        } else {
            this.aipForm.insuranceTypeSpinner.setContentList(new String[]{getResources().getString(R.string.apply_now_aip_mortgage_insurancetype_1), getResources().getString(R.string.apply_now_aip_mortgage_insurancetype_2)});
        }
    }

    public void bindPersonalInfo(final AipFormController.ApplicantViews views) {
        views.englishNameEdit.addTextChangedListener(this.amountWatcher);
        views.englishNameEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new CappedTextFilter(30)});
        // Both ID types use the same four-character upper-case filter. The filter is set again on
        // each change because changing the type clears the field.
        views.idNumEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4), new InputFilter.AllCaps()});
        views.idTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioButtons, int radioId) {
                if (radioId == R.id.aip_personalinfo_idtype_1) {
                    views.idNumPromptView.setText(R.string.apply_now_aip_personalinfo_idnum_prompt1);
                    views.idNumEdit.setText("");
                    views.idNumEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4), new InputFilter.AllCaps()});
                } else {
                    views.idNumPromptView.setText(R.string.apply_now_aip_personalinfo_idnum_prompt2);
                    views.idNumEdit.setText("");
                    views.idNumEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4), new InputFilter.AllCaps()});
                }
                // Every edit saves the form for the current applicant count, so saved data follows
                // the UI after each change.
                ApplyNowActivity.this.aipForm.saveForm2(ApplyNowActivity.this.aipLayout.getNumApplicant());
            }
        });
        views.idNumEdit.addTextChangedListener(this.amountWatcher);
        views.birthdayPicker.setMTELSpinnerDateSelectedListener(new MTELSpinner.MTELSpinnerDateSelectedListener() {
            public boolean onDateSelected(MTELSpinner spinner, int year, int month, int dayOfMonth) {
                // A date is rejected if it is in the future or more than 99 years before today.
                // cal80 is the chosen date moved 99 years forward, so it falls before now only
                // when the chosen date is older than that.
                Calendar now = Calendar.getInstance();
                Calendar cal = Calendar.getInstance();
                Calendar cal80 = Calendar.getInstance();
                cal.set(year, month, dayOfMonth);
                cal80.set(year + 99, month, dayOfMonth);
                if (cal.after(now) || cal80.before(now)) {
                    ApplyNowActivity.this.alert(ApplyNowActivity.this.getString(R.string.apply_now_aip_personalinfo_birthday_error));
                    // Returning false after the alert rejects the date, and the form is not saved.
                    return false;
                }
                ApplyNowActivity.this.aipForm.saveForm2(ApplyNowActivity.this.aipLayout.getNumApplicant());
                // A valid birthday re-runs the insurance calculation after saving, since the
                // result depends on it.
                ApplyNowActivity.this.calculateInsurance();
                return true;
            }
        });
        views.telEdit.addTextChangedListener(this.amountWatcher);
        views.emailEdit.addTextChangedListener(this.amountWatcher);
        views.emailEdit.setOnEditorActionListener(this);
        views.emailEdit.setFilters(new InputFilter[]{new CappedTextFilter(30)});
        views.educationSpinner.setContentList(getResources().getStringArray(R.array.arrAipEdu));
        views.educationSpinner.setMTELSpinnerSelectedListener(new MTELSpinner.MTELSpinnerSelcetedListener() {
            public void selceted(MTELSpinner spinner, int index) {
                ApplyNowActivity.this.aipForm.saveForm2(ApplyNowActivity.this.aipLayout.getNumApplicant());
            }
        });
    }

    public void bindEmployment(final AipFormController.ApplicantViews views) {
        views.industrySpinner.setContentList(employmentOptions);
        views.industrySpinner.setMTELTwoLevelSpinnerSelectedListener(new MTELTwoLevelSpinner.MTELTwoLevelSpinnerSelcetedListener() {
            public void selceted(MTELTwoLevelSpinner spinner, int index, int subIndex) {
                ApplyNowActivity.this.aipForm.saveForm2(ApplyNowActivity.this.aipLayout.getNumApplicant());
            }
        });
        views.professionSpinner.setContentList(careerOptions);
        views.professionSpinner.setMTELTwoLevelSpinnerSelectedListener(new MTELTwoLevelSpinner.MTELTwoLevelSpinnerSelcetedListener() {
            public void selceted(MTELTwoLevelSpinner spinner, int index, int subIndex) {
                ApplyNowActivity.this.aipForm.saveForm2(ApplyNowActivity.this.aipLayout.getNumApplicant());
            }
        });
        views.postEdit.addTextChangedListener(this.amountWatcher);
        views.postEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new CappedTextFilter(30)});
        views.workStartPicker.setMTELSpinnerDateSelectedListener(new MTELSpinner.MTELSpinnerDateSelectedListener() {
            public boolean onDateSelected(MTELSpinner spinner, int year, int month, int dayOfMonth) {
                Calendar now = Calendar.getInstance();
                Calendar cal = Calendar.getInstance();
                Calendar cal80 = Calendar.getInstance();
                cal.set(year, month, dayOfMonth);
                // Uses the same future / 99-year window as the birthday check, with its own error
                // message.
                cal80.set(year + 99, month, dayOfMonth);
                if (cal.after(now) || cal80.before(now)) {
                    ApplyNowActivity.this.alert(ApplyNowActivity.this.getString(R.string.apply_now_aip_work_start_error));
                    return false;
                }
                ApplyNowActivity.this.aipForm.saveForm2(ApplyNowActivity.this.aipLayout.getNumApplicant());
                return true;
            }
        });
        // The income is limited to 7 digits, not counting thousand separators.
        views.incomeEdit.setFilters(new InputFilter[]{new AmountLengthFilter(7)});
        views.incomeEdit.setOnFocusChangeListener(new ThousandSeparatorFocusListener());
        views.incomeEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Each edit to income, including the reformatting done on focus change, re-runs
                // the insurance calculation before saving.
                ApplyNowActivity.this.calculateInsurance();
                ApplyNowActivity.this.aipForm.saveForm2(ApplyNowActivity.this.aipLayout.getNumApplicant());
            }
        });
        // Overseas income follows the same 7-digit limit and the same recalculation as local
        // income.
        views.overseaIncomeEdit.setFilters(new InputFilter[]{new AmountLengthFilter(7)});
        views.overseaIncomeEdit.setOnFocusChangeListener(new ThousandSeparatorFocusListener());
        views.overseaIncomeEdit.setOnEditorActionListener(this);
        views.overseaIncomeEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                ApplyNowActivity.this.calculateInsurance();
                ApplyNowActivity.this.aipForm.saveForm2(ApplyNowActivity.this.aipLayout.getNumApplicant());
            }
        });
    }

    public void bindResidence(final AipFormController.ApplicantViews views) {
        views.liveHomeSpinner.setContentList(getResources().getStringArray(R.array.arrAiplivehome));
        views.liveHomeSpinner.setMTELSpinnerSelectedListener(new MTELSpinner.MTELSpinnerSelcetedListener() {
            public void selceted(MTELSpinner spinner, int index) {
                ApplyNowActivity.this.aipForm.saveForm2(ApplyNowActivity.this.aipLayout.getNumApplicant());
            }
        });
        views.liveStartPicker.setMTELSpinnerDateSelectedListener(new MTELSpinner.MTELSpinnerDateSelectedListener() {
            public boolean onDateSelected(MTELSpinner spinner, int year, int month, int dayOfMonth) {
                Calendar now = Calendar.getInstance();
                Calendar cal = Calendar.getInstance();
                Calendar cal80 = Calendar.getInstance();
                cal.set(year, month, dayOfMonth);
                // Uses the same future / 99-year window as the other date pickers.
                cal80.set(year + 99, month, dayOfMonth);
                if (cal.after(now) || cal80.before(now)) {
                    ApplyNowActivity.this.alert(ApplyNowActivity.this.getString(R.string.apply_now_aip_live_start_error));
                    return false;
                }
                ApplyNowActivity.this.aipForm.saveForm2(ApplyNowActivity.this.aipLayout.getNumApplicant());
                return true;
            }
        });
    }
}
