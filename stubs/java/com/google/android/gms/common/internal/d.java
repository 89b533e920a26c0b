/*
 * Stand-in for a Google Play services helper (obfuscated name kept): a(Object) refuses null and
 * returns its argument.
 */
package com.google.android.gms.common.internal;

public class d {
    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
