/*
 * Works out mortgage insurance premiums, the total amount borrowed, a two-phase repayment
 * instalment and the total interest paid, all from one MortgageInsuranceParamBean.
 * calculateMortInsurance is the entry point: it normalises the loan ratio, picks a premium rate
 * from tables keyed by loan-ratio band and total years, adds a financed premium to the loan, then
 * simulates the repayment schedule. The bean's loanAmount is shared, mutable state that gets
 * swapped between the original and the total loan amount while these steps run. The order of calls
 * matters because later steps read instalments that earlier steps stored in the result bean.
 */
package com.brilalix.mortgage.android.hk.calc;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Mortgage loan calculation with mortgage insurance premium
 */
public class MortLoanMortInsurance {

    // class field, private member fields
    private static final int yearBasis = 365;
    /**
     * Upper bounds, in years, for the columns of every rate table below. A lookup uses the first
     * index whose bound is at least the repayment period. A period of 22 years maps to index 3
     * (25). A period over 40 years matches no column, so the rate stays 0.
     */
    private final double[] mipYear = new double[] { 10, 15, 20, 25, 30, 35, 40 };
    /**
     * Single-premium rates, as percent of the loan, for ratios above 75% up to 80%. Each table has
     * seven entries that line up with mipYear.
     */
    private final double[] singleLowFlowRate = new double[] { 1.0, 1.15, 1.4,
            1.50, 1.65, 1.75, 1.85 };
    /**
     * Single-premium rates for ratios above 80% up to 85%.
     */
    private final double[] singleHighFlowRate = new double[] { 1.55, 1.8, 2.15,
            2.3, 2.4, 2.5, 2.6 };
    /**
     * Single-premium rates for ratios above 85% up to 90%.
     */
    private final double[] single90FlowRate = new double[] { 2.15, 2.5, 2.98,
            3.35, 3.55, 3.75, 3.95 };
    /**
     * Single-premium rates for ratios above 90% up to 95%.
     */
    private final double[] single95FlowRate = new double[] { 2.48, 2.88, 3.38,
            3.78, 3.98, 4.28, 4.58 };
    /**
     * Single-premium rates for ratios above 70% up to 75%.
     */
    private final double[] single70FlowRate = new double[] { 0.55, 0.60, 0.65,
            0.70, 0.75, 0.80, 0.85 };
    /**
     * Multi-premium first-year rates for ratios above 75% up to 80%.
     */
    private final double[] multiFirstLowFlowRate = new double[] { 0.50, 0.60,
            0.70, 0.75, 0.85, 0.95, 1.05 };
    /**
     * Multi-premium first-year rates for the 70–75% band. Every entry is zero, so that band yields
     * a zero first premium.
     */
    private final double[] multiFirst70FlowRate = new double[] { 0.00, 0.00,
            0.00, 0.00, 0.00, 0.00, 0.00 };
    /**
     * Multi-premium first-year rates for ratios above 80% up to 85%.
     */
    private final double[] multiFirstHighFlowRate = new double[] { 0.70, 0.80,
            0.90, 1.0, 1.10, 1.20, 1.30 };
    /**
     * Multi-premium first-year rates for ratios above 85% up to 90%.
     */
    private final double[] multiFirst90FlowRate = new double[] { 0.90, 1.09,
            1.28, 1.46, 1.65, 1.85, 2.05 };
    /**
     * Multi-premium first-year rates for ratios above 90% up to 95%.
     */
    private final double[] multiFirst95FlowRate = new double[] { 1.04, 1.26,
            1.48, 1.68, 1.9, 2.1, 2.3 };
    /**
     * Renewal rates for ratios above 75% up to 80%. The value is the same for every term length.
     */
    private final double[] multiSecondLowFlowRate = new double[] { 0.24, 0.24,
            0.24, 0.24, 0.24, 0.24, 0.24 };
    /**
     * Renewal rates for ratios above 85% up to 90%.
     */
    private final double[] multiSecond90FlowRrate = new double[] { 0.63, 0.63,
            0.63, 0.63, 0.63, 0.63, 0.63 };
    /**
     * Renewal rates for the 70–75% band. Every entry is zero.
     */
    private final double[] multiSecond70FlowRate = new double[] { 0.00, 0.00,
            0.00, 0.00, 0.00, 0.00, 0.00 };
    /**
     * Renewal rates for ratios above 90% up to 95%.
     */
    private final double[] multiSecond95FlowRate = new double[] { 0.73, 0.73,
            0.73, 0.73, 0.73, 0.73, 0.73 };
    /**
     * Renewal rates for ratios above 80% up to 85%.
     */
    private final double[] multiSecondHighFlowRate = new double[] { 0.45, 0.45,
            0.45, 0.45, 0.45, 0.45, 0.45 };

