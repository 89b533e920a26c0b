/*
 * Holds the one fixed layout ID shared by the pattern screens.
 */
package com.galrodex.lock.pattern;

/** Layout resource ID of the pattern screens, pinned in res/values/public.xml. */
public final class LayoutRes {
    public static final int base_pattern_activity = 2131361823;
}
