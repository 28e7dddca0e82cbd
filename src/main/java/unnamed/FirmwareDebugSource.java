package unnamed;

/**
 * The debug output a device's firmware sends on its firmware debug characteristic.
 */
public interface FirmwareDebugSource extends Capability {

    /** One debug payload. */
    interface Data {
    }
}
