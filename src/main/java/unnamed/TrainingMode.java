package unnamed;

/**
 * TrainingMode class.
 *
 */

public final class TrainingMode {
    /**
     * Internal unique ID.
     */
    long id;

    /**
     * Stored in tm_id; separate from id, the generated row key.
     */
    int tmId;

    String name;
    String slug;
}
