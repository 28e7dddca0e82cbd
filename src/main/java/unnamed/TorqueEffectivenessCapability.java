/*
 * Declares a capability with a nested TorqueEffectivenessValue type that has no members here.
 */
package unnamed;

/**
 * The share of each pedal's torque that drives the crank forward.
 */
public interface TorqueEffectivenessCapability extends Capability {

    interface TorqueEffectivenessValue {
    }
}
