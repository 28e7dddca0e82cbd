package unnamed;

/**
 * Battery charge of a device in percent.
 */
public interface BatteryPercentCapability extends Capability {

    /** One percent reading. */
    interface Data {
    }
}
