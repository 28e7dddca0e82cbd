/*
 * Holds Android resource identifiers as int constants, grouped into nested classes by kind of
 * resource. The first three groups give literal values, most of them inline and a few in static
 * blocks. The remaining groups copy each value from the same-named field of R, so they follow
 * whatever R declares. There are no methods and no state beyond these static finals.
 */
package unnamed;

/**
 * APPLICATION RESOURCES CLASS
 */
public final class AppResources2
{
    /**
     * Layout Resources
     */
    public static final class LayoutResources
    {
        /**
         * Literal layout identifier; as a constant expression it is inlined into every class that
         * reads it, so changing the number here has no effect on those classes until they are
         * recompiled too.
         */
        public static final int abc_action_bar_title_item=2130903040;
        /**
         * The entries from here down to abc_select_dialog_material run in steps of one, from
         * 2130903040 to 2130903066, which is 27 consecutive values.
         */
        public static final int abc_action_bar_up_container=2130903041;
        public static final int abc_action_bar_view_list_nav_layout=2130903042;
        public static final int abc_action_menu_item_layout=2130903043;
        public static final int abc_action_menu_layout=2130903044;
        public static final int abc_action_mode_bar=2130903045;
        public static final int abc_action_mode_close_item_material=2130903046;
        public static final int abc_activity_chooser_view=2130903047;
        public static final int abc_activity_chooser_view_list_item=2130903048;
        public static final int abc_alert_dialog_button_bar_material=2130903049;
        public static final int abc_alert_dialog_material=2130903050;
        public static final int abc_alert_dialog_title_material=2130903051;
        public static final int abc_dialog_title_material=2130903052;
        public static final int abc_expanded_menu_layout=2130903053;
        public static final int abc_list_menu_item_checkbox=2130903054;
        public static final int abc_list_menu_item_icon=2130903055;
        public static final int abc_list_menu_item_layout=2130903056;
        public static final int abc_list_menu_item_radio=2130903057;
        public static final int abc_popup_menu_header_item_layout=2130903058;
        public static final int abc_popup_menu_item_layout=2130903059;
        public static final int abc_screen_content_include=2130903060;
        public static final int abc_screen_simple=2130903061;
        public static final int abc_screen_simple_overlay_action_mode=2130903062;
        public static final int abc_screen_toolbar=2130903063;
        public static final int abc_search_dropdown_item_icons_2line=2130903064;
        public static final int abc_search_view=2130903065;
        public static final int abc_select_dialog_material=2130903066;
        /**
         * The value sequence jumps here, from 2130903066 to 2130903113, because the fields are
         * listed by name rather than by value.
         */
        public static final int dialog_swarm = 2130903113;
        /**
         * Its value 2130903116 sits between dialog_swarm and fragment_find_ant_plus, so name order
         * and value order agree for these three entries.
         */
        public static final int equipment_type_manual_selection_row = 2130903116;
        /**
         * Declared without an initializer and assigned in the static block below; this makes it a
         * blank final rather than a constant, so it cannot serve as a switch case label or an
         * annotation value, and callers read it at run time.
         */
        public static final int fragment_find_ant_plus;
        /**
         * Starts a second consecutive run, 2130903166 through 2130903180, that covers the
         * notification_ entries.
         */
        public static final int notification_action=2130903166;
        public static final int notification_action_tombstone=2130903167;
        public static final int notification_media_action=2130903168;
        public static final int notification_media_cancel_action=2130903169;
        public static final int notification_template_big_media=2130903170;
        public static final int notification_template_big_media_custom=2130903171;
        public static final int notification_template_big_media_narrow=2130903172;
        public static final int notification_template_big_media_narrow_custom=2130903173;
        public static final int notification_template_custom_big=2130903174;
        public static final int notification_template_icon_group=2130903175;
        public static final int notification_template_lines_media=2130903176;
        public static final int notification_template_media=2130903177;
        public static final int notification_template_media_custom=2130903178;
        public static final int notification_template_part_chronometer=2130903179;
        public static final int notification_template_part_time=2130903180;
        /**
         * The three select_dialog_ entries take 2130903200 to 2130903202 in a row.
         */
        public static final int select_dialog_item_material=2130903200;
        public static final int select_dialog_multichoice_material=2130903201;
        public static final int select_dialog_singlechoice_material=2130903202;
        /**
         * The last layout entry; its value 2130903205 is the largest in this class.
         */
        public static final int support_simple_spinner_dropdown_item=2130903205;

