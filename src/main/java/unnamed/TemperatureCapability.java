package unnamed;

/**
 * Air temperature.
 */
public interface TemperatureCapability extends Capability {

    /** One temperature reading. */
    interface TemperatureData {
        Timestamp2 getTimestamp();
    }
}
