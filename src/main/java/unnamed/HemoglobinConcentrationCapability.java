/*
 * Capability that pushes each reading, typed as HemoglobinConcentrationListener, to every Listener
 * registered through addListener.
 */
package unnamed;

/**
 * Total hemoglobin concentration measured by a muscle oxygen sensor.
 */
public interface HemoglobinConcentrationCapability extends Capability {

    /** Told of each new total hemoglobin concentration reading. */
    interface Listener {
        void onHemoglobinConcentrationData(HemoglobinConcentrationListener data);
    }

    void addListener(Listener listener);
}
