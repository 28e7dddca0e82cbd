/*
 * Capability that pushes each new Data pair of gear positions to every GearSelectionListener
 * registered through addListener.
 */
package unnamed;

/**
 * Front and rear gear positions of an electronic shifting system.
 */
public interface GearSelectionSource extends Capability {

    /** One pair of gear positions. */
    interface Data {
    }

    /** Told of each new pair of gear positions. */
    interface GearSelectionListener {
        void onGearSelectionData(Data data);
    }

    void addListener(GearSelectionListener listener);
}
