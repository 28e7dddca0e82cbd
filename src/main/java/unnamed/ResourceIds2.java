/*
 * Holds integer ids for layouts and views, grouped in two nested classes. Of these, the shown code
 * reads only fragment_find_compu_trainer and discovery_button. Every layout value has the prefix
 * 0x7f03 and every view value 0x7f10, so the two groups never share a value. All are compile-time
 * constants, which Java copies into the classes that read them. A changed value therefore takes
 * effect there only after those classes are recompiled.
 */
package unnamed;

public final class ResourceIds2 {
	/**
	 * These values are passed as layout resource ids, as in DiscoveryFragment's call to
	 * LayoutInflater.inflate. An id with no matching layout makes inflate throw
	 * Resources.NotFoundException.
	 */
	public static final class LayoutIds {

		public static final int abc_action_bar_title_item = 0x7f030000;
		public static final int abc_action_bar_up_container = 0x7f030001;
		public static final int abc_action_bar_view_list_nav_layout = 0x7f030002;
		public static final int abc_action_menu_item_layout = 0x7f030003;
		public static final int abc_action_menu_layout = 0x7f030004;
		public static final int abc_action_mode_bar = 0x7f030005;
		public static final int abc_action_mode_close_item_material = 0x7f030006;
		public static final int abc_activity_chooser_view = 0x7f030007;
		public static final int abc_activity_chooser_view_list_item = 0x7f030008;
		public static final int abc_alert_dialog_button_bar_material = 0x7f030009;
		public static final int abc_alert_dialog_material = 0x7f03000a;
		public static final int abc_alert_dialog_title_material = 0x7f03000b;
		public static final int abc_dialog_title_material = 0x7f03000c;
		public static final int abc_expanded_menu_layout = 0x7f03000d;
		public static final int abc_list_menu_item_checkbox = 0x7f03000e;
		public static final int abc_list_menu_item_icon = 0x7f03000f;
		public static final int abc_list_menu_item_layout = 0x7f030010;
		public static final int abc_list_menu_item_radio = 0x7f030011;
		public static final int abc_popup_menu_header_item_layout = 0x7f030012;
		public static final int abc_popup_menu_item_layout = 0x7f030013;
		public static final int abc_screen_content_include = 0x7f030014;
		public static final int abc_screen_simple = 0x7f030015;
		public static final int abc_screen_simple_overlay_action_mode = 0x7f030016;
		public static final int abc_screen_toolbar = 0x7f030017;
		public static final int abc_search_dropdown_item_icons_2line = 0x7f030018;
		public static final int abc_search_view = 0x7f030019;
		public static final int abc_select_dialog_material = 0x7f03001a;
		public static final int dialog_swarm = 0x7f030049;
		public static final int equipment_type_manual_selection_row = 0x7f03004c;
		/**
		 * Inflated by DiscoveryFragment.onCreateView. The layout must contain a LinearLayout with
		 * id discovery_button, because the fragment casts that view and attaches its click
		 * listener.
		 */
		public static final int fragment_find_compu_trainer = 0x7f030061;
		public static final int notification_action = 0x7f03007e;
		public static final int notification_action_tombstone = 0x7f03007f;
		public static final int notification_media_action = 0x7f030080;
		public static final int notification_media_cancel_action = 0x7f030081;
		public static final int notification_template_big_media = 0x7f030082;
		public static final int notification_template_big_media_custom = 0x7f030083;
		public static final int notification_template_big_media_narrow = 0x7f030084;
		public static final int notification_template_big_media_narrow_custom = 0x7f030085;
		public static final int notification_template_custom_big = 0x7f030086;
		public static final int notification_template_icon_group = 0x7f030087;
		public static final int notification_template_lines_media = 0x7f030088;
		public static final int notification_template_media = 0x7f030089;
		public static final int notification_template_media_custom = 0x7f03008a;
		public static final int notification_template_part_chronometer = 0x7f03008b;
		public static final int notification_template_part_time = 0x7f03008c;
		public static final int select_dialog_item_material = 0x7f0300a0;
		public static final int select_dialog_multichoice_material = 0x7f0300a1;
		public static final int select_dialog_singlechoice_material = 0x7f0300a2;
		public static final int support_simple_spinner_dropdown_item = 0x7f0300a5;
	}
	
	/**
	 * These values are matched against the ids of views in an inflated hierarchy. findViewById
	 * returns null when no view carries the id.
	 */
	public static final class ViewIds {
		
