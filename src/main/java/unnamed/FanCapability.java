package unnamed;

/**
 * Marker capability; it adds only a listener type for fan events.
 */
public interface FanCapability extends Capability
{
    interface FanListener extends CapabilityListener
    {
    }

    /** Told of each state name of the fitness equipment. */
    interface FEStateNameDataListener
    {
        void onFEStateNameData(FanListener data);
    }

    void addListener(FEStateNameDataListener listener);
}
