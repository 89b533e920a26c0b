/*
 * Holds fixed attribute IDs. The last three equal the entries that StyleableRes lists for the
 * keypad and round views, and must stay equal to them.
 */
package com.galrodex.lock.pincode;

/** Attribute resource IDs of the pin code views, pinned in res/values/public.xml. */
public final class AttrRes {
    public static final int PinIntKeypadViewStyle = 2130771968;
    public static final int PinRoundViewStyle = 2130771969;
    public static final int pl_keypad_icon = 2130772160;
    public static final int pl_keypad_number = 2130772161;
    public static final int pl_pincode_length = 2130772162;
}