        /**
         * Runs once when LayoutResources is first initialized and gives the blank final its only
         * assignment; Java requires each blank static final to be assigned exactly once here, so
         * removing the line would stop the class compiling.
         */
        static
        {
            // 2130903129 lies between equipment_type_manual_selection_row and notification_action
            // in value, matching its place in name order.
            fragment_find_ant_plus = 2130903129;
        }
    }

    /**
     * Id Resources
     */
    public static final class IdResources
    {
        /**
         * View identifiers are listed by name, so values jump around; action0 is 2131755657 while
         * the next entry, action_bar, is 2131755177.
         */
        public static final int action0=2131755657;
        public static final int action_bar=2131755177;
        /**
         * This entry and action_bar_spinner, action_menu_divider and action_menu_presenter take
         * 2131755008 to 2131755011 in a row, even though other names sit between them in the
         * listing.
         */
        public static final int action_bar_activity_content=2131755008;
        public static final int action_bar_container=2131755176;
        public static final int action_bar_root=2131755172;
        public static final int action_bar_spinner=2131755009;
        public static final int action_bar_subtitle=2131755143;
        public static final int action_bar_title=2131755142;
        public static final int action_container=2131755654;
        public static final int action_context_bar=2131755178;
        public static final int action_divider=2131755661;
        public static final int action_image=2131755655;
        public static final int action_menu_divider=2131755010;
        public static final int action_menu_presenter=2131755011;
        public static final int action_mode_bar=2131755174;
        public static final int action_mode_bar_stub=2131755173;
        public static final int action_mode_close_button=2131755144;
        public static final int action_text=2131755656;
        public static final int actions=2131755670;
        public static final int activity_chooser_view_content=2131755145;
        /**
         * add, multiply, screen, src_atop, src_in and src_over take 2131755048 to 2131755053, a
         * run that is spread across the alphabetical list.
         */
        public static final int add=2131755048;
        public static final int adjust_height=2131755091;
        public static final int adjust_width=2131755092;
        public static final int alertTitle=2131755165;
        public static final int always=2131755096;
        /**
         * The payment-button identifiers in this area fall between 2131755122 and 2131755141,
         * scattered through name order.
         */
        public static final int android_pay=2131755141;
        public static final int android_pay_dark=2131755132;
        public static final int android_pay_light=2131755133;
        public static final int android_pay_light_with_border=2131755134;
        public static final int auto=2131755055;
        public static final int beginning=2131755089;
        public static final int book_now=2131755125;
        public static final int bottom=2131755056;
        public static final int buttonPanel=2131755152;
        public static final int buyButton=2131755122;
        public static final int buy_now=2131755126;
        public static final int buy_with=2131755127;
        public static final int buy_with_google=2131755128;
        public static final int cancel_action=2131755658;
        public static final int checkbox=2131755168;
        public static final int choice=2131755468;
        public static final int chronometer=2131755666;
        public static final int classic=2131755135;
        public static final int collapseActionView=2131755097;
        public static final int contact=2131755086;
        public static final int contentPanel=2131755155;
        public static final int custom=2131755162;
        public static final int customPanel=2131755161;
        public static final int dark=2131755073;
        public static final int decor_content_parent=2131755175;
        public static final int default_activity_button=2131755148;
        public static final int demote_common_words=2131755105;
        public static final int demote_rfc822_hostnames=2131755106;
        public static final int disableHome=2131755037;
        /**
         * Blank final like tvDiscoveryDescription; both get their values in the static block at
         * the end of this class, so neither is a compile-time constant.
         */
        public static final int discovery_button;
        public static final int donate_with=2131755129;
        public static final int donate_with_google=2131755130;
        public static final int edit_query=2131755179;
        public static final int email=2131755087;
        public static final int end=2131755060;
        public static final int end_padder=2131755675;
        public static final int expand_activities_button=2131755146;
        public static final int expanded_menu=2131755167;
        public static final int google_wallet_classic=2131755136;
        public static final int google_wallet_grayscale=2131755137;
        public static final int google_wallet_monochrome=2131755138;
        public static final int grayscale=2131755139;
        public static final int holo_dark=2131755116;
        public static final int holo_light=2131755117;
        public static final int home=2131755012;
        public static final int homeAsUp=2131755038;
        public static final int html=2131755101;
        public static final int hybrid=2131755093;
        public static final int icon=2131755150;
        public static final int icon_group=2131755671;
        public static final int icon_only=2131755111;
        public static final int icon_uri=2131755076;
        public static final int ifRoom=2131755098;
        public static final int image=2131755147;
        public static final int index_entity_types=2131755107;
        public static final int info=2131755667;
        public static final int instant_message=2131755088;
        public static final int intent_action=2131755077;
        public static final int intent_activity=2131755078;
        public static final int intent_data=2131755079;
        public static final int intent_data_id=2131755080;
        public static final int intent_extra_data=2131755081;
        public static final int large_icon_uri=2131755082;
        public static final int light=2131755074;
        public static final int line1=2131755672;
        public static final int line3=2131755673;
        public static final int listMode=2131755034;
        public static final int list_item=2131755149;
        public static final int logo_only=2131755131;
        public static final int match_global_nicknames=2131755108;
        public static final int match_parent=2131755124;
        public static final int media_actions=2131755660;
        public static final int middle=2131755090;
        public static final int monochrome=2131755140;
        public static final int multiply=2131755049;
        /**
         * name, networkType and progressBar sit just above webView, in the range 2131755463 to
         * 2131755466.
         */
        public static final int name=2131755466;
        public static final int networkType=2131755465;
        public static final int never=2131755099;
        public static final int none=2131755033;
        public static final int normal=2131755035;
        public static final int notification_background=2131755669;
        public static final int notification_main_column=2131755663;
        public static final int notification_main_column_container=2131755662;
        public static final int omnibox_title_section=2131755109;
        public static final int omnibox_url_section=2131755110;
        public static final int parentPanel=2131755154;
        public static final int plain=2131755102;
        public static final int production=2131755118;
        /**
         * Its value 2131755464 is one above webView's 2131755463, although the two names are far
         * apart in the listing.
         */
        public static final int progressBar=2131755464;
        public static final int progress_circular=2131755014;
        public static final int progress_horizontal=2131755015;
        public static final int radio=2131755170;
        public static final int rfc822=2131755103;
        public static final int right_icon=2131755668;
        public static final int right_side=2131755664;
        public static final int sandbox=2131755119;
        public static final int satellite=2131755094;
        public static final int screen=2131755050;
        public static final int scrollIndicatorDown=2131755160;
        public static final int scrollIndicatorUp=2131755156;
        public static final int scrollView=2131755157;
        public static final int search_badge=2131755181;
        public static final int search_bar=2131755180;
        public static final int search_button=2131755182;
        public static final int search_close_btn=2131755187;
        public static final int search_edit_frame=2131755183;
        public static final int search_go_btn=2131755189;
        public static final int search_mag_icon=2131755184;
        public static final int search_plate=2131755185;
        public static final int search_src_text=2131755186;
        public static final int search_voice_btn=2131755190;
        public static final int select_dialog_listview=2131755191;
        public static final int selectionDetails=2131755123;
        public static final int shortcut=2131755169;
        public static final int showCustom=2131755039;
        public static final int showHome=2131755040;
        public static final int showTitle=2131755041;
        public static final int slide=2131755072;
        public static final int spacer=2131755153;
        public static final int split_action_bar=2131755019;
        public static final int src_atop=2131755051;
        public static final int src_in=2131755052;
        public static final int src_over=2131755053;
        public static final int standard=2131755112;
        public static final int status_bar_latest_event_content=2131755659;
        public static final int strict_sandbox=2131755120;
        public static final int submenuarrow=2131755171;
        public static final int submit_area=2131755188;
        public static final int tabMode=2131755036;
        public static final int terrain=2131755095;
        /**
         * test, sandbox, strict_sandbox and production lie between 2131755118 and 2131755121.
         */
        public static final int test=2131755121;
        public static final int text=2131755674;
        public static final int text1=2131755083;
        public static final int text2=2131755084;
        public static final int textSpacerNoButtons=2131755159;
        public static final int textSpacerNoTitle=2131755158;
        public static final int thing_proto=2131755085;
        public static final int time=2131755665;
        public static final int title=2131755151;
        public static final int titleDividerNoCustom=2131755166;
        public static final int title_template=2131755164;
        public static final int top=2131755065;
        public static final int topPanel=2131755163;
        /**
         * Second blank final of this class; reads from other classes go through IdResources' class
         * initialization instead of being inlined.
         */
        public static final int tvDiscoveryDescription;
        /**
         * Literal constant placed right after choice in value: choice is 2131755468 and uniqueId
         * is 2131755467.
         */
        public static final int uniqueId = 2131755467;
        public static final int up=2131755024;
        public static final int url=2131755104;
        public static final int useLogo=2131755042;
        public static final int webView=2131755463;
        public static final int wide=2131755113;
        public static final int withText=2131755100;
        public static final int wrap_content=2131755054;

