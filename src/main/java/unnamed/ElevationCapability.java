/*
 * A capability a device offers: listeners added here are handed each ElevationData the device
 * reports.
 */
package unnamed;

/**
 * Elevation derived from air pressure.
 */
public interface ElevationCapability extends Capability {

    /** One elevation value. */
    interface ElevationData {
    }

    /** Told of each new elevation value. */
    interface ElevationListener {
        void onElevationData(ElevationData data);
    }

    void addListener(ElevationListener listener);
}
