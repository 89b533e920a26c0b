/*
 * Names the int identifiers for view elements: toolbar, menu, search and notification parts, the
 * keypad keys key_num0 to key_num9, key_back and key_input, a message text and title views. Every
 * member is a public static final int, and most are constant variables. The fifteen assigned in
 * the static block are read from this class at run time and cannot serve as switch case labels.
 * Values rise with declaration order and never repeat, so each number here belongs to one name.
 */
package com.galrodex.lock.pincode;

public final class IdRes {
    /**
     * The first 21 fields run without gaps from 2131230728 to 2131230748; after add, the sequence
     * starts skipping values.
     */
    public static final int action0 = 2131230728;
    public static final int action_bar = 2131230729;
    public static final int action_bar_activity_content = 2131230730;
    public static final int action_bar_container = 2131230731;
    public static final int action_bar_root = 2131230732;
    public static final int action_bar_spinner = 2131230733;
    public static final int action_bar_subtitle = 2131230734;
    public static final int action_bar_title = 2131230735;
    public static final int action_container = 2131230736;
    public static final int action_context_bar = 2131230737;
    public static final int action_divider = 2131230738;
    public static final int action_image = 2131230739;
    public static final int action_menu_divider = 2131230740;
    public static final int action_menu_presenter = 2131230741;
    public static final int action_mode_bar = 2131230742;
    public static final int action_mode_bar_stub = 2131230743;
    public static final int action_mode_close_button = 2131230744;
    public static final int action_text = 2131230745;
    public static final int actions = 2131230746;
    public static final int activity_chooser_view_content = 2131230747;
    public static final int add = 2131230748;
    public static final int alertTitle = 2131230751;
    public static final int all = 2131230752;
    public static final int async = 2131230754;
    public static final int basic = 2131230755;
    public static final int blocking = 2131230757;
    public static final int buttonPanel = 2131230765;
    public static final int cancel_action = 2131230767;
    public static final int chains = 2131230768;
    public static final int checkbox = 2131230769;
    public static final int chronometer = 2131230771;
    public static final int contentPanel = 2131230779;
    public static final int custom = 2131230780;
    public static final int customPanel = 2131230781;
    public static final int decor_content_parent = 2131230782;
    public static final int default_activity_button = 2131230783;
    public static final int edit_query = 2131230788;
    public static final int end_padder = 2131230791;
    public static final int expand_activities_button = 2131230795;
    public static final int expanded_menu = 2131230796;
    public static final int forever = 2131230797;
    public static final int home = 2131230800;
    public static final int icon = 2131230807;
    public static final int icon_group = 2131230809;
    public static final int image = 2131230811;
    public static final int info = 2131230816;
    public static final int italic = 2131230817;
    /**
     * The twelve key_* blank finals take consecutive values in the static block: key_back is
     * 2131230828, key_input is 2131230829, then key_num0 through key_num9 run from 2131230830 to
     * 2131230839. So key_num0 plus n equals key_numN for n from 0 to 9; for example, 2131230830 +
     * 7 = 2131230837, the value of key_num7.
     */
    public static final int key_back;
    public static final int key_input;
    public static final int key_num0;
    public static final int key_num1;
    public static final int key_num2;
    public static final int key_num3;
    public static final int key_num4;
    public static final int key_num5;
    public static final int key_num6;
    public static final int key_num7;
    public static final int key_num8;
    public static final int key_num9;
    public static final int line1 = 2131230848;
    public static final int line3 = 2131230849;
    public static final int listMode = 2131230852;
    public static final int list_item = 2131230853;
    public static final int media_actions = 2131230863;
    public static final int message = 2131230864;
    public static final int multiply = 2131230866;
    public static final int none = 2131230868;
    public static final int normal = 2131230869;
    public static final int notification_background = 2131230870;
    public static final int notification_main_column = 2131230871;
    public static final int notification_main_column_container = 2131230872;
    public static final int packed = 2131230873;
    public static final int parent = 2131230874;
    public static final int parentPanel = 2131230875;
    public static final int pl_message_text;
    public static final int progress_circular = 2131230885;
    public static final int progress_horizontal = 2131230886;
    public static final int radio = 2131230887;
    public static final int right_icon = 2131230890;
    public static final int right_side = 2131230891;
    public static final int screen = 2131230893;
    public static final int scrollIndicatorDown = 2131230894;
    public static final int scrollIndicatorUp = 2131230895;
    public static final int scrollView = 2131230896;
    public static final int search_badge = 2131230897;
    public static final int search_bar = 2131230898;
    public static final int search_button = 2131230899;
    public static final int search_close_btn = 2131230900;
    public static final int search_edit_frame = 2131230901;
    public static final int search_go_btn = 2131230902;
    public static final int search_mag_icon = 2131230903;
    public static final int search_plate = 2131230904;
    public static final int search_src_text = 2131230905;
    public static final int search_voice_btn = 2131230906;
    public static final int select_dialog_listview = 2131230909;
    public static final int shortcut = 2131230910;
    public static final int spacer = 2131230914;
    public static final int split_action_bar = 2131230916;
    public static final int spread = 2131230917;
    public static final int spread_inside = 2131230918;
    public static final int src_atop = 2131230920;
    public static final int src_in = 2131230921;
    public static final int src_over = 2131230922;
    public static final int status_bar_latest_event_content = 2131230923;
    public static final int submenuarrow = 2131230924;
    public static final int submit_area = 2131230925;
    public static final int tabMode = 2131230927;
    public static final int text = 2131230928;
    public static final int text2 = 2131230930;
    public static final int textSpacerNoButtons = 2131230931;
    public static final int textSpacerNoTitle = 2131230932;
    public static final int time = 2131230935;
    /**
     * title and titleview are blank finals, while titleDividerNoCustom and title_template between
     * them are plain constants. The four numbers 2131230936 to 2131230939 therefore interleave the
     * two initialization styles.
     */
    public static final int title;
    public static final int titleDividerNoCustom = 2131230937;
    public static final int title_template = 2131230938;
    public static final int titleview;
    public static final int topPanel = 2131230941;
    public static final int uniform = 2131230951;
    public static final int up = 2131230952;
    public static final int wrap = 2131230957;
    public static final int wrap_content = 2131230958;

    // Assigned at class initialization, so these are not compile-time constants.
    static {
        // Values are assigned in rising order. A caller matching one of these fields must use
        // if-else comparisons rather than a switch, since case labels need constant expressions.
        key_back = 2131230828;
        key_input = 2131230829;
        key_num0 = 2131230830;
        key_num1 = 2131230831;
        key_num2 = 2131230832;
        key_num3 = 2131230833;
        key_num4 = 2131230834;
        key_num5 = 2131230835;
        key_num6 = 2131230836;
        key_num7 = 2131230837;
        key_num8 = 2131230838;
        key_num9 = 2131230839;
        // pl_message_text, at 2131230878, falls between parentPanel and progress_circular in
        // numeric order even though its value is set here rather than in its declaration.
        pl_message_text = 2131230878;
        title = 2131230936;
        titleview = 2131230939;
    }
}
