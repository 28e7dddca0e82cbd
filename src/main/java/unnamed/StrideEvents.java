/*
 * Declares a capability that passes each stride length reading to listeners registered through
 * addListener; Data has no members here.
 */
package unnamed;

/**
 * Capability of a device that reports its stride length; Data is one reading.
 */
public interface StrideEvents extends Capability
{
    interface Data
    {
    }

    /** Told of each new stride length reading. */
    interface RunStrideListener
    {
        void onRunStrideData(Data data);
    }

    void addListener(RunStrideListener listener);
}