    /**
     * Procedure to compute installment
     * 
     * @param loanBean loan info bean
     * @param resultBean result loan info bean
     * @param isFirstPhase true for the first phase, false for the second phase
     * @throws Exception exception
     */
    public void calculateInstalment(MortgageInsuranceParamBean loanBean,
            MortgageInsuranceResultBean resultBean, boolean isFirstPhase)
            throws Exception {
        double ant = 0;
        int years = 0;
        double interest = 0.0;
        double loan = 0.0;
        try {
            // Phase one is amortised over both periods' years at the first rate on the whole loan.
            // Phase two is amortised only over the second period's years, on the balance left
            // after the phase-one payments are simulated. The phase-two branch therefore needs the
            // phase-one payment to be in resultBean already.
            if (isFirstPhase) {
                years = loanBean.getFirstRpyPeriod()
                        + loanBean.getSecondRpyPeriod();
                interest = loanBean.getFirstIntRate();
                loan = loanBean.getLoanAmount();
            } else {
                years = loanBean.getSecondRpyPeriod();
                interest = loanBean.getSecondIntRate();
                loan = calculateSecondPhaseLoan(loanBean, resultBean);
            }
            // Bi-weekly mode uses a per-payment rate of annual × 14/365 with 26 payments a year,
            // in the annuity formula r·P·(1+r)^n/((1+r)^n−1). At 3% on 1,000,000 over 30 years: r
            // ≈ 0.0011507, n = 780, (1+r)^n ≈ 2.452, giving about 1,943 per payment.
            if (interest != 0.0 && !loanBean.isRepaymentMethod()) {// Repay principal and interest
                double annualRate = interest / 100;
                double dayInterestRate = annualRate * 14.0 / yearBasis;
                double temp = Math.pow(1 + dayInterestRate, 26 * years);
                ant = (dayInterestRate * loan * temp) / (temp - 1);
            } else if (interest != 0.0 && loanBean.isRepaymentMethod()) {// Repay monthly principal
                System.out.println("algebra " + loan);
                double annualRate = interest / 100;
                double monthInterestRate = annualRate / 12;
                double monthantemp = loan * monthInterestRate;
                System.out.println("algebra " + monthantemp);
                double temp = Math.pow(1 + monthInterestRate, 12 * years);
                double tt = monthantemp * temp;
                System.out.println("algebra " + tt);
                ant = tt / (temp - 1);
                System.out.println("algebra " + ant);
            }
            // The instalment is stored rounded half up to 2 places, and the later schedule
            // simulations read it back from resultBean.
            if (isFirstPhase) {
                resultBean.setPhaseOnePayAmout(MathUtil.roundDown(ant, 2));
            } else {
                resultBean.setPhaseTwoPayAmount(MathUtil.roundDown(ant, 2));
            }
            System.out.println("algebra " + years + " " + interest + " "
                    + loan + " " + ant);
        } catch (Exception e) {
            // Any failure, including from the second-phase loan simulation, is rethrown under a
            // message key with the cause attached.
            throw new Exception(
                    "exp.bus.cal.mort.instal.fail", e);
        }
    }

    /**
     * Procedure to compute Interest
     * 
     * @param principle loan principal, interestRate interest rate
     * @param paymentPeriod payment period in years, used for daily interest
     * @param type interest type daily/monthly
     * @return double interest result
     */
    public double calculateInterest(double principle, double interestRate,
            double paymentPeriod, String type) {
        // In daily mode, paymentPeriod is a fraction of a year (days/365), so the result is simple
        // interest for that span. For example, 500,000 at 3% for 31 days gives 500,000 × 0.03 ×
        // 31/365 ≈ 1,273.97. Any other type returns one month's interest, annual/12.
        double interest = 0.0;
        interestRate = interestRate / 100.0;
        if (type.equals("daily")) {
            interest = principle * interestRate * paymentPeriod;
        } else {
            interest = principle * interestRate / 12.0;
        }
        return interest;
    }

