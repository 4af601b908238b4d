/*
 * Data holder for price trend records; datas is a list of entries, and every field of an entry is
 * a String.
 */
package com.brilalix.mortgage.android.hk.properynews;

import java.util.List;

public class ProperyPriceTrendObject {
	public List<datas> datas;

	public static class datas {

		public String avgTranPriceP;
		public String regTranNum;
		public String streetNo;
		public String totalTranPrice;
		public String dtadd;
		public String avgTranPriceC;
}
}
