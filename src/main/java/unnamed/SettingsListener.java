/*
 * Callback through which SettingsTask hands over the loaded settings object.
 */
package unnamed;

import org.json.JSONObject;

/**
 * Receives the account's settings on the main thread.
 */
public interface SettingsListener {
    void onSettingsLoaded(JSONObject settings);
}
