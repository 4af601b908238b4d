/*
 * Plain holder for one applicant's age, HK and non-HK income, and debts, which the affordability
 * calculator reads field by field.
 */
package com.brilalix.mortgage.android.hk.calc;

public class Cal2InputObj {
    public int _age = 0;
    public String _dob = "";
    public double _income_HK = 0;
    public double _income_non_HK = 0;
    public double _mortgage_total = 0;
    public double _mortgage_total_monthly = 0;
    public double _personal_loan = 0;
    public double _credit_card = 0;
    public double _overdraft_loan = 0;
}