		public static final int action0 = 0x7f100289;
		public static final int action_bar = 0x7f1000a9;
		public static final int action_bar_activity_content = 0x7f100000;
		public static final int action_bar_container = 0x7f1000a8;
		public static final int action_bar_root = 0x7f1000a4;
		public static final int action_bar_spinner = 0x7f100001;
		public static final int action_bar_subtitle = 0x7f100087;
		public static final int action_bar_title = 0x7f100086;
		public static final int action_container = 0x7f100286;
		public static final int action_context_bar = 0x7f1000aa;
		public static final int action_divider = 0x7f10028d;
		public static final int action_image = 0x7f100287;
		public static final int action_menu_divider = 0x7f100002;
		public static final int action_menu_presenter = 0x7f100003;
		public static final int action_mode_bar = 0x7f1000a6;
		public static final int action_mode_bar_stub = 0x7f1000a5;
		public static final int action_mode_close_button = 0x7f100088;
		public static final int action_text = 0x7f100288;
		public static final int actions = 0x7f100296;
		public static final int activity_chooser_view_content = 0x7f100089;
		public static final int add = 0x7f100028;
		public static final int adjust_height = 0x7f100053;
		public static final int adjust_width = 0x7f100054;
		public static final int alertTitle = 0x7f10009d;
		public static final int always = 0x7f100058;
		public static final int android_pay = 0x7f100085;
		public static final int android_pay_dark = 0x7f10007c;
		public static final int android_pay_light = 0x7f10007d;
		public static final int android_pay_light_with_border = 0x7f10007e;
		public static final int auto = 0x7f10002f;
		public static final int beginning = 0x7f100051;
		public static final int book_now = 0x7f100075;
		public static final int bottom = 0x7f100030;
		public static final int buttonPanel = 0x7f100090;
		public static final int buyButton = 0x7f100072;
		public static final int buy_now = 0x7f100076;
		public static final int buy_with = 0x7f100077;
		public static final int buy_with_google = 0x7f100078;
		public static final int cancel_action = 0x7f10028a;
		public static final int checkbox = 0x7f1000a0;
		public static final int choice = 0x7f1001cc;
		public static final int chronometer = 0x7f100292;
		public static final int classic = 0x7f10007f;
		public static final int collapseActionView = 0x7f100059;
		public static final int contact = 0x7f10004e;
		public static final int contentPanel = 0x7f100093;
		public static final int custom = 0x7f10009a;
		public static final int customPanel = 0x7f100099;
		public static final int dark = 0x7f100041;
		public static final int decor_content_parent = 0x7f1000a7;
		public static final int default_activity_button = 0x7f10008c;
		public static final int demote_common_words = 0x7f100061;
		public static final int demote_rfc822_hostnames = 0x7f100062;
		public static final int disableHome = 0x7f10001d;
		/**
		 * Looked up inside the fragment_find_compu_trainer layout. If the view is absent,
		 * setOnClickListener is called on null and throws NullPointerException; a view of another
		 * type fails the LinearLayout cast.
		 */
		public static final int discovery_button = 0x7f1001fc;
		public static final int donate_with = 0x7f100079;
		public static final int donate_with_google = 0x7f10007a;
		public static final int edit_query = 0x7f1000ab;
		public static final int email = 0x7f10004f;
		public static final int end = 0x7f100034;
		public static final int end_padder = 0x7f10029b;
		public static final int expand_activities_button = 0x7f10008a;
		public static final int expanded_menu = 0x7f10009f;
		public static final int google_wallet_classic = 0x7f100080;
		public static final int google_wallet_grayscale = 0x7f100081;
		public static final int google_wallet_monochrome = 0x7f100082;
		public static final int grayscale = 0x7f100083;
		public static final int holo_dark = 0x7f10006c;
		public static final int holo_light = 0x7f10006d;
		public static final int home = 0x7f100004;
		public static final int homeAsUp = 0x7f10001e;
		public static final int html = 0x7f10005d;
		public static final int hybrid = 0x7f100055;
		public static final int icon = 0x7f10008e;
		public static final int icon_group = 0x7f100297;
		public static final int icon_only = 0x7f100067;
		public static final int icon_uri = 0x7f100044;
		public static final int ifRoom = 0x7f10005a;
		public static final int image = 0x7f10008b;
		public static final int index_entity_types = 0x7f100063;
		public static final int info = 0x7f100293;
		public static final int instant_message = 0x7f100050;
		public static final int intent_action = 0x7f100045;
		public static final int intent_activity = 0x7f100046;
		public static final int intent_data = 0x7f100047;
		public static final int intent_data_id = 0x7f100048;
		public static final int intent_extra_data = 0x7f100049;
		public static final int large_icon_uri = 0x7f10004a;
		public static final int text1 = 0x7f10004b;
		public static final int text2 = 0x7f10004c;
		public static final int thing_proto = 0x7f10004d;
		public static final int light = 0x7f100042;
		public static final int line1 = 0x7f100298;
		public static final int line3 = 0x7f100299;
		public static final int listMode = 0x7f10001a;
		public static final int list_item = 0x7f10008d;
		public static final int logo_only = 0x7f10007b;
		public static final int match_global_nicknames = 0x7f100064;
		public static final int match_parent = 0x7f100074;
		public static final int media_actions = 0x7f10028c;
		public static final int middle = 0x7f100052;
		public static final int monochrome = 0x7f100084;
		public static final int multiply = 0x7f100029;
		public static final int name = 0x7f1001ca;
		public static final int networkType = 0x7f1001c9;
		public static final int never = 0x7f10005b;
		public static final int none = 0x7f100019;
		public static final int normal = 0x7f10001b;
		public static final int notification_background = 0x7f100295;
		public static final int notification_main_column = 0x7f10028f;
		public static final int notification_main_column_container = 0x7f10028e;
		public static final int omnibox_title_section = 0x7f100065;
		public static final int omnibox_url_section = 0x7f100066;
		public static final int parentPanel = 0x7f100092;
		public static final int plain = 0x7f10005e;
		public static final int production = 0x7f10006e;
		public static final int progressBar = 0x7f1001c8;
		public static final int progress_circular = 0x7f100006;
		public static final int progress_horizontal = 0x7f100007;
		public static final int radio = 0x7f1000a2;
		public static final int rfc822 = 0x7f10005f;
		public static final int right_icon = 0x7f100294;
		public static final int right_side = 0x7f100290;
		public static final int sandbox = 0x7f10006f;
		public static final int satellite = 0x7f100056;
		public static final int screen = 0x7f10002a;
		public static final int scrollIndicatorDown = 0x7f100098;
		public static final int scrollIndicatorUp = 0x7f100094;
		public static final int scrollView = 0x7f100095;
		public static final int search_badge = 0x7f1000ad;
		public static final int search_bar = 0x7f1000ac;
		public static final int search_button = 0x7f1000ae;
		public static final int search_close_btn = 0x7f1000b3;
		public static final int search_edit_frame = 0x7f1000af;
		public static final int search_go_btn = 0x7f1000b5;
		public static final int search_mag_icon = 0x7f1000b0;
		public static final int search_plate = 0x7f1000b1;
		public static final int search_src_text = 0x7f1000b2;
		public static final int search_voice_btn = 0x7f1000b6;
		public static final int select_dialog_listview = 0x7f1000b7;
		public static final int selectionDetails = 0x7f100073;
		public static final int shortcut = 0x7f1000a1;
		public static final int showCustom = 0x7f10001f;
		public static final int showHome = 0x7f100020;
		public static final int showTitle = 0x7f100021;
		public static final int slide = 0x7f100040;
		public static final int spacer = 0x7f100091;
		public static final int split_action_bar = 0x7f10000b;
		public static final int src_atop = 0x7f10002b;
		public static final int src_in = 0x7f10002c;
		public static final int src_over = 0x7f10002d;
		public static final int standard = 0x7f100068;
		public static final int status_bar_latest_event_content = 0x7f10028b;
		public static final int strict_sandbox = 0x7f100070;
		public static final int submenuarrow = 0x7f1000a3;
		public static final int submit_area = 0x7f1000b4;
		public static final int tabMode = 0x7f10001c;
		public static final int terrain = 0x7f100057;
		public static final int test = 0x7f100071;
		public static final int text = 0x7f10029a;
		public static final int textSpacerNoButtons = 0x7f100097;
		public static final int textSpacerNoTitle = 0x7f100096;
		public static final int time = 0x7f100291;
		public static final int title = 0x7f10008f;
		public static final int titleDividerNoCustom = 0x7f10009e;
		public static final int title_template = 0x7f10009c;
		public static final int top = 0x7f100039;
		public static final int topPanel = 0x7f10009b;
		public static final int uniqueId = 0x7f1001cb;
		public static final int up = 0x7f100010;
		public static final int url = 0x7f100060;
		public static final int useLogo = 0x7f100022;
		public static final int webView = 0x7f1001c7;
		public static final int wide = 0x7f100069;
		public static final int withText = 0x7f10005c;
		public static final int wrap_content = 0x7f10002e;
	}
}
