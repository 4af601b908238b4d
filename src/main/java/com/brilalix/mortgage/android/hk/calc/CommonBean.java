/*
 * Declares an empty interface with no members, usable only as a common type.
 */
package com.brilalix.mortgage.android.hk.calc;

public interface CommonBean {
}
