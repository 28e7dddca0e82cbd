package unnamed;

/**
 * Front and rear gear positions of an electronic shifting system.
 */
public interface GearSelectionSource extends Capability {

    /** One pair of gear positions. */
    interface Data {
    }
}
