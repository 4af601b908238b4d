/*
 * Binds the widgets of a sectioned application form and copies their values to and from a JSON
 * string held in a static field. The create…View methods inflate each layout and keep its widget
 * references, either in one of five ApplicantViews slots or in controller fields for loans,
 * property, mortgage, others and captcha. The clear, restore, save and copy methods dereference
 * those references, so the matching create calls must run first. saveForm, once auto-save is on,
 * writes every section into savedFormJson, and loadForm reads the same keys back and sets the
 * applicant count on aipLayout. showLoanRows sets which loan rows and controls show, then asks
 * aipLayout to refresh section positions.
 */
package com.brilalix.mortgage.android.hk.applynow;

import android.MTEL.spinner.MTELSpinner;
import android.MTEL.spinner.MTELTwoLevelSpinner;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.util.Logger;
import com.ncbhk.mortgage.android.hk.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form state between screens. The saved JSON and the result-page fields are static, so
 * every instance shares them. They live only in process memory.
 */
public class AipFormController {

  /**
   * Written by saveForm and read by loadForm. A null or empty value means no saved form, and
   * loadForm then falls back to one applicant.
   */
  public static String savedFormJson;
  // The AIP result image and whether the screen is on the result page, kept across re-entry.
  public static Bitmap resultBitmap;
    public static boolean inResultPage;

    /**
     * Starts false, so saveForm returns at once until setAutoSaveEnabled(true) is called; loadForm
     * is not gated by it.
     */
    boolean autoSaveEnabled = false;

