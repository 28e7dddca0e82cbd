/*
 * Declares a capability that passes each step count reading to listeners registered through
 * addListener; Data has no members here.
 */
package unnamed;

/**
 * Capability of a device that reports its step count; Data is one reading.
 */
public interface StepsEvents extends Capability
{
    interface Data
    {
    }

    /** Told of each new step count reading. */
    interface RunStepsListener
    {
        void onRunStepsData(Data data);
    }

    void addListener(RunStepsListener listener);
}
