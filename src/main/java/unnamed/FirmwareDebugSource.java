/*
 * A capability a device offers: listeners added here are handed each debug payload from the
 * device's firmware.
 */
package unnamed;

/**
 * The debug output a device's firmware sends on its firmware debug characteristic.
 */
public interface FirmwareDebugSource extends Capability {

    /** One debug payload. */
    interface Data {
    }

    /** Told of each debug payload. */
    interface FirmwareDebugListener {
        void onFirmwareDebugData(Data data);
    }

    void addListener(FirmwareDebugListener listener);
}
