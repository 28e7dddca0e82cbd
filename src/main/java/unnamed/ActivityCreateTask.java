/*
 * Posts the caller's parameters to the activity/create endpoint on a worker thread, then on
 * completion logs the outcome to the LogBuffer instance and tells the listener. A non-null JSON
 * object counts as success; null counts as failure, and the log then gets the ApiClient's last
 * error fields.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public final class ActivityCreateTask extends AsyncTask
{

    private ActivityCreateListener listener = null;

    private ApiClient apiClient = null;

    private List<NameValuePair> params = null;

    /**
     * Both times are only carried through to the listener; endTime is passed only on success.
     */
    private long startTime = 0l;

    private long endTime = 0l;

    @Override
    protected final Object doInBackground(final Object... params)
    {
        final JSONObject oResponse = (JSONObject) apiClient.request("activity/create", this.params, null);
        return oResponse;
    }

    @Override
    protected final void onPostExecute(final Object oResponse) {

        final JSONObject oActivity = (JSONObject) oResponse;
        new StringBuilder("CreateActivity was ").append(oActivity != null ? oActivity : (apiClient.lastError + " " + apiClient.lastErrorDetail));
        final LogBuffer logBuffer = LogBuffer.getInstance();
        if (oActivity != null) {
            logBuffer.append("CreateActivityResponse: " + oActivity.toString());
            listener.onCreateSucceeded(oActivity, startTime, endTime);
        }
        else {
            // The error text is read from the same ApiClient after the request, so it shows
            // whatever that client last stored in its error fields.
            logBuffer.append("AsyncTaskCreateActivity ERROR:  " + apiClient.lastError + " " + apiClient.lastErrorDetail
                    + "\r\n");
            listener.onCreateFailed(startTime);
        }

    }

    public ActivityCreateTask (ActivityCreateListener listener, ApiClient apiClient, List<NameValuePair> params,
            long startTime, long endTime)
    {
        this.listener = listener;
        this.apiClient = apiClient;
        this.params = params;
        this.startTime = startTime;
        this.endTime = endTime;
    }

}
