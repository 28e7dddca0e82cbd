package unnamed;

/**
 * Capability of a device that reports its running distance; Data is one reading.
 */
public interface DistanceEvents extends Capability
{
    interface Data
    {
    }
}
