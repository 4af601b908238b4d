/*
 * Estimates how much a group of applicants can borrow, their monthly repayment and the property
 * price that loan supports. calculateAffordableLoanAmountWithInputtedDataInterestRate totals every
 * applicant's income and debts into the instance fields through totalValue. It takes the repayment
 * term from the youngest of the highest earners and picks a ratio set from three yes-or-no
 * conditions: first property, HK income above non-HK income, and any existing mortgage. The loan
 * is the smaller of two annuity present values, one at the plain ratio and rate and one at a
 * stressed ratio and a rate three points higher. Results are left in public fields, and
 * affordablePropertyAmount is read back at the start of the next run.
 */
package com.brilalix.mortgage.android.hk.calc;

import android.content.Context;

import com.ncbhk.mortgage.android.hk.R;

public class Cal2AffordableLoanAmountOperator {

    /**
     * The loan term ends at this age and is capped at 30 years; for example, a 50-year-old gets
     * min(25, 30) × 12 = 300 months.
     */
    private final int MAX_AGE = 75;
    /**
     * Refreshed by totalValue on every calculation; the credit card and overdraft totals hold
     * monthly commitment equivalents, not balances.
     */
    double _total_income_HK = 0, _total_income_non_HK = 0,
            _total_mortgage = 0, _total_monthly_mortgage = 0,
            _total_personal_loan = 0, _total_credit_card = 0,
            _total_overdraft_loan = 0;
    public int _max_repayment_period = 0;
    public double _max_affordable_loan_amoumt = 0, _monthly_repayment_amount = 0, affordablePropertyAmount = 0;
    public String affordablePropertyTNC = "";

    public Cal2AffordableLoanAmountOperator() {
    }

