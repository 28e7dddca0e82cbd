package unnamed;

/**
 * Video class.
 * <p/>
 * Contains all data we need to store a video.
 */

public final class Video {
    /**
     * Internal unique ID.
     */
    public long id;

    /**
     * Video ID.
     */
    public String vidId;

    /**
     * Video title.
     */
    public String title;

    /**
     * Video length.
     */
    public long length;
    /**
     * Video duration.
     */
    long duration;

    /**
     * Positive slope.
     */
    float positiveSlope;
}
