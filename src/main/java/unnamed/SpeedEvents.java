package unnamed;

/**
 * Capability of a device that reports its running speed; Data is one reading.
 */
public interface SpeedEvents extends Capability
{
    interface Data
    {
    }
}
