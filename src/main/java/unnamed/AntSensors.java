package unnamed;

/**
 * The networks a sensor is reached through and the kinds of sensor; both are stored by name.
 */
public final class AntSensors {

    /**
     * Each constant is one network; isSupported lets callers skip BTLE on older Android versions.
     */
    public enum DeviceKey {
        ANT,
        ANT_SHIMANO,
        BTLE,
        GPS,
        INTERNAL,
        SIM;

        /**
         * Bluetooth LE needs Android 4.3; every other network is always there.
         */
        public boolean isSupported() {
            return this != BTLE || AppUtils.isJellyBeanMr2();
        }
    }

    /**
     * A plain list of sensor kinds with no data or methods; since values are stored by name,
     * renaming a constant would stop stored values from matching it.
     */
    public enum BleDeviceKind {
        ACCEL,
        ANCS,
        BAROM,
        BIKE_CADENCE,
        BIKE_POWER,
        BIKE_SPEED,
        BIKE_SPEED_CADENCE,
        BOLT,
        DISPLAY,
        FITNESS_EQUIP,
        FOOTPOD,
        GEAR_SELECTION,
        GPS,
        HEARTRATE,
        MUSCLE_OXYGEN,
        TEMP
    }
}
