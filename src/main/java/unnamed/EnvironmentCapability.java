package unnamed;

/**
 * Temperature and pressure reported together by a device.
 */
public interface EnvironmentCapability extends Capability {

    /** One temperature and pressure reading. */
    interface EnvironmentData {
    }
}
