package unnamed;

/**
 * Receives the events of a video player.
 */
public interface PlayerListener {
    void onReady();
    /**
     * Called with true when buffering starts and false when it ends, whatever the parameter name.
     */
    void onBufferingChanged(boolean done);
    void onProximity();
    void onPlaybackFinished();
    void onMediaChanged();
}