    /**
     * Procedure to loanRatio
     * 
     * @param loanBean Loan DTO
     * @throws Exception exception
     */
    public void calculateLoanRatio(MortgageInsuranceParamBean loanBean)
            throws Exception {
        try {
            double result = 0;
            double loanRatio = 0;

            // A positive loanRatio is taken as a percentage, for example 85 becomes 0.85.
            // Otherwise the ratio is derived as loanAmount / pptyPrice, for example 4,500,000 /
            // 6,000,000 = 0.75. A zero price makes this double division yield Infinity or NaN
            // instead of throwing.
            if (loanBean.getLoanRatio() > 0.0) {
                result = loanBean.getLoanRatio() / 100.0;

                // The "amount" base keeps the unrounded fraction. Any other base rounds it half up
                // to 4 places, for example 0.756789 becomes 0.7568.
                if (loanBean.getLoanBase().trim().equals("amount")) {
                    // compute Fixed loan when select is amount
                    loanRatio = result;
                    loanBean.setLoanRatio(loanRatio);
                    return;
                } else {// compute Real loan loanRatio
                    loanRatio = MathUtil.roundDown(result, 4);
                }
            } else {
                result =  loanBean.getLoanAmount() / loanBean.getPptyPrice() ;

                if (loanBean.getLoanBase().trim().equals("amount")) {
                    // compute Loan amount ratio
                    loanRatio = result;
                    loanBean.setLoanRatio(loanRatio);
                    return;
                } else {// compute Maximum loan ratio
                    loanRatio = MathUtil.roundDown(result, 4);
                }
            }
            // The bean's loanRatio is overwritten with a fraction, so later rate lookups multiply
            // it by 100 to compare against the percentage bands.
            loanBean.setLoanRatio(loanRatio);
            return;
        } catch (Exception e) {
            throw new Exception("exp.bus.cal.loan.ratio.fail",
                    e);
        }
    }

    /**
     * Procedure to mortgage insurance
     * 
     * @param cbean Loan DTO
     * @throws Exception exception
     * @return CommonBean
     */
    public CommonBean calculateMortInsurance(CommonBean cbean)
            throws Exception {
        try {
            // Casting a bean of another type throws ClassCastException, which is wrapped below.
            // compute checks the type first.
            MortgageInsuranceParamBean loanBean = (MortgageInsuranceParamBean) cbean;
            MortgageInsuranceResultBean resultBean = new MortgageInsuranceResultBean();
            calculateLoanRatio(loanBean);

            // For the "amount" base, the ratio is reset to the exact loan / price, which replaces
            // any percentage the caller entered.
            if (loanBean.getLoanBase().trim().equals("amount")) {
                // select loanAmt
                loanBean.setLoanRatio(loanBean.getLoanAmount() / loanBean.getPptyPrice());
                System.out.println("algebra " + loanBean.getLoanRatio()
                        + " " + loanBean.getLoanAmount() + " "
                        + loanBean.getPptyPrice());
            }
            // Saves the rounded original loan so loanAmount can be restored after it is
            // temporarily replaced by the total loan amount.
            double realLoanAmount = MathUtil.roundDown2dp(loanBean.getLoanAmount());

            // The premium and total loan must be computed while loanAmount still holds the
            // original loan, because both multiply it by the premium rate.
            calculatePremAmount(loanBean, resultBean);
            calculateTolLoanAmt(loanBean, resultBean);

            // Both instalments are computed on the total loan, which includes any financed single
            // premium. Phase one must run before phase two, since phase two simulates the balance
            // using the stored phase-one payment.
            loanBean.setLoanAmount(resultBean.getTotalLoanAmount());
            calculateInstalment(loanBean, resultBean, true);
            calculateInstalment(loanBean, resultBean, false);
            loanBean.setLoanAmount(realLoanAmount);

            // Compute total interest
            loanBean.setLoanAmount(realLoanAmount);
            loanBean.setLoanAmount(resultBean.getTotalLoanAmount());
            // Total interest is simulated over the total loan with the two stored instalments.
            calculateTolIntExpense(loanBean, resultBean);
            loanBean.setLoanAmount(realLoanAmount);
            // The bean is left holding the total loan amount as its loanAmount when this method
            // returns.
            loanBean.setLoanAmount(resultBean.getTotalLoanAmount());
            return resultBean;
        } catch (Exception e) {
            throw new Exception("exp.bus.cal.mortage.insur.fail", e);
        }
    }

