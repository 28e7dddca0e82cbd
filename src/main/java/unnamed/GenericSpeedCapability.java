/*
 * Capability that pushes each SpeedData reading to every SpeedDataListener registered through
 * addListener.
 */
package unnamed;

/**
 * Speed, with the distance and time accumulated, from a fitness machine's measurements.
 */
public interface GenericSpeedCapability extends Capability {

    /** Told of each new speed reading. */
    interface SpeedDataListener {
        void onSpeedData(SpeedData data);
    }

    void addListener(SpeedDataListener listener);
}
