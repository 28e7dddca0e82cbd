/*
 * A capability a device offers: listeners added here are handed each distance reading as a Data.
 */
package unnamed;

/**
 * Capability of a device that reports its running distance; Data is one reading.
 */
public interface DistanceEvents extends Capability
{
    interface Data
    {
    }

    /** Told of each new distance reading. */
    interface RunDistanceListener
    {
        void onRunDistanceData(Data data);
    }

    void addListener(RunDistanceListener listener);
}
