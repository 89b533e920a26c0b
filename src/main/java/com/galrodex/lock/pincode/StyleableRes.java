/*
 * Pairs each styleable array with index constants. In the TypedArray from obtainStyledAttributes,
 * an attribute's value sits at the index of its ID in the array, so pl_keypad_number is read at 1.
 */
package com.galrodex.lock.pincode;

/** Styleable arrays of the pin code views: attribute IDs in ascending order, and their indexes. */
public final class StyleableRes {
    public static final int[] PinIntKeypadView = { 2130772160, 2130772161 };
    public static final int PinIntKeypadView_pl_keypad_icon = 0;
    public static final int PinIntKeypadView_pl_keypad_number = 1;
    public static final int[] PinRoundView = { 2130772162 };
    public static final int PinRoundView_pl_pincode_length = 0;
}
