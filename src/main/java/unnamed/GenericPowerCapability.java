/*
 * Capability that pushes each PowerListener.PowerData reading to every PowerDataListener
 * registered through addListener.
 */
package unnamed;

/**
 * Power, with the energy and time accumulated, from a fitness machine's measurements.
 */
public interface GenericPowerCapability extends Capability {

    /** Told of each new power reading. */
    interface PowerDataListener {
        void onPowerData(PowerListener.PowerData data);
    }

    void addListener(PowerDataListener listener);
}
