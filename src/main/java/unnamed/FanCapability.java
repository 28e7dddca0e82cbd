package unnamed;

/**
 * Marker capability; it adds only a listener type for fan events.
 */
public interface FanCapability extends Capability
{
    interface FanListener extends CapabilityListener
    {
    }
}
