/*
 * Copies chosen layout, view and string resource ids from R into nested classes named like R's.
 * Code can then refer to BitGymR.layout, BitGymR.id and BitGymR.string. The values are read from R
 * when each nested class is initialised.
 */
package unnamed;

/**
 * The camera screens' resource ids, taken from R.
 */
public final class BitGymR {
    public static final class layout {
        public static final int fragment_bitgym = R.layout.fragment_bitgym;
        public static final int fragment_find_bitgym = R.layout.fragment_find_bitgym;
        public static final int fragment_advanced_bitgym = R.layout.fragment_advanced_bitgym;
        public static final int equipment_type_manual_selection_row = R.layout.equipment_type_manual_selection_row;
    }

    public static final class id {
        public static final int bitGymFrame = R.id.bitGymFrame;
        public static final int discovery_button = R.id.discovery_button;
        public static final int tvDiscoveryDescription = R.id.tvDiscoveryDescription;
        public static final int equipment_type_list = R.id.equipment_type_list;
        public static final int name = R.id.name;
        public static final int uniqueId = R.id.uniqueId;
        public static final int networkType = R.id.networkType;
        public static final int choice = R.id.choice;
    }

    public static final class string {
        public static final int front_camera = R.string.front_camera;
        public static final int advanced_detection_with = R.string.advanced_detection_with;
    }
}
