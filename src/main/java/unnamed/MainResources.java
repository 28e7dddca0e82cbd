/*
 * Mirrors a few R drawable ids under another class name; each field equals its R counterpart, so
 * either can be used.
 */
package unnamed;

/**
 * Resource ids read under this name, taken from R.
 */
public final class MainResources {
    public static final class Drawable {
        public static final int equipment_bike = R.drawable.equipment_bike;
        public static final int equipment_elliptical = R.drawable.equipment_elliptical;
        public static final int equipment_treadmill = R.drawable.equipment_treadmill;
        public static final int equipment_rowing_machine = R.drawable.equipment_rowing_machine;
    }
}
