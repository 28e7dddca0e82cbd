/*
 * Posts the settings string to "user/setSettings" on a background thread, along with the access
 * token UserManager holds when doInBackground runs, and returns ApiClient's result as the task
 * result.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Pushes settings (a JSON object of {"value", "global"} entries) to the signed-in user's account.
 */
public final class SetSettingsTask extends AsyncTask {

    private final String settings;

    public SetSettingsTask(String settings) {
        this.settings = settings;
    }

    @Override
    protected final Object doInBackground(final Object... params) {
        List list = new ArrayList(2);
        list.add(new BasicNameValuePair("accessToken", UserManager.getInstance().accessToken));
        // settings is sent as given; nothing here parses or checks it.
        list.add(new BasicNameValuePair("settings", settings));
        return ApiClient.getInstance().request("user/setSettings", list, null);
    }
}
