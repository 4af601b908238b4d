/*
 * datas is null, not empty, when the reply has no such key.
 */
package com.mtel.jsonbean;

import java.util.ArrayList;

/** Reply of the estate-phase list: one entry per estate phase of a district. */
public class addPropertyNoteBean {
    public ArrayList<_estatphasedatas> datas;
}
