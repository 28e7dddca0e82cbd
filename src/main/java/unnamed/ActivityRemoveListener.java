/*
 * Two callbacks with no arguments: only success or failure is reported.
 */
package unnamed;

/**
 * Told on the main thread whether ActivityRemoveTask removed the activity on the server.
 */
public interface ActivityRemoveListener {
    void onRemoveSucceeded();

    void onRemoveFailed();
}
