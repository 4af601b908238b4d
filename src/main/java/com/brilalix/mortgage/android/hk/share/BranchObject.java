/*
 * Plain data holder of twelve public string fields; it has no methods, so callers read and write
 * the fields directly.
 */
package com.brilalix.mortgage.android.hk.share;

public class BranchObject {

	public String straddress;
	public String strbocbranchid;
	public String strfax;
	public String strgpslat;
	public String strgpslng;
	public String strname;
	public String strofficehour;
	public String strsalesperson;
	public String strsalespersontel;
	public String strtel;
	public String isbranch;
	public String strid;

}
