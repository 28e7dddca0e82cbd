/*
 * Declares a capability that passes each step rate reading to listeners registered through
 * addListener; Data has no members here.
 */
package unnamed;

/**
 * Capability of a device that reports its step rate; Data is one reading.
 */
public interface RateEvents extends Capability
{
    interface Data
    {
    }

    /** Told of each new step rate reading. */
    interface RunStepRateListener
    {
        void onRunStepRateData(Data data);
    }

    void addListener(RunStepRateListener listener);
}
