package unnamed;

/**
 * Elevation derived from air pressure.
 */
public interface ElevationCapability extends Capability {

    /** One elevation value. */
    interface ElevationData {
    }
}
