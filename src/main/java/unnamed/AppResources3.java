/*
 * Static holder of int constants copied from R under the names the screens use. The lowercase
 * classes layout, id, menu and string mirror R's own nested class names, so AppResources3.id.retry
 * reads like R.id.retry. The other classes group by kind under Ids or Resources names. Several ids
 * appear under two or more names here and in AppResources; such fields hold the same value and can
 * be used interchangeably. There is no behaviour: no methods and no instances.
 */
package unnamed;

/**
 * Resource ids under the names the screens read them by; the values are those of R.
 */
public final class AppResources3 {

    /**
     * Layout ids for activities, each meant for one screen's setContentView.
     */
    public static final class layout {
        public static final int activity_splash_screen = R.layout.activity_splash_screen;
        public static final int activity_strava_segment_webview = R.layout.activity_strava_segment_webview;
        public static final int activity_subscribe = R.layout.activity_subscribe;
    }

    /**
     * View ids looked up with findViewById. Each must exist in the layout the screen inflated, or
     * the lookup returns null.
     */
    public static final class id {
        public static final int splashScreenImage = R.id.splashScreenImage;
        public static final int splashScreenLayout = R.id.splashScreenLayout;
        public static final int stravaLoadingView = R.id.stravaLoadingView;
        public static final int stravaSegmentWebView = R.id.stravaSegmentWebView;
        public static final int closeStravaSegment = R.id.closeStravaSegment;
        public static final int llSubscribeLoading = R.id.llSubscribeLoading;
        public static final int wvSubscribe = R.id.wvSubscribe;
        public static final int llSubscribePageLoader = R.id.llSubscribePageLoader;
    }

    /**
     * Drawable ids. The five ic_slope_grey entries form one family, four numbered 1 to 4 and one
     * ending in hc. user_avatar_default and the two video_list_default ids are repeated in
     * DrawableResources with the same values.
     */
    public static final class DrawableIds {
        public static final int ic_slope_grey_1 = R.drawable.ic_slope_grey_1;
        public static final int ic_slope_grey_2 = R.drawable.ic_slope_grey_2;
        public static final int ic_slope_grey_3 = R.drawable.ic_slope_grey_3;
        public static final int ic_slope_grey_4 = R.drawable.ic_slope_grey_4;
        public static final int ic_slope_grey_hc = R.drawable.ic_slope_grey_hc;
        public static final int icon_challenge_light_24dp = R.drawable.icon_challenge_light_24dp;
        public static final int icon_discovery_light_24dp = R.drawable.icon_discovery_light_24dp;
        public static final int video_list_default_avatar_card = R.drawable.video_list_default_avatar_card;
        public static final int video_list_default_thumbnail_card = R.drawable.video_list_default_thumbnail_card;
        public static final int ic_menu_hd_on = R.drawable.ic_menu_hd_on;
        public static final int ic_menu_hd_off = R.drawable.ic_menu_hd_off;
        public static final int user_avatar_default = R.drawable.user_avatar_default;
        /**
         * Start and end flags come in two pairs; each pair is meant to be used together.
         */
        public static final int flag_start = R.drawable.flag_start;
        public static final int flag_end = R.drawable.flag_end;
        public static final int flag_strava_start = R.drawable.flag_strava_start;
        public static final int flag_strava_end = R.drawable.flag_strava_end;
    }

    /**
     * Color resource ids, not ARGB values; the color comes from resolving the id through
     * Resources.
     */
    public static final class ColorIds {
        public static final int strava = R.color.strava;
        public static final int chartElevation = R.color.chartElevation;
        public static final int kinoCounterFlash = R.color.kinoCounterFlash;
        public static final int kinoCounterDefault = R.color.kinoCounterDefault;
        public static final int videoProgressBonusEnabled = R.color.videoProgressBonusEnabled;
        public static final int actionBarColor = R.color.actionBarColor;
    }

