package unnamed;

/**
 * Interface used to provide callbacks to the API client when authentication and other steps are done
 */
public interface ApiListener {
    /**
     * Called when authentication has been successful
     */
    void onReady();

    /**
     * Codes sent by the client: 0 failure, 1 app blocked, 2 invalid token, 3 access denied with
     * the command as source, 4 forced update.
     */
    void onError(int code, String source);

    /**
     * Called when the current application version is up to date
     */
    void onUpToDate();

    /**
     * Called when a recommended newer version is available
     */
    void onRecommendedUpdate();

    /**
     * Called when no network connection is available
     */
    void onNoConnection();
}
