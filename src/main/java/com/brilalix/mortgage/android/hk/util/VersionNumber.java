/*
 * Holds a dotted numeric version string, with null or badly formed input replaced by "0".
 * compareNumeric compares the versions part by part as integers, treating missing trailing parts
 * as 0. The Comparable implementation and equals are both built on compareTo, which compares parts
 * by a separate rule.
 */
package com.brilalix.mortgage.android.hk.util;

public class VersionNumber implements Comparable<VersionNumber> {

    /**
     * Holds only digit groups joined by single dots.
     */
    private String version;

    public VersionNumber(final String version) {
        // Accepts strings such as "1.0.4". Inputs such as "1.0-beta", ".1", "1." or the empty
        // string all become "0".
        if (version != null && version.matches("[0-9]+(\\.[0-9]+)*")) {
            this.version = version;
        } else {
            this.version = "0";
        }
    }

    @Override
    public int compareTo(final VersionNumber that) {

        if (that == null)
            return 0;

        String[] thisParts = this.getVersion().split("\\.");
        String[] thatParts = that.getVersion().split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);

        for (int i = 0; i < length; i++) {

            int ver1 = i < thisParts.length ? Integer.parseInt(thisParts[i]) : -1;
            int ver2 = i < thatParts.length ? Integer.parseInt(thatParts[i]) : -1;

            if (ver1 != ver2) {

                if (i != 0) {
                    return ver2==-1 ? 1 : 0 ;
                }

                return  0 ;
            }
        }

        return 1 ;
    }


    /**
     * Compare 2 numeric version numbers, where 1.0.4 is less than 1.0.40
     * @param that the version to compare with
     * @return -1 if lower, 1 if higher, 0 if same
     */
    public int compareNumeric(final VersionNumber that) {

        // A null argument counts as lower, so any version compares higher than null.
        if (that == null)
            return 1;

        String[] thisParts = this.getVersion().split("\\.");
        String[] thatParts = that.getVersion().split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);

        for (int i = 0; i < length; i++) {

            // Missing parts count as 0, so "1" and "1.0" compare equal. For "2.1" against "2.0.9",
            // index 1 gives 1 > 0, so the result is 1.
            int ver1 = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
            int ver2 = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;

            if (ver1 < ver2) {
                return -1;
            }
            if (ver1 > ver2) {
                return 1;
            }
        }

        // Reached only when every part matched, including parts padded with 0.
        return 0 ;
    }

    public final String getVersion() {
        return this.version;
    }

    @Override
    public boolean equals(final Object that) {
        if (this == that) {
            return true;
        }
        if (that == null) {
            return false;
        }
        // Requires the exact same class, so a subclass instance never equals a VersionNumber.
        if (this.getClass() != that.getClass()) {
            return false;
        }
        return this.compareTo((VersionNumber) that) == 0;
    }
}
