package com.brilalix.mortgage.android.hk.applynow;

import android.MTEL.spinner.MTELSpinner;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.ncbhk.mortgage.android.hk.R;
import java.util.Calendar;
import java.util.List;

public class ApplyNowActivity extends _AbstractActivity implements
        View.OnClickListener,
        View.OnFocusChangeListener,
        MTELSpinner.MTELSpinnerSelcetedListener,
        CompoundButton.OnCheckedChangeListener,
        TextView.OnEditorActionListener {

    AIPLayout aipLayout;
    EditText downPaymentInput;
    EditText addressInput;
    EditText emailInput;
    EditText commentInput;
    MTELSpinner contactTimeSpinner;
    EditText nameEdit;

    AipFormController aipForm;

    int currentApplicant;
    boolean fromCalcPage = false;
    long dateMillis = -1L;
    int loanTerm = -1;

    double ltvRatio;
    boolean eAssessmentMode = false;

    List<ApplicantDebtGroup> applicantDebts;

    public class ApplicantDebtGroup {
        double ltv;
        List<RateTier> applicants;
    }

    public class RateTier {
        double rate;
        int tenor;
    }

    public boolean validateBasicInfo() {
        // 0 means no error, because resource ids are nonzero. Only the first empty or invalid
        // field is reported.
        int error = 0;
        if (this.nameEdit.getText().toString().isEmpty()) {
            error = R.string.apply_now_app_errormsg_1_1_empty;
        } else if (this.downPaymentInput.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_1_6_empty;
        } else if (this.addressInput.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_6_6_empty_1;
        } else if (this.emailInput.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_7_1_empty;
        } else if (parseAmount(emailInput) > 99999999999.0) {
            error = R.string.apply_now_aip_errormsg_7_1_max;
        } else if (this.commentInput.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_7_2_empty;
        } else if (this.contactTimeSpinner.getSelectedIndex() == -1) {
            error = R.string.apply_now_aip_errormsg_8_1_empty;
        }
        if (error == 0) {
            return true;
        } else {
            alert(getString(error));
            return false;
        }
    }

    public boolean validateCaptcha() {
        int error = 0;
        if (this.aipForm.captchaEdit.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_captcha;
        }

        if (error == 0) {
            return true;
        } else {
            alert(getString(error));
            return false;
        }
    }

    public boolean validateInsurancePlan() {
        int error = 0;

        double loanAmount = parseAmount(this.aipForm.mortgageAmountEdit);
        double propertyValuation = parseAmount(this.aipForm.propertyValuationEdit);
        // The ratio of loan to valuation, e.g. 4,800,000 / 6,000,000 = 0.8. A zero valuation gives
        // Infinity, which trips the 0.8 check below, or NaN (0/0), which fails every comparison
        // and falls through to the insurance checks.
        double percentage = parseAmount(this.aipForm.mortgageAmountEdit) / parseAmount(this.aipForm.propertyValuationEdit);

        // The order of these checks matters. The absolute 80% ceiling is tested before the
        // ltvRatio limit and the valuation bands, so it always wins. Only the first matching rule
        // reports, and its message is shown directly.
        if (percentage > 0.8) {
            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;
            alert(getString(error));
            this.aipLayout.sections.get(22).showError();
            return false;
        } else if (percentage > ltvRatio) {
            error = R.string.apply_now_aip_errormsg_ltv_toohigh;
            alert(getString(error));
            this.aipLayout.sections.get(22).showError();
            return false;
        } else if (propertyValuation <= 6000000.0 && percentage > 0.6 && !this.aipForm.isInsurance1.isChecked()) {
            error = R.string.apply_now_aip_errormsg_borrowlargerthan60;
            alert(getString(error));
            this.aipLayout.sections.get(22).showError();
            return false;
        } else if (propertyValuation > 6000000.0 && propertyValuation < 7000000 &&
                (percentage > 0.6 || loanAmount > 4200000.0)) {
            error = R.string.apply_now_aip_errormsg_borrowlargerthan_new70;
            alert(getString(error));
            this.aipLayout.sections.get(22).showError();
            return false;
        } else if (propertyValuation > 7000000.0 && propertyValuation <= 10000000.0 &&
                (percentage > 0.6 || loanAmount > 5000000.0)) {
            error = R.string.apply_now_aip_errormsg_borrowlargerthan_new60;
            alert(getString(error));
            this.aipLayout.sections.get(22).showError();
            return false;
        } else if (propertyValuation > 10000000.0 && percentage > 0.5) {
            error = R.string.apply_now_aip_errormsg_borrowlargerthan_new50;
            alert(getString(error));
            this.aipLayout.sections.get(22).showError();
            return false;

        } else {

            // Only reached when no band rule above rejected the input. The insurance limits below
            // may still set an error.
            Logger.logDebug("kelvin", "insurance1  --  propertyValuation: " + propertyValuation + " percentage: " + percentage + " loanAmount: " + loanAmount);

            // Insurance limits apply only while the insurance section is visible and the first
            // insurance option is checked. The loan cap depends on the valuation tier: up to
            // 4,000,000 it is 3,200,000; up to 4,500,000 it is 3,600,000; up to 6,000,000 it is
            // 4,800,000. Each cap is 80% of the tier's top valuation. Valuations above 6,000,000
            // get no further check here.
            if (this.aipForm.insuranceLayout.getVisibility() == View.VISIBLE && this.aipForm.isInsurance1.isChecked()) {
                if (propertyValuation <= 4000000.0) {
                    Logger.logDebug("kelvin", "insurance 1");
                    // Every spinner combination in this tier applies the same 80% and 3,200,000
                    // limits.
                    if ((this.aipForm.propertyTypeSpinner.getSelectedIndex() == 4) &&
                            (this.aipForm.insuranceTypeSpinner.getSelectedIndex() == 0)) {
                        if (percentage > 0.8) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;
                        } else if (loanAmount > 3200000.0) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;

                        }
                    } else if (this.aipForm.insuranceTypeSpinner.getSelectedIndex() == 0) {
                        if (percentage > 0.8) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;
                        } else if (loanAmount > 3200000.0) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;

                        }

                    } else {
                        if (percentage > 0.8) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;
                        } else if (loanAmount > 3200000.0) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;

                        }
                    }

                } else if (propertyValuation <= 4500000.0) {
                    // Same structure as the tier above, with a 3,600,000 loan cap.
                    if ((this.aipForm.propertyTypeSpinner.getSelectedIndex() == 4) &&
                            (this.aipForm.insuranceTypeSpinner.getSelectedIndex() == 0)) {
                        if (percentage > 0.8) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;
                        } else if (loanAmount > 3600000.0) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;

                        }
                    } else if (this.aipForm.insuranceTypeSpinner.getSelectedIndex() == 0) {
                        if (percentage > 0.8) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;
                        } else if (loanAmount > 3600000.0) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;

                        }

                    } else {
                        if (percentage > 0.8) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;
                        } else if (loanAmount > 3600000.0) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;

                        }
                    }

                } else if (propertyValuation <= 6000000.0) {

                    // Same structure again, with a 4,800,000 loan cap.
                    if ((this.aipForm.propertyTypeSpinner.getSelectedIndex() == 4) &&
                            (this.aipForm.insuranceTypeSpinner.getSelectedIndex() == 0)) {
                        if (percentage > 0.8) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;
                        } else if (loanAmount > 4800000.0) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;

                        }
                    } else if (this.aipForm.insuranceTypeSpinner.getSelectedIndex() == 0) {
                        if (percentage > 0.8) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;
                        } else if (loanAmount > 4800000.0) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;

                        }

                    } else {
                        if (percentage > 0.8) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;
                        } else if (loanAmount > 4800000.0) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;

                        }
                    }

                }
            }

        }

        // error stays 0 when no insurance limit was exceeded. Android resource ids are never 0, so
        // 0 safely means "no error".
        if (error == 0) {
            return true;
        } else {
            alert(getString(error));
            this.aipLayout.sections.get(22).showError();
            return false;
        }
    }

    public boolean validateApplicantDetails(int applicant) {
        int error = 0;
        // Each applicant owns four consecutive form sections
        int sectionIndex = applicant * 4;
        // applicant indexes aipForm.applicants and must be within that array.
        AipFormController.ApplicantViews a = this.aipForm.applicants[applicant];

        if (a.englishNameEdit.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_1_1_empty;
        } else if (!a.englishNameEdit.getText().toString().matches("[a-zA-Z\\s]+")) {
            error = R.string.apply_now_aip_errormsg_1_1_english;
        } else if (a.idTypeGroup.getCheckedRadioButtonId() == -1) {
            error = R.string.apply_now_aip_errormsg_1_3_empty;
        } else if (a.idNumEdit.getText().toString().isEmpty()) {
            // The message depends on whether the second ID-type radio button is checked.
            error = a.idType2.isChecked() ? R.string.apply_now_aip_errormsg_1_4_empty_passport : R.string.apply_now_aip_errormsg_1_4_empty_hkid;
        } else if (a.birthdayPicker.getDate() == null) {
            error = R.string.apply_now_aip_errormsg_1_5_empty;
        } else if (a.telEdit.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_1_6_empty;
        } else if (!a.emailEdit.getText().toString().isEmpty() &&
                !ViewUtils.isValidEmail(a.emailEdit.getText().toString())) {
            error = R.string.apply_now_aip_errormsg_1_7_emailformat;
        } else if (a.educationSpinner.getSelectedIndex() == -1) {
            error = R.string.apply_now_aip_errormsg_1_9_empty;
        }

        if (error == 0) {
            return true;
        } else {
            alert(getString(error));
            // Offset 0 of the applicant's four sections holds the personal details.
            this.aipLayout.sections.get(sectionIndex + 0).showError();
            return false;
        }
    }

    public boolean validateEmployment(int applicant) {
        int error = 0;
        int sectionIndex = applicant * 4;
        AipFormController.ApplicantViews a = this.aipForm.applicants[applicant];

        if (a.industrySpinner.getSelectedIndexLevel1() == -1) {
            error = R.string.apply_now_aip_errormsg_2_1_empty;
        } else if (a.professionSpinner.getSelectedIndexLevel1() == -1) {
            error = R.string.apply_now_aip_errormsg_2_2_empty;
        } else {
            Calendar start = a.workStartPicker.getDate();
            // The work start date is optional and is compared with the birthday only when set. The
            // birthday is not null here, provided validateApplicantDetails ran first.
            if (start != null && start.before(a.birthdayPicker.getDate())) {
                error = R.string.apply_now_aip_work_start_error;
            } else if (a.incomeEdit.getText().toString().isEmpty()) {
                error = R.string.apply_now_aip_errormsg_2_5_empty;
            } else if (parseAmount(a.incomeEdit) > 9999999.00) {
                error = R.string.apply_now_aip_errormsg_2_5_max;
            } else if (!a.overseaIncomeEdit.getText().toString().isEmpty() && parseAmount(a.overseaIncomeEdit) > 9999999.00) {
                error = R.string.apply_now_aip_errormsg_2_6_max;
            }
        }

        if (error == 0) {
            return true;
        } else {
            alert(getString(error));
            // Offset 1 of the applicant's block is employment.
            this.aipLayout.sections.get(sectionIndex + 1).showError();
            return false;
        }
    }

    public boolean validateResidence(int applicant) {
        int error = 0;
        int sectionIndex = applicant * 4;
        AipFormController.ApplicantViews a = this.aipForm.applicants[applicant];

        if (a.liveHomeSpinner.getSelectedIndex() == -1) {
            error = R.string.apply_now_aip_errormsg_3_1_empty;
        } else if (a.liveStartPicker.getDate() == null) {
            error = R.string.apply_now_aip_errormsg_3_2_empty;
        } else if (a.liveStartPicker.getDate().before(a.birthdayPicker.getDate())) {
            error = R.string.apply_now_aip_live_start_error;
        }

        if (error == 0) {
            return true;
        } else {
            alert(getString(error));
            // Offset 2 of the applicant's block is residence.
            this.aipLayout.sections.get(sectionIndex + 2).showError();
            return false;
        }
    }

    public boolean validateIncomeSources(int applicant) {
        int error = 0;
        int sectionIndex = applicant * 4;
        AipFormController.ApplicantViews a = this.aipForm.applicants[applicant];

        // The property value and its monthly figure must be filled in together or left empty
        // together. Each amount is capped at 9,999,999 only when present.
        if (!a.propertyEdit.getText().toString().isEmpty() &&
                a.propertyMonthlyEdit.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_4_2_empty;
        } else if (a.propertyEdit.getText().toString().isEmpty() &&
                !a.propertyMonthlyEdit.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_4_1_empty;
        } else if (!a.propertyEdit.getText().toString().isEmpty() &&
                parseAmount(a.propertyEdit) > 9999999.00) {
            error = R.string.apply_now_aip_errormsg_4_1_max;
        } else if (!a.propertyMonthlyEdit.getText().toString().isEmpty() &&
                parseAmount(a.propertyMonthlyEdit) > 9999999.00) {
            error = R.string.apply_now_aip_errormsg_4_2_max;
        } else if (!a.otherMonthlyEdit.getText().toString().isEmpty() &&
                parseAmount(a.otherMonthlyEdit) > 9999999.00) {
            error = R.string.apply_now_aip_errormsg_4_3_max;
        } else if (!a.mortgageEdit.getText().toString().isEmpty() &&
                parseAmount(a.mortgageEdit) > 9999999.00) {
            error = R.string.apply_now_aip_errormsg_4_4_max;
        } else if (!a.creditEdit.getText().toString().isEmpty() &&
                parseAmount(a.creditEdit) > 9999999.00) {
            error = R.string.apply_now_aip_errormsg_4_5_max;
        } else if (a.isMortgageGroup.getCheckedRadioButtonId() == -1) {
            error = R.string.apply_now_aip_errormsg_4_7_empty;
        }

        if (error == 0) {
            return true;
        } else {
            alert(getString(error));
            // Offset 3 of the applicant's block is income sources.
            this.aipLayout.sections.get(sectionIndex + 3).showError();
            return false;
        }
    }

    public boolean validateCoApplicants() {
        int error = 0;

        if (this.aipForm.loanAnyHave1.isChecked()) {
            // Only the first loanRowCount rows are checked, and only when the first loan option is
            // checked. The loop stops at the first incomplete row, so only one row's error is
            // shown.
            for (int i = 0; i < this.aipForm.loanRowCount; i++) {
                if (this.aipForm.loanRows[i].loanTypeSpinner.getSelectedIndex() == -1) {
                    error = R.string.apply_now_aip_errormsg_5_1_empty;
                    break;
                } else if (this.aipForm.loanRows[i].loanAmountEdit.getText().toString().isEmpty()) {
                    error = R.string.apply_now_aip_errormsg_5_2_empty;
                    break;
                } else if (this.aipForm.loanRows[i].loanPeriodSpinner.getSelectedIndex() == -1) {
                    error = R.string.apply_now_aip_errormsg_5_1_empty;
                    break;
                }
            }
        }

        if (error == 0) {
            return true;
        } else {
            alert(getString(error));
            this.aipLayout.sections.get(21).showError();
            return false;
        }
    }

    public boolean validateLoanAmount() {
        int error = 0;

        if (this.aipForm.propertyTypeSpinner.getSelectedIndex() == -1) {
            error = R.string.apply_now_aip_errormsg_6_1_empty;
        } else if (this.aipForm.propertyUseSpinner.getSelectedIndex() == -1) {
            error = R.string.apply_now_aip_errormsg_6_2_empty;
        } else if (this.aipForm.isAlreadyBuyGroup.getCheckedRadioButtonId() == -1) {
            error = R.string.apply_now_aip_errormsg_6_4_empty;
        } else if (this.aipForm.propertyValuationEdit.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_6_6_empty_1;
            // Off the calculator page, the message also depends on whether propertyToBuyEdit is
            // empty.
            if (!this.fromCalcPage) {
                error = this.aipForm.propertyToBuyEdit.getText().toString().isEmpty() ?
                        R.string.apply_now_aip_errormsg_6_6_empty_2 :
                        R.string.apply_now_aip_errormsg_6_6_empty_3;
            }
        } else if (parseAmount(this.aipForm.propertyValuationEdit) <= 0.0) {
            error = R.string.apply_now_aip_errormsg_6_6_min;
        } else if (parseAmount(this.aipForm.propertyValuationEdit) > 99999999999.0) {
            error = R.string.apply_now_aip_errormsg_6_6_max;
        }

        if (error == 0) {
            return true;
        } else {
            alert(getString(error));
            this.aipLayout.sections.get(21).showError();
            return false;
        }
    }

    public boolean validateMortgageTerm() {

        int error = 0;
        String msg = "";

        if (this.aipForm.mortgageAmountEdit.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_7_1_empty;
            msg = this.getString(error);
        } else if (parseAmount(this.aipForm.mortgageAmountEdit) > 99999999999.0) {
            error = R.string.apply_now_aip_errormsg_7_1_max;
            msg = this.getString(error);
        } else if (this.aipForm.mortgageYearSpinner.getSelectedIndex() == -1) {
            error = R.string.apply_now_aip_errormsg_7_2_empty;
            msg = this.getString(error);
        } else {
            // Age is in full years, from the current applicant's birthday to today.
            int age = ViewUtils.getFullYearsBetween(this.aipForm.applicants[this.currentApplicant].birthdayPicker.getDate(), Calendar.getInstance());
            // Applicants aged 69 or older are rejected before any tenor is checked.
            if (age >= 69) {
                error = R.string.apply_now_aip_errormsg_7_2_age70;
                msg = this.getString(error);
            } else {
                // Spinner index 0 means 1 year.
                int mortgageYear = this.aipForm.mortgageYearSpinner.getSelectedIndex() + 1;
                // The tenor must end by age 70. For example, at age 45 up to 25 years is allowed
                // and 26 fails. The limit is written into the message.
                if (mortgageYear > 70 - age) {
                    error = R.string.apply_now_aip_errormsg_7_2_age;
                    msg = String.format(getString(error), 70 - age);
                } else if (this.aipForm.mortgageTypeGroup.getCheckedRadioButtonId() == -1) {
                    error = R.string.apply_now_aip_errormsg_7_3_empty;
                    msg = this.getString(error);
                } else {
                    Logger.logDebug("kelvin", "here1");
                    // When the insurance section is hidden, no insurance question is required and
                    // the error stays 0.
                    if (this.aipForm.insuranceLayout.getVisibility() == View.VISIBLE) {
                        Logger.logDebug("kelvin", "here2");
                        if (this.aipForm.isInsuranceGroup.getCheckedRadioButtonId() == -1) {
                            error = R.string.apply_now_aip_errormsg_7_4_empty;
                            msg = this.getString(error);
                        } else {
                            Logger.logDebug("kelvin", "here3");
                            if (this.aipForm.isInsurance1.isChecked()) {
                                Logger.logDebug("kelvin", "here4");
                                if (this.aipForm.insuranceTypeSpinner.getSelectedIndex() == -1) {
                                    error = R.string.apply_now_aip_errormsg_7_5_empty;
                                    msg = this.getString(error);
                                } else if (this.aipForm.includeInsuranceGroup.getCheckedRadioButtonId() == -1) {
                                    error = R.string.apply_now_aip_errormsg_7_7_empty;
                                    msg = this.getString(error);
                                } else {
                                    // Returns early, because every required insurance answer is
                                    // present.
                                    return true;
                                }
                            } else
                                return true;
                        }
                    }
                }
            }
        }

        if (error == 0) {
            return true;
        } else {
            alert(msg);
            this.aipLayout.sections.get(22).showError();
            return false;
        }
    }

    // Looks up the premium rate for the current LTV band and mortgage tenor
    public void calculateInsurance() {
        // ltvRatio is refreshed first, so the band lookup uses current inputs.
        this.calculateLtv();
        // Without a tenor selection, no premium can be looked up, so the amount is cleared.
        if (this.aipForm.mortgageYearSpinner.getSelectedIndex() >= 0) {
            if (this.aipForm.isInsurance1.isChecked()) {

                Logger.logDebug("kelvin", "calculateInsurance ltvValue: " + this.ltvRatio);

                int mortgageYear = this.aipForm.mortgageYearSpinner.getSelectedIndex() + 1;
                Logger.logDebug("kelvin", "calculateInsurance mortgageYear: " + mortgageYear);

                double rate = 0.0;

                // Groups are scanned in list order. The first group whose ltv is at least ltvRatio
                // is searched, and the first tier whose tenor covers the selected years decides
                // the rate. The list order must therefore be ascending for the tightest match to
                // win.
                for (ApplicantDebtGroup i : this.applicantDebts) {
                    if (this.ltvRatio <= i.ltv) {

                        for (RateTier j : i.applicants) {

                            Logger.logDebug("kelvin", "calculate calculateinsurance rate: " + j.rate + " tenor: " + j.tenor);

                            if (mortgageYear <= j.tenor) {
                                Logger.logDebug("kelvin", "calculate calculateInsurance tenor: " + mortgageYear);
                                Logger.logDebug("kelvin", "calculate calculateInsurance rate: " + j.rate);

                                rate = j.rate;

                                // rate is a percentage. For example, 3,000,000 at rate 2.5 gives
                                // 75,000.
                                double insuranceAmount = parseAmount(this.aipForm.mortgageAmountEdit) * rate / 100;

                                Logger.logDebug("kelvin", "calculate calculateInsurance insuranceAmount: " + insuranceAmount);

                                // The amount is shown with grouping separators and two decimals,
                                // e.g. "75,000.00".
                                this.aipForm.insuranceAmountEdit.setText(String.format("%,.2f", insuranceAmount));
                                return;

                            }

                        }
                    }
                }
                // When no group and tenor match, the amount is cleared rather than left stale.
                this.aipForm.insuranceAmountEdit.setText("");

            } else {
                this.aipForm.insuranceAmountEdit.setText("");
            }
        } else {
            this.aipForm.insuranceAmountEdit.setText("");
        }
    }

    public boolean validateProductChoice() {
        int error = 0;

        if (this.aipForm.productChoiceSpinner.getSelectedIndex() == -1) {
            error = R.string.apply_now_aip_errormsg_8_1_empty;
        } else if (this.aipForm.othersFromSpinner.getSelectedIndex() == -1) {
            error = R.string.apply_now_aip_errormsg_8_2_empty;
        }

        if (error == 0) {
            return true;
        } else {
            alert(getString(error));
            // Section 23 is shared by the product-choice fields.
            this.aipLayout.sections.get(23).showError();
            return false;
        }
    }

    public void alert(String msg) {
        // The dialog cannot be dismissed by back or an outside tap, only with OK.
        new AlertDialog.Builder(ApplyNowActivity.this).setMessage(msg).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
