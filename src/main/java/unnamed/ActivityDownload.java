/*
 * Request methods return a Result straight away, and outcomes arrive later through registered
 * Listeners. Summaries come in through onGetSummariesProgress and then onGetSummaries or
 * onGetSummariesFailed. Activities come in through onActivityProgress and then onDownloadActivity
 * or onGetActivityFailed.
 */
package unnamed;

import java.util.List;

/**
 * Download of the activities a device recorded: first their summaries, then the chosen activities.
 */
public interface ActivityDownload extends ActivityModel, Capability {

    /**
     * Apart from SUCCESS, each value names a failure. The two IN_PROGRESS values say which kind of
     * download is already running.
     */
    enum Result {
        SUCCESS, ACTIVITY_DOWNLOAD_IN_PROGRESS, SUMMARY_DOWNLOAD_IN_PROGRESS, CONNECTION_ERROR, DEVICE_ERROR,
        DECODING_ERROR, OUT_OF_SEQUENCE_ERROR, TIMEOUT, UNEXPECTED_ACTIVITY, UNRECOGNIZED_FORMAT, USER_CANCELLED
    }

    /** Told of the device's activities and of each download step, on the helper's handler. */
    interface Listener {
        void onActivityStarted(ActivitySummary summary);

        /**
         * closeReason and saveState carry the device's raw bytes wrapped in ActivityType and
         * ActivityEnd.
         */
        void onActivityEnded(Timestamp2 startTime, ActivityType closeReason, ActivityEnd saveState);

        void onGetCurrentSummary(boolean success, ActivitySummary summary);

        void onStopCurrentActivity(boolean success, ActivitySummary summary);

        void onGetSummariesProgress(int percent);

        void onGetSummariesFailed(Result result);

        void onGetSummaries(List<ActivitySummary> summaries);

        /**
         * activityPercent covers the activity now downloading; totalPercent covers all the
         * summaries requested.
         */
        void onActivityProgress(ActivitySummary summary, int activityPercent, int totalPercent);

        void onGetActivityFailed(ActivitySummary summary, Result result);

        void onDownloadActivity(ActivitySummary summary, Activity2 activity);

        void onEraseActivities(boolean success);

        void onAbort(boolean success);
    }

    void addListener(Listener listener);

    /** Requests the summaries of every recorded activity. */
    Result getSummaries();

    /** Downloads the activities of the given summaries, in their order. */
    Result getActivities(List<ActivitySummary> summaries);

    /** Stops the download in progress. */
    Result abortDownload();

    /** Erases every recorded activity on the device. */
    boolean eraseActivities();
}
