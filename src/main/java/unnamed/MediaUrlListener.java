/*
 * Callback pair for a stream lookup: two URLs on success, or a bare failure signal.
 */
package unnamed;

/**
 * Called on the UI thread with the stream URLs that VideoUrlTask resolved, or when it could not.
 * androidUrl is the HD stream, null when the video has none.
 */
public interface MediaUrlListener {
    void onUrls(String vlcUrl, String androidUrl);

    void onError();
}
