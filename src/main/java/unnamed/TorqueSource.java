package unnamed;

/**
 * Where a power meter measures its torque.
 */
public enum TorqueSource {
    WHEEL, CRANK
}
