/*
 * Receives missing activities as a raw JSON array, or a failure.
 */
package unnamed;

import org.json.JSONArray;

public interface MissingActivitiesListener {
    void onMissingLoaded(JSONArray activities);

    void onMissingFailed();
}