    /**
     * Menu resource id for MenuInflater.inflate when the options menu is built.
     */
    public static final class menu {
        public static final int strava_segment = R.menu.strava_segment;
    }

    /**
     * Same id as AppResources.ColorIds.primaryColor.
     */
    public static final class ColorResources {
        public static final int primaryColor = R.color.primaryColor;
    }

    /**
     * Drawable ids. The two ic_menu_primary_wave entries are a connected and disconnected pair, so
     * a caller picks one by connection state. The last three entries repeat ids in DrawableIds.
     */
    public static final class DrawableResources {
        public static final int ic_menu_primary_wave_connected = R.drawable.ic_menu_primary_wave_connected;
        public static final int ic_menu_primary_wave_disconnected = R.drawable.ic_menu_primary_wave_disconnected;
        public static final int btwin_button_interval_768x255 = R.drawable.btwin_button_interval_768x255;
        public static final int kettler_button_interval_768x255 = R.drawable.kettler_button_interval_768x255;
        public static final int playlist_banner_noimage_bw_1024 = R.drawable.playlist_banner_noimage_bw_1024;
        public static final int user_avatar_default = R.drawable.user_avatar_default;
        public static final int video_list_default_avatar_card = R.drawable.video_list_default_avatar_card;
        public static final int video_list_default_thumbnail_card = R.drawable.video_list_default_thumbnail_card;
    }

    /**
     * The resource id of an integer, not the width itself; the number comes from
     * Resources.getInteger. IntegerResources holds the same id.
     */
    public static final class IntegerIds {
        public static final int playlist_image_width = R.integer.playlist_image_width;
    }

    /**
     * Same value as IntegerIds.playlist_image_width.
     */
    public static final class IntegerResources {
        public static final int playlist_image_width = R.integer.playlist_image_width;
    }

    /**
     * Layout ids for inflating views. video_list_loading is also in LayoutResources and in
     * AppResources.LayoutIds.
     */
    public static final class LayoutIds {
        public static final int fragment_video_segment_list = R.layout.fragment_video_segment_list;
        public static final int video_grid_card = R.layout.video_grid_card;
        public static final int video_list_loading = R.layout.video_list_loading;
        public static final int video_list_segment_header = R.layout.video_list_segment_header;
    }

    /**
     * Layout ids, grouped apart from LayoutIds; only video_list_loading is in both.
     */
    public static final class LayoutResources {
        public static final int fragment_training_mode_list = R.layout.fragment_training_mode_list;
        public static final int fragment_user_details = R.layout.fragment_user_details;
        public static final int training_mode_grid_card = R.layout.training_mode_grid_card;
        public static final int training_mode_list_header = R.layout.training_mode_list_header;
        public static final int video_list_loading = R.layout.video_list_loading;
    }

    /**
     * String ids to resolve with getString, or with getString(id, args) for strings that take
     * arguments. mode_interval_training is also in AppResources.StringResources.
     */
    public static final class StringResources {
        public static final int playlist_banner_subscribe = R.string.playlist_banner_subscribe;
        public static final int activity_type_cycling = R.string.activity_type_cycling;
        public static final int kinos_bonus_message_milestone = R.string.kinos_bonus_message_milestone;
        public static final int activity_type_rowing = R.string.activity_type_rowing;
        public static final int activity_type_running = R.string.activity_type_running;
        public static final int loading = R.string.loading;
        public static final int mode_interval_training = R.string.mode_interval_training;
        public static final int swarm_lang = R.string.swarm_lang;
        public static final int unable_load_video_list = R.string.unable_load_video_list;
        public static final int user_latest_uploads = R.string.user_latest_uploads;
        public static final int user_playlists_by = R.string.user_playlists_by;
        public static final int video_segments_list_title = R.string.video_segments_list_title;
    }

