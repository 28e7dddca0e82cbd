/*
 * A capability a device offers: listeners added here are handed each tap reading, and its kind is
 * a TapType.
 */
package unnamed;

/**
 * Taps on a device, counted per kind of tap.
 */
public interface DeviceTapCapability extends Capability {

    enum TapType {
        DOUBLE
    }

    interface DeviceTapData {
    }

    /** Told of each change of a tap count. */
    interface DeviceTapListener {
        void onDeviceTapData(DeviceTapData data);
    }

    void addListener(DeviceTapListener listener);
}
