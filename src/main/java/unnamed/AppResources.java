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
}
