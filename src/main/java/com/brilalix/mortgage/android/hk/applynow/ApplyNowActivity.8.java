package com.brilalix.mortgage.android.hk.applynow;

import android.MTEL.spinner.MTELSpinner;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.branch.BranchLocaterActivity;
import com.brilalix.mortgage.android.hk.branch.BranchNearByActivity;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.ncbhk.mortgage.android.hk.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;
import org.json.JSONException;

public class ApplyNowActivity extends _AbstractActivity implements
    View.OnClickListener,MTELSpinner.MTELSpinnerSelcetedListener, android.widget.CompoundButton.OnCheckedChangeListener,
    android.widget.TextView.OnEditorActionListener,View.OnFocusChangeListener {
    EditText[] inputFields;
    WebView resultWebView;
    ImageView arrowImage;
    TextView headerText;
    TextView subHeaderText;
    AIPLayout aipLayout;
    LinearLayout aipResultLayout;
    AipFormController aipForm;
    TextView noteText;
    WebView helpWebView;
    ApplicantInfo[] applicantInfos;
    private Pattern inputPattern;
    ImageView backImageView;
    String selectedCode;
    RadioGroup optionGroup;
    ArrayList<CategoryOption> categoryOptions;
    CheckBox confirmCheckBox;
    ArrayList<PropertyType> propertyTypes;
    String selectedArea = "";
    int selectedIndex = -1;
    ArrayList<String> valueList = new ArrayList<>();

    private double discountRate;
    private double baseRate;
    private double mortgageInterestRate;
    private double stressRateMargin;
    // minimum share (in percent) of local income among all income
    private int localVsLocalRatio;
    double ltvRatio;
    boolean activityDestroyed = false;

    int currentApplicant;

    /**
     * Computes the loan-to-value ratio, applies caps, then decides whether the insurance section
     * is shown. The main applicant is chosen first, because the local-income caps depend on that
     * applicant's isMortgage1 choice.
     */
    public void calculateLtv() {
        calculateMainApplicant2();

        Logger.logDebug("calcdev", "calculate calculateLTV()");
        if(!aipForm.mortgageAmountEdit.getText().toString().isEmpty() && !aipForm.propertyValuationEdit.getText().toString().isEmpty()) {
            // This is a fraction, not a percent. For example, 4,800,000 / 6,000,000 gives 0.8.
            ltvRatio = parseAmount(aipForm.mortgageAmountEdit) / parseAmount(aipForm.propertyValuationEdit);
        } else {
            ltvRatio = 0D;
        }

        int localTotal = 0, overseaTotal = 0;

        for(int i=0; i<aipLayout.getNumApplicant(); i++) {
            if(!aipForm.applicants[i].incomeEdit.getText().toString().isEmpty()) {
                // Compound assignment into an int silently drops the fractional part of each
                // parsed amount.
                localTotal += parseAmount(aipForm.applicants[i].incomeEdit);
            }
            if(!aipForm.applicants[i].overseaIncomeEdit.getText().toString().isEmpty()) {
                overseaTotal += parseAmount(aipForm.applicants[i].overseaIncomeEdit);
            }
        }
        Logger.logDebug("calcdev", "calculate localTotal: " + localTotal + " overseaTotal: " + overseaTotal + " localVsLocalRatio: " + localVsLocalRatio);
        // Property-use indexes 2 to 6 are capped at 0.5 before the local-income check can lower
        // the cap further.
        if(aipForm.propertyUseSpinner.getSelectedIndex() >= 2  && aipForm.propertyUseSpinner.getSelectedIndex() <= 6 ) {
            if(ltvRatio > 0.5D)
                ltvRatio = 0.5D;

            int total = localTotal + overseaTotal;
            // Integer percent, truncated. For example, local 29,000 of a 30,000 total gives 96. A
            // total of 0 skips the cap, so that case never divides by zero.
            if(total != 0 && 100*localTotal/total < localVsLocalRatio) {
                // In this branch a checked isMortgage1 gives the tighter 0.3 cap and an unchecked
                // one gives 0.4.
                if(aipForm.applicants[currentApplicant].isMortgage1.isChecked()) {
                    if(ltvRatio > 0.3D)
                        ltvRatio = 0.3D;
                } else {
                    if(ltvRatio > 0.4D)
                        ltvRatio = 0.4D;
                }
            }
        } else {
            int total = localTotal + overseaTotal;
            if(total != 0 && 100*localTotal/total < localVsLocalRatio) {
                // In this branch it is the reverse of the one above: unchecked gives 0.8 and
                // checked gives 0.7.
                if(!aipForm.applicants[currentApplicant].isMortgage1.isChecked()) {
                    if(ltvRatio> 0.8D)
                        ltvRatio = 0.8D;
                } else {
                    if (ltvRatio > 0.7D)
                        ltvRatio = 0.7D;
                }
            }
        }


        Logger.logDebug("calcdev", "calculate ltvValue: " + ltvRatio);
        // An index of -1 means nothing is selected. In that case the cover view asks for property
        // input instead of showing insurance.
        if(aipForm.propertyTypeSpinner.getSelectedIndex()>=0 && aipForm.propertyUseSpinner.getSelectedIndex()>=0) {
            // Insurance is offered only when property type is not index 0 and property use is
            // index 0 or 1.
            if (aipForm.propertyTypeSpinner.getSelectedIndex() > 0 && (aipForm.propertyUseSpinner.getSelectedIndex() == 0 || aipForm.propertyUseSpinner.getSelectedIndex()==1)  ) {

                // The ratio must lie between 0.6 and 0.8, and the valuation must not exceed
                // 6,000,000, before insurance is offered. Each out-of-range case replaces the
                // click handler so the alert explains the reason.
                if(ltvRatio < 0.6D) {
                    aipForm.insuranceLayout.setVisibility(View.GONE);
                    aipForm.insuranceCoverView.setVisibility(View.VISIBLE);
                    aipForm.insuranceCoverView
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alert(getString(R.string.apply_now_aip_alert_insurance_ltvtoolow));
                                }
                            });
                } else if(ltvRatio > 0.8D) {
                    aipForm.insuranceLayout.setVisibility(View.GONE);
                    aipForm.insuranceCoverView.setVisibility(View.VISIBLE);
                    aipForm.insuranceCoverView
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alert(getString(R.string.apply_now_aip_alert_insurance_ltvtoohigh));
                                }
                            });
                } else if(parseAmount(aipForm.propertyValuationEdit) > 6000000D){
                    aipForm.insuranceLayout.setVisibility(View.GONE);
                    aipForm.insuranceCoverView.setVisibility(View.VISIBLE);
                    aipForm.insuranceCoverView
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alert(getString(R.string.apply_now_aip_alert_insurance_ltvtoohigh));
                                }
                            });
                } else {
                    aipForm.insuranceLayout.setVisibility(View.VISIBLE);
                    aipForm.insuranceCoverView.setVisibility(View.GONE);

                    ViewUtils.setViewEnabled(aipForm.isInsurance1, true);
                    ViewUtils.setViewEnabled(aipForm.isInsurance2, true);
                    // With insurance not chosen, its type, amount and include options are
                    // disabled. With it chosen, the amount field still stays disabled for direct
                    // editing.
                    if(!aipForm.isInsurance1.isChecked()) {
                        ViewUtils.setViewEnabled(aipForm.insuranceTypeSpinner, false);
                        ViewUtils.setViewEnabled(aipForm.insuranceAmountEdit, false);

                        ViewUtils.setViewEnabled(aipForm.includeInsurance1, false);
                        ViewUtils.setViewEnabled(aipForm.includeInsurance2, false);
                    } else {
                        ViewUtils.setViewEnabled(aipForm.insuranceTypeSpinner, true);
                        ViewUtils.setViewEnabled(aipForm.insuranceAmountEdit, true);

                        aipForm.insuranceAmountEdit
                                .setEnabled(false);

                        ViewUtils.setViewEnabled(aipForm.includeInsurance1, true);
                        ViewUtils.setViewEnabled(aipForm.includeInsurance2, true);
                    }

                    aipForm.isInsuranceGroup.setVisibility(View.VISIBLE);
                    aipForm.isInsurance2.setVisibility(View.VISIBLE);
                    aipForm.isInsurance1.setVisibility(View.VISIBLE);

                    aipForm.includeInsuranceGroup.setVisibility(View.VISIBLE);
                    aipForm.includeInsurance1.setVisibility(View.VISIBLE);
                    aipForm.includeInsurance2.setVisibility(View.VISIBLE);
                }
            } else {
                aipForm.insuranceLayout.setVisibility(View.GONE);
                aipForm.insuranceCoverView.setVisibility(View.VISIBLE);
                aipForm.insuranceCoverView
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alert(getString(R.string.apply_now_aip_alert_insurance_property));
                            }
                        });
            }


        } else {
            aipForm.insuranceLayout.setVisibility(View.GONE);
            aipForm.insuranceCoverView.setVisibility(View.VISIBLE);
            aipForm.insuranceCoverView
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alert(getString(R.string.apply_now_aip_alert_inputproperty));
                        }
                    });
        }

    }

    /**
     * Picks the main applicant as the one with the highest local income plus 85% of oversea
     * income. If any applicant lacks both incomes, or lacks a birthday, index 0 is used.
     */
    public void calculateMainApplicant2() {
        Logger.logDebug("calcdev", "calculate aipLayout.getNumApplicant()" + aipLayout.getNumApplicant());
        for(int i=0; i<aipLayout.getNumApplicant(); i++) {
            if(aipForm.applicants[i].incomeEdit.getText().toString().isEmpty()
                    && aipForm.applicants[i].overseaIncomeEdit.getText().toString().isEmpty() || aipForm.applicants[i].birthdayPicker.getDate() == null) {
                currentApplicant = 0;
                return;
            }
        }


        // consider local + 85% oversea income
        Logger.logDebug("calcdev", "calculate calculateMainApplicant()");
        currentApplicant = 0;
        int compare = 0;
        int newLocal;
        Calendar dateOfBirth = null;
        for(int i=0; i<aipLayout.getNumApplicant(); i++) {
            newLocal = 0;
            if(!aipForm.applicants[i].incomeEdit.getText().toString().isEmpty()) {
                newLocal += parseAmount(aipForm.applicants[i].incomeEdit);
            }
            if(!aipForm.applicants[i].overseaIncomeEdit.getText().toString().isEmpty()) {
                // For example, oversea 20,000 counts as 17,000. The int truncation applies here as
                // well.
                newLocal += parseAmount(aipForm.applicants[i].overseaIncomeEdit) * 85 / 100;
            }
            if(newLocal > compare) {
                compare = newLocal;
                currentApplicant = i;
                dateOfBirth = aipForm.applicants[i].birthdayPicker.getDate();
            } else if(newLocal == compare) {
                if (dateOfBirth == null || aipForm.applicants[i].birthdayPicker.getDate().after(dateOfBirth)) {
                    compare = newLocal;
                    currentApplicant = i;
                    dateOfBirth = aipForm.applicants[i].birthdayPicker.getDate();
                }
            }
        }
        Logger.logDebug("calcdev", "calculate main Applicant index: " + currentApplicant + " total: " + compare);
    }

    /**
     * Clears the payment field until both an amount and a tenor are chosen. Insurance is added to
     * the principal only when it is both chosen and marked as included.
     */
    public void calculateMonthlyPayment2(){
        // check required fields base on previous steps
        if(aipForm.mortgageAmountEdit.getText().toString().isEmpty()  || aipForm.mortgageYearSpinner.getSelectedIndex() == -1) {
            aipForm.payAmountEdit.setText("");
        } else {
            Logger.logDebug("calcdev", "calculate calculateMonthlyPayment()");

            double amount = parseAmount(aipForm.mortgageAmountEdit);
            // Spinner index 0 stands for 1 year, so index 29 means 30 years.
            int yearSelected = (int)aipForm.mortgageYearSpinner.getSelectedIndex() + 1;
            double insurance = 0;
            if(aipForm.isInsurance1.isChecked() && aipForm.includeInsurance1.isChecked()) {
                insurance = parseAmount(aipForm.insuranceAmountEdit);
            }
            double amt = calculatePayment(amount, insurance, yearSelected, true, aipForm.mortgageType2.isChecked());
            Logger.logDebug("calcdev", "calculate monthly Payment: " + amt);
            // Shown with grouping separators, as in "12,345.67". parseAmount strips these
            // separators again when the value is read back.
            aipForm.payAmountEdit.setText(String.format("%,.2f", amt));
        }
    }

    /**
     * Debt service ratio: total monthly obligations divided by weighted income, where oversea
     * income counts at 85%. If both incomes are zero, the division gives an infinite or NaN result
     * rather than throwing.
     */
    public String calculateDsr() {
        double monthlyPropertyLoans = 0D;
        double opsInterest;
        int nPeriods;
        double pv;
        double opsPrincipal;
        if(aipForm.loanAnyHave1.isChecked()) {
            for(int i=0; i<aipForm.loanRowCount; i++) {
                // An empty rate on an existing loan falls back to baseRate minus discountRate. All
                // rates are entered as percents.
                opsInterest = aipForm.loanRows[i].interestRateEdit.getText().toString().isEmpty()
                        ? baseRate / 100 - discountRate / 100 : parseAmount(aipForm.loanRows[i].interestRateEdit) / 100;
                double rate = opsInterest/12.0D;
                nPeriods = (aipForm.loanRows[i].loanYearsSpinner.getSelectedIndex()+1)*12;
                pv = parseAmount(aipForm.loanRows[i].outstandingEdit);
                // The sign of LoanCalculator's result is flipped before it is added to the total.
                opsPrincipal = -LoanCalculator.calculatePayment(rate, nPeriods, pv);

                Logger.logDebug("loandev", "getMmPymtFixRateOnOthDbt rate: " + rate + " nper: " + nPeriods + " pv: " + pv
                        + " pmt: " + opsPrincipal);

                monthlyPropertyLoans += opsPrincipal ;
            }
        }

        for(int i=0; i<aipLayout.numApplicant; i++) {
            // Existing mortgage balances are charged at (base + 3%) / 12 + 1% a month. Credit
            // balances are charged at (base + 6%) / 12 + 3%. With baseRate 5, that is about
            // 0.016667 and 0.039167 of the balance.
            monthlyPropertyLoans = monthlyPropertyLoans + parseAmount(aipForm.applicants[i].otherMonthlyEdit)
                + parseAmount(aipForm.applicants[i].mortgageEdit) * (
                (baseRate/100 + 0.03) / 12 + 0.01)
                + parseAmount(aipForm.applicants[i].creditEdit) *
                 ((baseRate /100 + 0.06) / 12 + 0.03);
        }


        double local = 0D, oversea = 0D;
        for(int i=0; i<aipLayout.numApplicant; i++) {
            local += parseAmount(aipForm.applicants[i].incomeEdit);
            oversea += parseAmount(aipForm.applicants[i].overseaIncomeEdit);
        }

        return String.format("%.2f", monthlyPropertyLoans / (local + oversea * 0.85D));
    }

    // reads an amount that may contain thousands separators; empty input counts as zero
    public double parseAmount(EditText text) {
        if (text != null && !text.getText().toString().isEmpty()) {
            return Double.valueOf(text.getText().toString().replaceAll(",", ""));
        }
        return 0.0;
    }

    // "N" when the oversea income is larger than the local income, else "Y"
    public String getLocalIncomeFlag() {
        double oversea = 0D, local = 0D;
        for(int i=0; i<aipLayout.numApplicant; i++) {
            local += parseAmount(aipForm.applicants[i].incomeEdit);
            oversea += parseAmount(aipForm.applicants[i].overseaIncomeEdit);
        }
        if (oversea > local) {
            return "N";
        }
        return "Y";
    }

    /**
     * Same obligations as calculateDsr, but returns the monthly total itself instead of dividing
     * it by income.
     */
    public String calculateMonthlyDebt() {
        boolean checked = aipForm.loanAnyHave1.isChecked();
        double monthlyPropertyLoans = 0D;
        if(checked) {
            for(int i=0; i<aipForm.loanRowCount; i++) {
                double rate = (aipForm.loanRows[i].interestRateEdit.getText().toString().isEmpty()
                        ? baseRate / 100 - discountRate / 100 : parseAmount(aipForm.loanRows[i].interestRateEdit) / 100) / 12.0D;
                int nPeriods = (aipForm.loanRows[i].loanYearsSpinner.getSelectedIndex()+1)*12;
                double pv = parseAmount(aipForm.loanRows[i].outstandingEdit);
                double opsPrincipal = -LoanCalculator.calculatePayment(rate, nPeriods, pv);

                Logger.logDebug("loandev", "getMmPymtFixRateOnOthDbt rate: " + rate + " nper: " + nPeriods + " pv: " + pv
                        + " pmt: " + opsPrincipal);

                monthlyPropertyLoans += opsPrincipal;
            }
        }

        for(int i=0; i<aipLayout.numApplicant; i++) {
            monthlyPropertyLoans = monthlyPropertyLoans + parseAmount(aipForm.applicants[i].otherMonthlyEdit)
                + parseAmount(aipForm.applicants[i].mortgageEdit) * (
                (baseRate/100 + 0.03) / 12 + 0.01)
                + parseAmount(aipForm.applicants[i].creditEdit) *
                 ((baseRate /100 + 0.06) / 12 + 0.03);
        }

        return String.format("%.2f", monthlyPropertyLoans);
    }

    // like calculateMonthlyDebt, but the other loans use a raised rate and a tenor limited by age and property type
    public String calculateStressMonthlyDebt() {
        boolean checked = aipForm.loanAnyHave1.isChecked();
        double monthlyPropertyLoans = 0D;
        if(checked) {
            for(int i=0; i<aipForm.loanRowCount; i++) {
                // stressRateMargin is a percent added on top of the loan's own or fallback rate.
                double rate = ((aipForm.loanRows[i].interestRateEdit.getText().toString().isEmpty()
                        ? baseRate / 100 - discountRate / 100 : parseAmount(aipForm.loanRows[i].interestRateEdit) / 100)
                        + stressRateMargin / 100) / 12.0D;
                // Assumes a property type is selected for every loan row. An index of -1 here
                // would throw.
                PropertyType propertyType = propertyTypes.get(aipForm.loanRows[i].loanTypeSpinner.getSelectedIndex());
                int mortgageYears = aipForm.mortgageYearSpinner.getSelectedIndex() + 1;
                int loanYears = aipForm.loanRows[i].loanYearsSpinner.getSelectedIndex() + 1;
                // Years the main applicant has left before age 70, capped at the property type's
                // tenor. For example, age 45 gives 25, and a tenor of 20 reduces it to 20.
                int remainingYears = 70 - ViewUtils.getFullYearsBetween(
                        aipForm.applicants[currentApplicant].birthdayPicker.getDate(), Calendar.getInstance());
                if(remainingYears >= propertyType.tenor)
                    remainingYears = propertyType.tenor;
                // Default types use the longest of the three tenors. Other types use the loan's
                // own years, unless the shorter of the mortgage years and the remaining years is
                // longer.
                int tenor = propertyType.isDefault
                        ? Math.max(remainingYears, Math.max(mortgageYears, loanYears))
                        : Math.max(loanYears, Math.min(mortgageYears, remainingYears));
                double pv = parseAmount(aipForm.loanRows[i].outstandingEdit);
                int nPeriods = tenor * 12;
                double opsPrincipal = -LoanCalculator.calculatePayment(rate, nPeriods, pv);

                Logger.logDebug("loandev", "getMmPymtFltRateOnOthDbtSs rate: " + rate + " tenor*12: " + nPeriods + " pv: " + pv
                        + " pmt: " + opsPrincipal);

                monthlyPropertyLoans += opsPrincipal;
            }
        }

        for(int i=0; i<aipLayout.numApplicant; i++) {
            monthlyPropertyLoans = monthlyPropertyLoans + parseAmount(aipForm.applicants[i].otherMonthlyEdit)
                + parseAmount(aipForm.applicants[i].mortgageEdit) * (
                (baseRate/100 + 0.03) / 12 + 0.01)
                + parseAmount(aipForm.applicants[i].creditEdit) *
                 ((baseRate /100 + 0.06) / 12 + 0.03);
        }

        return String.format("%.2f", monthlyPropertyLoans);
    }

    // annuity payment per period: biweekly uses 26 periods of 14 days a year, otherwise 12 monthly periods
    public double calculatePayment(double amount, double insurance, int years, boolean includeInsurance, boolean biweekly) {
        if(includeInsurance) {
            amount += insurance;
        }
        Logger.logDebug("calcdev", "amount: " + amount);
        if(biweekly) {
            double periods = years * 26;
            // A biweekly period is treated as 14/365 of a year, not 1/26.
            double rate = mortgageInterestRate / 100.0 * 14.0 / 365.0;
            double numerator = amount * rate * Math.pow(rate + 1.0, periods);
            double pow = Math.pow(mortgageInterestRate / 100.0 * 14.0 / 365.0 + 1.0, periods);
            return numerator / (pow - 1.0);
        }
        double periods = years * 12;
        double rate = mortgageInterestRate / 100.0 / 12.0;
        double numerator = amount * rate * Math.pow(rate + 1.0, periods);
        double pow = Math.pow(mortgageInterestRate / 100.0 / 12.0 + 1.0, periods);
        return numerator / (pow - 1.0);
    }

    public class PropertyType{
        String name;
        String code;
        String description;
        int tenor;
        boolean isDefault;

        public PropertyType(String name, String code, String description, int tenor, boolean isDefault){
            this.name = name;
            this.code = code;
            this.description = description;
            this.tenor = tenor;
            this.isDefault = isDefault;
        }
    }

    boolean isFaceValueInsuranceChecked = false;
    MTELSpinner contactTimeSpinner, areaSpinner, districtSpinner;

    String[] districtNames;
    String[] answerValues;
    String errorText = "";

    /**
     * Builds the branch search dialog. The area spinner reports selections to this activity
     * through its listener.
     */
    protected void showBranchLocatorDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_self);
        LayoutInflater inflater = (LayoutInflater) _self
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout branchLayout = (LinearLayout) inflater.inflate(
                R.layout.branchlocaterdialog, null);

        areaSpinner = (MTELSpinner) branchLayout.findViewById(R.id.spArea);
        districtSpinner = (MTELSpinner) branchLayout.findViewById(R.id.spDistrict);

        this.answerValues= getRegion();

        ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(
                _self, android.R.layout.simple_spinner_dropdown_item,
                answerValues);
        districtAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        areaSpinner.setContentList(answerValues);
        areaSpinner
                .setMTELSpinnerSelectedListener(this);

        if (answerValues != null && answerValues.length > 0)
            areaSpinner.setSelected(0);

        Button searchButton = (Button) branchLayout.findViewById(R.id.btnSearch);
        Button searchNearByButton = (Button) branchLayout.findViewById(R.id.btnSearchNearBy);
        dialogBuilder.setView(branchLayout);
        final AlertDialog dialog = dialogBuilder.create();

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View position) {
                // errorText holds the chosen district here. Search does nothing until it is
                // non-empty.
                if (!errorText.equals("")) {
                    HitRateManager.getInstance().logHit(_self,
                            HitRateType.branch_list.branch_list.name(),
                            HitRateType.branch_list.search.name());
                    intent.putExtra("district", errorText);
                    intent.setClass(_self, BranchLocaterActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                }
            }
        });

        searchNearByButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View position) {

                intent.setClass(_self, BranchNearByActivity.class);
                startActivity(intent);
                dialog.dismiss();
            }

        });

        dialog.show();
    }



    String dbVersion;
    protected void refreshBranchDb(final boolean refresh) {
        // The progress dialog is shown first, so each exit path below is expected to close it.
        pd.show();
        // check network status
        boolean hasConnection = isInternetConnection();
        if (hasConnection == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_self);

            builder.setMessage(R.string.error_msg6)
                    .setNegativeButton(R.string.normal_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialoginterface, int i) {
                                    if (pd.isShowing())
                                        pd.cancel();
                                    dialoginterface.cancel();

                                }
                            });
            builder.setCancelable(false);
            // A shared flag keeps only one no-network dialog on screen across screens. When one is
            // already shown, only the progress dialog is closed.
            if (CoreData.isNoNetworkDialogShow == false) {
                CoreData.isNoNetworkDialogShow = true;
                AlertDialog alert = builder.show();
                TextView messageText = (TextView) alert
                        .findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);

            } else {
                if (pd.isShowing())
                    pd.cancel();
            }

            return;
        } else {

            // Network fetch runs off the main thread. Results reach the UI through the handlers:
            // message 4 signals a timeout and message 3 signals an empty response.
            new Thread(new Runnable() {
                public void run() {

                    ja = jsonclass
                            .fetchJson(CoreData.HTTPDOMAIN_BRANCHDB);
                    if (CoreData.isTimeout) {
                        // After the activity is destroyed, the timeout message is not sent.
                        if(activityDestroyed)
                            return;
                        responseHandler
                                .sendEmptyMessage(4);
                        return;
                    }

                    if (ja != null) {
                        try {
                            if (isAPIStatusOK(CoreData.HTTPDOMAIN_BRANCHDB)) {

                                dbVersion = ja.getJSONArray("datas")
                                        .getJSONObject(0).get("jsonVersion")
                                        .toString();
                                String downLoadUrl = ja
                                        .getJSONArray("datas").getJSONObject(0)
                                        .get("jsonPath").toString();

                                Logger.logDebug("dbVersion", dbVersion);
                                Logger.logDebug("dbUrl", downLoadUrl);

                                // The database is downloaded only when it is missing or its
                                // version differs from the server's jsonVersion.
                                if (!isBranchDBExist() || isDbVersionChanged(dbVersion))
                                    downloadBranchDB(downLoadUrl, refresh, mainHandler);

                                // Posted to the handler so the dialog is dismissed on the thread
                                // that owns it.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pd.isShowing())
                                            pd.dismiss();
                                    }
                                });

                                return;

                            } else {
                                return;
                            }
                        } catch (JSONException e) {
                            if (pd.isShowing())
                                pd.dismiss();
                            return;
                        }
                    } else {

                        responseHandler
                                .sendEmptyMessage(3);
                        return;
                    }
                }
            }).start();

        }

    }

    View.OnClickListener branchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            refreshCaptcha();
        }
    };
}
