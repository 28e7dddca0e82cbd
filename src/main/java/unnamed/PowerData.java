/*
 * Marker interface for power meter readings that carries only the torque source enumeration.
 */
package unnamed;

/**
 * Power readings of a power meter.
 */
public interface PowerData {

    /** Where the power meter measures its torque. */
    enum Source {
        WHEEL, CRANK, UNKNOWN
    }
}