    /**
     * Procedure to mult first premium amount
     * 
     * @param loanBean loan info bean
     * @return double result
     * @throws Exception when the calculation fails
     */
    public double calculateMultiFirstPrem(MortgageInsuranceParamBean loanBean)
            throws Exception {
        // Premium = loan × rate / 100, rounded half up to 2 places. For example, loan 4,000,000 at
        // ratio 0.85 over 25 years falls in the 80–85% band at index 3 (rate 1.0), giving 40,000.
        // Both branches assign tempPrem, so a zero rate yields 0.
        double result = 0;
        double tempPrem = 0.0;
        try {
            double paymentPeriod = loanBean.getFirstRpyPeriod()
                    + loanBean.getSecondRpyPeriod();
            double premRate = getMultiPremRate(loanBean, loanBean.getLoanRatio(),
                    paymentPeriod);

            if (premRate != 0) {// loanRatio greater than 70%
                tempPrem = loanBean.getLoanAmount() * premRate / 100;
                result = tempPrem;
            } else {
                result = tempPrem;
            }
            result = MathUtil.roundDown2dp(result);

            return result;
        } catch (Exception e) {
            throw new Exception(
                    "exp.bus.cal.multi.first.prem.fail",
                    e);
        }
    }

    /**
     * Procedure to calculate multi renew premium amount
     * 
     * @param loanBean loan info bean
     * @return double result
     * @throws Exception when the calculation fails
     */
    public double calculateMultiRenewPrem(MortgageInsuranceParamBean loanBean)
            throws Exception {
        // Same calculation with the renewal table. The 4,000,000 example at 85% and 25 years gives
        // rate 0.45, so the renewal premium is 18,000.
        double result = 0;
        double tempPrem = 0.0;
        try {
            double paymentPeriod = loanBean.getFirstRpyPeriod()
                    + loanBean.getSecondRpyPeriod();
            double premRate = getMultiRenewPremRate(loanBean, loanBean.getLoanRatio(),
                    paymentPeriod);

            if (premRate != 0) {// loanRatio greater than 70%
                tempPrem = loanBean.getLoanAmount() * premRate / 100;
                result = tempPrem;
            } else {
                result = tempPrem;
            }
            result = MathUtil.roundDown2dp(result);

            return result;
        } catch (Exception e) {
            throw new Exception(
                    "exp.bus.cal.multi.renew.prem.fail",
                    e);
        }
    }

    /**
     * Procedure to compute premium amount
     * 
     * @param loanBean loan info bean
     * @param resultBean loan result info bean
     * @throws Exception when the calculation fails
     */
    public void calculatePremAmount(MortgageInsuranceParamBean loanBean,
            MortgageInsuranceResultBean resultBean) throws Exception {
        try {
            // Payment methods 1 and 2 both take a single premium. Method 3 sets a first-year
            // premium and a renewal premium. Any other method sets no premium at all.
            if (loanBean.getPremiumPaymentMethod() == 1
                    || loanBean.getPremiumPaymentMethod() == 2) {
                // Single premium and Single prepayment
                resultBean.setPremium(calculateSinglePrem(loanBean));
            }
            if (loanBean.getPremiumPaymentMethod() == 3) {
                // Within the first and second two premium
                resultBean.setPremium(calculateMultiFirstPrem(loanBean));
                resultBean.setRenewPremium(calculateMultiRenewPrem(loanBean));
            }
        } catch (Exception e) {
            throw new Exception(
                    "exp.bus.cal.prem.amount.fail", e);
        }

    }

    /**
     * Procedure to get 2nd loan when there are 2nd years
     * 
     * @param loanBean loan info bean
     * @return double result
     * @throws Exception exception
     */
    public double calculateSecondPhaseLoan(MortgageInsuranceParamBean loanBean,
            MortgageInsuranceResultBean resultBean) throws Exception {
        try {
            // Replays every phase-one payment to find the balance that starts phase two. It reads
            // the phase-one instalment from resultBean, so calculateInstalment for phase one must
            // already have run.
            int paymentCount = 0;
            double loanFirst = loanBean.getLoanAmount();

            // Bi-weekly repayment uses 26 payments per year and monthly uses 12. These counts size
            // both the loop and the day table.
            if (!loanBean.isRepaymentMethod()) {// bi-weekly daily interest
                paymentCount = 26;
            } else {// month
                paymentCount = 12;
            }

            // Day counts are only used in monthly mode, where each month's interest is charged for
            // its actual number of days.
            double[][] days = getNumberOfDaysInMonths(loanBean.getFirstRpyPeriod()
                    * paymentCount, loanBean.getSecondRpyPeriod()
                    * paymentCount);

            for (int i = 0; i < loanBean.getFirstRpyPeriod() * paymentCount; i++) {
                double interestFirst = 0;
                if (!loanBean.isRepaymentMethod()) {// bi-weekly daily interest
                    interestFirst = loanBean.getFirstIntRate() / 100.0
                            * loanFirst * 14.0 / yearBasis;
                } else {// month
                    interestFirst = calculateInterest(loanFirst,
                            loanBean.getFirstIntRate(), days[0][i] / yearBasis,
                            "daily");
                }

                // The balance moves only when the payment covers that period's interest. For
                // example, balance 1,000,000 with payment 5,000 and interest 2,500 becomes
                // 997,500. If the payment does not cover the interest, the balance is left as it
                // is and the unpaid interest is not added.
                if (MathUtil.roundDown(resultBean.getPhaseOnePayAmout(), 2) >= MathUtil.roundDown(interestFirst, 2)) {
                    loanFirst = MathUtil.roundDown(loanFirst, 2) - MathUtil.roundDown(resultBean.getPhaseOnePayAmout(), 2)
                            + MathUtil.roundDown(interestFirst, 2);
                }

                // Rounding after every step keeps the simulated balance in cents, which matches
                // calculateTolIntExpense's schedule.
                loanFirst = MathUtil.roundDown(loanFirst, 2);

            }
            return loanFirst;
        } catch (Exception e) {
            throw new Exception(
                    "exp.bus.cal.mort.2nd.loan.fail", e);
        }
    }

