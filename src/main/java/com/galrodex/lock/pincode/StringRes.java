/*
 * Holds fixed string IDs for the pin code screens, the app name and support-library texts. Most
 * are in ascending order, while the prompt group keeps an order of its own.
 */
package com.galrodex.lock.pincode;

/** String resource IDs. */
public final class StringRes {
    /**
     * Each ID here is a compile-time constant, so callers inline it; changing one means
     * recompiling every user, not only this class.
     */
    public static final int pl_pin_input = 2131493057;

    /**
     * A library string ID declared beside the app's own.
     */
    public static final int status_bar_notification_info_overflow = 2131493068;

    /**
     * Same name as the view ID title in the pattern IdRes, but that is a different resource type
     * with a different value.
     */
    public static final int title = 2131493069;


    /**
     * These prompt IDs are passed to TextView.setText(int), so each must name a string resource.
     */
    public static final int pl_input_confirmed = 2131493050;
    /**
     * The unlock screen shows this after a wrong PIN, as the unlock test expects.
     */
    public static final int pl_wrong_pincode_confirm = 2131493063;
    /**
     * Second-round prompt of PIN setup. The set-screen tests expect it after the first four digits
     * and after a restore.
     */
    public static final int pl_confirm_input = 2131493044;
    /**
     * First prompt of PIN setup.
     */
    public static final int pl_input_pin = 2131493051;
    /**
     * Shown when the second PIN differs from the first.
     */
    public static final int pl_wrong_input = 2131493060;
    /**
     * Prompt of the PIN confirm screen, as its test checks.
     */
    public static final int pl_input_pin_to_unlock = 2131493052;
    public static final int pl_input_pincode_to_unlock = 2131493053;


    /**
     * Every value must equal the ID generated for the same-named resource, or setText shows
     * another string or fails to find one.
     */
    public static final int abc_action_bar_home_description =
            2131492895;
    /**
     * The abc_ entries run consecutively, from abc_action_bar_home_description up to
     * abc_toolbar_collapse_description, one value per entry in name order.
     */
    public static final int abc_action_bar_home_description_format =
            2131492896;
    public static final int abc_action_bar_home_subtitle_description_format =
            2131492897;
    public static final int abc_action_bar_up_description =
            2131492898;
    public static final int abc_action_menu_overflow_description =
            2131492899;
    public static final int abc_action_mode_done =
            2131492900;
    public static final int abc_activity_chooser_view_see_all =
            2131492901;
    public static final int abc_activitychooserview_choose_application =
            2131492902;
    public static final int abc_capital_off =
            2131492903;
    public static final int abc_capital_on =
            2131492904;
    public static final int abc_font_family_body_1_material =
            2131492905;
    public static final int abc_font_family_body_2_material =
            2131492906;
    public static final int abc_font_family_button_material =
            2131492907;
    public static final int abc_font_family_caption_material =
            2131492908;
    public static final int abc_font_family_display_1_material =
            2131492909;
    public static final int abc_font_family_display_2_material =
            2131492910;
    public static final int abc_font_family_display_3_material =
            2131492911;
    public static final int abc_font_family_display_4_material =
            2131492912;
    public static final int abc_font_family_headline_material =
            2131492913;
    public static final int abc_font_family_menu_material =
            2131492914;
    public static final int abc_font_family_subhead_material =
            2131492915;
    public static final int abc_font_family_title_material =
            2131492916;
    public static final int abc_search_hint =
            2131492917;
    public static final int abc_searchview_description_clear =
            2131492918;
    public static final int abc_searchview_description_query =
            2131492919;
    public static final int abc_searchview_description_search =
            2131492920;
    public static final int abc_searchview_description_submit =
            2131492921;
    public static final int abc_searchview_description_voice =
            2131492922;
    public static final int abc_shareactionprovider_share_with =
            2131492923;
    public static final int abc_shareactionprovider_share_with_application =
            2131492924;
    public static final int abc_toolbar_collapse_description =
            2131492925;
    /**
     * app_name takes the value right after the abc_ run. search_menu_title sits just below
     * status_bar_notification_info_overflow.
     */
    public static final int app_name = 2131492926;
    public static final int search_menu_title = 2131493067;
}
