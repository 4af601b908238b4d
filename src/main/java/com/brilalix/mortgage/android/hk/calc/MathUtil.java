package com.brilalix.mortgage.android.hk.calc;

import java.math.BigDecimal;
import java.util.Random;

/**
 * Math function implement
 * 
 */
public class MathUtil {

    /**
     * Ratio computation Ratio = loanAmt / evalValue
     * 
     * @param loanAmt loan amount
     * @param evalValue evaluation value
     * @param result value used when the loan amount or evaluation value is zero
     * @return double result
     */
    public static double calculateRatio(double loanAmt, double evalValue,
            double result) {
        // The evalValue division only happens when the loan amount and evalValue are both non-zero;
        // otherwise the caller's fallback is returned instead.
        if (loanAmt != 0 && evalValue != 0) {
            result = loanAmt / evalValue;
        }
        // The result is always rounded half up to 2 places, so 0.755 becomes 0.76, even when the
        // fallback is returned.
        result = roundDown(result, 2);
        return result;
    }

    /**
     * Generate random number
     * 
     * @return String random number
     */
    public static String genRandomNum() {
        String randomnum = null;

        try {
            Random random = new Random();
            int randomInt = random.nextInt(100000);
            // The result always has five digits: values below 10000 are scaled by powers of ten,
            // so 42 becomes 42000 and 0 becomes "0".
            if (randomInt > 9999) {
                randomnum = String.valueOf(randomInt);
            } else if (randomInt > 999 && randomInt < 10000) {
                randomnum = String.valueOf(randomInt * 10);
            } else if (randomInt > 99 && randomInt < 1000) {
                randomnum = String.valueOf(randomInt * 100);
            } else if (randomInt > 9 && randomInt < 100) {
                randomnum = String.valueOf(randomInt * 1000);
            } else if (randomInt >= 0 && randomInt < 10) {
                randomnum = String.valueOf(randomInt * 10000);
            } else {
                randomnum = String.valueOf(10000);
            }
        } catch (Exception e) {
            throw e;
        }
        return randomnum;
    }

    /**
     * Rounds the value half up to the given number of decimal places
     * 
     * @param data set data
     * @param pos round position
     * @return double result
     */
    public static double roundDown(double data, int pos) {
        // Going through Double.toString keeps the shortest decimal form, so 2.675 rounds to 2.68
        // rather than following the binary value below it.
        BigDecimal bigData = new BigDecimal(Double.toString(data));
        bigData = bigData.setScale(pos, BigDecimal.ROUND_HALF_UP);
        return bigData.doubleValue();
    }

    /**
     * 
     * @param value round value
     * @return value rounded half up to 2 decimal places
     */
    public static double roundDown2dp(double value) {
        return roundDown(value, 2);
    }

    /**
     * Implement of Numeric traveling up
     * 
     * @param data set data
     * @param pos round position
     * @return double result
     */
    public static double roundUp(double data, int pos) {
        // ROUND_UP moves away from zero, so 1.231 becomes 1.24 and -1.231 becomes -1.24.
        BigDecimal bigData = new BigDecimal(Double.toString(data));
        bigData = bigData.setScale(pos, BigDecimal.ROUND_UP);
        return bigData.doubleValue();
    }
}
