/*
 * Requests "user/getSettings" with the current access token on a background thread. onPostExecute
 * then runs on the main thread, casts a non-null result to JSONObject and gives it to the
 * listener.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Loads the signed-in user's account settings; the listener hears only of a reply.
 */
public final class SettingsTask extends AsyncTask {

    private final SettingsListener listener;

    public SettingsTask(SettingsListener listener) {
        this.listener = listener;
    }

    @Override
    protected final Object doInBackground(final Object... params) {
        List list = new ArrayList(1);
        list.add(new BasicNameValuePair("accessToken", UserManager.getInstance().accessToken));
        return ApiClient.getInstance().request("user/getSettings", list, null);
    }

    @Override
    protected final void onPostExecute(final Object settings) {
        if (settings != null) {
            // A non-null result of another type throws ClassCastException at this cast.
            listener.onSettingsLoaded((JSONObject) settings);
        }
    }
}
