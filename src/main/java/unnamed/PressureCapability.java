package unnamed;

/**
 * Air pressure, with the elevation it gives.
 */
public interface PressureCapability extends Capability {

    /** One pressure reading. */
    interface Data {
    }
}
