package unnamed;

/**
 * Acceleration and gravity from the phone's accelerometer.
 */
public interface AccelerometerCapability extends Capability {

    /** One accelerometer reading. */
    interface Data {
    }
}
