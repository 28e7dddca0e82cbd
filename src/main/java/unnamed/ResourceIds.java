/*
 * Holds Android resource ids as int constants, grouped into nested classes by resource kind:
 * strings, layouts, view and value ids, drawables and animations. A value is only useful if it
 * equals the id the packaged resource table gives the same-named resource; otherwise an Android
 * lookup with it finds another resource or none. Each is a static final int set from a literal, so
 * the compiler copies the value into every class that uses it, and a changed value only reaches
 * callers that are recompiled.
 */
package unnamed;

public final class ResourceIds {
	/**
	 * Holds string resource ids, where declaration order is not numeric order. cadence_unit_rowing
	 * and cadence_unit_running are declared far below cadence_unit_cycling yet take the two ids
	 * right after it, so moving lines here changes no value.
	 */
	public static final class StringIds {
		public final static int cadence_unit_cycling = 2131230851;
		/**
		 * The common_ string ids from here through common_signin_button_text_long are seventeen
		 * consecutive values.
		 */
		public final static int common_google_play_services_enable_button = 2131230739;
		public final static int common_google_play_services_enable_text = 2131230740;
		public final static int common_google_play_services_enable_title = 2131230741;
		public final static int common_google_play_services_install_button = 2131230742;
		public final static int common_google_play_services_install_text = 2131230743;
		public final static int common_google_play_services_install_title = 2131230744;
		public final static int common_google_play_services_notification_ticker = 2131230745;
		public final static int common_google_play_services_unknown_issue = 2131230746;
		public final static int common_google_play_services_unsupported_text = 2131230747;
		public final static int common_google_play_services_update_button = 2131230748;
		public final static int common_google_play_services_update_text = 2131230749;
		public final static int common_google_play_services_update_title = 2131230750;
		public final static int common_google_play_services_updating_text = 2131230751;
		public final static int common_google_play_services_wear_update_text = 2131230752;
		/**
		 * This is a different resource from the drawable common_full_open_on_phone. Both are plain
		 * ints, so passing one where the other kind is expected compiles but looks up the wrong
		 * kind of resource.
		 */
		public final static int common_open_on_phone = 2131230753;
		public final static int common_signin_button_text = 2131230754;
		public final static int common_signin_button_text_long = 2131230755;

		public final static int hour_separator = 2131230956;

		/**
		 * speed_unit_cycling and its rowing and running variants below take three consecutive ids.
		 */
		public final static int speed_unit_cycling = 2131231135;

		/**
		 * The eight video_list_ string ids are consecutive, from all_videos through search.
		 */
		public final static int video_list_all_videos = 2131231196;
		public final static int video_list_latest = 2131231197;
		public final static int video_list_map = 2131231198;
		public final static int video_list_most_viewed = 2131231199;
		public final static int video_list_my_videos = 2131231200;
		public final static int video_list_popular_training = 2131231201;
		public final static int video_list_recommended_by_jalrilia = 2131231202;
		public final static int video_list_search = 2131231203;

		public final static int cadence_unit_rowing = 2131230852;
		public final static int cadence_unit_running = 2131230853;

		public final static int skip = 2131231134;
		public final static int speed_unit_rowing = 2131231136;
		public final static int speed_unit_running = 2131231137;

		public final static int swarm_lang = 2131231147;
		public final static int wallet_buy_button_place_holder = 2131230758;
	}

	/**
	 * Holds layout resource ids; this class declares a single one.
	 */
	public static final class LayoutIds {
		public final static int dialog_swarm = 2130903113;
	}

	/**
	 * Holds view and value ids. Names such as match_parent, wrap_content, none and normal are
	 * ordinary resource ids here and differ from the platform's layout size constants, so they
	 * cannot stand in for those.
	 */
	public static final class IdIds {
		public final static int adjust_height = 2131755091;
		public final static int adjust_width = 2131755092;
		/**
		 * android_pay is declared first yet has a higher id than the three android_pay_ variants
		 * and every buy_ and book_ entry.
		 */
		public final static int android_pay = 2131755141;
		public final static int android_pay_dark = 2131755132;
		public final static int android_pay_light = 2131755133;
		public final static int android_pay_light_with_border = 2131755134;

