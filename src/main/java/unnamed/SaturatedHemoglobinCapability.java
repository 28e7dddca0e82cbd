/*
 * Declares a capability that passes each reading, typed as SaturatedHemoglobinListener, to
 * listeners registered through addListener.
 */
package unnamed;

/**
 * Saturated hemoglobin percent measured by a muscle oxygen sensor.
 */
public interface SaturatedHemoglobinCapability extends Capability {

    /** Told of each new saturated hemoglobin reading. */
    interface Listener {
        void onSaturatedHemoglobinData(SaturatedHemoglobinListener data);
    }

    void addListener(Listener listener);
}
