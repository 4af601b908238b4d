/*
 * Tests for the calculators' arithmetic and input checks. They compare MortLoanMortInsurance
 * instalments with the closed-form annuity in pmt, read the instalment screen's range messages,
 * check the version request on a 404, match Cal2AffordableLoanAmountOperator against hand-worked
 * figures, and check what CalMortInsurance.main prints. The screen tests start MainActivity and
 * tap icon 3 into CalculatorActivity, dismissing each checked dialog before the next input. cli()
 * swaps System.out to capture main's output.
 */
package com.brilalix.mortgage.android.hk.calc;

import static com.brilalix.mortgage.android.hk.CoreTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.brilalix.mortgage.android.hk.MainActivity;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.ncbhk.mortgage.android.hk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import bankstub.BankStubServer;

/** The rules the calculators' results rest on. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorRulesTest {

	@Before
	public void setUp() {
		fresh();
	}

	/**
	 * Rates are annual percentages and periods are years; monthly false gives the bi-weekly
	 * schedule, and years2 of 0 leaves phase two empty.
	 */
	static MortgageInsuranceResultBean instalment(double loan, boolean monthly, int years1, double rate1, int years2, double rate2) throws Exception {
		MortgageInsuranceParamBean p = new MortgageInsuranceParamBean();
		p.setLoanBase("amount");
		p.setPremiumPaymentMethod(1);
		p.setLoanAmount(loan);
		p.setFirstRpyPeriod(years1);
		p.setFirstIntRate(rate1);
		p.setSecondRpyPeriod(years2);
		p.setSecondIntRate(rate2);
		p.setRepaymentMethod(monthly);
		return (MortgageInsuranceResultBean) new MortLoanMortInsurance().compute(p);
	}

	/** The annuity payment: rate per period i, n periods. */
	static double pmt(double i, int n, double loan) {
		// For i = 2.5 / 1200 and n = 300 on 3,000,000 this is about 13,458, the figure the command
		// line prints; with i = 0 it divides zero by zero and gives NaN.
		return loan * i / (1 - Math.pow(1 + i, -n));
	}

	@Test
	public void instalmentMonthlyBiWeeklyAndSecondPhase() throws Exception {
		MortgageInsuranceResultBean monthly = instalment(3000000, true, 25, 2.5, 0, 0);
		// The app rounds the instalment to the cent, so the expected pmt is rounded the same way.
		assertEquals(Math.round(pmt(2.5 / 1200, 300, 3000000) * 100) / 100.0, monthly.getPhaseOnePayAmout(), 0.001);
		assertEquals(0, monthly.getPhaseTwoPayAmount(), 0);
		assertEquals(3000000, monthly.getTotalLoanAmount(), 0);
		// Interest accrues by the days in each month, so the total is within 0.1% of the plain annuity's.
		assertEquals(monthly.getPhaseOnePayAmout() * 300 - 3000000, monthly.getTotalInterest(), 0.001 * monthly.getTotalInterest());

		MortgageInsuranceResultBean biWeekly = instalment(3000000, false, 25, 2.5, 0, 0);
		// Bi-weekly takes the annual rate times 14/365 per period over 650 periods, 26 a year for
		// 25 years.
		assertEquals(Math.round(pmt(2.5 / 100 * 14 / 365, 650, 3000000) * 100) / 100.0, biWeekly.getPhaseOnePayAmout(), 0.001);

		// Phase 1 pays as if the first rate ran for both phases; phase 2 repays what is left at the second rate.
		MortgageInsuranceResultBean two = instalment(3000000, true, 20, 2.5, 10, 3.5);
		// 360 months is both phases, 20 + 10 years, at the first rate.
		double p1 = pmt(2.5 / 1200, 360, 3000000);
		assertEquals(Math.round(p1 * 100) / 100.0, two.getPhaseOnePayAmout(), 0.001);
		// Balance after 240 payments: the loan grown at 2.5% less the grown sum of the payments
		// made.
		double left = 3000000 * Math.pow(1 + 2.5 / 1200, 240) - p1 * (Math.pow(1 + 2.5 / 1200, 240) - 1) / (2.5 / 1200);
		// The app's phase two may differ from this closed form by up to 0.2%.
		assertEquals(pmt(3.5 / 1200, 120, left), two.getPhaseTwoPayAmount(), 0.002 * two.getPhaseTwoPayAmount());
		// Total interest is everything paid in both phases less the 3,000,000 borrowed.
		assertEquals(p1 * 240 + two.getPhaseTwoPayAmount() * 120 - 3000000, two.getTotalInterest(), 0.001 * two.getTotalInterest());
	}

	@Test
	public void instalmentCalculatorRangeChecks() {
		MainActivity main = startMain();
		main.findViewById(R.id.btnIcon3).performClick();
		CalculatorActivity c = follow(main, CalculatorActivity.class);
		// Lets the calculator finish starting before fields are set.
		idle(c);
		// Every row is expected to be refused; the passing values further down bound them: a loan
		// of 10,000 against 9,999, 30 years against 31, and a rate of 0.00001 against 0.000001.
		String[][] cases = {
				// loan, years 1, rate 1, years 2, rate 2, message
				{"", "20", "2.5", "", "", "mortgage_cal_warn1"},
				{"9999", "20", "2.5", "", "", "mortgage_cal_warn1"},
				{"100000000", "20", "2.5", "", "", "mortgage_cal_warn2"},
				{"1000000", "", "2.5", "", "", "mortgage_cal_warn9"},
				{"1000000", "31", "2.5", "", "", "mortgage_cal_warn11"},
				{"1000000", "0", "2.5", "", "", "mortgage_cal_warn9"},
				{"1000000", "20", "", "", "", "mortgage_cal_warn5"},
				{"1000000", "20", "1000", "", "", "mortgage_cal_warn4"},
				{"1000000", "20", "0.000001", "", "", "mortgage_cal_warn5"},
				{"1000000", "20", "2.123456", "", "", "mortgage_cal_warn8"},
				{"1000000", "20", "2.5", "5", "", "mortgage_cal_warn10"},
				{"1000000", "20", "2.5", "11", "3", "mortgage_cal_warn3"},
				{"1000000", "20", "2.5", "5", "1000", "mortgage_cal_warn6"},
				{"1000000", "20", "2.5", "5", "0.000001", "mortgage_cal_warn7"},
				{"1000000", "20", "2.5", "5", "3.123456", "mortgage_cal_warn10"},
				{"1000000", "20", "2.5", "0.5", "3", "mortgage_cal_warn12"},
		};
		// In the same order as the first five columns of each row.
		int[] fields = {R.id.edi_loanAmount, R.id.edi_TextPeriod, R.id.edi_phase1, R.id.edi_TextPeriodOp, R.id.edi_phase2};
		for (String[] k : cases) {
			for (int f = 0; f < fields.length; f++) {
				((EditText) c.findViewById(fields[f])).setText(k[f]);
			}
			c.findViewById(R.id.txt_cal).performClick();
			// Rows hold resource names, looked up in the app's package at run time.
			int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(k[5], "string", RuntimeEnvironment.getApplication().getPackageName());
			// The row is joined into the assertion message so a failure shows which row it was.
			assertEquals(String.join(" / ", k), str(id), latestMessage());
			// Dismissed before the next row so latestMessage reads that row's dialog.
			answer(DialogInterface.BUTTON_POSITIVE);
			// A refused input never shows the result block.
			assertEquals(View.GONE, c.findViewById(R.id.ll_result).getVisibility());
		}
		// Within range: the result opens.
		((EditText) c.findViewById(R.id.edi_loanAmount)).setText("10000");
		((EditText) c.findViewById(R.id.edi_TextPeriod)).setText("30");
		((EditText) c.findViewById(R.id.edi_phase1)).setText("0.00001");
		((EditText) c.findViewById(R.id.edi_TextPeriodOp)).setText("");
		((EditText) c.findViewById(R.id.edi_phase2)).setText("");
		c.findViewById(R.id.txt_cal).performClick();
		assertNull(latestMessage());
		assertEquals(View.VISIBLE, c.findViewById(R.id.ll_result).getVisibility());
	}

	@Test
	public void forceUpdateCheckSurvivesANotFoundReply() {
		MainActivity main = startMain();
		BankStubServer.fail("/version", 404, -1);
		CoreData.url_result = null;
		main.findViewById(R.id.btnIcon3).performClick();
		CalculatorActivity c = follow(main, CalculatorActivity.class);
		// Waits until the stub logs the version request, so the check has run before the screen is
		// inspected.
		waitFor("the version check", () -> !BankStubServer.received("/version").isEmpty());
		idle(c);
		// After the 404 the screen stays open and shows no dialog.
		assertFalse(c.isFinishing());
		assertNull(latestMessage());
	}

	/**
	 * Incomes are monthly and _mortgage_total is an outstanding balance; test b shows the personal
	 * loan counted as it is, 3.5% of the card balance and a sixtieth of the overdraft.
	 */
	static Cal2InputObj applicant(int age, double hk, double nonHk, double mortgage, double mortgageMonthly, double personal, double card, double overdraft) {
		Cal2InputObj o = new Cal2InputObj();
		o._age = age;
		o._income_HK = hk;
		o._income_non_HK = nonHk;
		o._mortgage_total = mortgage;
		o._mortgage_total_monthly = mortgageMonthly;
		o._personal_loan = personal;
		o._credit_card = card;
		o._overdraft_loan = overdraft;
		return o;
	}

	/** The app's affordable loan for these applicants at 3%. */
	static Cal2AffordableLoanAmountOperator afford(boolean firstProperty, Cal2InputObj... in) {
		Cal2AffordableLoanAmountOperator op = new Cal2AffordableLoanAmountOperator();
		// 3 is the rate in percent; the application context supplies the note strings.
		op.calculateAffordableLoanAmountWithInputtedDataInterestRate(in, 3, firstProperty, RuntimeEnvironment.getApplication());
		return op;
	}

	/**
	 * Figures worked out by hand: the loan is the lower of the present values of DSR x income less
	 * the commitments at 3%, and of (DSR + 10%) x income less the stressed commitments at 6%, over
	 * the term. Over 360 months, a payment of 1 is worth 237.1894 at 3% and 166.7916 at 6%.
	 */
	@Test
	public void affordableLoanDsrTableAndAgeLimitedTerm() {
		// First property, HK income above non-HK, no mortgage: DSR 50%. 30,000 at 3% is 7,115,681.45;
		// 36,000 at 6% is 6,004,498.12, the lower. The property, above the cap, is at 50% of value.
		Cal2AffordableLoanAmountOperator a = afford(true, applicant(40, 60000, 0, 0, 0, 0, 0, 0));
		// 360 months is the 30-year cap, reached here because 75 − 40 is 35.
		assertEquals(360, a._max_repayment_period);
		assertEquals(6004498.12, a._max_affordable_loan_amoumt, 0.01);
		// 6,004,498.12 divided by 237.1894 is 25,315.21, the monthly repayment on the chosen loan
		// at 3%.
		assertEquals(25315.21, a._monthly_repayment_amount, 0.01);
		assertEquals(str(R.string.calculator2_tnc_bot3), a.affordablePropertyTNC);
		// Twice the loan, since the loan is counted at 50% of the value.
		assertEquals(12008996.24, a.affordablePropertyAmount, 0.01);
		// First property, non-HK income above HK (counted at 75%: 42,500), an existing mortgage: DSR 30%.
		// Others 1,000 + 3.5% x 20,000 + 60,000 / 60 = 2,700; 12,750 - 6,000 - 2,700 = 4,050 at 3% is
		// 960,617.00. Stressed, the 6,000 paid beats 5,995.51 at 6%: 17,000 - 8,700 = 8,300 at 6%, 1,384,370.40.
		Cal2AffordableLoanAmountOperator b = afford(true, applicant(40, 20000, 30000, 1000000, 6000, 1000, 20000, 60000));
		assertEquals(960617.00, b._max_affordable_loan_amoumt, 0.01);
		assertEquals(4050.00, b._monthly_repayment_amount, 0.01);
		assertEquals(str(R.string.calculator2_tnc_bot1), b.affordablePropertyTNC);
		// First property, HK income, an existing mortgage: DSR 40%. 40,000 - 8,000 at 6%: 5,337,331.66.
		Cal2AffordableLoanAmountOperator c = afford(true, applicant(40, 80000, 0, 0, 8000, 0, 0, 0));
		assertEquals(5337331.66, c._max_affordable_loan_amoumt, 0.01);
		assertEquals(str(R.string.calculator2_tnc_bot2), c.affordablePropertyTNC);
		// Not a first property, HK income, an existing mortgage: DSR 40%, property at 40% of value, no
		// note. Stressed, the 2,000,000 mortgage pays 11,991.01 at 6%: 40,000 - 11,991.01 at 6%, 4,671,664.58.
		Cal2AffordableLoanAmountOperator d = afford(false, applicant(40, 80000, 0, 2000000, 0, 0, 0, 0));
		assertEquals(4671664.58, d._max_affordable_loan_amoumt, 0.01);
		assertEquals("", d.affordablePropertyTNC);
		// 4,671,664.58 divided by 0.4 is 11,679,161.44.
		assertEquals(11679161.44, d.affordablePropertyAmount, 0.01);
		// Not a first property, non-HK income, no mortgage: DSR 30% of 67,500; 27,000 at 6%, 4,503,373.59.
		Cal2AffordableLoanAmountOperator e = afford(false, applicant(40, 0, 90000, 0, 0, 0, 0, 0));
		assertEquals(4503373.59, e._max_affordable_loan_amoumt, 0.01);
		// 4,503,373.59 divided by 0.4 is 11,258,433.97.
		assertEquals(11258433.97, e.affordablePropertyAmount, 0.01);

		// The term runs to 75 of the youngest among the top earners (here 60: 15 years), at most 30
		// years; the incomes add up: 60% of 80,000 at 6% over 180 months is 5,688,168.70.
		Cal2AffordableLoanAmountOperator two = afford(true, applicant(30, 30000, 0, 0, 0, 0, 0, 0), applicant(60, 50000, 0, 0, 0, 0, 0, 0));
		assertEquals(180, two._max_repayment_period);
		assertEquals(5688168.70, two._max_affordable_loan_amoumt, 0.01);
		// With equal top incomes the youngest of those earners is 55, so 75 − 55 = 20 years, 240
		// months.
		assertEquals(240, afford(true, applicant(55, 50000, 0, 0, 0, 0, 0, 0), applicant(58, 50000, 0, 0, 0, 0, 0, 0))._max_repayment_period);
	}

	static String cli(String... args) {
		// System.out is restored in finally even when main throws, so later output is not
		// captured.
		PrintStream before = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			CalMortInsurance.main(args);
		} finally {
			System.setOut(before);
		}
		// Decoded with the platform's default charset.
		return out.toString();
	}

	@Test
	public void commandLineArgumentChecks() {
		// Three or five arguments print the usage text; the four- and six-argument calls below are
		// accepted.
		assertTrue(cli("3000000", "Monthly", "25").startsWith("Usage: calMortInsurance"));
		assertTrue(cli("3000000", "Monthly", "25", "2.5", "10").startsWith("Usage: calMortInsurance"));
		assertTrue(cli("3000000", "Weekly", "25", "2.5").contains("Invalid Repayment Method:Weekly"));
		// A decimal loan amount is refused on its own message, before the range checks.
		assertTrue(cli("100.5", "Monthly", "25", "2.5").contains("Loan Amount must not be Integer:100.5"));
		assertTrue(cli("abc", "Monthly", "25", "2.5").contains("Invalid Loan Amount:abc"));
		assertTrue(cli("0", "Monthly", "25", "2.5").contains("[Loan Amount] should be an integer greater than zero"));
		assertTrue(cli("1000000000000", "Monthly", "25", "2.5").contains("The maximum value of [Loan Amount] is 999999999999"));
		assertTrue(cli("3000000", "Monthly", "41", "2.5").contains("First Repayment Period cannot larger than 40"));
		assertTrue(cli("3000000", "Monthly", "x", "2.5").contains("Invalid First Repayment Period:x"));
		assertTrue(cli("3000000", "Monthly", "25", "1000").contains("The Max Interest Rate is 999.99999"));
		assertTrue(cli("3000000", "Monthly", "25", "0.000001").contains("The Min Interest Rate is 1.0E-5"));
		assertTrue(cli("3000000", "Monthly", "25", "2.123456").contains("Interest Rate must not be longer than 5 Decimal Digits"));
		// 25 + 16 is 41 years in total, over 40, while 20 + 10 passes below.
		assertTrue(cli("3000000", "Monthly", "25", "2.5", "16", "3").contains("Total Repayment Period cannot larger than 40"));
		assertTrue(cli("3000000", "Monthly", "25", "2.5", "10", "y").contains("Invalid Second Interest Rate:y"));

		String single = cli("3000000", "Monthly", "25", "2.5");
		assertTrue(single.contains("Total Loan Amount (HKD)=3000000"));
		// 13458 is pmt(2.5 / 1200, 300, 3,000,000) rounded to whole dollars.
		assertTrue(single.contains("Phase One Repayment Amount (HKD)=13458"));
		assertTrue(single.contains("Phase Two Repayment Amount (HKD)=0"));
		String two = cli("3000000", "Biweekly", "20", "2.5", "10", "3.5");
		// The input Biweekly is echoed as BiWeekly.
		assertTrue(two.contains("Repayment Method=BiWeekly"));
		// Phase one pays at the first rate over both phases, 780 bi-weekly periods for 30 years;
		// ceil(x − 0.5) rounds to the nearest dollar with halves going down.
		assertTrue(two.contains("Phase One Repayment Amount (HKD)=" + (long) Math.ceil(pmt(2.5 / 100 * 14 / 365, 780, 3000000) - 0.5)));
	}
}
