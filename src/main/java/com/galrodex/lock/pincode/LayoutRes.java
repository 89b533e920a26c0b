/*
 * Maps layout names to int identifiers, one public static final field per layout. All are constant
 * variables except activity_pincodeview, which the static block sets so that every read of it
 * loads the value from this class at run time. Values rise in declaration order with no
 * duplicates.
 */
package com.galrodex.lock.pincode;

public final class LayoutRes {
    /**
     * The abc_* layouts are 27 consecutive values, from 2131361792 to 2131361818.
     */
    public static final int abc_action_bar_title_item = 2131361792;
    public static final int abc_action_bar_up_container = 2131361793;
    public static final int abc_action_bar_view_list_nav_layout = 2131361794;
    public static final int abc_action_menu_item_layout = 2131361795;
    public static final int abc_action_menu_layout = 2131361796;
    public static final int abc_action_mode_bar = 2131361797;
    public static final int abc_action_mode_close_item_material = 2131361798;
    public static final int abc_activity_chooser_view = 2131361799;
    public static final int abc_activity_chooser_view_list_item = 2131361800;
    public static final int abc_alert_dialog_button_bar_material = 2131361801;
    public static final int abc_alert_dialog_material = 2131361802;
    public static final int abc_alert_dialog_title_material = 2131361803;
    public static final int abc_dialog_title_material = 2131361804;
    public static final int abc_expanded_menu_layout = 2131361805;
    public static final int abc_list_menu_item_checkbox = 2131361806;
    public static final int abc_list_menu_item_icon = 2131361807;
    public static final int abc_list_menu_item_layout = 2131361808;
    public static final int abc_list_menu_item_radio = 2131361809;
    public static final int abc_popup_menu_header_item_layout = 2131361810;
    public static final int abc_popup_menu_item_layout = 2131361811;
    public static final int abc_screen_content_include = 2131361812;
    public static final int abc_screen_simple = 2131361813;
    public static final int abc_screen_simple_overlay_action_mode = 2131361814;
    public static final int abc_screen_toolbar = 2131361815;
    public static final int abc_search_dropdown_item_icons_2line = 2131361816;
    public static final int abc_search_view = 2131361817;
    public static final int abc_select_dialog_material = 2131361818;
    /**
     * This blank final's value, 2131361822, lies between abc_select_dialog_material (2131361818)
     * and notification_action (2131361830). Since it is not a constant, it cannot be a switch case
     * label.
     */
    public static final int activity_pincodeview;
    /**
     * The notification_* group is 15 consecutive values, 2131361830 through 2131361844.
     */
    public static final int notification_action = 2131361830;
    public static final int notification_action_tombstone = 2131361831;
    public static final int notification_media_action = 2131361832;
    public static final int notification_media_cancel_action = 2131361833;
    public static final int notification_template_big_media = 2131361834;
    public static final int notification_template_big_media_custom = 2131361835;
    public static final int notification_template_big_media_narrow = 2131361836;
    public static final int notification_template_big_media_narrow_custom = 2131361837;
    public static final int notification_template_custom_big = 2131361838;
    public static final int notification_template_icon_group = 2131361839;
    public static final int notification_template_lines_media = 2131361840;
    public static final int notification_template_media = 2131361841;
    public static final int notification_template_media_custom = 2131361842;
    public static final int notification_template_part_chronometer = 2131361843;
    public static final int notification_template_part_time = 2131361844;
    /**
     * The select_dialog_* trio runs from 2131361868 to 2131361870;
     * support_simple_spinner_dropdown_item and tooltip follow at 2131361872 and 2131361873.
     */
    public static final int select_dialog_item_material = 2131361868;
    public static final int select_dialog_multichoice_material = 2131361869;
    public static final int select_dialog_singlechoice_material = 2131361870;
    public static final int support_simple_spinner_dropdown_item = 2131361872;
    public static final int tooltip = 2131361873;

    // Assigned at class initialization, so this is not a compile-time constant.
    static {
        // Runs once, the first time the class is initialized. Reading any other field here will
        // not trigger it, because those reads are compiled into the caller as literal values.
        activity_pincodeview = 2131361822;
    }
}
