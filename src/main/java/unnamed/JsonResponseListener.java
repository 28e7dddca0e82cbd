/*
 * Single callback taking the parsed JSON object of a reply.
 */
package unnamed;

import org.json.JSONObject;

/**
 * Receives the JSON reply of a backend request.
 */
public interface JsonResponseListener {
    void onResponse(JSONObject response);
}
