/*
 * Sends an import request to geonaute/importActivity with the activity id, this device's id, ldid
 * and requestKey, then sorts the result into one of three listener outcomes. A JSON object with an
 * activityId string is success. A null response whose error fields mark it unauthorized or unable
 * to import is a rejection, and anything else is failure. Each callback is skipped when the
 * listener is null, and activityTime is only handed back to the listener.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityImportTask extends AsyncTask
{

    private ActivityImportListener listener;

    private ApiClient apiClient = ApiClient.getInstance();

    private Context context;

    private long activityTime;

    private String ldid;

    private String activityId;

    private String requestKey;

    @Override
    protected final Object doInBackground(final Object... params)
    {
        final List nvps = new ArrayList(2);
        nvps.add(new BasicNameValuePair("activityId", activityId));
        nvps.add(new BasicNameValuePair("deviceId", AppUtils.getDeviceId(context)));
        nvps.add(new BasicNameValuePair("ldid", ldid));
        nvps.add(new BasicNameValuePair("requestKey", requestKey));
        return (JSONObject) apiClient.request("geonaute/importActivity", nvps, null);
    }

    @Override
    protected final void onPostExecute(final Object oResponse) {

        final JSONObject oActivity = (JSONObject) oResponse;

        if (oActivity != null) {
            try {
                // A response lacking activityId throws here and is reported as a failure rather
                // than a success.
                if (listener != null)
                    listener.onImportSucceeded(oActivity.getString("activityId"), activityTime);
            }
            catch (final JSONException e) {
                e.printStackTrace();
                if (listener != null)
                    listener.onImportFailed();
            }
        }
        else if (apiClient.lastErrorDetail != null
                && ("Unauthorized".equals(apiClient.lastErrorDetail) || "UNABLE_TO_IMPORT_ACTIVITY"
                        .equals(apiClient.lastError))) {
            if (listener != null)
                listener.onImportRejected(activityTime);
        }
        else {
            new StringBuilder("import.onError2 ").append(apiClient.lastError);
            if (listener != null)
                listener.onImportFailed();
        }

    }

    public ActivityImportTask (final Context context, ActivityImportListener listener, String activityId, String ldid,
            String requestKey, long activityTime)
    {
        this.context = context;
        this.listener = listener;
        this.activityId = activityId;
        this.ldid = ldid;
        this.requestKey = requestKey;
        this.activityTime = activityTime;
    }

}