  /**
   * Writes the property section under the keys that restoreProperty reads back. If a key is
   * renamed on only one side, the getX call in restoreProperty throws JSONException, which
   * loadForm catches after the earlier sections are already restored. Spinners are stored by
   * selected index and the two isAlreadyBuy buttons as separate booleans.
   */
  private JSONObject toPropertyJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("propertyTypeSpinner", propertyTypeSpinner.getSelectedIndex());
    json.put("propertyUseSpinner", propertyUseSpinner.getSelectedIndex());
    json.put("propertyTobuyET", propertyToBuyEdit.getText().toString());
    json.put("isAlreadyBuy1", isAlreadyBuy1.isChecked());
    json.put("isAlreadyBuy2", isAlreadyBuy2.isChecked());
    // A date is stored as an eight-digit yyyyMMdd string and no date as the empty string, which
    // parseDate turns back into null.
    json.put("signDatePicker", formatDate(signDatePicker.getDate()));
    json.put("propertyValuationET", propertyValuationEdit.getText().toString());
    // Saved so restoreProperty can choose which prompt, enabled state and info panel to show; the
    // three text views below are only read back when it is true.
    json.put("isFromCalpage", isFromCalPage);
    json.put("propertyYearTV", propertyYearsView.getText().toString());
    json.put("propertyValCodeTV", propertyValCodeView.getText().toString());
    json.put("propertyValDateTV", propertyValDateView.getText().toString());
    return json;
  }

  /**
   * Each radio pair is stored as two booleans rather than one choice, so a pair with neither
   * button checked saves as false, false and restores the same way.
   */
  private JSONObject toMortgageJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("mortgageAmountET", mortgageAmountEdit.getText().toString());
    json.put("mortgageYearSpinner", mortgageYearSpinner.getSelectedIndex());
    json.put("mortgageType1", mortgageType1.isChecked());
    json.put("mortgageType2", mortgageType2.isChecked());
    json.put("isInsurance1", isInsurance1.isChecked());
    json.put("isInsurance2", isInsurance2.isChecked());
    json.put("insuranceTypeSpinner", insuranceTypeSpinner.getSelectedIndex());
    json.put("insuranceAmountET", insuranceAmountEdit.getText().toString());
    json.put("includeInsurance1", includeInsurance1.isChecked());
    json.put("includeInsurance2", includeInsurance2.isChecked());
    json.put("payAmountET", payAmountEdit.getText().toString());
    return json;
  }

  /**
   * Only the two spinner indexes are saved for the others section.
   */
  private JSONObject toOthersJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("othersTimeSpinner", othersTimeSpinner.getSelectedIndex());
    json.put("othersFromSpinner", othersFromSpinner.getSelectedIndex());
    return json;
  }

  /**
   * Returns a Calendar at midnight of the given yyyyMMdd day in the default time zone, or null for
   * an empty string or for text the format cannot parse.
   */
  static public Calendar parseDate(String date) {
    if (date.isEmpty()) {
      return null;
    }
    Calendar c = Calendar.getInstance();
    // SimpleDateFormat is lenient by default, so out-of-range digits such as month 13 roll over
    // into the next year instead of failing; a new instance is made on every call.
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
    try {
      c.setTime(df.parse(date));
    } catch (ParseException e) {
      e.printStackTrace();
      return null;
    }
    return c;
  }

  /**
   * Inverse of parseDate: null gives the empty string, otherwise a four-digit year followed by a
   * two-digit month and day with leading zeros, so the fifth day of March is written as the year
   * followed by 0305.
   */
  static public String formatDate(Calendar date) {
    if (date == null) {
      return "";
    }
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
    return df.format(date.getTime());
  }

  /**
   * aipLayout receives the applicant count from loadForm and the refresh request from
   * showLoanRows; the inflater is fetched once in the constructor and used by every create…View
   * method.
   */
  AIPLayout aipLayout;
  Context context;
  LayoutInflater inflater;

  /**
   * Holds one applicant's widgets across sections one to four. Every reference is null until
   * createSection1View to createSection4View are called with this applicant's index. It is an
   * inner class so that clearPersonal can read the outer context for its prompt string.
   */
  public class ApplicantViews {

    MTELSpinner educationSpinner;
    RadioButton idType1, idType2;
    EditText englishNameEdit, idNumEdit, emailEdit, telEdit;
    EditText propertyEdit, propertyMonthlyEdit, otherMonthlyEdit, mortgageEdit, creditEdit;
    EditText postEdit, incomeEdit, overseaIncomeEdit;
    MTELTwoLevelSpinner industrySpinner, professionSpinner;
    MTELSpinner birthdayPicker, workStartPicker, liveHomeSpinner, liveStartPicker;
    RadioButton isMortgage1, isMortgage2;
    RadioGroup idTypeGroup, isMortgageGroup;
    TextView idNumPromptView;

    /**
     * Reads back the keys written by toPersonalJson. getBoolean, getString and getInt throw
     * JSONException on a missing key, and that exception propagates to loadForm.
     */
    private void restorePersonal(JSONObject json) throws JSONException {
      idType1.setChecked(json.getBoolean("idType1"));
      idType2.setChecked(json.getBoolean("idType2"));
      // An empty saved date gives null, so the picker is set to null rather than reset.
      birthdayPicker.setDate(parseDate(json.getString("dateOfBirthSpinner")));
      telEdit.setText(json.getString("telET"));
      englishNameEdit.setText(json.getString("englishNameET"));
      idNumEdit.setText(json.getString("idNumET"));
      emailEdit.setText(json.getString("emailET"));
      educationSpinner.setSelected(json.getInt("eduSpinner"));
    }

    private void restoreWork(JSONObject json) throws JSONException {
      // The two-level spinners take both saved indexes in one call, matching the two values
      // toWorkJson writes for each.
      industrySpinner.setSelected(json.getInt("industrySpinnerLevel1"), json.getInt("industrySpinnerLevel2"));
      professionSpinner.setSelected(json.getInt("professionSpinnerLevel1"), json.getInt("professionSpinnerLevel2"));
      postEdit.setText(json.getString("postET"));
      workStartPicker.setDate(parseDate(json.getString("workStartDatePicker")));
      incomeEdit.setText(json.getString("incomeET"));
      overseaIncomeEdit.setText(json.getString("overseaIncomeET"));
    }

    private void restoreLive(JSONObject json) throws JSONException {
      liveHomeSpinner.setSelected(json.getInt("livehomeSpinner"));
      liveStartPicker.setDate(parseDate(json.getString("liveStartSpinner")));
    }

    private void restoreFinancial(JSONObject json) throws JSONException {
      propertyEdit.setText(json.getString("propertyET"));
      propertyMonthlyEdit.setText(json.getString("propertyMonthlyET"));
      otherMonthlyEdit.setText(json.getString("otherMonthlyET"));
      mortgageEdit.setText(json.getString("mortgageET"));
      creditEdit.setText(json.getString("creditET"));
      // Both buttons are set from their own flags; if both were saved as false, neither stays
      // checked, because unchecking a RadioButton directly clears it.
      isMortgage1.setChecked(json.getBoolean("isMortgage1"));
      isMortgage2.setChecked(json.getBoolean("isMortgage2"));
    }

    /**
     * The ID-number prompt text and the ID field's transformation method are not saved here,
     * unlike in copyApplicant, so a reload keeps whatever those views already show.
     */
    private JSONObject toPersonalJson() throws JSONException {
      JSONObject json = new JSONObject();
      json.put("idType1", idType1.isChecked());
      json.put("idType2", idType2.isChecked());
      json.put("dateOfBirthSpinner", formatDate(birthdayPicker.getDate()));
      json.put("telET", telEdit.getText().toString());
      json.put("englishNameET", englishNameEdit.getText().toString());
      json.put("idNumET", idNumEdit.getText().toString());
      json.put("emailET", emailEdit.getText().toString());
      json.put("eduSpinner", educationSpinner.getSelectedIndex());
      return json;
    }

    /**
     * Stores both levels of each two-level spinner, plus the work start date in yyyyMMdd form.
     */
    private JSONObject toWorkJson() throws JSONException {
      JSONObject json = new JSONObject();
      json.put("industrySpinnerLevel1", industrySpinner.getSelectedIndexLevel1());
      json.put("industrySpinnerLevel2", industrySpinner.getSelectedIndexLevel2());
      json.put("professionSpinnerLevel1", professionSpinner.getSelectedIndexLevel1());
      json.put("professionSpinnerLevel2", professionSpinner.getSelectedIndexLevel2());
      json.put("postET", postEdit.getText().toString());
      json.put("workStartDatePicker", formatDate(workStartPicker.getDate()));
      json.put("incomeET", incomeEdit.getText().toString());
      json.put("overseaIncomeET", overseaIncomeEdit.getText().toString());
      return json;
    }

    private JSONObject toLiveJson() throws JSONException {
      JSONObject json = new JSONObject();
      json.put("livehomeSpinner", liveHomeSpinner.getSelectedIndex());
      json.put("liveStartSpinner", formatDate(liveStartPicker.getDate()));
      return json;
    }

    private JSONObject toFinancialJson() throws JSONException {
      JSONObject json = new JSONObject();
      json.put("propertyET", propertyEdit.getText().toString());
      json.put("propertyMonthlyET", propertyMonthlyEdit.getText().toString());
      json.put("otherMonthlyET", otherMonthlyEdit.getText().toString());
      json.put("mortgageET", mortgageEdit.getText().toString());
      json.put("creditET", creditEdit.getText().toString());
      json.put("isMortgage1", isMortgage1.isChecked());
      json.put("isMortgage2", isMortgage2.isChecked());
      return json;
    }

    /**
     * Resets the personal section to its default. After clearCheck drops any selection, the first
     * ID type is checked and the ID prompt is set to its first text, so the two stay in step.
     */
    public void clearPersonal() {
      idTypeGroup.clearCheck();
      birthdayPicker.resetDate();
      telEdit.setText("");
      englishNameEdit.setText("");
      idNumEdit.setText("");
      idNumPromptView.setText(context.getString(R.string.apply_now_aip_personalinfo_idnum_prompt1));
      emailEdit.setText("");
      // The clear methods pass -1 for a spinner with no selection; the one exception is the others
      // time spinner.
      educationSpinner.setSelected(-1);
      idType1.setChecked(true);
      idType2.setChecked(false);
    }

    /**
     * Both two-level spinners are cleared with -1 on each level.
     */
    public void clearWork() {
      industrySpinner.setSelected(-1, -1);
      professionSpinner.setSelected(-1, -1);
      postEdit.setText("");
      workStartPicker.resetDate();
      incomeEdit.setText("");
      overseaIncomeEdit.setText("");
    }

    public void clearLive() {
      liveHomeSpinner.setSelected(-1);
      liveStartPicker.resetDate();
    }

    /**
     * After the group is cleared, the second is-mortgage button is checked, so a cleared applicant
     * starts with that answer rather than with none.
     */
    public void clearFinancial() {
      propertyEdit.setText("");
      propertyMonthlyEdit.setText("");
      otherMonthlyEdit.setText("");
      mortgageEdit.setText("");
      creditEdit.setText("");
      isMortgageGroup.clearCheck();
      isMortgage2.setChecked(true);
    }

  } // public class ApplicantViews

  /**
   * Always holds five slots, created empty by the constructor and indexed by the applicantNum
   * passed to the create methods and by copyApplicant. Save, load and clearAll walk all five,
   * whatever the applicant count.
   */
  ApplicantViews[] applicants;

  /**
   * Restores the values of all five loan rows, including hidden ones, and then the visible row
   * count. showLoanRows runs last so that its position refresh sees the final visibility. The
   * loanLayout visibility set by clearLoans is not restored here.
   */
  private void restoreLoans(JSONObject json) throws JSONException {
    loanAnyHave1.setChecked(json.getBoolean("loanAnyHave1"));
    loanAnyHave2.setChecked(json.getBoolean("loanAnyHave2"));
    for (int i = 0; i < 5; i++) {
      loanRows[i].propertyTypeSpinner.setSelected(json.getInt("loanPropertyType" + i));
      loanRows[i].outstandingEdit.setText(json.getString("loanOutstanding" + i));
      loanRows[i].loanYearsSpinner.setSelected(json.getInt("loanRemainingYears" + i));
      loanRows[i].interestRateEdit.setText(json.getString("loanInterestRate" + i));
    }
    // For example, a saved numSection5 of 3 shows rows 0 to 2, with add on row 2 and remove on
    // rows 1 and 2.
    loanRowCount = json.getInt("numSection5");
    showLoanRows(loanRowCount);
  }

    /**
     * In the code shown, it is set from the saved flag by restoreProperty and to false by
     * clearProperty; toPropertyJson saves it, which decides the branch restoreProperty takes on
     * the next load.
     */
    boolean isFromCalPage;
    /**
     * Restores the property values, then sets the valuation field, its prompt and the info panel
     * from isFromCalPage and from whether a valuation was saved.
     */
    private void restoreProperty(JSONObject json) throws JSONException {
        propertyTypeSpinner.setSelected(json.getInt("propertyTypeSpinner"));
        propertyUseSpinner.setSelected(json.getInt("propertyUseSpinner"));
        propertyToBuyEdit.setText(json.getString("propertyTobuyET"));
        isAlreadyBuy1.setChecked(json.getBoolean("isAlreadyBuy1"));
        isAlreadyBuy2.setChecked(json.getBoolean("isAlreadyBuy2"));
        signDatePicker.setDate(parseDate(json.getString("signDatePicker")));
        propertyValuationEdit.setText(json.getString("propertyValuationET"));
        isFromCalPage =  json.getBoolean("isFromCalpage");
        // With the flag set, the saved years, valuation code and valuation date texts are shown. A
        // non-empty valuation then locks the field and shows the info panel; an empty one leaves
        // the field editable and hides the panel.
        if(isFromCalPage){
            propertyYearsView.setText(json.getString("propertyYearTV"));
            propertyValCodeView.setText(json.getString("propertyValCodeTV"));
            propertyValDateView.setText(json.getString("propertyValDateTV"));
            if(propertyValuationEdit.getText().toString().isEmpty()){
                propertyValuationEdit.setEnabled(true);
                valuationPromptView.setText(context.getString(R.string.apply_now_aip_property_valuation3));
                propertyInfoLayout.setVisibility(View.GONE);
            }else{
                propertyValuationEdit.setEnabled(false);
                valuationPromptView.setText(context.getString(R.string.apply_now_aip_property_valuation1));
                propertyInfoLayout.setVisibility(View.VISIBLE);
            }

            Logger.logDebug("dev","isFromCalPAge true");
        }else{
            propertyValuationEdit.setEnabled(true);
            propertyInfoLayout.setVisibility(View.GONE);
            valuationPromptView.setText(context.getString(R.string.apply_now_aip_property_valuation2));
            Logger.logDebug("dev","isFromCalPAge false");
        }
    }

    /**
     * Both are set by createMortgageSectionView and switched by clearMortgage, which hides the
     * insurance layout and shows the cover view.
     */
    View insuranceCoverView;
    LinearLayout insuranceLayout;

    /**
     * Restores values only; the visibility and enabled states that clearMortgage sets on the
     * insurance views are left as they are.
     */
    private void restoreMortgage(JSONObject json) throws JSONException {
    mortgageAmountEdit.setText(json.getString("mortgageAmountET"));
    mortgageYearSpinner.setSelected(json.getInt("mortgageYearSpinner"));
    mortgageType1.setChecked(json.getBoolean("mortgageType1"));
    mortgageType2.setChecked(json.getBoolean("mortgageType2"));
    isInsurance1.setChecked(json.getBoolean("isInsurance1"));
    isInsurance2.setChecked(json.getBoolean("isInsurance2"));
    insuranceTypeSpinner.setSelected(json.getInt("insuranceTypeSpinner"));
    insuranceAmountEdit.setText(json.getString("insuranceAmountET"));
    includeInsurance1.setChecked(json.getBoolean("includeInsurance1"));
    includeInsurance2.setChecked(json.getBoolean("includeInsurance2"));
    payAmountEdit.setText(json.getString("payAmountET"));
  }

  private void restoreOthers(JSONObject json) throws JSONException {
    othersTimeSpinner.setSelected(json.getInt("othersTimeSpinner"));
    othersFromSpinner.setSelected(json.getInt("othersFromSpinner"));
  }

  /**
   * Writes the visible count and the values of all five rows, so a row hidden by removeLoanRow
   * still saves the text it last held.
   */
  private JSONObject toLoanJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("loanAnyHave1", loanAnyHave1.isChecked());
    json.put("loanAnyHave2", loanAnyHave2.isChecked());
    json.put("numSection5", loanRowCount);
    for (int i = 0; i < 5; i++) {
      json.put("loanPropertyType" + i, loanRows[i].propertyTypeSpinner.getSelectedIndex());
      json.put("loanOutstanding" + i, loanRows[i].outstandingEdit.getText().toString());
      json.put("loanRemainingYears" + i, loanRows[i].loanYearsSpinner.getSelectedIndex());
      json.put("loanInterestRate" + i, loanRows[i].interestRateEdit.getText().toString());
    }
    return json;
  }

  /**
   * Builds the five empty applicant slots. No widget exists yet, so the create…View methods must
   * run before any clear, copy, save or load call reaches these slots.
   */
  public AipFormController(Context context, AIPLayout aipLayout) {
    this.context = context;
    this.aipLayout = aipLayout;
    // getSystemService returns an Object, hence the cast.
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    applicants = new ApplicantViews[5];
    for (int i = 0; i < applicants.length; i++) {
      applicants[i] = new ApplicantViews();
    }
  }

  public void setAutoSaveEnabled(boolean enabled) {
    this.autoSaveEnabled = enabled;
  }

  /**
   * Number of loan rows currently shown. showLoanRows stores every value it is given, and
   * addLoanRow and removeLoanRow step it by one.
   */
  int loanRowCount;

  // Shows the first newLoanRowCount loan rows; only the last visible row offers "add".
  public void showLoanRows(int newLoanRowCount) {
    // Each case sets all five rows. Rows below the count are visible, and the last visible row
    // carries the add button and hint, except at five, where no row does. Remove appears on every
    // visible row but the first. A count outside 1 to 5 matches no case and leaves every row as it
    // was.
    switch (newLoanRowCount) {
    case 1: {
      loanRows[0].rowView.setVisibility(View.VISIBLE);
      loanRows[1].rowView.setVisibility(View.GONE);
      loanRows[2].rowView.setVisibility(View.GONE);
      loanRows[3].rowView.setVisibility(View.GONE);
      loanRows[4].rowView.setVisibility(View.GONE);
      loanRows[0].addButton.setVisibility(View.VISIBLE);
      loanRows[1].addButton.setVisibility(View.GONE);
      loanRows[2].addButton.setVisibility(View.GONE);
      loanRows[3].addButton.setVisibility(View.GONE);
      loanRows[4].addButton.setVisibility(View.GONE);
      loanRows[0].addHintView.setVisibility(View.VISIBLE);
      loanRows[1].addHintView.setVisibility(View.GONE);
      loanRows[2].addHintView.setVisibility(View.GONE);
      loanRows[3].addHintView.setVisibility(View.GONE);
      loanRows[4].addHintView.setVisibility(View.GONE);
      loanRows[0].removeButton.setVisibility(View.GONE);
      loanRows[1].removeButton.setVisibility(View.GONE);
      loanRows[2].removeButton.setVisibility(View.GONE);
      loanRows[3].removeButton.setVisibility(View.GONE);
      loanRows[4].removeButton.setVisibility(View.GONE);
      break;
    }
    case 2: {
      loanRows[0].rowView.setVisibility(View.VISIBLE);
      loanRows[1].rowView.setVisibility(View.VISIBLE);
      loanRows[2].rowView.setVisibility(View.GONE);
      loanRows[3].rowView.setVisibility(View.GONE);
      loanRows[4].rowView.setVisibility(View.GONE);
      loanRows[0].addButton.setVisibility(View.GONE);
      loanRows[1].addButton.setVisibility(View.VISIBLE);
      loanRows[2].addButton.setVisibility(View.GONE);
      loanRows[3].addButton.setVisibility(View.GONE);
      loanRows[4].addButton.setVisibility(View.GONE);
      loanRows[0].addHintView.setVisibility(View.GONE);
      loanRows[1].addHintView.setVisibility(View.VISIBLE);
      loanRows[2].addHintView.setVisibility(View.GONE);
      loanRows[3].addHintView.setVisibility(View.GONE);
      loanRows[4].addHintView.setVisibility(View.GONE);
      loanRows[0].removeButton.setVisibility(View.GONE);
      loanRows[1].removeButton.setVisibility(View.VISIBLE);
      loanRows[2].removeButton.setVisibility(View.GONE);
      loanRows[3].removeButton.setVisibility(View.GONE);
      loanRows[4].removeButton.setVisibility(View.GONE);
      break;
    }
    case 3: {
      loanRows[0].rowView.setVisibility(View.VISIBLE);
      loanRows[1].rowView.setVisibility(View.VISIBLE);
      loanRows[2].rowView.setVisibility(View.VISIBLE);
      loanRows[3].rowView.setVisibility(View.GONE);
      loanRows[4].rowView.setVisibility(View.GONE);
      loanRows[0].addButton.setVisibility(View.GONE);
      loanRows[1].addButton.setVisibility(View.GONE);
      loanRows[2].addButton.setVisibility(View.VISIBLE);
      loanRows[3].addButton.setVisibility(View.GONE);
      loanRows[4].addButton.setVisibility(View.GONE);
      loanRows[0].addHintView.setVisibility(View.GONE);
      loanRows[1].addHintView.setVisibility(View.GONE);
      loanRows[2].addHintView.setVisibility(View.VISIBLE);
      loanRows[3].addHintView.setVisibility(View.GONE);
      loanRows[4].addHintView.setVisibility(View.GONE);
      loanRows[0].removeButton.setVisibility(View.GONE);
      loanRows[1].removeButton.setVisibility(View.VISIBLE);
      loanRows[2].removeButton.setVisibility(View.VISIBLE);
      loanRows[3].removeButton.setVisibility(View.GONE);
      loanRows[4].removeButton.setVisibility(View.GONE);
      break;
    }
    case 4: {
      loanRows[0].rowView.setVisibility(View.VISIBLE);
      loanRows[1].rowView.setVisibility(View.VISIBLE);
      loanRows[2].rowView.setVisibility(View.VISIBLE);
      loanRows[3].rowView.setVisibility(View.VISIBLE);
      loanRows[4].rowView.setVisibility(View.GONE);
      loanRows[0].addButton.setVisibility(View.GONE);
      loanRows[1].addButton.setVisibility(View.GONE);
      loanRows[2].addButton.setVisibility(View.GONE);
      loanRows[3].addButton.setVisibility(View.VISIBLE);
      loanRows[4].addButton.setVisibility(View.GONE);
      loanRows[0].addHintView.setVisibility(View.GONE);
      loanRows[1].addHintView.setVisibility(View.GONE);
      loanRows[2].addHintView.setVisibility(View.GONE);
      loanRows[3].addHintView.setVisibility(View.VISIBLE);
      loanRows[4].addHintView.setVisibility(View.GONE);
      loanRows[0].removeButton.setVisibility(View.GONE);
      loanRows[1].removeButton.setVisibility(View.VISIBLE);
      loanRows[2].removeButton.setVisibility(View.VISIBLE);
      loanRows[3].removeButton.setVisibility(View.VISIBLE);
      loanRows[4].removeButton.setVisibility(View.GONE);
      break;
    }
    case 5: {
      loanRows[0].rowView.setVisibility(View.VISIBLE);
      loanRows[1].rowView.setVisibility(View.VISIBLE);
      loanRows[2].rowView.setVisibility(View.VISIBLE);
      loanRows[3].rowView.setVisibility(View.VISIBLE);
      loanRows[4].rowView.setVisibility(View.VISIBLE);
      loanRows[0].addButton.setVisibility(View.GONE);
      loanRows[1].addButton.setVisibility(View.GONE);
      loanRows[2].addButton.setVisibility(View.GONE);
      loanRows[3].addButton.setVisibility(View.GONE);
      loanRows[4].addButton.setVisibility(View.GONE);
      loanRows[0].addHintView.setVisibility(View.GONE);
      loanRows[1].addHintView.setVisibility(View.GONE);
      loanRows[2].addHintView.setVisibility(View.GONE);
      loanRows[3].addHintView.setVisibility(View.GONE);
      loanRows[4].addHintView.setVisibility(View.GONE);
      loanRows[0].removeButton.setVisibility(View.GONE);
      loanRows[1].removeButton.setVisibility(View.VISIBLE);
      loanRows[2].removeButton.setVisibility(View.VISIBLE);
      loanRows[3].removeButton.setVisibility(View.VISIBLE);
      loanRows[4].removeButton.setVisibility(View.VISIBLE);
      break;
    }
    }
    // The count is stored whether or not a case matched, and true is passed on to
    // refreshSectionPositions.
    loanRowCount = newLoanRowCount;
    aipLayout.refreshSectionPositions(true);
  }

  /**
   * Steps the count up by one, for example from 2 to 3, which reveals row index 2 and moves the
   * add button and hint onto it.
   */
  public void addLoanRow() {
    showLoanRows(loanRowCount + 1);
  }

  /**
   * Clears all five applicant slots, not just the current applicant count, then the shared
   * sections; every section view must already be created.
   */
  public void clearAll() {
    for (ApplicantViews applicant : applicants) {
      applicant.clearPersonal();
      applicant.clearWork();
      applicant.clearLive();
      applicant.clearFinancial();
    }
    clearLoans();
    clearProperty();
    clearMortgage();
    clearOthers();
  }

  /**
   * Restores the loan defaults: the second have-any button checked, all five rows emptied, one row
   * shown and the whole row container hidden.
   */
  public void clearLoans() {
    loanAnyHave1.setChecked(false);
    loanAnyHave2.setChecked(true);
    for (int i = 0; i < 5; i++) {
      loanRows[i].propertyTypeSpinner.setSelected(-1);
      loanRows[i].outstandingEdit.setText("");
      loanRows[i].loanYearsSpinner.setSelected(-1);
      loanRows[i].interestRateEdit.setText("");
    }
    // showLoanRows runs before the container is hidden, so the position refresh it triggers
    // happens while loanLayout still has its previous visibility.
    showLoanRows(1);
    loanLayout.setVisibility(View.GONE);
  }

  /**
   * Returns the property section to the same state that restoreProperty's else branch produces. It
   * also re-enables the to-buy field and hides the sign-date row.
   */
  public void clearProperty() {
    propertyTypeSpinner.setSelected(-1);
    propertyUseSpinner.setSelected(-1);
    propertyToBuyEdit.setText("");
    propertyToBuyEdit.setEnabled(true);
    isAlreadyBuyGroup.clearCheck();
    // The sign date is set to the current day rather than cleared, so formatDate saves a real date
    // even for a blank form.
    signDatePicker.setDate(Calendar.getInstance());
    propertyValuationEdit.setText("");
    propertyValuationEdit.setEnabled(true);
    valuationPromptView.setText(context.getString(R.string.apply_now_aip_property_valuation2));
    propertyYearsView.setText("");
    propertyValCodeView.setText("");
    propertyValDateView.setText("");
    propertyInfoLayout.setVisibility(View.GONE);
    signDateLayout.setVisibility(View.GONE);
    isFromCalPage = false;
    propertyInfoLayout.setVisibility(View.GONE);
    propertyValuationEdit.setEnabled(true);
  }

  /**
   * Empties the mortgage answers and returns insurance to its starting state: the layout is hidden
   * and the cover shown. Only the two is-insurance buttons are passed true to
   * ViewUtils.setViewEnabled; the type spinner and the include buttons are passed false.
   */
  public void clearMortgage() {
    mortgageAmountEdit.setText("");
    mortgageYearSpinner.setSelected(-1);
    mortgageTypeGroup.clearCheck();
    isInsuranceGroup.clearCheck();
    insuranceTypeSpinner.setSelected(-1);
    insuranceAmountEdit.setText("");
    includeInsuranceGroup.clearCheck();
    payAmountEdit.setText("");
    insuranceLayout.setVisibility(View.GONE);
    insuranceCoverView.setVisibility(View.VISIBLE);
    ViewUtils.setViewEnabled(isInsurance1, true);
    ViewUtils.setViewEnabled(isInsurance2, true);
    ViewUtils.setViewEnabled(insuranceTypeSpinner, false);
    ViewUtils.setViewEnabled(includeInsurance1, false);
    ViewUtils.setViewEnabled(includeInsurance2, false);
  }

  /**
   * The time spinner goes to index 0, not -1, so it keeps its first option selected after a clear.
   */
  public void clearOthers() {
    othersTimeSpinner.setSelected(0);
    othersFromSpinner.setSelected(-1);
  }

  /**
   * Reads savedFormJson, which all instances share, back into this instance's widgets. Without a
   * saved form, only the applicant count is set, to 1, and the widgets keep whatever they hold.
   */
  public void loadForm() {
    Logger.logDebug("dev", "loadForm()");
    try {
      String json = savedFormJson;
      if (json == null || json.isEmpty()) {
        aipLayout.numApplicant = 1;
        return;
      }
      JSONObject form = new JSONObject(json);
      // The count is set before any widget is restored, and all five applicant slots are restored
      // regardless of it, matching saveForm, which always writes all five.
      this.aipLayout.numApplicant = form.getInt("numApplicants");
      int i = 0;
      for (ApplicantViews applicant : applicants) {
      // Keys run from applicant_0 to applicant_4 in slot order, each with section1 to section4
      // inside.
      JSONObject applicantJSON = form.getJSONObject("applicant_" + i);
      applicant.restorePersonal(applicantJSON.getJSONObject("section1"));
      applicant.restoreWork(applicantJSON.getJSONObject("section2"));
      applicant.restoreLive(applicantJSON.getJSONObject("section3"));
      applicant.restoreFinancial(applicantJSON.getJSONObject("section4"));
      i++;
    }
    restoreLoans(form.getJSONObject("section5"));
    restoreProperty(form.getJSONObject("section6"));
    restoreMortgage(form.getJSONObject("section7"));
    restoreOthers(form.getJSONObject("section8"));
    } catch (JSONException e) {
      e.printStackTrace();
      this.aipLayout.numApplicant = 1;
    }
  }

  /**
   * Widget references for one loan row, filled in by createLoanSectionView; rowView is the row's
   * root, whose visibility showLoanRows switches.
   */
  class LoanRowViews {
    View rowView;
    TextView addButton;
    ImageView removeButton;
    MTELSpinner propertyTypeSpinner;
    EditText outstandingEdit;
    MTELSpinner loanYearsSpinner;
    EditText interestRateEdit;
    TextView addHintView;
  }

  /**
   * Loan-section widgets; all are null until createLoanSectionView runs, and loanRows is replaced
   * on each call.
   */
  RadioGroup loanAnyHaveGroup;
  RadioButton loanAnyHave1, loanAnyHave2;
  LinearLayout loanLayout;
  LoanRowViews[] loanRows;

  /**
   * Property-section widgets, set by createPropertySectionView.
   */
  MTELSpinner propertyTypeSpinner;
  MTELSpinner propertyUseSpinner;
  MTELSpinner signDatePicker;
  EditText propertyToBuyEdit;
  EditText propertyValuationEdit;
    TextView propertyYearsView;
    TextView propertyValCodeView;
    TextView propertyValDateView;

  RadioButton isAlreadyBuy1;
  RadioButton isAlreadyBuy2;
  RadioGroup isAlreadyBuyGroup;

  /**
   * Its text is one of three valuation prompt strings, chosen by clearProperty and
   * restoreProperty.
   */
  TextView valuationPromptView;
    LinearLayout signDateLayout;
    LinearLayout propertyInfoLayout;

  /**
   * Mortgage-section widgets, set by createMortgageSectionView.
   */
  EditText mortgageAmountEdit;
  ImageView mortgageAmountTips;
  MTELSpinner mortgageYearSpinner;
  RadioGroup mortgageTypeGroup;
  RadioButton mortgageType1;
  RadioButton mortgageType2;
  RadioGroup isInsuranceGroup;
  RadioButton isInsurance1;
  RadioButton isInsurance2;
  MTELSpinner insuranceTypeSpinner;
  EditText insuranceAmountEdit;
  RadioGroup includeInsuranceGroup;
  RadioButton includeInsurance1;
  RadioButton includeInsurance2;
  EditText payAmountEdit;

  MTELSpinner othersTimeSpinner;
  MTELSpinner othersFromSpinner;

  ImageView captchaImage;
  EditText captchaEdit;
  ImageView captchaRefresh;

  /**
   * Inflates the captcha layout without a parent and keeps its image, input and refresh views in
   * fields; the caller attaches the returned view.
   */
  public View createCaptchaView() {
    View propertyView = inflater.inflate(R.layout.aip_captcha, null, false);
    captchaImage = (ImageView)propertyView.findViewById(R.id.aip_captcha_image);
    captchaEdit = (EditText)propertyView.findViewById(R.id.aip_captcha_edittext);
    captchaRefresh = (ImageView)propertyView.findViewById(R.id.aip_captcha_refresh);
    return propertyView;
  }

  /**
   * Inflates section one and stores its widgets in the slot for applicantNum, which must be 0 to
   * 4. Calling it again for the same index replaces that slot's references with the new views.
   */
  public View createSection1View(int applicantNum) {
    ApplicantViews applicant = applicants[applicantNum];
    View propertyView = inflater.inflate(R.layout.aip_section1, null, false);
    applicant.englishNameEdit = (EditText)propertyView.findViewById(R.id.aip_personalinfo_englishname);
    applicant.idTypeGroup = (RadioGroup)propertyView.findViewById(R.id.aip_personalinfo_idtype_group);
    applicant.idType1 = (RadioButton) propertyView.findViewById(R.id.aip_personalinfo_idtype_1);
    applicant.idType2 = (RadioButton) propertyView.findViewById(R.id.aip_personalinfo_idtype_2);
    applicant.idNumEdit = (EditText) propertyView.findViewById(R.id.aip_personalinfo_idnum);
    applicant.birthdayPicker = (MTELSpinner) propertyView.findViewById(R.id.aip_personalinfo_birthday);
    applicant.telEdit = (EditText)propertyView.findViewById(R.id.aip_personalinfo_tel);
    applicant.emailEdit = (EditText)propertyView.findViewById(R.id.aip_personalinfo_email);
    applicant.educationSpinner = (MTELSpinner) propertyView.findViewById(R.id.aip_personalinfo_edu);
    applicant.idNumPromptView = (TextView)propertyView.findViewById(R.id.aip_personalinfo_idnum_prompt);
    return propertyView;
  }

  /**
   * Same pattern for the work section of the given applicant slot.
   */
  public View createSection2View(int applicantNum) {
    ApplicantViews applicant = applicants[applicantNum];
    View propertyView = inflater.inflate(R.layout.aip_section2, null, false);
    applicant.industrySpinner = (MTELTwoLevelSpinner) propertyView.findViewById(R.id.aip_work_industry);
    applicant.professionSpinner = (MTELTwoLevelSpinner) propertyView.findViewById(R.id.aip_work_profession_code);
    applicant.postEdit = (EditText) propertyView.findViewById(R.id.aip_work_post);
    applicant.workStartPicker = (MTELSpinner) propertyView.findViewById(R.id.aip_work_start);
    applicant.incomeEdit = (EditText) propertyView.findViewById(R.id.aip_work_income);
    applicant.overseaIncomeEdit = (EditText) propertyView.findViewById(R.id.aip_work_overseaincome);
    return propertyView;
  }

  /**
   * Same pattern for the living section, which holds only a home spinner and a start-date picker.
   */
  public View createSection3View(int applicantNum) {
    ApplicantViews applicant = applicants[applicantNum];
    View propertyView = inflater.inflate(R.layout.aip_section3, null, false);
    applicant.liveHomeSpinner = (MTELSpinner) propertyView.findViewById(R.id.aip_live_home);
    applicant.liveStartPicker = (MTELSpinner) propertyView.findViewById(R.id.aip_live_start);
    return propertyView;
  }

  /**
   * Same pattern for the financial section, including the is-mortgage group that clearFinancial
   * resets.
   */
  public View createSection4View(int applicantNum) {
    ApplicantViews applicant = applicants[applicantNum];
    View propertyView = inflater.inflate(R.layout.aip_section4, null, false);
    applicant.propertyEdit = (EditText) propertyView.findViewById(R.id.aip_financialinfo_property);
    applicant.propertyMonthlyEdit = (EditText) propertyView.findViewById(R.id.aip_financialinfo_propertymonthly);
    applicant.otherMonthlyEdit = (EditText) propertyView.findViewById(R.id.aip_financialinfo_othermonthly);
    applicant.mortgageEdit = (EditText) propertyView.findViewById(R.id.aip_financialinfo_mortgage);
    applicant.creditEdit = (EditText) propertyView.findViewById(R.id.aip_financialinfo_credit);
    applicant.isMortgageGroup = (RadioGroup) propertyView.findViewById(R.id.aip_financialinfo_ismortgage_group);
    applicant.isMortgage1 = (RadioButton) propertyView.findViewById(R.id.aip_financialinfo_ismortgage_1);
    applicant.isMortgage2 = (RadioButton) propertyView.findViewById(R.id.aip_financialinfo_ismortgage_2);
    return propertyView;
  }

  /**
   * Inflates the loan section and five row layouts and adds them to loanLayout in index order, so
   * loanRows[i] is the i-th row added there. Rows are not hidden here; showLoanRows or clearLoans
   * sets their visibility.
   */
  public View createLoanSectionView() {
    final int MAX_LOANS = 5;
    View propertyView = inflater.inflate(R.layout.aip_section5, null, false);
    loanAnyHaveGroup = ((RadioGroup) propertyView.findViewById(R.id.aip_loaninfo_anyhave));
    loanAnyHave1 = ((RadioButton) propertyView.findViewById(R.id.aip_loaninfo_anyhave_1));
    loanAnyHave2 = ((RadioButton) propertyView.findViewById(R.id.aip_loaninfo_anyhave_2));
    loanLayout = (LinearLayout) propertyView.findViewById(R.id.aip_loaninfo_dynamiclayout);
    loanRows = new LoanRowViews[MAX_LOANS];
    for (int i = 0; i < MAX_LOANS; i++) {
      View loanRowView = inflater.inflate(R.layout.aip_section5_item, null, false);
      loanRows[i] = new LoanRowViews();
      loanRows[i].addButton = (TextView) loanRowView.findViewById(R.id.aip_loan_add);
      loanRows[i].interestRateEdit = (EditText) loanRowView.findViewById(R.id.aip_loaninfo_rate);
      loanRows[i].outstandingEdit = (EditText) loanRowView.findViewById(R.id.aip_loaninfo_loanamountleft);
      loanRows[i].propertyTypeSpinner = (MTELSpinner) loanRowView.findViewById(R.id.aip_loaninfo_propretytype);
      loanRows[i].loanYearsSpinner = (MTELSpinner) loanRowView.findViewById(R.id.aip_loaninfo_loanyearleft);
      loanRows[i].removeButton = (ImageView) loanRowView.findViewById(R.id.aip_loan_remove);
      loanRows[i].addHintView = (TextView) loanRowView.findViewById(R.id.aip_loan_add_hint);
      loanRows[i].rowView = loanRowView;
      loanLayout.addView(loanRowView);
    }
    return propertyView;
  }

  /**
   * Stores the property widgets, including the sign-date row and the info panel that clearProperty
   * and restoreProperty show or hide.
   */
  public View createPropertySectionView() {
    View propertyView = inflater.inflate(R.layout.aip_section6, null, false);
    propertyTypeSpinner = ((MTELSpinner) propertyView.findViewById(R.id.aip_property_type));
    propertyUseSpinner = ((MTELSpinner) propertyView.findViewById(R.id.aip_property_use));
    propertyToBuyEdit = (EditText) propertyView.findViewById(R.id.aip_property_tobuy);
    isAlreadyBuyGroup = (RadioGroup) propertyView.findViewById(R.id.aip_property_isalreadybuy_group);
    isAlreadyBuy1 = (RadioButton) propertyView.findViewById(R.id.aip_property_isalreadybuy_1);
    isAlreadyBuy2 = (RadioButton) propertyView.findViewById(R.id.aip_property_isalreadybuy_2);
    signDatePicker = ((MTELSpinner) propertyView.findViewById(R.id.aip_property_signdate));
    propertyValuationEdit = (EditText) propertyView.findViewById(R.id.aip_property_valuation);
    valuationPromptView = (TextView) propertyView.findViewById(R.id.aip_property_valuation_prompt);
    propertyYearsView = (TextView) propertyView.findViewById(R.id.aip_property_years);
    propertyValCodeView = (TextView) propertyView.findViewById(R.id.aip_property_valuationcode);
    propertyValDateView = (TextView) propertyView.findViewById(R.id.aip_property_valuationdate);
    signDateLayout = (LinearLayout)propertyView.findViewById(R.id.aip_property_signdate_layout);
    propertyInfoLayout = (LinearLayout)propertyView.findViewById(R.id.aip_property_info_layout);
    return propertyView;
  }

  public View createMortgageSectionView() {
    View mortgageView = inflater.inflate(R.layout.aip_section7, null, false);
    mortgageAmountEdit = ((EditText) mortgageView.findViewById(R.id.aip_mortgage_amount));
    mortgageAmountTips = ((ImageView) mortgageView.findViewById(R.id.aip_mortgage_amount_tips));
    mortgageYearSpinner = ((MTELSpinner) mortgageView.findViewById(R.id.aip_mortgage_years));
    mortgageTypeGroup = ((RadioGroup) mortgageView.findViewById(R.id.aip_mortgage_type_group));
    mortgageType1 = ((RadioButton) mortgageView.findViewById(R.id.aip_mortgage_type_1));
    mortgageType2 = ((RadioButton) mortgageView.findViewById(R.id.aip_mortgage_type_2));
    isInsuranceGroup = ((RadioGroup) mortgageView.findViewById(R.id.aip_mortgage_isinsurance_group));
    isInsurance1 = ((RadioButton) mortgageView.findViewById(R.id.aip_mortgage_isinsurance_1));
    isInsurance2 = ((RadioButton) mortgageView.findViewById(R.id.aip_mortgage_isinsurance_2));
    insuranceTypeSpinner = ((MTELSpinner) mortgageView.findViewById(R.id.aip_mortgage_insurancetype));
    insuranceAmountEdit = ((EditText) mortgageView.findViewById(R.id.aip_mortgage_insuranceamount));
    includeInsuranceGroup = ((RadioGroup) mortgageView.findViewById(R.id.aip_mortgage_includeinsurance_group));
    includeInsurance1 = ((RadioButton) mortgageView.findViewById(R.id.aip_mortgage_includeinsurance_1));
    includeInsurance2 = ((RadioButton) mortgageView.findViewById(R.id.aip_mortgage_includeinsurance_2));
    payAmountEdit = ((EditText) mortgageView.findViewById(R.id.aip_mortgage_payamount));
    // These two are the views clearMortgage toggles; the cover is kept as a plain View.
    insuranceCoverView = mortgageView.findViewById(R.id.aip_mortgage_isinsurance_cover);
    insuranceLayout = (LinearLayout) mortgageView.findViewById(R.id.aip_mortgage_insuarnce_layout);
    return mortgageView;
  }

  /**
   * Stores the two others-section spinners used by clearOthers, restoreOthers and toOthersJson.
   */
  public View createOthersSectionView() {
    View othersView = inflater.inflate(R.layout.aip_section8, null, false);
    othersTimeSpinner = (MTELSpinner) othersView.findViewById(R.id.aip_others_time);
    othersFromSpinner = (MTELSpinner) othersView.findViewById(R.id.aip_others_from);
    return othersView;
  }

  /**
   * Moves one applicant's data into another slot: the target is cleared, every field is copied
   * from the source, then the source is cleared. If both indexes are equal, the first clears erase
   * the data before it is read, so the slot ends up cleared.
   */
  public void copyApplicant(int fromApplicantIndex, int toApplicantIndex) {
    Logger.logDebug("dev", "from: " + fromApplicantIndex + " toIndex: " + toApplicantIndex);
    ApplicantViews applicantFrom = applicants[fromApplicantIndex ];
    ApplicantViews applicantTo = applicants[toApplicantIndex];
    // Clearing first puts the target's radio groups and prompt at their defaults, which the copies
    // below then overwrite.
    applicantTo.clearPersonal();
    applicantTo.clearWork();
    applicantTo.clearLive();
    applicantTo.clearFinancial();

    applicantTo.educationSpinner.setSelected(applicantFrom.educationSpinner.getSelectedIndex());
    applicantTo.birthdayPicker.setDate(applicantFrom.birthdayPicker.getDate());
    applicantTo.idType1.setChecked(applicantFrom.idType1.isChecked());
    applicantTo.idType2.setChecked(applicantFrom.idType2.isChecked());
    applicantTo.englishNameEdit.setText(applicantFrom.englishNameEdit.getText());
    // The ID prompt text and the masking are copied along with the ID number, although saveForm
    // does not keep them.
    applicantTo.idNumPromptView.setText(applicantFrom.idNumPromptView.getText());
    applicantTo.idNumEdit.setText(applicantFrom.idNumEdit.getText());
    applicantTo.idNumEdit.setTransformationMethod(applicantFrom.idNumEdit.getTransformationMethod());
    applicantTo.emailEdit.setText(applicantFrom.emailEdit.getText());
    applicantTo.telEdit.setText(applicantFrom.telEdit.getText());

    applicantTo.workStartPicker.setDate(applicantFrom.workStartPicker.getDate());
    applicantTo.postEdit.setText(applicantFrom.postEdit.getText());
    applicantTo.incomeEdit.setText(applicantFrom.incomeEdit.getText());
    applicantTo.overseaIncomeEdit.setText(applicantFrom.overseaIncomeEdit.getText());
    applicantTo.industrySpinner.setSelected(applicantFrom.industrySpinner.getSelectedIndexLevel1(), applicantFrom.industrySpinner.getSelectedIndexLevel2());
    applicantTo.professionSpinner.setSelected(applicantFrom.professionSpinner.getSelectedIndexLevel1(), applicantFrom.professionSpinner.getSelectedIndexLevel2());

    applicantTo.liveHomeSpinner.setSelected(applicantFrom.liveHomeSpinner.getSelectedIndex());
    applicantTo.liveStartPicker.setDate(applicantFrom.liveStartPicker.getDate());

    applicantTo.propertyEdit.setText(applicantFrom.propertyEdit.getText());
    applicantTo.propertyMonthlyEdit.setText(applicantFrom.propertyMonthlyEdit.getText());
    applicantTo.otherMonthlyEdit.setText(applicantFrom.otherMonthlyEdit.getText());
    applicantTo.mortgageEdit.setText(applicantFrom.mortgageEdit.getText());
    applicantTo.creditEdit.setText(applicantFrom.creditEdit.getText());
    applicantTo.isMortgage1.setChecked(applicantFrom.isMortgage1.isChecked());
    applicantTo.isMortgage2.setChecked(applicantFrom.isMortgage2.isChecked());

    // The source is cleared last, after every value has been read from it.
    applicantFrom.clearPersonal();
    applicantFrom.clearWork();
    applicantFrom.clearLive();
    applicantFrom.clearFinancial();
  }

  /**
   * Copies one loan row's four values into another and empties the source. Visibility and
   * loanRowCount are untouched, so showing or hiding rows is left to the caller.
   */
  public void moveLoanRow(int fromIndex, int toIndex) {
    loanRows[toIndex].propertyTypeSpinner.setSelected(loanRows[fromIndex].propertyTypeSpinner.getSelectedIndex());
    loanRows[toIndex].outstandingEdit.setText(loanRows[fromIndex].outstandingEdit.getText().toString());
    loanRows[toIndex].loanYearsSpinner.setSelected(loanRows[fromIndex ].loanYearsSpinner.getSelectedIndex());
    loanRows[toIndex].interestRateEdit.setText(loanRows[fromIndex].interestRateEdit.getText().toString());

    loanRows[fromIndex].propertyTypeSpinner.setSelected(-1);
    loanRows[fromIndex].outstandingEdit.setText("");
    loanRows[fromIndex].loanYearsSpinner.setSelected(-1);
    loanRows[fromIndex].interestRateEdit.setText("");
  }

  /**
   * Steps the count down by one, for example from 3 to 2, which hides row index 2 and moves the
   * add button and hint to row 1; the hidden row's values are not cleared.
   */
  public void removeLoanRow() {
    showLoanRows(loanRowCount - 1);
  }

  /**
   * When auto-save is enabled, serializes every section into savedFormJson. numApplicants is
   * stored as given, independent of the five applicant slots that are always written.
   */
  public void saveForm(int numApplicants) {
    if (!autoSaveEnabled) {
      return;
    }
    Logger.logDebug("dev", "saveForm()");
    try {
      // The preferences are opened but not used; the form is only kept in memory.
      context.getSharedPreferences("aip_form", 0);
      // Built in a local object and assigned only after every section succeeds, so a JSONException
      // leaves the previous savedFormJson unchanged.
      JSONObject form = new JSONObject();
      int i = 0;
      for (ApplicantViews applicant : applicants) {
        JSONObject applicantJSON = new JSONObject();
        applicantJSON.put("section1", applicant.toPersonalJson());
        applicantJSON.put("section2", applicant.toWorkJson());
        applicantJSON.put("section3", applicant.toLiveJson());
        applicantJSON.put("section4", applicant.toFinancialJson());
        form.put("applicant_" + i, applicantJSON);
        i++;
      }
      form.put("section5", toLoanJson());
      form.put("section6", toPropertyJson());
      form.put("section7", toMortgageJson());
      form.put("section8", toOthersJson());
      form.put("numApplicants", numApplicants);
      savedFormJson = form.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

}