    /**
     * Procedure to get single premium amount
     * 
     * @param loanBean loan info bean
     * @return double result
     * @throws Exception when the calculation fails
     */
    public double calculateSinglePrem(MortgageInsuranceParamBean loanBean)
            throws Exception {
        double result = 0;
        try {
            // The period is the total term in years across both phases. For example, loan
            // 4,000,000 at ratio 0.85 over 25 years selects the 80–85% band at index 3 (rate 2.3),
            // giving a premium of 92,000.
            int paymentPeriod = loanBean.getFirstRpyPeriod()
                    + loanBean.getSecondRpyPeriod();
            double singlePremRate = getSinglePremRate(loanBean,
                    loanBean.getLoanRatio(), paymentPeriod);

            result = loanBean.getLoanAmount() * singlePremRate / 100;
            result = MathUtil.roundDown2dp(result);

            return result;
        } catch (Exception e) {
            throw new Exception("exp.bus.cal.single.prem.fail", e);
        }
    }

    /**
     * Procedure to costs total interest
     * 
     * @param loanBean loan info bean
     * @throws Exception when the calculation fails
     */
    public void calculateTolIntExpense(MortgageInsuranceParamBean loanBean,
            MortgageInsuranceResultBean resultBean) throws Exception {
        double TolIntExpense = 0.0, interest = 0.0;
        try {
            // Starts from the bean's current loanAmount, which calculateMortInsurance sets to the
            // total loan before calling this method.
            double amortizationOfLoanPrinciple = loanBean.getLoanAmount();
            int paymentCount = 0;

            if (!loanBean.isRepaymentMethod()) {
                // bi-weekly daily interest
                paymentCount = 26;
            } else {
                // month
                paymentCount = 12;
            }

            double[][] days = getNumberOfDaysInMonths(loanBean.getFirstRpyPeriod()
                    * paymentCount, loanBean.getSecondRpyPeriod()
                    * paymentCount);

            // Phase one runs for firstRpyPeriod × paymentCount payments at the first rate with the
            // phase-one instalment. Each period's interest is rounded to cents before it is added
            // to the total.
            for (int i = 0; i < loanBean.getFirstRpyPeriod() * paymentCount; i++) {
                double principleBalance = MathUtil.roundDown(amortizationOfLoanPrinciple, 2);
                if (!loanBean.isRepaymentMethod()) {// bi-weekly daily interest
                    interest = loanBean.getFirstIntRate() / 100
                            * principleBalance * 14.0 / yearBasis;

                } else {// month
                    interest = calculateInterest(principleBalance,
                            loanBean.getFirstIntRate(), days[0][i] / yearBasis,
                            "daily");
                }
                // Unlike calculateSecondPhaseLoan, this test compares the rounded payment with the
                // unrounded interest. When the payment falls short, the balance stays the same but
                // that period's interest is still counted.
                if (resultBean.getPhaseOnePayAmout() >= interest) {
                    amortizationOfLoanPrinciple = MathUtil.roundDown(principleBalance, 2) - MathUtil.roundDown(resultBean.getPhaseOnePayAmout(), 2)
                            + MathUtil.roundDown(interest, 2);

                } else {
                    amortizationOfLoanPrinciple = MathUtil.roundDown(principleBalance, 2);
                }

                TolIntExpense += MathUtil.roundDown(interest, 2);
                // The loop stops once the balance is at or below one cent, so a loan that is paid
                // early adds no further interest.
                if (amortizationOfLoanPrinciple <= 0.01) {
                    break;
                }
            }

            // Phase two carries on from the phase-one balance, using the second rate, the
            // phase-two instalment and the second row of day counts. It is skipped entirely if
            // phase one already cleared the loan.
            for (int i = 0; i < loanBean.getSecondRpyPeriod() * paymentCount; i++) {
                if (amortizationOfLoanPrinciple <= 0.01) {
                    break;
                }

                double principleBalance = MathUtil.roundDown(amortizationOfLoanPrinciple, 2);
                if (!loanBean.isRepaymentMethod()) {// bi-weekly daily interest
                    interest = loanBean.getSecondIntRate() / 100
                            * principleBalance * 14.0 / yearBasis;

                } else {// month
                    interest = calculateInterest(principleBalance,
                            loanBean.getSecondIntRate(), days[1][i]
                            / yearBasis, "daily");

                }
                if (resultBean.getPhaseTwoPayAmount() >= interest) {
                    amortizationOfLoanPrinciple = MathUtil.roundDown(principleBalance, 2) - MathUtil.roundDown(resultBean.getPhaseTwoPayAmount(), 2)
                            + MathUtil.roundDown(interest, 2);
                } else {
                    amortizationOfLoanPrinciple = MathUtil.roundDown(principleBalance, 2);
                }

                TolIntExpense += MathUtil.roundDown(interest, 2);
                if (amortizationOfLoanPrinciple <= 0.01) {
                    break;
                }
            }
            // The sum of the cent-rounded period interests is rounded once more and stored as the
            // total interest.
            TolIntExpense = MathUtil.roundDown(TolIntExpense, 2);

            resultBean.setTotalInterest(TolIntExpense);
        } catch (Exception e) {
            throw new Exception("exp.bus.cal.mort.total.int.fail", e);
        }
    }

