/*
 * Capability marker for pedal power balance, with an empty value type.
 */
package unnamed;

/**
 * The share of the power that one pedal gives.
 */
public interface PedalPowerBalanceCapability extends Capability {

    interface BalanceValue {
    }
}
