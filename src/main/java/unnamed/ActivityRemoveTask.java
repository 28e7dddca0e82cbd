/*
 * Asks the activity/remove endpoint to delete one activity. When the user is logged in, the
 * request carries a "User" Authorization header with the session's access token; otherwise it has
 * no headers. A non-null JSON response is reported as success, and a null response as failure
 * unless activityId is null. No callback is made when the listener is null.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class ActivityRemoveTask extends AsyncTask
{

    private ActivityRemoveListener listener;

    private ApiClient apiClient;

    private String activityId;

    @Override
    protected final Object doInBackground(final Object... params)
    {
        final List avps = new ArrayList(2);
        avps.add(new BasicNameValuePair("activityId", activityId));

        HashMap headers = null;
        final UserManager session = UserManager.getInstance();
        // The login state is read on the worker thread, at the moment the request is built.
        if (session.isLoggedIn()) {
            headers = new HashMap();
            headers.put("Authorization", "User " + session.accessToken);
        }
        return (JSONObject) apiClient.request("activity/remove", avps, headers);
    }

    @Override
    protected final void onPostExecute(final Object oResponse) {
        if ((JSONObject) oResponse != null) {
            if (listener != null) {
                listener.onRemoveSucceeded();
            }
        }
        else if (listener != null) {
            if (activityId == null) {
                // without an activity id the failure is reported as success
                listener.onRemoveSucceeded();
            }
            else {
                listener.onRemoveFailed();
            }
        }

    }

    public ActivityRemoveTask (ActivityRemoveListener listener, ApiClient apiClient, String activityId)
    {
        this.listener = listener;
        this.apiClient = apiClient;
        this.activityId = activityId;
    }

}