    /**
     * View ids. bannerSubscribe, bannerSubscribeText, empty, error, retry and videoGrid also
     * appear in ViewResources with the same values.
     */
    public static final class ViewIds {
        public static final int userSubscribe = R.id.userSubscribe;
        public static final int bannerSubscribe = R.id.bannerSubscribe;
        public static final int bannerSubscribeText = R.id.bannerSubscribeText;
        public static final int clickableCard = R.id.clickableCard;
        /**
         * Generic ids such as empty, error and retry can occur in several layouts. findViewById
         * returns the first match in the hierarchy it searches, so it must be called on the right
         * root view.
         */
        public static final int empty = R.id.empty;
        public static final int error = R.id.error;
        public static final int ivUserTrainingMode = R.id.ivUserTrainingMode;
        public static final int retry = R.id.retry;
        public static final int segmentCountField = R.id.segmentCountField;
        public static final int slopeCategoryImage = R.id.slopeCategoryImage;
        public static final int staticMapView = R.id.staticMapView;
        public static final int tvBestAvgWatt = R.id.tvBestAvgWatt;
        public static final int tvBestKinos = R.id.tvBestKinos;
        public static final int videoActivityTypeField = R.id.videoActivityTypeField;
        public static final int videoDistanceField = R.id.videoDistanceField;
        public static final int videoDistanceUnitField = R.id.videoDistanceUnitField;
        public static final int videoDurationMinutesField = R.id.videoDurationMinutesField;
        public static final int videoDurationMinutesUnitField = R.id.videoDurationMinutesUnitField;
        public static final int videoEstimatedAvgWattField = R.id.videoEstimatedAvgWattField;
        public static final int videoEstimatedKinosField = R.id.videoEstimatedKinosField;
        public static final int videoGrid = R.id.videoGrid;
        public static final int videoPositiveSlopeMetersField = R.id.videoPositiveSlopeMetersField;
        public static final int videoStravaImage = R.id.videoStravaImage;
        public static final int videoThumbnailImage = R.id.videoThumbnailImage;
        public static final int videoTitleField = R.id.videoTitleField;
        public static final int videoTitleSeparatorView = R.id.videoTitleSeparatorView;
        public static final int videoUserAvatarImage = R.id.videoUserAvatarImage;
        public static final int videoUserMenuImage = R.id.videoUserMenuImage;
        public static final int videoUserMenuSegmentFullVideo = R.id.videoUserMenuSegmentFullVideo;
        public static final int videoUserMenuShowProfileButton = R.id.videoUserMenuShowProfileButton;
        public static final int videoUserMenuStartTrainingButton = R.id.videoUserMenuStartTrainingButton;
        public static final int videoUserMenuVideoSegments = R.id.videoUserMenuVideoSegments;
        public static final int videoUserMenuView = R.id.videoUserMenuView;
        public static final int videoUserMenuViewOnStrava = R.id.videoUserMenuViewOnStrava;
        public static final int videoUserNameField = R.id.videoUserNameField;
        public static final int videoUserPerformanceProgress = R.id.videoUserPerformanceProgress;
    }

