package unnamed;

/**
 * Resource ids read under this name, taken from R.
 */
public final class AppResources {
    public static final class DrawableIds {
        public static final int equipment_bike = R.drawable.equipment_bike;
        public static final int equipment_elliptical = R.drawable.equipment_elliptical;
        public static final int equipment_treadmill = R.drawable.equipment_treadmill;
        public static final int equipment_rowing_machine = R.drawable.equipment_rowing_machine;
    }

    public static final class DialogStringIds {
        public static final int dialog_gps_required_title = R.string.dialog_gps_required_title;
        public static final int dialog_gps_required_message = R.string.dialog_gps_required_message;
    }

    public static final class LayoutIds {
        public static final int fragment_with_webview = R.layout.fragment_with_webview;
        public static final int video_list_loading = R.layout.video_list_loading;
    }

    public static final class ViewIds {
        public static final int layout_container = R.id.layout_container;
        public static final int webview = R.id.webview;
    }

    public static final class ColorIds {
        public static final int primaryColor = R.color.primaryColor;
    }

    public static final class StringResources {
        public static final int activity_resume_error = R.string.activity_resume_error;
    }
}
