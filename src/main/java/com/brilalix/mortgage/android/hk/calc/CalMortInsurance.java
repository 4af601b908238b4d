/*
 * Command-line driver that validates a loan amount, a monthly or biweekly repayment method, and
 * one or two repayment phases. It then runs MortLoanMortInsurance.compute and prints the inputs
 * and the rounded results. Arguments are checked in order, and the first problem prints a message
 * and ends main; a wrong argument count prints usage only. All values flow into a
 * MortgageInsuranceParamBean, and the result is cast to MortgageInsuranceResultBean before
 * printing; any exception from the computation prints its message, a stack trace and ERROR.
 */
package com.brilalix.mortgage.android.hk.calc;

import java.math.BigDecimal;

public class CalMortInsurance {
	public static void main(String args[]) {
		// Largest accepted loan amount, 999,999,999,999, compared as a BigDecimal.
		BigDecimal upperBound = new BigDecimal("999999999999");
		double loanAmount;
		String repayMethod = "";
		double tmpIntRate;
		int tmpRepayPeriod;
		double firstIntRate;
		int firstRepayPeriod;
		double secondIntRate;
		int secondRepayPeriod;

		// Exactly four arguments give one phase and six give two; any other count, or none, prints
		// usage and does nothing else.
		if (args == null || args.length == 0 || (args.length != 4 && args.length != 6)) {
			System.out
					.println("Usage: calMortInsurance [Loan Amount] [Repayment Method(Monthly/Biweekly)] [First Repayment Period (Years)] [First Interest Rate (%)] [Second Repayment Period (Years) (Optional)] [Second Interest Rate (%) (Optional)]");
		} else {
			// Matching ignores case, so Monthly and BIWEEKLY both pass; the spelling as typed is
			// kept in repayMethod.
			if (!args[1].equalsIgnoreCase("monthly") && !args[1].equalsIgnoreCase("biweekly")) {
				System.out.println("Usage: calMortInsurance [Loan Amount] [Repayment Method(Monthly/Biweekly)] [First Repayment Period (Years)] [First Interest Rate (%)] [Second Repayment Period (Years) (Optional)] [Second Interest Rate (%) (Optional)]");
				System.out.println("Invalid Repayment Method:"+args[1]);
				return;
			}else {
				repayMethod = args[1];
			}
			
			try {
				loanAmount = Double.parseDouble(args[0]);
				// Passes only amounts that MathUtil.roundUp at 0 places leaves unchanged, that is
				// whole numbers: 1500000 passes, while 1500000.5 stops here.
				if(MathUtil.roundUp(loanAmount, 0)!=loanAmount) {
					System.out.println("Loan Amount must not be Integer:"+args[0]);
					return;
				}
				BigDecimal deci = new BigDecimal(loanAmount);
				// BigDecimal.max returns the upper bound unless the amount is larger, so equals
				// fails only above 999,999,999,999; an amount equal to the bound passes.
				if(!upperBound.max(deci).equals(upperBound)) {
					System.out.println("The maximum value of [Loan Amount] is "+upperBound);
					return;
				}
				// Zero and negative amounts pass the upper check, so they are rejected separately
				// here.
				if(loanAmount<=0) {
					System.out.println("[Loan Amount] should be an integer greater than zero");
					return;
				}
			} catch (Exception e) {
				// Any parse error, such as non-numeric text, ends up here.
				System.out.println("Invalid Loan Amount:"+args[0]);
				return;
			}
			
			try {				
				tmpRepayPeriod = Integer.parseInt(args[2]);
				if (tmpRepayPeriod > 40) {
					System.out.println("First Repayment Period cannot larger than "+40);
					return;
				}
				firstRepayPeriod = tmpRepayPeriod;				
			} catch (Exception e) {
				System.out.println("Invalid First Repayment Period:"+args[2]);
				return;
			}
			
			try {
				tmpIntRate = Double.parseDouble(args[3]);
				// Rates must lie within 0.00001 to 999.99999 percent and carry at most five
				// decimals, because MathUtil.roundDown at 5 places must leave the value unchanged;
				// 3.125 passes and 3.1234567 stops.
				if (tmpIntRate > 999.99999) {
					System.out.println("The Max Interest Rate is "+999.99999);
					return;
				}
				if (tmpIntRate < 0.00001) {
					System.out.println("The Min Interest Rate is "+0.00001);
					return;
				}				
				if (MathUtil.roundDown(tmpIntRate, 5) != tmpIntRate) {
					System.out.println("Interest Rate must not be longer than "+5+" Decimal Digits");
					return;
				}
				firstIntRate = tmpIntRate;				
			} catch (Exception e) {
				System.out.println("Invalid First Interest Rate:"+args[3]);
				return;
			}
			
			if (args.length == 6) {
				try {
					tmpRepayPeriod = Integer.parseInt(args[4]);
					// The limit applies to the sum of both phases: a first period of 25 and a
					// second of 20 give 45, which exceeds 40.
					if (tmpRepayPeriod + firstRepayPeriod > 40) {
						System.out.println("Total Repayment Period cannot larger than "+40);
						return;
					}
					secondRepayPeriod = tmpRepayPeriod;				
				} catch (Exception e) {
					System.out.println("Invalid Second Repayment Period:"+args[4]);
					return;
				}
				
				try {
					tmpIntRate = Double.parseDouble(args[5]);
					if (tmpIntRate > 999.99999) {
						System.out.println("The Max Interest Rate is "+999.99999);
						return;
					}
					if (tmpIntRate < 0.00001) {
						System.out.println("The Min Interest Rate is "+0.00001);
						return;
					}				
					if (MathUtil.roundDown(tmpIntRate, 5) != tmpIntRate) {
						System.out.println("Interest Rate must not be longer than "+5+" Decimal Digits");
						return;
					}
					secondIntRate = tmpIntRate;				
				} catch (Exception e) {
					System.out.println("Invalid Second Interest Rate:"+args[5]);
					return;
				}			
			}else {
				// With four arguments, the second phase is zero years at a zero rate.
				secondRepayPeriod = 0;
				secondIntRate = 0;				
			}			
			
			//Core Calculation
			MortLoanMortInsurance mortLoanMortInsurance = null;
			
			MortgageInsuranceParamBean paramBean = new MortgageInsuranceParamBean();
			paramBean.setLoanBase("amount");
			paramBean.setPremiumPaymentMethod(1);
			paramBean.setLoanAmount(loanAmount);
			paramBean.setFirstRpyPeriod(firstRepayPeriod);
			paramBean.setFirstIntRate(firstIntRate);
			paramBean.setSecondRpyPeriod(secondRepayPeriod);
			paramBean.setSecondIntRate(secondIntRate);
			// true selects monthly repayment, false biweekly.
			paramBean.setRepaymentMethod(repayMethod.equalsIgnoreCase("monthly"));
	
			mortLoanMortInsurance = new MortLoanMortInsurance();
			
			try {
				MortgageInsuranceResultBean mortgageInsuranceResultBean = (MortgageInsuranceResultBean)mortLoanMortInsurance.compute(paramBean);
				
				// new BigDecimal prints the double in plain digits, avoiding the exponent form
				// that Double.toString uses for values of 10,000,000 and above.
				System.out.println("Loan Amount (HKD)="+new BigDecimal(loanAmount));
				System.out.println("Repayment Method="+(repayMethod.equalsIgnoreCase("monthly") ? "Monthly" : "BiWeekly"));
				System.out.println("Repayment Period (Years)="+firstRepayPeriod);
				System.out.println("Interest Rate (%)="+firstIntRate);
				System.out.println("Repayment Period (Years) (Optional)="+secondRepayPeriod);
				System.out.println("Interest Rate (%) (Optional)="+secondIntRate);
				System.out.println("--------------------------------------");
				System.out.println("Total Loan Amount (HKD)="+new BigDecimal(MathUtil.roundUp(mortgageInsuranceResultBean.getTotalLoanAmount(), 0)));
				// The phase and interest amounts are shifted down by 0.5 before MathUtil.roundUp,
				// while the total loan amount is not. A zero phase-two amount stays 0 rather than
				// being shifted to -0.5.
				System.out.println("Phase One Repayment Amount (HKD)="+new BigDecimal(MathUtil.roundUp((mortgageInsuranceResultBean.getPhaseOnePayAmout()-0.5), 0)));
				System.out.println("Phase Two Repayment Amount (HKD)="+new BigDecimal(MathUtil.roundUp((mortgageInsuranceResultBean.getPhaseTwoPayAmount()==0?0:mortgageInsuranceResultBean.getPhaseTwoPayAmount()-0.5), 0)));
				System.out.println("Total Repayment Interest (HKD)="+new BigDecimal(MathUtil.roundUp((mortgageInsuranceResultBean.getTotalInterest()-0.5), 0)));
			} catch (Exception e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
				System.out.println("ERROR");
			}

		}
	}
}
