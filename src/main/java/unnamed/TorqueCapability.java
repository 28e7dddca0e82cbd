/*
 * Declares a capability with a nested TorqueValue type that has no members here.
 */
package unnamed;

/**
 * The torque a power meter measures, at the crank or at the wheel.
 */
public interface TorqueCapability extends Capability {

    interface TorqueValue {
    }
}