    public void calculateAffordableLoanAmountWithInputtedDataInterestRate(Cal2InputObj[] inputObj, double interesteRate, boolean isFirstProperty, Context context) {
        // Takes the age from the highest earner, or the youngest among tied highest earners. With
        // an empty array the age stays 9999 and the term becomes negative.
        int max_income_min_age = maxIncomeMinAgeMaxIncome(inputObj, maxIncome(inputObj));
        totalValue(inputObj);
        boolean FlatAdjustRate;
        double DSR;// Debt servicing ratio
        double FSR;// Affordable Loan Ratio
        double reducedFSR = 0.5;// Lower ratio used above the loan cap
        double total_gross_income = 0;
        double total_existing_monthly_commitment = 0;
        double mortgagePaymentForMonthly = 0;
        double MAX_AFFORDABLE_LOAN = 0;

        // Non-HK income counts at three quarters only when it exceeds HK income. For example, HK
        // 20000 with non-HK 40000 gives 50000, while HK 40000 with non-HK 20000 gives 60000.
        double nonHkIncomeWeight = 3.0 / 4.0;
        if (_total_income_HK < _total_income_non_HK)
            total_gross_income = _total_income_HK + _total_income_non_HK * nonHkIncomeWeight;
        else
            total_gross_income = _total_income_HK + _total_income_non_HK;


        total_existing_monthly_commitment = _total_monthly_mortgage + _total_personal_loan + _total_credit_card + _total_overdraft_loan;

        // Stressed commitment used only by the stressed budget below.
        mortgagePaymentForMonthly = installmentPaymentStressedDSRAgeInterestRate(max_income_min_age, interesteRate);

        // An outstanding mortgage balance or a monthly mortgage payment counts as an existing
        // mortgage.
        boolean mortgageFlag = (_total_monthly_mortgage + _total_mortgage) > 0;

        //Logic condition
        if (isFirstProperty && _total_income_HK > _total_income_non_HK && !mortgageFlag) {
            MAX_AFFORDABLE_LOAN = 5000000;
            FlatAdjustRate = true;
            DSR = 0.5;
            FSR = 0.6;
            reducedFSR = 0.5;

            affordablePropertyTNC = context.getString(R.string.calculator2_tnc_bot3);
        } else if (isFirstProperty && _total_income_HK > _total_income_non_HK && mortgageFlag) {
            MAX_AFFORDABLE_LOAN = 4000000;
            FlatAdjustRate = true;
            DSR = 0.4;
            FSR = 0.5;
            reducedFSR = 0.4;
            affordablePropertyTNC = context.getString(R.string.calculator2_tnc_bot2);
        } else if (isFirstProperty && _total_income_HK <= _total_income_non_HK && mortgageFlag) {
            MAX_AFFORDABLE_LOAN = 3000000;
            FlatAdjustRate = true;
            DSR = 0.3;
            FSR = 0.4;
            reducedFSR = 0.3;
            affordablePropertyTNC = context.getString(R.string.calculator2_tnc_bot1);
        } else if (isFirstProperty && _total_income_HK <= _total_income_non_HK && !mortgageFlag) {
            MAX_AFFORDABLE_LOAN = 4000000;
            FlatAdjustRate = true;
            DSR = 0.4;
            FSR = 0.5;
            reducedFSR = 0.4;
            affordablePropertyTNC = context.getString(R.string.calculator2_tnc_bot2);
        } else if (!isFirstProperty && _total_income_HK > _total_income_non_HK && !mortgageFlag) {
            FlatAdjustRate = false;
            DSR = 0.4;
            FSR = 0.5;
            affordablePropertyTNC = "";
        } else if (!isFirstProperty && _total_income_HK > _total_income_non_HK && mortgageFlag) {
            FlatAdjustRate = false;
            DSR = 0.4;
            FSR = 0.4;
            affordablePropertyTNC = "";
        } else if (!isFirstProperty && _total_income_HK <= _total_income_non_HK && !mortgageFlag) {
            FlatAdjustRate = false;
            DSR = 0.3;
            FSR = 0.4;
            affordablePropertyTNC = "";
        } else if (!isFirstProperty && _total_income_HK <= _total_income_non_HK && mortgageFlag) {
            FlatAdjustRate = false;
            DSR = 0.3;
            FSR = 0.3;
            affordablePropertyTNC = "";
        } else {
            FlatAdjustRate = false;
            DSR = 0.5;
            FSR = 0.6;
        }

        double monthly_repayment_amount_by_DSR = 0, monthly_repayment_amount_by_Stressed_DSR = 0;
        // Plain budget: the ratio share of income minus current commitments. For example, DSR 0.5
        // on income 50000 with 5000 of commitments leaves 20000 a month.
        monthly_repayment_amount_by_DSR = DSR * total_gross_income - total_existing_monthly_commitment;
        // Stressed budget: the ratio plus 0.1, minus the stressed commitment; its present value
        // below uses the rate plus three points.
        monthly_repayment_amount_by_Stressed_DSR = (DSR + 0.1) * total_gross_income - mortgagePaymentForMonthly;
        _max_repayment_period = (int) Math.round(Math.min(MAX_AGE - max_income_min_age, 30) * 12.0);
        // The smaller of the two present values is the loan; a negative budget gives a negative
        // amount.
        _max_affordable_loan_amoumt = Math.min(presentValueWithMonthsInterestRateMaxMonthlyRepaymentAmountStressed(_max_repayment_period, interesteRate, monthly_repayment_amount_by_DSR, false)
                , presentValueWithMonthsInterestRateMaxMonthlyRepaymentAmountStressed(_max_repayment_period, interesteRate, monthly_repayment_amount_by_Stressed_DSR, true));

        // Repayment on that loan at the unstressed rate over the same term.
        _monthly_repayment_amount = paymentAmountForMonthlyRepaymentAgeInterestRateMaxAffordableLoanAmoumt(max_income_min_age, interesteRate, _max_affordable_loan_amoumt);

        // Starts from the previous run's result but is only read when FlatAdjustRate is set, and
        // in that case it is overwritten first.
        double mHighestLoanAmount = affordablePropertyAmount;
        double tenMillion = 10000000;
        double propertyAmountByFSR = _max_affordable_loan_amoumt / FSR;

        // Property value above which the lower ratio applies
        if (FlatAdjustRate) {
            // For example, with a 5,000,000 cap, FSR 0.6 and reduced 0.5: a loan of 5,400,000
            // gives 9,000,000, below ten million, so the threshold is 8,333,333. Since 9,000,000
            // exceeds it, the reduced ratio applies and the property amount is 10,800,000. A loan
            // of 6,000,000 gives exactly 10,000,000, which meets the 10,000,000 threshold without
            // exceeding it, so FSR 0.6 stays.
            if (propertyAmountByFSR >= tenMillion)
                mHighestLoanAmount = MAX_AFFORDABLE_LOAN / reducedFSR;
            else
                mHighestLoanAmount = MAX_AFFORDABLE_LOAN / FSR;
        }

        double FSR_SELECT = FSR;
        if (propertyAmountByFSR > mHighestLoanAmount && FlatAdjustRate)
            FSR_SELECT = reducedFSR;

        affordablePropertyAmount = _max_affordable_loan_amoumt / FSR_SELECT;

    }


    /**
     * Takes the larger of the existing monthly mortgage and a stressed payment on the outstanding
     * mortgage balance, then adds the other monthly commitments.
     */
    public double installmentPaymentStressedDSRAgeInterestRate(int age, double interest) {
        double paymentAmountStressed = paymentAmountAgeInterestRate(age, interest);
        double mortgage_payment_for_montly = Math.max(_total_monthly_mortgage, paymentAmountStressed) + (_total_personal_loan + _total_credit_card + _total_overdraft_loan);

        return mortgage_payment_for_montly;
    }

