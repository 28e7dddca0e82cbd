/*
 * Three import outcomes: rejected, succeeded with an activity id, or failed.
 */
package unnamed;

public interface ActivityImportListener {
    void onImportRejected(long activityTime);

    void onImportSucceeded(String activityId, long activityTime);

    void onImportFailed();
}
