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
}
