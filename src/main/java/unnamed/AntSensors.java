package unnamed;

/**
 * The networks a sensor is reached through and the kinds of sensor; both are stored by name.
 */
public final class AntSensors {

    public enum DeviceKey {
        ANT,
        ANT_SHIMANO,
        BTLE,
        GPS,
        INTERNAL,
        SIM
    }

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
