/*
 * Fetches interval program data from training/getIntervalProgramData with caller-supplied
 * parameters, and passes any non-null JSON object to the listener.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public final class IntervalProgramTask extends AsyncTask
{

    private ApiClient apiClient = ApiClient.getInstance();

    private JsonResponseListener listener = null;

    /**
     * Request parameters, kept apart from doInBackground's unused varargs of the same name.
     */
    private List<NameValuePair> params = null;

    @Override
    protected final Object doInBackground(final Object... params)
    {
        final JSONObject oResponse = (JSONObject) apiClient.request("training/getIntervalProgramData", this.params,
                null);
        return oResponse;
    }

    @Override
    protected final void onPostExecute(final Object oResult) {
        JSONObject oResponse = (JSONObject) oResult;
        // A null response produces no callback at all, so the listener gets no failure signal.
        if (oResponse != null) {
            listener.onResponse(oResponse);
        }
    }

    public IntervalProgramTask (JsonResponseListener listener, List<NameValuePair> params)
    {
        this.listener = listener;
        this.params = params;
    }
}
