package unnamed;

/**
 * Total hemoglobin concentration measured by a muscle oxygen sensor.
 */
public interface HemoglobinConcentrationCapability extends Capability {
}
