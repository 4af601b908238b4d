package com.brilalix.mortgage.android.hk.calc;

/**
 * Holds the results of a mortgage insurance calculation together with the other purchase and
 * refinance costs. All amounts are doubles that start at zero, so a field not filled in reads as a
 * zero cost.
 */
public class MortgageInsuranceResultBean implements CommonBean {

	/**
	 * The field and its accessors keep the spelling "Amout", so renaming it means renaming
	 * getPhaseOnePayAmout and setPhaseOnePayAmout as well.
	 */
	private double phaseOnePayAmout = 0d; // 首三年保費($)
	private double phaseTwoPayAmount = 0d; // 之後保費($)
	private double totalLoanAmount = 0d; // 總貸款額($)
	private double premium = 0d; // 保費
	private double renewPremium = 0d; // 續保保費($)

	// 其它費用
	private double agentCommission = 0d; // 付給代理佣金
	private double assignment = 0d; // 轉按不包括印花稅的律師費
	private double downPayment = 0d; // 購買訂金
	private double mortgageDeed = 0d; // 轉按的按揭文件印花稅(港元)
	private double salesPurchaseAgreement = 0d; // 正式買賣合約
	private double stampDuty = 0d; // 買賣印花稅

	private double totalInterest = 0d; // 總利息($)
	/**
	 * A separate stored value, not summed from the fee fields above. Whoever fills this bean must
	 * set it, or it stays zero.
	 */
	private double totalPayment = 0d; // 付給其它費用之總數

	/**
	 * @return the agentCommission
	 */
	public double getAgentCommission() {
		return agentCommission;
	}

	/**
	 * @return the assignment
	 */
	public double getAssignment() {
		return assignment;
	}

	/**
	 * @return the downPayment
	 */
	public double getDownPayment() {
		return downPayment;
	}

	/**
	 * @return the mortgageDeed
	 */
	public double getMortgageDeed() {
		return mortgageDeed;
	}

	/**
	 * @return the phaseOnePayAmout
	 */
	public double getPhaseOnePayAmout() {
		return phaseOnePayAmout;
	}

	/**
	 * @return the phaseTwoPayAmount
	 */
	public double getPhaseTwoPayAmount() {
		return phaseTwoPayAmount;
	}

	/**
	 * @return the premium
	 */
	public double getPremium() {
		return premium;
	}

	/**
	 * @return the renewPremium
	 */
	public double getRenewPremium() {
		return renewPremium;
	}

	/**
	 * @return the salesPurchaseAgreement
	 */
	public double getSalesPurchaseAgreement() {
		return salesPurchaseAgreement;
	}

	/**
	 * @return the stampDuty
	 */
	public double getStampDuty() {
		return stampDuty;
	}

	/**
	 * @return the totalInterest
	 */
	public double getTotalInterest() {
		return totalInterest;
	}

	/**
	 * @return the totalLoanAmount
	 */
	public double getTotalLoanAmount() {
		return totalLoanAmount;
	}

	/**
	 * @return the totalPayment
	 */
	public double getTotalPayment() {
		return totalPayment;
	}

	/**
	 * @param agentCommission
	 *            the agentCommission to set
	 */
	public void setAgentCommission(double agentCommission) {
		this.agentCommission = agentCommission;
	}

	/**
	 * @param assignment
	 *            the assignment to set
	 */
	public void setAssignment(double assignment) {
		this.assignment = assignment;
	}

	/**
	 * @param downPayment
	 *            the downPayment to set
	 */
	public void setDownPayment(double downPayment) {
		this.downPayment = downPayment;
	}

	/**
	 * @param mortgageDeed
	 *            the mortgageDeed to set
	 */
	public void setMortgageDeed(double mortgageDeed) {
		this.mortgageDeed = mortgageDeed;
	}

	/**
	 * @param phaseOnePayAmout
	 *            the phaseOnePayAmout to set
	 */
	public void setPhaseOnePayAmout(double phaseOnePayAmout) {
		this.phaseOnePayAmout = phaseOnePayAmout;
	}

	/**
	 * @param phaseTwoPayAmount
	 *            the phaseTwoPayAmount to set
	 */
	public void setPhaseTwoPayAmount(double phaseTwoPayAmount) {
		this.phaseTwoPayAmount = phaseTwoPayAmount;
	}

	/**
	 * @param premium
	 *            the premium to set
	 */
	public void setPremium(double premium) {
		this.premium = premium;
	}

	/**
	 * @param renewPremium
	 *            the renewPremium to set
	 */
	public void setRenewPremium(double renewPremium) {
		this.renewPremium = renewPremium;
	}

	/**
	 * @param salesPurchaseAgreement
	 *            the salesPurchaseAgreement to set
	 */
	public void setSalesPurchaseAgreement(double salesPurchaseAgreement) {
		this.salesPurchaseAgreement = salesPurchaseAgreement;
	}

	/**
	 * @param stampDuty
	 *            the stampDuty to set
	 */
	public void setStampDuty(double stampDuty) {
		this.stampDuty = stampDuty;
	}

	/**
	 * @param totalInterest
	 *            the totalInterest to set
	 */
	public void setTotalInterest(double totalInterest) {
		this.totalInterest = totalInterest;
	}

	/**
	 * @param totalLoanAmount
	 *            the totalLoanAmount to set
	 */
	public void setTotalLoanAmount(double totalLoanAmount) {
		this.totalLoanAmount = totalLoanAmount;
	}

	/**
	 * @param totalPayment
	 *            the totalPayment to set
	 */
	public void setTotalPayment(double totalPayment) {
		this.totalPayment = totalPayment;
	}

}
