package com.brilalix.mortgage.android.hk.applynow;

/**
 * Periodic payment using the standard annuity formula; by its sign convention a positive present
 * value gives a negative payment.
 */
public class LoanCalculator {
    /**
     * Calculates the periodic instalment of a loan.
     *
     * @param interestRate
     *            The interest rate per period.
     * @param interestPeriod
     *            The number of periods.
     * @param presentValue
     *            The present value of the principal.
     * @return The periodic instalment.
     */
    public static double calculatePayment(double interestRate, int interestPeriod, double presentValue) {
        return calculatePaymentWithFuture(interestRate, interestPeriod, presentValue, 0);
    }

    /**
     * End-of-period payments.
     */
    public static double calculatePaymentWithFuture(double interestRate, int interestPeriod, double presentValue, double futureValue) {
        return calculatePaymentWithType(interestRate, interestPeriod, presentValue, futureValue, 0);
    }

    /**
     * @param type
     *            1 for start-of-period payments; 0 for end-of-period payments
     */
    public static double calculatePaymentWithType(double interestRate, int interestPeriod, double presentValue, double futureValue, int type) {

        // Needs interestRate != 0, since a zero rate makes the denominator zero. With rate 0.01,
        // 12 periods and present value 1000, the result is about -88.85.
        double monthlyPayment = -(futureValue + Math.pow((1 + interestRate), interestPeriod)
                * presentValue)
                * interestRate
                / ((Math.pow((1 + interestRate), interestPeriod) - 1) * (1 + interestRate * type));

        return monthlyPayment;
    }

}