		public final static int auto = 2131755055;
		public final static int book_now = 2131755125;
		public final static int buyButton = 2131755122;
		public final static int buy_now = 2131755126;
		public final static int buy_with = 2131755127;
		public final static int buy_with_google = 2131755128;
		public final static int classic = 2131755135;
		public final static int contact = 2131755086;
		public final static int dark = 2131755073;
		public final static int demote_common_words = 2131755105;
		public final static int demote_rfc822_hostnames = 2131755106;
		public final static int donate_with = 2131755129;
		public final static int donate_with_google = 2131755130;
		public final static int email = 2131755087;
		public final static int google_wallet_classic = 2131755136;
		public final static int google_wallet_grayscale = 2131755137;
		public final static int google_wallet_monochrome = 2131755138;
		public final static int grayscale = 2131755139;
		public final static int holo_dark = 2131755116;
		public final static int holo_light = 2131755117;
		public final static int html = 2131755101;
		public final static int hybrid = 2131755093;
		public final static int icon_only = 2131755111;
		public final static int icon_uri = 2131755076;
		public final static int index_entity_types = 2131755107;
		public final static int instant_message = 2131755088;
		public final static int intent_action = 2131755077;
		public final static int intent_activity = 2131755078;
		public final static int intent_data = 2131755079;
		public final static int intent_data_id = 2131755080;
		public final static int intent_extra_data = 2131755081;
		public final static int large_icon_uri = 2131755082;
		public final static int light = 2131755074;
		public final static int logo_only = 2131755131;
		public final static int match_global_nicknames = 2131755108;
		public final static int match_parent = 2131755124;
		public final static int monochrome = 2131755140;
		public final static int none = 2131755033;
		public final static int normal = 2131755035;
		public final static int omnibox_title_section = 2131755109;
		public final static int omnibox_url_section = 2131755110;
		public final static int plain = 2131755102;
		public final static int production = 2131755118;
		public final static int rfc822 = 2131755103;
		public final static int sandbox = 2131755119;
		public final static int satellite = 2131755094;
		public final static int selectionDetails = 2131755123;
		public final static int slide = 2131755072;
		public final static int standard = 2131755112;
		public final static int strict_sandbox = 2131755120;
		public final static int terrain = 2131755095;
		public final static int test = 2131755121;
		public final static int text1 = 2131755083;
		public final static int text2 = 2131755084;
		public final static int thing_proto = 2131755085;
		public final static int url = 2131755104;
		public final static int wide = 2131755113;
		public final static int wrap_content = 2131755054;

		/**
		 * progressBar and webView lie far above the other ids in this class, with webView one
		 * below progressBar.
		 */
		public final static int progressBar = 2131755464;
		public final static int webView = 2131755463;
	}

	/**
	 * Holds drawable ids: default thumbnails first, then four sign-in button sets (icon and text,
	 * each in dark and light). Each set has a base entry plus disabled, focused, normal and
	 * pressed. Those twenty take consecutive ids, just above common_full_open_on_phone.
	 */
	public static final class DrawableIds {
		public final static int playlist_banner_default_thumbnail = 2130837826;
		public final static int playlist_list_default_thumbnail = 2130837832;
		public final static int playlist_list_default_thumbnail2 = 2130837833;
		public final static int video_list_default_thumbnail = 2130837886;
		public final static int video_list_default_thumbnail_old = 2130837888;

		public final static int common_google_signin_btn_icon_dark = 2130837616;
		public final static int common_google_signin_btn_icon_dark_disabled = 2130837617;
		public final static int common_google_signin_btn_icon_dark_focused = 2130837618;
		public final static int common_google_signin_btn_icon_dark_normal = 2130837619;
		public final static int common_google_signin_btn_icon_dark_pressed = 2130837620;

		public final static int common_google_signin_btn_icon_light = 2130837621;
		public final static int common_google_signin_btn_icon_light_disabled = 2130837622;
		public final static int common_google_signin_btn_icon_light_focused = 2130837623;
		public final static int common_google_signin_btn_icon_light_normal = 2130837624;
		public final static int common_google_signin_btn_icon_light_pressed = 2130837625;

		public final static int common_google_signin_btn_text_dark = 2130837626;
		public final static int common_google_signin_btn_text_dark_disabled = 2130837627;
		public final static int common_google_signin_btn_text_dark_focused = 2130837628;
		public final static int common_google_signin_btn_text_dark_normal = 2130837629;
		public final static int common_google_signin_btn_text_dark_pressed = 2130837630;

		public final static int common_google_signin_btn_text_light = 2130837631;
		public final static int common_google_signin_btn_text_light_disabled = 2130837632;
		public final static int common_google_signin_btn_text_light_focused = 2130837633;
		public final static int common_google_signin_btn_text_light_normal = 2130837634;
		public final static int common_google_signin_btn_text_light_pressed = 2130837635;

		public final static int common_full_open_on_phone = 2130837615;
	}

	/**
	 * Holds animation resource ids; fadein is the only one.
	 */
	public static final class AnimIds {
		public final static int fadein = 2130968593;
	}
}
