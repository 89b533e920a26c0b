/*
 * Holds two fixed colour IDs for the pin code views.
 */
package com.galrodex.lock.pincode;

/** Colour resource IDs of the pin code views, pinned in res/values/public.xml. */
public final class ColorRes {
    public static final int colorBackgroundBase = 2130968576;
    public static final int colorPrimaryDark = 2130968577;
}
