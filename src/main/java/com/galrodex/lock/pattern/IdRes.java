/*
 * Holds fixed view IDs that the pattern screens look up with findViewById. Each must equal the ID
 * generated for that view, or the lookup returns null or the wrong view.
 */
package com.galrodex.lock.pattern;

/**
 * View IDs of base_pattern_activity. title, titleview and pl_message_text are the same IDs as in
 * the pin code holder, since both layouts use the same names.
 */
public final class IdRes {
    /**
     * The unlock screen hides this container as a whole, which takes both buttons with it.
     */
    public static final int pl_button_container = 2131230876;
    public static final int pl_left_button = 2131230877;
    public static final int pl_message_text = 2131230878;
    public static final int pl_pattern = 2131230879;
    public static final int pl_right_button = 2131230880;
    public static final int title = 2131230936;
    public static final int titleview = 2131230939;
}
