/*
 * Maps numeric manufacturer ids to constants, and prints each one by its display label.
 */
package unnamed;

/**
 * ANT+ manufacturer ids of the sensor makers the app meets, with the names shown for them.
 */
public enum Manufacturer {
    GARMIN(1, "Garmin"),
    DYNASTREAM_OEM(13, "Dynastream OEM"),
    DYNASTREAM(15, "Dynastream"),
    SUUNTO(23, "Suunto"),
    WAHOO_FITNESS(32, "Wahoo Fitness"),
    SHIMANO(41, "Shimano"),
    TACX(89, "Tacx"),
    /**
     * UNKNOWN's own code is -1, so fromCode(-1) also yields it.
     */
    UNKNOWN(-1, "Unknown");

    private final int code;
    private final String label;

    Manufacturer(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * An id not listed here gives UNKNOWN.
     */
    public static Manufacturer fromCode(int code) {
        // Linear scan, e.g. 32 gives WAHOO_FITNESS and 99 gives UNKNOWN.
        for (Manufacturer manufacturer : values()) {
            if (manufacturer.code == code) {
                return manufacturer;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        // Prints the label, so use name() where a stable key is needed.
        return label;
    }
}
