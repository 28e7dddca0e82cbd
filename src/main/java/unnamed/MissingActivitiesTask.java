/*
 * Requests activity/retrieveMissing with the caller's parameters and ApiClient, then hands the raw
 * JSON array to the listener without parsing it. Null means failure, while an empty array still
 * counts as loaded.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;

public final class MissingActivitiesTask extends AsyncTask
{

    private MissingActivitiesListener listener = null;

    private ApiClient apiClient = null;

    private List<NameValuePair> params = null;

    @Override
    protected final Object doInBackground(final Object... params)
    {
        final JSONArray oResponse = (JSONArray) apiClient.request("activity/retrieveMissing", this.params, null);
        return oResponse;
    }

    @Override
    protected final void onPostExecute(final Object oResponse) {

        final JSONArray oActivityList = (JSONArray) oResponse;
        new StringBuilder("retrieveMissing is ").append(oActivityList);
        // Only null selects the failure path, and neither branch checks the listener for null.
        if (oActivityList != null) {
            listener.onMissingLoaded(oActivityList);
        }
        else {
            listener.onMissingFailed();
        }

    }

    public MissingActivitiesTask (MissingActivitiesListener listener, ApiClient apiClient, List<NameValuePair> params)
    {
        this.listener = listener;
        this.apiClient = apiClient;
        this.params = params;
    }

}
