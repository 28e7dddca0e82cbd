package unnamed;

/**
 * Capability of a device that reports its step count; Data is one reading.
 */
public interface StepsEvents extends Capability
{
    interface Data
    {
    }
}
