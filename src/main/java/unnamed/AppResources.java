/*
 * Static holder of int constants copied from R and grouped by kind in nested classes, so callers
 * read AppResources.ViewIds.popup and the like instead of R. Each field takes the R field with the
 * same name, so renaming or removing a resource breaks compilation here rather than at run time.
 * There are no methods and no instances.
 */
package unnamed;

/**
 * Resource ids read under this name, taken from R.
 */
public final class AppResources {
    /**
     * Drawable ids for four kinds of equipment, one each for bike, elliptical, treadmill and
     * rowing machine.
     */
    public static final class DrawableIds {
        public static final int equipment_bike = R.drawable.equipment_bike;
        public static final int equipment_elliptical = R.drawable.equipment_elliptical;
        public static final int equipment_treadmill = R.drawable.equipment_treadmill;
        public static final int equipment_rowing_machine = R.drawable.equipment_rowing_machine;
    }

    /**
     * A title and a message, used together for one dialog.
     */
    public static final class DialogStringIds {
        public static final int dialog_gps_required_title = R.string.dialog_gps_required_title;
        public static final int dialog_gps_required_message = R.string.dialog_gps_required_message;
    }

    /**
     * Layout ids for setContentView or LayoutInflater.inflate. video_list_loading is also listed
     * in AppResources3 under two names, all with the same value.
     */
    public static final class LayoutIds {
        public static final int activity_loading = R.layout.activity_loading;
        public static final int fragment_homepage = R.layout.fragment_homepage;
        public static final int popup_no_bluetooth = R.layout.popup_no_bluetooth;
        public static final int popup_no_profile = R.layout.popup_no_profile;
        public static final int fragment_with_webview = R.layout.fragment_with_webview;
        public static final int video_list_loading = R.layout.video_list_loading;
    }

    /**
     * Ids of views inside inflated layouts. findViewById returns null for an id that is not in the
     * hierarchy it searches, so each id must exist in the layout the screen inflated.
     */
    public static final class ViewIds {
        public static final int resumeTraining = R.id.resumeTraining;
        public static final int btAllVideosShowAll = R.id.btAllVideosShowAll;
        public static final int btFeaturedShowAll = R.id.btFeaturedShowAll;
        public static final int btPublicShowAll = R.id.btPublicShowAll;
        /**
         * Two banner image views side by side in the layout; they share the same prefix.
         */
        public static final int ivSpecialModeIntervalBannerBtwin = R.id.ivSpecialModeIntervalBannerBtwin;
        public static final int ivSpecialModeIntervalBannerKettler = R.id.ivSpecialModeIntervalBannerKettler;
        /**
         * Loader views, one each for the all-videos, featured, public-playlist and recommended
         * lists below.
         */
        public static final int llAllVideosLoader = R.id.llAllVideosLoader;
        public static final int llFeaturedLoader = R.id.llFeaturedLoader;
        public static final int llPublicPlaylistsLoader = R.id.llPublicPlaylistsLoader;
        public static final int llRecommendedVideosLoader = R.id.llRecommendedVideosLoader;
        public static final int llSpecialModes = R.id.llSpecialModes;
        public static final int manageProfile = R.id.manageProfile;
        public static final int popup = R.id.popup;
        public static final int rlSpecialModeInterval = R.id.rlSpecialModeInterval;
        /**
         * Each list pairs with the count text view of the same section further down.
         */
        public static final int rvAllVideos = R.id.rvAllVideos;
        public static final int rvFeatured = R.id.rvFeatured;
        public static final int rvPublicPlaylists = R.id.rvPublicPlaylists;
        public static final int rvRecommendedVideos = R.id.rvRecommendedVideos;
        public static final int tvAllVideosCount = R.id.tvAllVideosCount;
        public static final int tvFeaturedCount = R.id.tvFeaturedCount;
        public static final int tvPublicPlaylistsCount = R.id.tvPublicPlaylistsCount;
        public static final int tvRecommendedVideosCount = R.id.tvRecommendedVideosCount;
        public static final int tvWelcome = R.id.tvWelcome;
        public static final int layout_container = R.id.layout_container;
        public static final int webview = R.id.webview;
    }

    /**
     * A resource id, not a color value: the ARGB color comes from resolving it through Resources.
     * AppResources3.ColorResources.primaryColor holds the same id.
     */
    public static final class ColorIds {
        public static final int primaryColor = R.color.primaryColor;
    }

    /**
     * String ids to resolve with getString. mode_interval_training also appears in
     * AppResources3.StringResources with the same value.
     */
    public static final class StringResources {
        public static final int activity_resume_error_deleted = R.string.activity_resume_error_deleted;
        public static final int activity_resume_error_generic = R.string.activity_resume_error_generic;
        public static final int downloading_activity = R.string.downloading_activity;
        public static final int downloading_activity_error = R.string.downloading_activity_error;
        public static final int geonaute_detail_language = R.string.geonaute_detail_language;
        public static final int info_delete_training_error = R.string.info_delete_training_error;
        public static final int info_delete_training_success = R.string.info_delete_training_success;
        public static final int menu_training_log = R.string.menu_training_log;
        public static final int mode_interval_training = R.string.mode_interval_training;
        public static final int app_name = R.string.app_name;
        public static final int playlists_count = R.string.playlists_count;
        public static final int videos_count = R.string.videos_count;
        public static final int welcome_user = R.string.welcome_user;
        public static final int activity_resume_error = R.string.activity_resume_error;
    }
}