    /**
     * Highest combined HK and non-HK income of any single applicant; returns 0 for an empty array.
     */
    public double maxIncome(Cal2InputObj[] inputObj) {
        double max_income = 0;
        for (int i = 0; i < inputObj.length; i++) {
            Cal2InputObj item = inputObj[i];
            max_income = Math.max(max_income, item._income_HK + item._income_non_HK);
        }
        return max_income;
    }

    /**
     * Exact double equality works here because the value comes from maxIncome, which forms the
     * same sums in the same way.
     */
    public int maxIncomeMinAgeMaxIncome(Cal2InputObj[] inputObj, double max_income) {
        int max_income_min_age = 9999;
        for (int i = 0; i < inputObj.length; i++) {
            Cal2InputObj item = inputObj[i];
            if (max_income == item._income_HK + item._income_non_HK)
                max_income_min_age = Math.min(max_income_min_age, item._age);
        }
        return max_income_min_age;
    }

    /**
     * Returns 9999 when the array is empty.
     */
    public int minAge(Cal2InputObj[] inputObj) {
        int min_age = 9999;
        for (int i = 0; i < inputObj.length; i++) {
            Cal2InputObj item = inputObj[i];
            min_age = Math.min(min_age, item._age);
        }
        return min_age;
    }


    /**
     * Annuity payment r / (1 − (1 + r)^−n) on the total outstanding mortgage, with the annual rate
     * raised by three points. For example, an interest of 2 gives a monthly r of 0.05 / 12 ≈
     * 0.004167.
     */
    public double paymentAmountAgeInterestRate(int max_income_min_age, double interest) {
        double interestRate = (interest / 100 + 0.03) / 12; // Month interest rate
        double a = 1.0 + interestRate;
        int b = Math.min(MAX_AGE - max_income_min_age, 30) * 12;

        double paymentAmount = 0;

        paymentAmount = interestRate / (1 - Math.pow(a, -b)) * _total_mortgage;

        return paymentAmount;
    }

    /**
     * Same annuity formula at the unstressed rate; an interest of 0 makes it 0/0, which gives NaN.
     */
    public double paymentAmountForMonthlyRepaymentAgeInterestRateMaxAffordableLoanAmoumt(int max_income_min_age, double interest, double MAX_AFFORDABLE_LOAN) {
        double interestRate = interest / 100 / 12; // Month interest rate
        double a = 1 + interestRate;
        int b = Math.min(MAX_AGE - max_income_min_age, 30) * 12;

        double paymentAmount = 0;

        paymentAmount = interestRate / (1 - Math.pow(a, -b)) * MAX_AFFORDABLE_LOAN;

        return paymentAmount;
    }

    /**
     * Present value of n monthly payments, PV = payment × (1 − (1 + r)^−n) / r, with the interest
     * given as an annual percentage. isStressed adds three points before the rate is converted to
     * monthly.
     */
    public double presentValueWithMonthsInterestRateMaxMonthlyRepaymentAmountStressed(int _max_repayment_period, double interest, double monthly_repayment_amount, boolean isStressed) {
        double interestRate;
        if (isStressed)
            interestRate = (interest + 3) / 100 / 12; // Month interest rate
        else
            interestRate = interest / 100 / 12; // Month interest rate
        double a = (1 + interestRate);
        int b = 0 - _max_repayment_period;
        double PV = 0;
        PV = monthly_repayment_amount * (1 - Math.pow(a, b)) / interestRate;
        return PV;
    }

    //Total instance variable
    public void totalValue(Cal2InputObj[] inputObj) {
        // Reset first so repeated calculations on the same operator do not accumulate totals.
        _total_income_HK = 0;
        _total_income_non_HK = 0;
        _total_mortgage = 0;
        _total_monthly_mortgage = 0;
        _total_personal_loan = 0;
        _total_credit_card = 0;
        _total_overdraft_loan = 0;

        for (int i = 0; i < inputObj.length; i++) {
            Cal2InputObj item = inputObj[i];
            _total_income_HK += item._income_HK;
            _total_income_non_HK += item._income_non_HK;
            _total_mortgage += item._mortgage_total;
            _total_monthly_mortgage += item._mortgage_total_monthly;
            _total_personal_loan += item._personal_loan;
            // Counts 3.5% of a card balance as a monthly commitment, so 10000 becomes 350.
            _total_credit_card += item._credit_card * 0.035;
            // Spreads an overdraft over 60 months, so 60000 becomes 1000 a month.
            _total_overdraft_loan += item._overdraft_loan * (1 / 60.0);
        }
    }

}
