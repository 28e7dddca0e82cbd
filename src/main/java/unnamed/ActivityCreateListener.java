/*
 * Callback pair reporting whether an activity creation request returned data.
 */
package unnamed;

import org.json.JSONObject;

public interface ActivityCreateListener {
    void onCreateSucceeded(JSONObject data, long startTime, long endTime);

    void onCreateFailed(long startTime);
}
