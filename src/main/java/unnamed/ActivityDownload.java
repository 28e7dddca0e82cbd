package unnamed;

import java.util.List;

/**
 * Download of the activities a device recorded: first their summaries, then the chosen activities.
 */
public interface ActivityDownload extends ActivityModel, Capability {

    enum Result {
        SUCCESS, ACTIVITY_DOWNLOAD_IN_PROGRESS, SUMMARY_DOWNLOAD_IN_PROGRESS, CONNECTION_ERROR, DEVICE_ERROR,
        DECODING_ERROR, OUT_OF_SEQUENCE_ERROR, TIMEOUT, UNEXPECTED_ACTIVITY, UNRECOGNIZED_FORMAT, USER_CANCELLED
    }

    /** Requests the summaries of every recorded activity. */
    Result getSummaries();

    /** Downloads the activities of the given summaries, in their order. */
    Result getActivities(List<ActivitySummary> summaries);

    /** Stops the download in progress. */
    Result abortDownload();

    /** Erases every recorded activity on the device. */
    boolean eraseActivities();
}
