/*
 * Maps ANT device type codes to named constants. A static block indexes every constant by code in
 * a SparseArray and fails class initialization with an AssertionError if two constants share a
 * code. fromCode looks a code up there and falls back to UNKNOWN, so 0x78 gives HEART_RATE and
 * 0x02 gives UNKNOWN.
 */
package unnamed;

import android.util.SparseArray;

public enum AntDeviceType {
    ANTFS(0x01),
    BIKE_POWER(0x0B),
    ENVIRONMENT_SENSOR_LEGACY(0x0C),
    MULTI_SPORT_SPEED_DISTANCE(0x0F),
    CONTROL(0x10),
    FITNESS_EQUIPMENT(0x11),
    BLOOD_PRESSURE(0x12),
    GEOCACHE_NODE(0x13),
    LIGHT_ELECTRIC_VEHICLE(0x14),
    ACTIVITY_MONITOR(0x15),
    CONTINUOUS_GLUCOSE_MONITOR(0x17),
    ENV_SENSOR(0x19),
    RACQUET(0x1A),
    CONTROL_SHARED_CHANNEL(0x1B),
    PRESSURE_SENSOR_ARRAY(0x1C),
    MUSCLE_OXYGEN(0x1F),
    SHIFTING(0x22),
    BIKE_LIGHTS(0x23),
    BIKE_RADAR(0x28),
    DROPPER_SEATPOST(0x73),
    SUSPENSION(0x74),
    WEIGHT_SCALE(0x77),
    HEART_RATE(0x78),
    BIKE_SPEED_CADENCE(0x79),
    BIKE_CADENCE(0x7A),
    BIKE_SPEED(0x7B),
    STRIDE_SPEED_DISTANCE(0x7C),
    UNKNOWN(0xffff),
    ;

    public static final AntDeviceType[] VALUES = AntDeviceType.values();

    public final int code;

    private static SparseArray<AntDeviceType> typeMap = new SparseArray<>();

    AntDeviceType(int code) {
        this.code = code;
    }

    static {
        // Static initializers run in textual order, so VALUES and typeMap already exist when this
        // loop runs. Moving the loop above either field would fail.
        for (AntDeviceType type : VALUES) {
            if (typeMap.indexOfKey(type.code) >= 0) {
                throw new AssertionError("Non unique code " + type.code);
            }
            typeMap.put(type.code, type);
        }
    }

    public static AntDeviceType fromCode(int code) {
        AntDeviceType type = typeMap.get(code);
        if (type == null) type = UNKNOWN;
        return type;
    }
}
