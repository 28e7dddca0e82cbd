/*
 * Capability marker for pedal smoothness, with an empty value type.
 */
package unnamed;

/**
 * How evenly the power is given over the pedal stroke.
 */
public interface PedalSmoothnessCapability extends Capability {

    interface SmoothnessValue {
    }
}
