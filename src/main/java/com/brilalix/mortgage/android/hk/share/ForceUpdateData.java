/*
 * Plain holder for update-check fields; it carries data and no behavior.
 */
package com.brilalix.mortgage.android.hk.share;

public class ForceUpdateData {
	public boolean isupdate;
	public String version;
	public String dtadd;
	public String id;
	public String vtype;
	public String url;
	public String name;
}
