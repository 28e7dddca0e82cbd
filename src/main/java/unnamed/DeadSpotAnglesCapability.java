/*
 * Declares a capability exposing a power meter's dead spot angle values.
 */
package unnamed;

/**
 * The top and bottom dead spot angles of the pedal stroke, from a power meter.
 */
public interface DeadSpotAnglesCapability extends Capability {

    interface DeadSpotAnglesValue {
    }
}
