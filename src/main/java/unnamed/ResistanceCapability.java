package unnamed;

/**
 * Marker capability; it adds only a listener type for resistance events.
 */
public interface ResistanceCapability extends Capability
{
    interface ResistanceListener extends CapabilityListener
    {
    }
}
