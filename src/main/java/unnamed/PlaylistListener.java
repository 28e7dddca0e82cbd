/*
 * Receives a loaded playlist as raw JSON, or a failure signal.
 */
package unnamed;

import org.json.JSONObject;

public interface PlaylistListener {
    void onPlaylistLoaded(JSONObject data);

    void onPlaylistFailed();

}
