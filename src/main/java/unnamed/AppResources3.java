package unnamed;

/**
 * Resource ids under the names the screens read them by; the values are those of R.
 */
public final class AppResources3 {

    public static final class layout {
        public static final int activity_strava_segment_webview = R.layout.activity_strava_segment_webview;
        public static final int activity_subscribe = R.layout.activity_subscribe;
    }

    public static final class id {
        public static final int stravaLoadingView = R.id.stravaLoadingView;
        public static final int stravaSegmentWebView = R.id.stravaSegmentWebView;
        public static final int closeStravaSegment = R.id.closeStravaSegment;
        public static final int llSubscribeLoading = R.id.llSubscribeLoading;
        public static final int wvSubscribe = R.id.wvSubscribe;
        public static final int llSubscribePageLoader = R.id.llSubscribePageLoader;
    }

    public static final class DrawableIds {
        public static final int ic_menu_hd_on = R.drawable.ic_menu_hd_on;
        public static final int ic_menu_hd_off = R.drawable.ic_menu_hd_off;
    }

    public static final class ColorIds {
        public static final int chartElevation = R.color.chartElevation;
    }

    public static final class menu {
        public static final int strava_segment = R.menu.strava_segment;
    }
}