        /**
         * Assigns both blank finals of IdResources once, when the class is initialized.
         */
        static
        {
            // discovery_button and tvDiscoveryDescription take 2131755516 and 2131755517, so the
            // two values are consecutive.
            discovery_button = 2131755516;
            tvDiscoveryDescription = 2131755517;
        }
    }

    /**
     * String Resources
     */
    public static final class StringResources
    {
        /**
         * String identifiers form several runs; this one counts up from 2131230720 through
         * abc_toolbar_collapse_description at 2131230738, with other runs between them in the
         * listing.
         */
        public static final int abc_action_bar_home_description=2131230720;
        public static final int abc_action_bar_home_description_format=2131230721;
        public static final int abc_action_bar_home_subtitle_description_format=2131230722;
        public static final int abc_action_bar_up_description=2131230723;
        public static final int abc_action_menu_overflow_description=2131230724;
        public static final int abc_action_mode_done=2131230725;
        public static final int abc_activity_chooser_view_see_all=2131230726;
        public static final int abc_activitychooserview_choose_application=2131230727;
        public static final int abc_capital_off=2131230728;
        public static final int abc_capital_on=2131230729;
        /**
         * The twelve abc_font_family_ entries take 2131231248 to 2131231259 in steps of one, a
         * separate range from the other abc_ strings.
         */
        public static final int abc_font_family_body_1_material=2131231248;
        public static final int abc_font_family_body_2_material=2131231249;
        public static final int abc_font_family_button_material=2131231250;
        public static final int abc_font_family_caption_material=2131231251;
        public static final int abc_font_family_display_1_material=2131231252;
        public static final int abc_font_family_display_2_material=2131231253;
        public static final int abc_font_family_display_3_material=2131231254;
        public static final int abc_font_family_display_4_material=2131231255;
        public static final int abc_font_family_headline_material=2131231256;
        public static final int abc_font_family_menu_material=2131231257;
        public static final int abc_font_family_subhead_material=2131231258;
        public static final int abc_font_family_title_material=2131231259;
        /**
         * Continues the first abc_ run at 2131230730 after the font family entries interrupt the
         * listing.
         */
        public static final int abc_search_hint=2131230730;
        public static final int abc_searchview_description_clear=2131230731;
        public static final int abc_searchview_description_query=2131230732;
        public static final int abc_searchview_description_search=2131230733;
        public static final int abc_searchview_description_submit=2131230734;
        public static final int abc_searchview_description_voice=2131230735;
        public static final int abc_shareactionprovider_share_with=2131230736;
        public static final int abc_shareactionprovider_share_with_application=2131230737;
        public static final int abc_toolbar_collapse_description=2131230738;
        /**
         * advanced_detection_with and the bike type entries run from 2131230759 to 2131230763, and
         * the equipmentType entries continue from 2131230764 to 2131230769.
         */
        public static final int advanced_detection_with=2131230759;
        /**
         * Blank final, like the two missing_dependency_ entries; all three are assigned in the
         * static block at the end of this class.
         */
        public static final int alert_dialog_fec_simulation_mode;
        /**
         * Its literal 2131230832 is two above alert_dialog_fec_simulation_mode's 2131230830, set
         * in the static block.
         */
        public static final int ant_adapter_not_available=2131230832;
        /**
         * app_name takes 2131231260, one past the last abc_font_family_ entry.
         */
        public static final int app_name=2131231260;
        public static final int bikeTypeMountainBike=2131230760;
        public static final int bikeTypeRoadBike=2131230761;
        public static final int bikeTypeRoadBikeInDrops=2131230762;
        public static final int bikeTypeTriBike=2131230763;
        /**
         * The cadence units take 2131230851 to 2131230853; the speed units later take 2131231135
         * to 2131231137.
         */
        public static final int cadence_unit_cycling=2131230851;
        public static final int cadence_unit_rowing=2131230852;
        public static final int cadence_unit_running=2131230853;
        /**
         * The common_ entries run without a gap from 2131230739 to 2131230755, continuing the
         * first abc_ run.
         */
        public static final int common_google_play_services_enable_button=2131230739;
        public static final int common_google_play_services_enable_text=2131230740;
        public static final int common_google_play_services_enable_title=2131230741;
        public static final int common_google_play_services_install_button=2131230742;
        public static final int common_google_play_services_install_text=2131230743;
        public static final int common_google_play_services_install_title=2131230744;
        public static final int common_google_play_services_notification_ticker=2131230745;
        public static final int common_google_play_services_unknown_issue=2131230746;
        public static final int common_google_play_services_unsupported_text=2131230747;
        public static final int common_google_play_services_update_button=2131230748;
        public static final int common_google_play_services_update_text=2131230749;
        public static final int common_google_play_services_update_title=2131230750;
        public static final int common_google_play_services_updating_text=2131230751;
        public static final int common_google_play_services_wear_update_text=2131230752;
        public static final int common_open_on_phone=2131230753;
        public static final int common_signin_button_text=2131230754;
        public static final int common_signin_button_text_long=2131230755;
        /**
         * The discovery_ strings come in pairs of consecutive values, 2131230898 and 2131230899,
         * then 2131230909 and 2131230910.
         */
        public static final int discovery_ant_plus=2131230898;
        public static final int discovery_ant_plus_description=2131230899;
        public static final int discovery_fec=2131230909;
        public static final int discovery_fec_message=2131230910;
        public static final int equipmentTypeBike=2131230764;
        public static final int equipmentTypeElliptical=2131230765;
        public static final int equipmentTypeExerciseBike=2131230766;
        public static final int equipmentTypeHomeTrainer=2131230767;
        public static final int equipmentTypeRowingMachine=2131230768;
        public static final int equipmentTypeTreadmill=2131230769;
        public static final int hour_separator=2131230956;
        /**
         * Blank final; together with missing_dependency_dialog_title it gets a consecutive value
         * in the static block.
         */
        public static final int missing_dependency_dialog_message;
        public static final int missing_dependency_dialog_title;
        public static final int search_menu_title=2131230756;
        public static final int skip=2131231134;
        public static final int speed_unit_cycling=2131231135;
        public static final int speed_unit_rowing=2131231136;
        public static final int speed_unit_running=2131231137;
        public static final int status_bar_notification_info_overflow=2131230757;
        /**
         * This literal does not follow R; StringIds.swarm_lang reads R.string.swarm_lang, and the
         * two hold the same number only if R declares that number.
         */
        public static final int swarm_lang=2131231147;
        /**
         * The video_list_ entries run from 2131231196 to 2131231203 in steps of one.
         */
        public static final int video_list_all_videos=2131231196;
        public static final int video_list_latest=2131231197;
        public static final int video_list_map=2131231198;
        public static final int video_list_most_viewed=2131231199;
        public static final int video_list_my_videos=2131231200;
        public static final int video_list_popular_training=2131231201;
        public static final int video_list_recommended_by_jalrilia=2131231202;
        public static final int video_list_search=2131231203;
        /**
         * Last string literal; 2131230758 sits between status_bar_notification_info_overflow at
         * 2131230757 and advanced_detection_with at 2131230759.
         */
        public static final int wallet_buy_button_place_holder=2131230758;