    /**
     * Procedure to return total loan amount
     * 
     * @param loanBean loan info bean
     * @throws Exception when the calculation fails
     */
    public void calculateTolLoanAmt(MortgageInsuranceParamBean loanBean,
            MortgageInsuranceResultBean resultBean) throws Exception {
        double result = 0.0, premAmount = 0.0;
        try {
            // compute result
            if (loanBean.getPremiumPaymentMethod() == 2) {// single premium
                premAmount = calculateSinglePrem(loanBean);
            }
            result = MathUtil.roundDown2dp(loanBean.getLoanAmount()
                    + premAmount);

            resultBean.setTotalLoanAmount(result);
        } catch (Exception e) {
            throw new Exception(
                    "exp.bus.cal.total.loan.amount.fail", e);
        }

    }

    /**
     * Computes the mortgage insurance result for a mortgage insurance parameter bean
     * 
     * @param bean parameter bean
     * @return CommonBean result, or null for other bean types
     * @throws Exception when the calculation fails
     */
    public CommonBean compute(CommonBean bean) throws Exception {
        // Any bean that is not a MortgageInsuranceParamBean yields null rather than an exception.
        if (bean instanceof MortgageInsuranceParamBean) {
            return this.calculateMortInsurance(bean);
        } else {
            return null;
        }
    }

    /**
     * Procedure to get mort premium rate when it is multi premium and first
     * year
     * 
     * @param loanBean loan info bean
     * @param loanRatio ratio
     * @param paymentPeriod repayment year
     * @return double result
     * @throws Exception when the calculation fails
     */
    public double getMultiPremRate(MortgageInsuranceParamBean loanBean,
            double loanRatio, double paymentPeriod) throws Exception {
        double premRate = 0;
        try {
            // The ratio fraction is turned into a percentage. A property-value base rounds it to 2
            // places, so 0.80004 becomes 80.0. An "amount" base does not round, so 80.0001 falls
            // into the 80–85% band instead.
            double compareRatio = 0;
            // Modify according to the paymentMethod decide compare value
            if (loanBean.getLoanBase().trim().equals("amount")) {
                // calc amount ratio
                compareRatio = loanRatio * 100;
            } else {// calc property value ratio
                compareRatio = MathUtil.roundDown2dp(loanRatio * 100);
            }
            // Each band excludes its lower bound and includes its upper bound: 80.00 falls in
            // 75–80 and 80.01 in 80–85. Ratios at or below 70 or above 95, and terms over 40
            // years, leave the rate at 0.
            if (compareRatio > new BigDecimal(70).doubleValue()) {
                if (compareRatio <= new BigDecimal(75).doubleValue()) {// 70-75%
                    for (int i = 0; i < mipYear.length; i++) {
                        if (paymentPeriod <= mipYear[i]) {
                            premRate = multiFirst70FlowRate[i];
                            break;
                        }
                    }
                }
                if ((compareRatio > new BigDecimal(75).doubleValue()) && (compareRatio <= new BigDecimal(80).doubleValue())) {
                    // 75 to 80%
                    for (int i = 0; i < mipYear.length; i++) {
                        if (paymentPeriod <= mipYear[i]) {
                            premRate = multiFirstLowFlowRate[i];
                            break;
                        }
                    }
                }

                if ((compareRatio > new BigDecimal(80).doubleValue()) && (compareRatio <= new BigDecimal(85).doubleValue())) {
                    // 80 to 85%
                    for (int i = 0; i < mipYear.length; i++) {
                        if (paymentPeriod <= mipYear[i]) {
                            premRate = multiFirstHighFlowRate[i];
                            break;
                        }
                    }
                }

                if ((compareRatio > new BigDecimal(85).doubleValue()) && (compareRatio <= new BigDecimal(90).doubleValue())) {
                    // 85 to 90%
                    for (int i = 0; i < mipYear.length; i++) {
                        if (paymentPeriod <= mipYear[i]) {
                            premRate = multiFirst90FlowRate[i];
                            break;
                        }
                    }
                }

                if ((compareRatio > new BigDecimal(90).doubleValue()) && (compareRatio <= new BigDecimal(95).doubleValue())) {
                    // 90 to 95%
                    for (int i = 0; i < mipYear.length; i++) {
                        if (paymentPeriod <= mipYear[i]) {
                            premRate = multiFirst95FlowRate[i];
                            break;
                        }
                    }
                }
            }

            return premRate;
        } catch (Exception e) {
            throw new Exception("exp.bus.cal.multi.prem.rate.fail", e);
        }
    }

