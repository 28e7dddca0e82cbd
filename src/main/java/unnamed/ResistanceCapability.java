package unnamed;

/**
 * Marker capability; it adds only a listener type for resistance events.
 */
public interface ResistanceCapability extends Capability
{
    interface ResistanceListener extends CapabilityListener
    {
    }

    /** Told of each program name of the fitness equipment. */
    interface FEProgramNameDataListener
    {
        void onFEProgramNameData(ResistanceListener data);
    }

    void addListener(FEProgramNameDataListener listener);
}