    /**
     * A second set of view ids that overlaps ViewIds; manageProfile also matches
     * AppResources.ViewIds.manageProfile.
     */
    public static final class ViewResources {
        public static final int manageProfile = R.id.manageProfile;
        public static final int banner = R.id.banner;
        public static final int bannerSubscribe = R.id.bannerSubscribe;
        public static final int bannerSubscribeText = R.id.bannerSubscribeText;
        public static final int empty = R.id.empty;
        public static final int emptyFilters = R.id.emptyFilters;
        public static final int error = R.id.error;
        public static final int ivTrainingModeThumbnail = R.id.ivTrainingModeThumbnail;
        public static final int llTrainingModeTextBackground = R.id.llTrainingModeTextBackground;
        public static final int retry = R.id.retry;
        public static final int tvTrainingModeTitle = R.id.tvTrainingModeTitle;
        public static final int userAvatarImage = R.id.userAvatarImage;
        public static final int userAvatarProgress = R.id.userAvatarProgress;
        public static final int userLatestUploadsEmptyView = R.id.userLatestUploadsEmptyView;
        public static final int userLatestUploadsList = R.id.userLatestUploadsList;
        public static final int userLatestUploadsProgressView = R.id.userLatestUploadsProgressView;
        public static final int userLatestUploadsTitleField = R.id.userLatestUploadsTitleField;
        public static final int userNameField = R.id.userNameField;
        public static final int userPublicPlaylistsEmptyView = R.id.userPublicPlaylistsEmptyView;
        public static final int userPublicPlaylistsList = R.id.userPublicPlaylistsList;
        public static final int userPublicPlaylistsProgressView = R.id.userPublicPlaylistsProgressView;
        public static final int userPublicPlaylistsTitleField = R.id.userPublicPlaylistsTitleField;
        public static final int userTrainingDistanceField = R.id.userTrainingDistanceField;
        public static final int userTrainingDurationField = R.id.userTrainingDurationField;
        public static final int userTypeField = R.id.userTypeField;
        public static final int videoGrid = R.id.videoGrid;
    }

    /**
     * String ids. Field names repeat R's names letter for letter, so renaming a resource means
     * changing both places together.
     */
    public static final class string {
        public static final int app_name = R.string.app_name;
        public static final int dialog_obsolete_jalrilia_training_message = R.string.dialog_obsolete_jalrilia_training_message;
        public static final int dialog_obsolete_jalrilia_training_title = R.string.dialog_obsolete_jalrilia_training_title;
        public static final int dialog_obsolete_jalrilia_trianing_button = R.string.dialog_obsolete_jalrilia_trianing_button;
        /**
         * Most error_launch_app entries come as a title and message pair for one dialog, and the
         * recommended-update case adds a third string.
         */
        public static final int error_launch_app_access_denied_api_title = R.string.error_launch_app_access_denied_api_title;
        public static final int error_launch_app_application_blocked_message = R.string.error_launch_app_application_blocked_message;
        public static final int error_launch_app_application_blocked_title = R.string.error_launch_app_application_blocked_title;
        public static final int error_launch_app_incompatible_version_message = R.string.error_launch_app_incompatible_version_message;
        public static final int error_launch_app_incompatible_version_title = R.string.error_launch_app_incompatible_version_title;
        public static final int error_launch_app_initialize_application_message = R.string.error_launch_app_initialize_application_message;
        public static final int error_launch_app_initialize_application_title = R.string.error_launch_app_initialize_application_title;
        public static final int error_launch_app_internet_disabled_message = R.string.error_launch_app_internet_disabled_message;
        public static final int error_launch_app_internet_disabled_title = R.string.error_launch_app_internet_disabled_title;
        public static final int error_launch_app_permissions_denied_message = R.string.error_launch_app_permissions_denied_message;
        public static final int error_launch_app_permissions_denied_title = R.string.error_launch_app_permissions_denied_title;
        public static final int error_launch_app_recommended_update_available_goto_playstore = R.string.error_launch_app_recommended_update_available_goto_playstore;
        public static final int error_launch_app_recommended_update_available_message = R.string.error_launch_app_recommended_update_available_message;
        public static final int error_launch_app_recommended_update_available_title = R.string.error_launch_app_recommended_update_available_title;
        public static final int error_launch_app_unable_start_jalrilia_api_message = R.string.error_launch_app_unable_start_jalrilia_api_message;
        public static final int error_launch_app_unable_start_jalrilia_api_title = R.string.error_launch_app_unable_start_jalrilia_api_title;
        public static final int exit = R.string.exit;
        public static final int ignore = R.string.ignore;
        /**
         * string.retry is an R.string id, while ViewIds.retry and ViewResources.retry are R.id
         * ids; they share the name but are different resources with different values.
         */
        public static final int retry = R.string.retry;
    }
}