        /**
         * Assigns the three blank finals of StringResources once, when the class is first
         * initialized.
         */
        static
        {
            // 2131230830 places this entry just below ant_adapter_not_available's 2131230832.
            alert_dialog_fec_simulation_mode = 2131230830;
            // The message and title take 2131231036 and 2131231037, so the pair is consecutive.
            missing_dependency_dialog_message = 2131231036;
            missing_dependency_dialog_title = 2131231037;
        }
    }

    /**
     * From here on every group copies values from R instead of giving literals; each field must
     * match a field of the same name in R, and renaming or removing that R field stops this class
     * compiling.
     */
    public static final class LayoutIds {
        /**
         * Mirrors R.layout.fragment_video_playlists; code can read the value through LayoutIds
         * instead of R.
         */
        public static final int fragment_video_playlists = R.layout.fragment_video_playlists;
        public static final int playlist_list_card = R.layout.playlist_list_card;
        public static final int playlist_list_row = R.layout.playlist_list_row;
        public static final int video_list_loading = R.layout.video_list_loading;
        public static final int activity_preferences = R.layout.activity_preferences;
    }

    /**
     * View identifiers copied one by one from R.id; the field name here always equals the R.id
     * name it reads.
     */
    public static final class ViewIds {
        public static final int cgPlaylistProgress = R.id.cgPlaylistProgress;
        public static final int empty = R.id.empty;
        public static final int error = R.id.error;
        public static final int grid_view_list = R.id.grid_view_list;
        public static final int ivPlaylistAvatar = R.id.ivPlaylistAvatar;
        public static final int ivPlaylistThumbnail = R.id.ivPlaylistThumbnail;
        public static final int layout_container = R.id.layout_container;
        public static final int llEmptyPlaylist = R.id.llEmptyPlaylist;
        public static final int llPlaylistComplete = R.id.llPlaylistComplete;
        public static final int retry = R.id.retry;
        public static final int rlPlaylistProgress = R.id.rlPlaylistProgress;
        public static final int tvPlaylistProgress = R.id.tvPlaylistProgress;
        public static final int tvPlaylistTitle = R.id.tvPlaylistTitle;
        public static final int tvPlaylistUsername = R.id.tvPlaylistUsername;
        public static final int tvPlaylistVideosCount = R.id.tvPlaylistVideosCount;
        public static final int tvPublicPlaylists = R.id.tvPublicPlaylists;
        public static final int tvUserPlaylists = R.id.tvUserPlaylists;
        public static final int video_playlist_list = R.id.video_playlist_list;
        /**
         * flFragment and the three preference entries below it sit in the same group as the
         * playlist views, all read from R.id.
         */
        public static final int flFragment = R.id.flFragment;
        public static final int btSavePreferences = R.id.btSavePreferences;
        public static final int signOutPreferences = R.id.signOutPreferences;
        public static final int savePreferences = R.id.savePreferences;
    }

