package unnamed;

/**
 * One total hemoglobin concentration reading, as its helper keeps it.
 */
public interface HemoglobinConcentrationListener {
}
