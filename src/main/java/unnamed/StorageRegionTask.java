/*
 * Requests storageRegion/get with no parameters or headers, and reports the response's userCountry
 * string to the listener. Both callbacks are made inside doInBackground, so they run on the worker
 * thread, and the task's own result is always null.
 */
package unnamed;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class StorageRegionTask extends AsyncTask
{

    private StorageRegionListener listener = null;

    private ApiClient apiClient = null;

    public StorageRegionTask (StorageRegionListener listener)
    {
        this.listener = listener;
        this.apiClient = ApiClient.getInstance();
    }

    @Override
    protected final Object doInBackground(final Object... unused)
    {
        return fetchStorageRegion();
    }

    private Void fetchStorageRegion()
    {
        final JSONObject oResponse = (JSONObject) apiClient.request("storageRegion/get", null, null);

        if (oResponse != null) {
            try {
                // The userCountry value is handed to onRegionLoaded as the region code.
                final String country = oResponse.getString("userCountry");
                listener.onRegionLoaded(country);
            }
            catch (final JSONException e) {
                // A response without "userCountry" is reported as a failure.
                e.printStackTrace();
                listener.onRegionFailed();
            }
        }
        else {
            listener.onRegionFailed();
        }

        return null;
    }

}