    /**
     * The only menu identifier, taken from R.menu.preferences.
     */
    public static final class MenuIds {
        public static final int preferences = R.menu.preferences;
    }

    /**
     * Shares the name preferences with MenuIds.preferences but reads R.xml, so the two fields
     * point at different resource kinds.
     */
    public static final class XmlIds {
        public static final int preferences = R.xml.preferences;
    }

    /**
     * Holds an identifier for a boolean resource, not the boolean itself; the true or false value
     * has to be looked up through the platform's resources.
     */
    public static final class Bools {
        public static final int isTablet = R.bool.isTablet;
    }

    /**
     * The dashboard dimensions come in portrait and landscape pairs, each member read from the
     * R.dimen field of the same name.
     */
    public static final class Dimens {
        public static final int dashboard_text_size_portrait = R.dimen.dashboard_text_size_portrait;
        public static final int dashboard_text_size_landscape = R.dimen.dashboard_text_size_landscape;
        public static final int dashboard_cell_width_portrait = R.dimen.dashboard_cell_width_portrait;
        public static final int dashboard_cell_width_landscape = R.dimen.dashboard_cell_width_landscape;
        public static final int dashboard_drawable_padding_portrait = R.dimen.dashboard_drawable_padding_portrait;
        public static final int dashboard_drawable_padding_landscape = R.dimen.dashboard_drawable_padding_landscape;
    }

