/*
 * Declares a capability that passes each accepted temperature reading, which carries a Timestamp2,
 * to listeners registered through addListener.
 */
package unnamed;

/**
 * Air temperature.
 */
public interface TemperatureCapability extends Capability {

    /** One temperature reading. */
    interface TemperatureData {
        Timestamp2 getTimestamp();
    }

    /** Told of each accepted temperature reading. */
    interface TemperatureListener {
        void onTemperatureData(TemperatureData data);
    }

    void addListener(TemperatureListener listener);
}
