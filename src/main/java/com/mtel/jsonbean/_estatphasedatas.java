/*
 * Public fields mapped from JSON by name; isStreet is false and streets is null when the reply
 * leaves them out.
 */
package com.mtel.jsonbean;

import java.util.ArrayList;

/** One estate phase, with its streets when isStreet is set. */
public class _estatphasedatas {
    public String strestatecode;
    public String strphasecode;
    public String strestatephaseE;
    public String strestatephaseC;
    public String strestatephaseS;
    public boolean isStreet;
    public ArrayList<_estatephasestreets> streets;
}
