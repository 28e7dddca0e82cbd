/*
 * VideoInfoTask calls exactly one of these two methods per run.
 */
package unnamed;

/**
 * Called on the UI thread with the video that VideoInfoTask loaded, or when it could not load it.
 */
public interface VideoInfoListener {
    void onVideoLoaded(MediaItem video);

    void onError();
}
