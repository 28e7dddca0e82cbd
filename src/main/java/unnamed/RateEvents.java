package unnamed;

/**
 * Capability of a device that reports its step rate; Data is one reading.
 */
public interface RateEvents extends Capability
{
    interface Data
    {
    }
}
