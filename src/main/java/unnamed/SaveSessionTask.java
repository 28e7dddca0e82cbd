/*
 * Posts a session to activity/saveSession on a worker thread using the caller's ApiClient and
 * parameters. It then logs the outcome to the LogBuffer singleton and informs the listener. A
 * non-null JSON object is success; null is failure, logged with the client's last error and
 * detail. startTime is only passed through to the callback.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public final class SaveSessionTask extends AsyncTask
{

    private SaveSessionListener listener = null;

    private ApiClient apiClient = null;

    private List<NameValuePair> params = null;

    private long startTime = 0l;

    @Override
    protected final Object doInBackground(final Object... params)
    {
        final JSONObject oResponse = (JSONObject) apiClient.request("activity/saveSession", this.params, null);
        return oResponse;
    }

    @Override
    protected final void onPostExecute(final Object oResponse) {

        final JSONObject oActivity = (JSONObject) oResponse;
        new StringBuilder("AsyncTaskSaveSession.onPostExecute ").append(oActivity != null ? oActivity : (apiClient.lastError + " " + apiClient.lastErrorDetail));
        final LogBuffer logBuffer = LogBuffer.getInstance();
        if (oActivity != null) {
            logBuffer.append("CreateSessionResponse: " + oActivity.toString());
            listener.onSaveSessionSucceeded(oActivity,startTime);
        }
        else {
            // The listener is called after the log entry is appended, so the log already holds the
            // error when the callback runs.
            logBuffer.append("AsyncTaskSaveSession ERROR:  " + apiClient.lastError + " " + apiClient.lastErrorDetail
                    + "\r\n");listener.onSaveSessionFailed(startTime);
        }

    }

    public SaveSessionTask (SaveSessionListener listener, ApiClient apiClient, List<NameValuePair> params, long startTime)
    {
        this.listener = listener;
        this.apiClient = apiClient;
        this.params = params;
        this.startTime = startTime;
    }

}
