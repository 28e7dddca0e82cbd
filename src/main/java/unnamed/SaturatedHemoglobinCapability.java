package unnamed;

/**
 * Saturated hemoglobin percent measured by a muscle oxygen sensor.
 */
public interface SaturatedHemoglobinCapability extends Capability {
}
