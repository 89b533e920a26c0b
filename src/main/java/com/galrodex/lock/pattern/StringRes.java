/*
 * Holds fixed string IDs for the pattern prompts. Stage passes them to setText, so each must name
 * a string resource.
 */
package com.galrodex.lock.pattern;

/** String resource IDs of the pattern screens; each equals the ID pinned in res/values/public.xml. */
public final class StringRes {
    public static final int pl_cancel = 2131493045;
    public static final int pl_draw_pattern = 2131493046;
    public static final int pl_draw_pattern_to_unlock = 2131493047;
    public static final int pl_forgot_pattern = 2131493048;
    public static final int pl_pattern_confirmed = 2131493054;
    public static final int pl_redraw_pattern_to_confirm = 2131493058;
    public static final int pl_wrong_pattern = 2131493061;
    public static final int pl_wrong_pattern_confirm = 2131493062;
}
