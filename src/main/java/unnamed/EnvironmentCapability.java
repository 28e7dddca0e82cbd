/*
 * A capability a device offers: listeners added here are handed each combined temperature and
 * pressure reading.
 */
package unnamed;

/**
 * Temperature and pressure reported together by a device.
 */
public interface EnvironmentCapability extends Capability {

    /** One temperature and pressure reading. */
    interface EnvironmentData {
    }

    /** Told of each new temperature and pressure reading. */
    interface EnvironmentListener {
        void onEnvironmentData(EnvironmentData data);
    }

    void addListener(EnvironmentListener listener);
}
