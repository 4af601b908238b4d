package com.brilalix.mortgage.android.hk.calc;

/**
 * Holds the inputs for a mortgage insurance calculation. Every numeric field starts at zero, so a
 * value never set reads as zero, not as missing.
 */
public class MortgageInsuranceParamBean implements CommonBean {
	
	// 101.按揭成數
	private double loanRatio = 0d;
	
	// 102.樓價基數(只輯為備註)
	private String loanBase = ""; // 備註
	
	// 103.樓價（港元）
	private double pptyPrice = 0d;
	
	// 104.貸款額（港元）
	private double loanAmount = 0d;
	
	// 105.供款期（第一分期）
	private int firstRpyPeriod = 0;
	
	// 106.供款期（第二分期）
	private int secondRpyPeriod = 0;
	
	// 107.利率（第一分期）
	private double firstIntRate = 0d;
	
	// 108.利率（第二分期）
	private double secondIntRate = 0d;
	
	/**
	 * Defaults to 1, unlike the other fields, so an unset bean already carries a premium payment
	 * method.
	 */
	private int premiumPaymentMethod = 1;
	
	//還款方式
	private boolean repaymentMethod = false;
	
	// CalculatorType
	private String calculatorType = null;

	/**
	 * @return the calculatorType
	 */
	public String getCalculatorType() {
		return calculatorType;
	}

	/**
	 * @return the firstIntRate
	 */
	public double getFirstIntRate() {
		return firstIntRate;
	}

	/**
	 * @return the firstRpyPeriod
	 */
	public int getFirstRpyPeriod() {
		return firstRpyPeriod;
	}

	/**
	 * @return the loanAmount
	 */
	public double getLoanAmount() {
		return loanAmount;
	}

	/**
	 * @return the loanBase
	 */
	public String getLoanBase() {
		return loanBase;
	}

	/**
	 * @return the loanRatio
	 */
	public double getLoanRatio() {
		return loanRatio;
	}

	/**
	 * @return the pptyPrice
	 */
	public double getPptyPrice() {
		return pptyPrice;
	}

	public int getPremiumPaymentMethod() {
		return premiumPaymentMethod;
	}

	/**
	 * @return the secondIntRate
	 */
	public double getSecondIntRate() {
		return secondIntRate;
	}

	/**
	 * @return the secondRpyPeriod
	 */
	public int getSecondRpyPeriod() {
		return secondRpyPeriod;
	}
	
	public boolean isRepaymentMethod() {
		return repaymentMethod;
	}

	/**
	 * @param calculatorType the calculatorType to set
	 */
	public void setCalculatorType(String calculatorType) {
		this.calculatorType = calculatorType;
	}

	/**
	 * @param firstIntRate the firstIntRate to set
	 */
	public void setFirstIntRate(double firstIntRate) {
		this.firstIntRate = firstIntRate;
	}

	/**
	 * @param firstRpyPeriod the firstRpyPeriod to set
	 */
	public void setFirstRpyPeriod(int firstRpyPeriod) {
		this.firstRpyPeriod = firstRpyPeriod;
	}

	/**
	 * @param loanAmount the loanAmount to set
	 */
	public void setLoanAmount(double loanAmount) {
		this.loanAmount = loanAmount;
	}

	/**
	 * @param loanBase the loanBase to set
	 */
	public void setLoanBase(String loanBase) {
		this.loanBase = loanBase;
	}

	/**
	 * @param loanRatio the loanRatio to set
	 */
	public void setLoanRatio(double loanRatio) {
		this.loanRatio = loanRatio;
	}

	/**
	 * @param pptyPrice the pptyPrice to set
	 */
	public void setPptyPrice(double pptyPrice) {
		this.pptyPrice = pptyPrice;
	}

	/**
	 * @param premiumPaymentMethod the premiumPaymentMethod to set
	 */
	public void setPremiumPaymentMethod(int premiumPaymentMethod) {
		this.premiumPaymentMethod = premiumPaymentMethod;
	}

	public void setRepaymentMethod(boolean repaymentMethod) {
		this.repaymentMethod = repaymentMethod;
	}

	/**
	 * @param secondIntRate the secondIntRate to set
	 */
	public void setSecondIntRate(double secondIntRate) {
		this.secondIntRate = secondIntRate;
	}

	/**
	 * @param secondRpyPeriod the secondRpyPeriod to set
	 */
	public void setSecondRpyPeriod(int secondRpyPeriod) {
		this.secondRpyPeriod = secondRpyPeriod;
	}
}
