/*
 * A capability whose reading is an EnergyValue.
 */
package unnamed;

/**
 * The energy a power meter has accumulated.
 */
public interface EnergyCapability extends Capability {

    interface EnergyValue {
    }
}
