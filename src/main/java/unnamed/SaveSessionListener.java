/*
 * Reports a session save result, passing back the given start time.
 */
package unnamed;

import org.json.JSONObject;

public interface SaveSessionListener {
    void onSaveSessionSucceeded(JSONObject data,long startTime);
    void onSaveSessionFailed(long startTime);
}
