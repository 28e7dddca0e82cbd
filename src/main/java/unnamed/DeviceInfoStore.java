/*
 * Declares read access, by field, to a device's information strings, plus listeners told of each
 * field and value as it is stored.
 */
package unnamed;

/**
 * The device-information strings a device reports (name, revisions, serial, maker), by field.
 */
public interface DeviceInfoStore extends Capability {

    enum Field {
        DEVICE_NAME,
        FIRMWARE_REVISION,
        HARDWARE_REVISION,
        MANUFACTURER_NAME,
        MODEL_NUMBER,
        SERIAL_NUMBER,
        SOFTWARE_REVISION,
        SYSTEM_ID
    }

    String getDeviceInfo(Field field);

    /** Told of each device-information string as it is stored. */
    interface DeviceInfoListener {
        void onDeviceInfoData(Field field, String value);
    }

    void addListener(DeviceInfoListener listener);
}