    /**
     * Procedure to get mort premium renew rate when it is multi premium after
     * first year
     * 
     * @param loanBean loan info bean
     * @param loanRatio loan ratio
     * @param paymentPeriod repayment year
     * @return double result
     * @throws Exception when the calculation fails
     */
    public double getMultiRenewPremRate(MortgageInsuranceParamBean loanBean,
            double loanRatio, double paymentPeriod) throws Exception {
        double rate = 0;
        try {
            // The ratio is converted to a percentage in the same way as in getMultiPremRate.
            double compareRatio = 0;
            // Modify according to the paymentMethod decide compare value
            // when paymentMethod = 1, compute amount loanRatio
            if (loanBean.getLoanBase().trim().equals("amount")) {
                // calc amount ratio
                compareRatio = loanRatio * 100;
            } else {// calc property value ratio
                // compute accurate data
                compareRatio = MathUtil.roundDown2dp(loanRatio * 100);
            }

            if (compareRatio > new BigDecimal(70).doubleValue()) {
                // This first band uses a strict < 75. A ratio of exactly 75.00 therefore matches
                // no band here and gets a renewal rate of 0, while getMultiPremRate puts it in its
                // 70–75 band.
                if (compareRatio < new BigDecimal(75).doubleValue()) {// 70-75%
                    for (int i = 0; i < mipYear.length; i++) {
                        if (paymentPeriod <= mipYear[i]) {
                            rate = multiSecond70FlowRate[i];
                            break;
                        }
                    }
                }
                if ((compareRatio > new BigDecimal(75).doubleValue()) && (compareRatio <= new BigDecimal(80).doubleValue())) {
                    // 75 to 80%
                    for (int i = 0; i < mipYear.length; i++) {
                        if (paymentPeriod <= mipYear[i]) {
                            rate = multiSecondLowFlowRate[i];
                            break;
                        }
                    }
                }

                if ((compareRatio > new BigDecimal(80).doubleValue()) && (compareRatio <= new BigDecimal(85).doubleValue())) {
                    // 80 to 85%
                    for (int i = 0; i < mipYear.length; i++) {
                        if (paymentPeriod <= mipYear[i]) {
                            rate = multiSecondHighFlowRate[i];
                            break;
                        }
                    }
                }

                if ((compareRatio > new BigDecimal(85).doubleValue()) && (compareRatio <= new BigDecimal(90).doubleValue())) {
                    // 85 to 90%
                    for (int i = 0; i < mipYear.length; i++) {
                        if (paymentPeriod <= mipYear[i]) {
                            rate = multiSecond90FlowRrate[i];
                            break;
                        }
                    }
                }

                if ((compareRatio > new BigDecimal(90).doubleValue()) && (compareRatio <= new BigDecimal(95).doubleValue())) {
                    // 90 to 95%
                    for (int i = 0; i < mipYear.length; i++) {
                        if (paymentPeriod <= mipYear[i]) {
                            rate = multiSecond95FlowRate[i];
                            break;
                        }
                    }
                }
            }

            return rate;
        } catch (Exception e) {
            throw new Exception("exp.bus.cal.multi.renew.prem.rate.fail", e);
        }
    }

