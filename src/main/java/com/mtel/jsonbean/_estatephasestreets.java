/*
 * Holder mapped from JSON by field name; every field, flags and timestamps included, is a String
 * and starts null.
 */
package com.mtel.jsonbean;

/** One street of an estate phase. */
public class _estatephasestreets {
    public String strareacode;
    public String strdistrictcode;
    public String strstreetcode;
    public String strstreetE;
    public String strstreetC;
    public String strstreetS;
    public String intshow;
    public String intdeleted;
    public String dtadd;
    public String dtupdate;
}
