/*
 * Maps names to fixed int identifiers for dimension-style entries such as insets, paddings, text
 * sizes, alphas and icon sizes, with one public static final field per entry so callers can use a
 * name instead of a number. Most fields get their value in their declaration, which makes them
 * constant variables whose values are copied into each class that reads them when that class is
 * compiled. The pl_pinnumber_* fields and pl_pinround_dot_size have no value in their declarations
 * and are set in the static block, so code reads them from this class at run time. Declaration
 * order matches ascending numeric order and no two fields share a value, so a number maps back to
 * at most one name here.
 */
package com.galrodex.lock.pincode;

/**
 * Holds only static members, so callers read every field through the class name and never need an
 * instance; being final, the class cannot be extended.
 */
public final class DimenRes {
    /**
     * The class starts at 2131099648, and the first 74 fields rise by exactly one each through
     * abc_text_size_title_material_toolbar, so 2131099648 + 73 = 2131099721.
     */
    public static final int abc_action_bar_content_inset_material = 2131099648;
    public static final int abc_action_bar_content_inset_with_nav = 2131099649;
    public static final int abc_action_bar_default_height_material = 2131099650;
    public static final int abc_action_bar_default_padding_end_material = 2131099651;
    public static final int abc_action_bar_default_padding_start_material = 2131099652;
    public static final int abc_action_bar_elevation_material = 2131099653;
    public static final int abc_action_bar_icon_vertical_padding_material = 2131099654;
    public static final int abc_action_bar_overflow_padding_end_material = 2131099655;
    public static final int abc_action_bar_overflow_padding_start_material = 2131099656;
    public static final int abc_action_bar_progress_bar_size = 2131099657;
    public static final int abc_action_bar_stacked_max_height = 2131099658;
    public static final int abc_action_bar_stacked_tab_max_width = 2131099659;
    public static final int abc_action_bar_subtitle_bottom_margin_material = 2131099660;
    public static final int abc_action_bar_subtitle_top_margin_material = 2131099661;
    public static final int abc_action_button_min_height_material = 2131099662;
    public static final int abc_action_button_min_width_material = 2131099663;
    public static final int abc_action_button_min_width_overflow_material = 2131099664;
    public static final int abc_alert_dialog_button_bar_height = 2131099665;
    public static final int abc_button_inset_horizontal_material = 2131099666;
    public static final int abc_button_inset_vertical_material = 2131099667;
    public static final int abc_button_padding_horizontal_material = 2131099668;
    public static final int abc_button_padding_vertical_material = 2131099669;
    public static final int abc_cascading_menus_min_smallest_width = 2131099670;
    public static final int abc_config_prefDialogWidth = 2131099671;
    public static final int abc_control_corner_material = 2131099672;
    public static final int abc_control_inset_material = 2131099673;
    public static final int abc_control_padding_material = 2131099674;
    public static final int abc_dialog_fixed_height_major = 2131099675;
    public static final int abc_dialog_fixed_height_minor = 2131099676;
    public static final int abc_dialog_fixed_width_major = 2131099677;
    public static final int abc_dialog_fixed_width_minor = 2131099678;
    public static final int abc_dialog_list_padding_bottom_no_buttons = 2131099679;
    public static final int abc_dialog_list_padding_top_no_title = 2131099680;
    public static final int abc_dialog_min_width_major = 2131099681;
    public static final int abc_dialog_min_width_minor = 2131099682;
    public static final int abc_dialog_padding_material = 2131099683;
    public static final int abc_dialog_padding_top_material = 2131099684;
    public static final int abc_dialog_title_divider_material = 2131099685;
    public static final int abc_disabled_alpha_material_dark = 2131099686;
    public static final int abc_disabled_alpha_material_light = 2131099687;
    public static final int abc_dropdownitem_icon_width = 2131099688;
    public static final int abc_dropdownitem_text_padding_left = 2131099689;
    public static final int abc_dropdownitem_text_padding_right = 2131099690;
    public static final int abc_edit_text_inset_bottom_material = 2131099691;
    public static final int abc_edit_text_inset_horizontal_material = 2131099692;
    public static final int abc_edit_text_inset_top_material = 2131099693;
    public static final int abc_floating_window_z = 2131099694;
    public static final int abc_list_item_padding_horizontal_material = 2131099695;
    public static final int abc_panel_menu_list_width = 2131099696;
    public static final int abc_progress_bar_height_material = 2131099697;
    public static final int abc_search_view_preferred_height = 2131099698;
    public static final int abc_search_view_preferred_width = 2131099699;
    public static final int abc_seekbar_track_background_height_material = 2131099700;
    public static final int abc_seekbar_track_progress_height_material = 2131099701;
    public static final int abc_select_dialog_padding_start_material = 2131099702;
    public static final int abc_switch_padding = 2131099703;
    /**
     * The abc_text_size_* group is 18 consecutive values, from 2131099704 for body_1 up to
     * 2131099721 for title_material_toolbar.
     */
    public static final int abc_text_size_body_1_material = 2131099704;
    public static final int abc_text_size_body_2_material = 2131099705;
    public static final int abc_text_size_button_material = 2131099706;
    public static final int abc_text_size_caption_material = 2131099707;
    public static final int abc_text_size_display_1_material = 2131099708;
    public static final int abc_text_size_display_2_material = 2131099709;
    public static final int abc_text_size_display_3_material = 2131099710;
    public static final int abc_text_size_display_4_material = 2131099711;
    public static final int abc_text_size_headline_material = 2131099712;
    public static final int abc_text_size_large_material = 2131099713;
    public static final int abc_text_size_medium_material = 2131099714;
    public static final int abc_text_size_menu_header_material = 2131099715;
    public static final int abc_text_size_menu_material = 2131099716;
    public static final int abc_text_size_small_material = 2131099717;
    public static final int abc_text_size_subhead_material = 2131099718;
    public static final int abc_text_size_subtitle_material_toolbar = 2131099719;
    public static final int abc_text_size_title_material = 2131099720;
    public static final int abc_text_size_title_material_toolbar = 2131099721;
    /**
     * The sequence jumps from 2131099721 to 2131099724 here, so code that steps through these
     * values by adding one will not land on a field at every step.
     */
    public static final int compat_button_inset_horizontal_material = 2131099724;
    public static final int compat_button_inset_vertical_material = 2131099725;
    public static final int compat_button_padding_horizontal_material = 2131099726;
    public static final int compat_button_padding_vertical_material = 2131099727;
    public static final int compat_control_corner_material = 2131099728;
    /**
     * Another jump, from 2131099728 to 2131099730; the default_* fields form two separate runs of
     * two, 2131099730 and 2131099731, then 2131099736 and 2131099737.
     */
    public static final int default_font_size = 2131099730;
    public static final int default_font_size_big = 2131099731;
    public static final int default_padding_layout = 2131099736;
    public static final int default_padding_layout_big = 2131099737;
    public static final int disabled_alpha_material_dark = 2131099739;
    public static final int disabled_alpha_material_light = 2131099740;
    public static final int highlight_alpha_material_colored = 2131099745;
    public static final int highlight_alpha_material_dark = 2131099746;
    public static final int highlight_alpha_material_light = 2131099747;
    public static final int hint_alpha_material_dark = 2131099748;
    public static final int hint_alpha_material_light = 2131099749;
    public static final int hint_pressed_alpha_material_dark = 2131099750;
    public static final int hint_pressed_alpha_material_light = 2131099751;
    /**
     * The notification_* group is 15 consecutive values, 2131099756 through 2131099770.
     */
    public static final int notification_action_icon_size = 2131099756;
    public static final int notification_action_text_size = 2131099757;
    public static final int notification_big_circle_margin = 2131099758;
    public static final int notification_content_margin_start = 2131099759;
    public static final int notification_large_icon_height = 2131099760;
    public static final int notification_large_icon_width = 2131099761;
    public static final int notification_main_column_padding_top = 2131099762;
    public static final int notification_media_narrow_margin = 2131099763;
    public static final int notification_right_icon_size = 2131099764;
    public static final int notification_right_side_padding_top = 2131099765;
    public static final int notification_small_icon_background_padding = 2131099766;
    public static final int notification_small_icon_size_as_large = 2131099767;
    public static final int notification_subtext_size = 2131099768;
    public static final int notification_top_pad = 2131099769;
    public static final int notification_top_pad_large_text = 2131099770;
    /**
     * These four are blank finals, so the static block below must assign each exactly once or the
     * class will not compile. Because they are not constant variables, a switch statement cannot
     * use them as case labels.
     */
    public static final int pl_pinnumber_font_size;
    public static final int pl_pinnumber_icon_size;
    public static final int pl_pinnumber_icon_size_width;
    public static final int pl_pinround_dot_size;
    /**
     * The tooltip_* run picks up after the pl_ values at 2131099784 and closes the class at
     * 2131099791, eight consecutive values.
     */
    public static final int tooltip_corner_radius = 2131099784;
    public static final int tooltip_horizontal_padding = 2131099785;
    public static final int tooltip_margin = 2131099786;
    public static final int tooltip_precise_anchor_extra_offset = 2131099787;
    public static final int tooltip_precise_anchor_threshold = 2131099788;
    public static final int tooltip_vertical_padding = 2131099789;
    public static final int tooltip_y_offset_non_touch = 2131099790;
    public static final int tooltip_y_offset_touch = 2131099791;

    // Assigned at class initialization, so these are not compile-time constants.
    static {
        // These values, 2131099774 to 2131099777, sit numerically between
        // notification_top_pad_large_text and tooltip_corner_radius. Moving them into their
        // declarations would keep the same numbers but turn them into constant variables copied
        // into callers. A later change to a number would then reach a caller only once that caller
        // was recompiled.
        pl_pinnumber_font_size = 2131099774;
        pl_pinnumber_icon_size = 2131099775;
        pl_pinnumber_icon_size_width = 2131099776;
        pl_pinround_dot_size = 2131099777;
    }
}