    /**
     * Compute how long is it divided into two paragraphs
     * 
     * @param firstPeriod the period of first payment number
     * @param secondPeriod the period of second payment number
     * @return double[][] [[first days number,...],[secod days number,...]]
     */
    public double[][] getNumberOfDaysInMonths(int firstPeriod, int secondPeriod) {
        // One row holds the phase-one payment count and the other the phase-two count. Each slot
        // is filled with a month length in days.
        double[][] paymentDays = new double[][] { new double[firstPeriod],
                new double[secondPeriod] };

        Calendar cal = new GregorianCalendar();
        // Months are counted from January of the year 40 years before the current year. The
        // default lenient GregorianCalendar rolls month indexes above 11 into later years, so
        // index 13 is February of the following year. Which months are leap Februaries therefore
        // depends on the year the code runs.
        int startYear = cal.get(Calendar.YEAR) - 40;

        for (int i = 0; i < firstPeriod + secondPeriod; i++) {
            GregorianCalendar gc = new GregorianCalendar(startYear, i, 1);
            if (i < firstPeriod) {
                // getActualMaximum gives that month's real length, 28 to 31 days, which
                // calculateInterest then divides by 365.
                paymentDays[0][i] = gc.getActualMaximum(Calendar.DAY_OF_MONTH);
            } else {
                paymentDays[1][i - firstPeriod] = gc.getActualMaximum(
                        Calendar.DAY_OF_MONTH);
            }
        }
        return paymentDays;
    }

    /**
     * Procedure to get mort premium rate
     * 
     * @param loanBean loan info bean
     * @param loanRatio ratio
     * @param paymentPeriod repayment year
     * @return double result
     * @throws Exception when the calculation fails
     */
    public double getSinglePremRate(MortgageInsuranceParamBean loanBean,
            double loanRatio, double paymentPeriod) throws Exception {
        double premRate = 0;
        try {
            // The ratio is converted to a percentage in the same way as in getMultiPremRate, so
            // the same boundary and rounding rules apply.
            double compareRatio = 0;
            // Modify according to the paymentMethod decide compare value
            if (loanBean.getLoanBase().trim().equals("amount")) {
                // calc amount ratio
                compareRatio = loanRatio * 100;
            } else {// calc property value ratio
                compareRatio = MathUtil.roundDown2dp(loanRatio * 100);
            }
            // Ratios at or below 70% or above 95%, and terms longer than 40 years, return a rate
            // of 0, so the single premium comes out as 0.
            if (compareRatio > new BigDecimal(70).doubleValue()) {

                if (compareRatio <= new BigDecimal(75).doubleValue()) {// 70-75%
                    for (int i = 0; i < mipYear.length; i++) {
                        if (paymentPeriod <= mipYear[i]) {
                            premRate = single70FlowRate[i];
                            break;
                        }
                    }
                }

                if ((compareRatio > new BigDecimal(75).doubleValue()) && (compareRatio <= new BigDecimal(80).doubleValue())) {
                    // 75 to 80%
                    for (int i = 0; i < mipYear.length; i++) {
                        if (paymentPeriod <= mipYear[i]) {
                            premRate = singleLowFlowRate[i];
                            break;
                        }
                    }
                }

                if ((compareRatio > new BigDecimal(80).doubleValue()) && (compareRatio <= new BigDecimal(85).doubleValue())) {
                    // 80 to 85%
                    for (int i = 0; i < mipYear.length; i++) {
                        if (paymentPeriod <= mipYear[i]) {
                            premRate = singleHighFlowRate[i];
                            break;
                        }
                    }
                }

                if ((compareRatio > new BigDecimal(85).doubleValue()) && (compareRatio <= new BigDecimal(90).doubleValue())) {
                    // 85 to 90%
                    for (int i = 0; i < mipYear.length; i++) {
                        if (paymentPeriod <= mipYear[i]) {
                            premRate = single90FlowRate[i];
                            break;
                        }
                    }
                }

                if ((compareRatio > new BigDecimal(90).doubleValue()) && (compareRatio <= new BigDecimal(95).doubleValue())) {
                    // 90 to 95%
                    for (int i = 0; i < mipYear.length; i++) {
                        if (paymentPeriod <= mipYear[i]) {
                            premRate = single95FlowRate[i];
                            break;
                        }
                    }
                }
            }
            return premRate;
        } catch (Exception e) {
            throw new Exception(
                    "exp.bus.cal.single.prem.rate.fail", e);
        }
    }

}
