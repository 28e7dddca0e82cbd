/*
 * Capability marker for left and right pedal power, with an empty value type.
 */
package unnamed;

/**
 * The power of the left and the right pedal.
 */
public interface PedalPowerContributionCapability extends Capability {

    interface ContributionValue {
    }
}
