/*
 * Declares a capability that passes each running speed reading to listeners registered through
 * addListener.
 */
package unnamed;

/**
 * Capability of a device that reports its running speed; Data is one reading.
 */
public interface SpeedEvents extends Capability
{
    interface Data
    {
    }

    /** Told of each new speed reading. */
    interface RunSpeedListener
    {
        void onRunSpeedData(Data data);
    }

    void addListener(RunSpeedListener listener);
}
