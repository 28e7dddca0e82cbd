/*
 * Lists product models, each with a numeric code and zero or more regular expressions for the
 * advertised device name. fromDeviceName tries entries in declaration order and returns the first
 * whose pattern matches the whole name. Generic, internal and ANCS entries have no patterns and
 * are reached only through fromSensorType, which maps a sensor kind to a generic or fixed product.
 * A static block indexes all entries by code and stops class initialisation if two entries share a
 * code.
 */
package unnamed;

import android.util.SparseArray;

/**
 * Instances of this class represent different types of devices, determined from the device name.
 */
public enum ProductType {


    /**
     * Codes need not follow declaration order (WAHOO_BOLT_MINI is 55, between 27 and 28). Only
     * uniqueness is checked.
     */
    BEETS_BLU(0, "^Beets BLU HRM1$"),
    CASIO_STB1000(1, "^CASIO STB-1000 $"),
    CATEYE_CSC(2, "^CATEYE_CSC$"),
    CATEYE_HR(3, "^CATEYE_HRM$"),
    CYCLEOPS_POWERCAL(4, "^PowerCal$"),
    CYCLEOPS_POWERTAP(5, "^powertap$"),
    KINETIC_IN_RIDE(6, "^InRide by Wahoo$"),
    MAGELLAN_BOISE(7, "^Boise$"),
    MAGELLAN_ECHO(8, "^Echo$"),
    MI_COACH_HRM(9, "^miCoach HRM$"),
    MIO_GLOBAL_ALPHA(10, "^ALPHA$", "^MIO GLOBAL$"),
    NORDIC_DFU_MODE(11, "^DFU$"),

    PEAR_HRM(12, "^PEAR V1.7$", "^PEAR V3.0$"),
    POLAR_RUN(13, "^Polar RUN [0-9a-fA-F]{8}$"),

    POWER_BEAM_PRO_BT(14, "^powerbeam$"),

    SCOSCHE_HRM(15, "^Scosche HRM"),
    SCOSCHE_SPEED_CADENCE(16, "^Scosche BlueSC"),
    SLEEP_RATE_HR(17, "^SleepRate BLE v1.2$"),
    SMART_EASE_HR(18, "^Smart Ease HR Strap$"),
    SPREE_FITNESS_MONITOR(19, "^Spree$"),
    /**
     * The unanchored first pattern still needs a whole-string match under String.matches, so it
     * accepts only the exact name stages_power_meter.
     */
    STAGES_POWER(20, "stages_power_meter", "^Stages( [0-9 ]{1,5})?$"),
    TACX_SATORI(21, "^Tacx Satori"),
    TIMEX_M054(22, "^TIMEX [0-9a-fA-F]{4}$", "^RUNx50 [0-9a-fA-F]{4}$"),
    Viiiiva4iiii(23, "^Viiiiva[0-9a-fA-F]{4}$"),
    WAHOO_BALANCE(24, "^Wahoo Scale.*"),
    WAHOO_BLUEHR(25, "^Wahoo HRM.*"),
    WAHOO_BLUESC(26, "^Wahoo BlueSC.*", "^Wahoo BlueSC [0-9a-fA-F]{4}$"),
    /**
     * "ELEMNT MINI 1A2B" fails these patterns because M is not a hex digit after "ELEMNT ", so it
     * falls through to WAHOO_BOLT_MINI.
     */
    WAHOO_BOLT(27, "^ELEMNT [0-9a-fA-F]{4}", "^ELEMNT [0-9a-fA-F]{6}"),
    WAHOO_BOLT_MINI(55,"^ELEMNT MINI [0-9a-fA-F]{4}","^ELEMNT MINI [0-9a-fA-F]{6}"),

    WAHOO_KICKR(28, "^Wahoo KICKR [0-9a-fA-F]{4,5}$", "^Wahoo KICKR$"),
    WAHOO_KICKR_SNAP(46, "^KICKR SNAP [0-9a-fA-F]{4}$"),
    WAHOO_RFLKT(29, "^RFLKT$"),
    WAHOO_RFLKT_PLUS(30, "^RFLKT\\+$"),
    WAHOO_RPM(31, "^Wahoo Cadence Pod$", "^Wahoo CADENCE( [0-9A-F]{4,5})?$", "^RPM$", "^RPM [0-9a-fA-F]{4}$"),
    WAHOO_TICKR(32, "^TICKR$", "^TICKR [0-9a-fA-F]{4}$"),
    WAHOO_TICKR_RUN(33, "^TICKR RUN$", "^TICKR RUN [0-9a-fA-F]{4}$"),
    WAHOO_TICKR_X(34, "^TICKR X$", "^TICKR X [0-9a-fA-F]{4}$"),

