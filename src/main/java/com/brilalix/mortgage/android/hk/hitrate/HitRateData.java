/*
 * One hit-count record: tag, sub_tag, plan_id, count and last-hit time.
 */
package com.brilalix.mortgage.android.hk.hitrate;

public class HitRateData {
    public String tag;
    public String sub_tag;
    public String plan_id = "";
    public int hitNum;
    public String summaryDate;
}
