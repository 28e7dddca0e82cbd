package unnamed;

/**
 * One saturated hemoglobin reading, as its helper keeps it.
 */
public interface SaturatedHemoglobinListener {
}