    /**
     * String identifiers read from R.string; they live in a separate class from the literal values
     * in StringResources.
     */
    public static final class StringIds {
        public static final int dashboard_title_speed = R.string.dashboard_title_speed;
        public static final int dashboard_title_length = R.string.dashboard_title_length;
        public static final int dashboard_title_power = R.string.dashboard_title_power;
        public static final int dashboard_title_cadence = R.string.dashboard_title_cadence;
        public static final int dashboard_title_heart_rate = R.string.dashboard_title_heart_rate;
        public static final int dashboard_title_slope = R.string.dashboard_title_slope;
        public static final int loading = R.string.loading;
        public static final int my_playlists = R.string.my_playlists;
        public static final int playlist_list_title = R.string.playlist_list_title;
        public static final int public_playlists = R.string.public_playlists;
        /**
         * Reads R.string.swarm_lang, while StringResources.swarm_lang holds a fixed literal; only
         * this one follows R.
         */
        public static final int swarm_lang = R.string.swarm_lang;
        public static final int unable_load_video_list = R.string.unable_load_video_list;
        public static final int locale = R.string.locale;
        public static final int player_hardware_acceleration_disabled_toast = R.string.player_hardware_acceleration_disabled_toast;
    }

    /**
     * Colour identifiers taken from R.color; the two playlist progress entries are separate
     * resources.
     */
    public static final class ColorIds {
        public static final int playlistProgress = R.color.playlistProgress;
        public static final int playlistProgressTransparent = R.color.playlistProgressTransparent;
        public static final int primaryColor = R.color.primaryColor;
    }

    /**
     * Drawable identifiers taken from R.drawable; like the other R-backed groups, they give ids,
     * not images.
     */
    public static final class DrawableIds {
        public static final int playlist_noimage_512 = R.drawable.playlist_noimage_512;
        public static final int user_avatar_default = R.drawable.user_avatar_default;
        public static final int video_list_default_avatar_card = R.drawable.video_list_default_avatar_card;
    }

    /**
     * Integer resource identifiers taken from R.integer; the image sizes themselves have to be
     * looked up through the platform's resources.
     */
    public static final class IntegerIds {
        public static final int playlist_default_image_height = R.integer.playlist_default_image_height;
        public static final int playlist_default_image_width = R.integer.playlist_default_image_width;
        public static final int playlist_image_width = R.integer.playlist_image_width;
    }
}
