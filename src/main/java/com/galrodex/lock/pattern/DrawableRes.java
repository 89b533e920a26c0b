/*
 * Holds two fixed drawable IDs that the pattern screens can pass wherever a drawable resource ID
 * is expected.
 */
package com.galrodex.lock.pattern;

/** Drawable resource IDs of the pattern screens; the same values as the pin code holder's. */
public final class DrawableRes {
    public static final int img_fingerprint = 2131165316;
    public static final int img_lockpattern = 2131165317;
}