    GENERIC_BIKE_CADENCE(35),
    GENERIC_BIKE_POWER(36),
    GENERIC_BIKE_SPEED(37),
    GENERIC_BIKE_SPEED_CADENCE(38),
    GENERIC_FOOTPOD(39),
    GENERIC_HEARTRATE(40),

    GENERIC_FITNESS_EQUIPMENT(47),

    GENERIC_GEAR_SELECTION(50),

    GENERIC_MUSCLE_OXYGEN(49),

    SHIMANO_DI2(48),

    INTERNAL_ACCELEROMETER(41),
    INTERNAL_BAROMETER(42),
    INTERNAL_GPS(43),
    INTERNAL_TEMPERATURE(44),

    ANCS(45),

    WAHOO_RPM_SPEED(51, "^Wahoo SPEED( [0-9A-F]{4,5})?$"),

    POWERTAP_P1_RIGHT(52, "^powertap P1.R$"),
    POWERTAP_P1_LEFT(53, "^powertap P1.L$"),

    POLAR_LOOK_KEO(54, "^Polar PWR [0-9a-fA-F]{8}$"),

    ;

    /**
     * Cached once, so fromDeviceName does not clone values() on each call.
     */
    public static final ProductType[] VALUES = values();
    private static final Logger LOG = new Logger("ProductType");
    private final int code;
    private final String[] patterns;

    ProductType(final int code, final String... patterns) {
        this.code = code;
        this.patterns = patterns;
    }

    /**
     * Static initialisers run in textual order. This map is created before the block below fills
     * it.
     */
    private static SparseArray<ProductType> CODES = new SparseArray<>();

    static {
        for (ProductType t : values()) {
            // A duplicate code throws during class initialisation, which leaves the whole enum
            // unusable.
            if (CODES.indexOfKey(t.code) >= 0) {
                throw new AssertionError("Non unique code");
            }
            CODES.put(t.code, t);
        }
    }

    /**
     * Example: "TICKR X 1A2B" fails WAHOO_TICKR, because "X 1A2B" is not four hex digits, and
     * fails TICKR RUN. WAHOO_TICKR_X then matches. Returns null for a null name or when nothing
     * matches.
     */
    public static ProductType fromDeviceName(final String name) {
        if (name == null) {
            return null;
        }
        for (ProductType mode : VALUES) {
			final String[] patterns = mode.patterns;
            // Entries declared with no patterns get an empty varargs array and are skipped.
            if (patterns == null || patterns.length == 0) {
                continue;
            }
            // String.matches compiles each pattern again on every call.
            for (String pattern : patterns)
                if (name.matches(pattern)) {
                    return mode;
                }
        }
        return null;
    }

    /**
     * Maps a sensor kind to a product when no name is available. Speed, cadence and internal kinds
     * must be resolved by name and throw AssertionError. BOLT only logs an error and falls back to
     * WAHOO_BOLT. A null kind throws NullPointerException at the switch.
     */
    static ProductType fromSensorType(final AntSensors.BleDeviceKind sensorType) {
        switch (sensorType) {
            case HEARTRATE:
                return GENERIC_HEARTRATE;
            case BIKE_POWER:
                return GENERIC_BIKE_POWER;
            case FOOTPOD:
                return GENERIC_FOOTPOD;
            case BIKE_CADENCE:
                throw new AssertionError("ProductType should come from name " + sensorType);
            case BIKE_SPEED:
                throw new AssertionError("ProductType should come from name " + sensorType);
            case BIKE_SPEED_CADENCE:
                return GENERIC_BIKE_SPEED_CADENCE;
            case ANCS:
                return ANCS;
            case FITNESS_EQUIP:
                return GENERIC_FITNESS_EQUIPMENT;
            case MUSCLE_OXYGEN:
                return GENERIC_MUSCLE_OXYGEN;
            case GEAR_SELECTION:
                return GENERIC_GEAR_SELECTION;
            case DISPLAY:
                return WAHOO_RFLKT;
            case BAROM:
            case TEMP:
            case ACCEL:
            case GPS:
                throw new AssertionError("ProductType should come from name: " + sensorType);
            case BOLT:
                LOG.error(new Object[]{"ProductType should come from name " + sensorType});
                return WAHOO_BOLT;
            default:
                throw new AssertionError(sensorType.name());
        }
    }

    /**
     * Covers both KICKR models, the full unit and the SNAP.
     */
    public final boolean isKickr() {
        return this == WAHOO_KICKR || this == WAHOO_KICKR_SNAP;
    }

    public final boolean isRflkt() {
        return this == WAHOO_RFLKT || this == WAHOO_RFLKT_PLUS;
    }

}
