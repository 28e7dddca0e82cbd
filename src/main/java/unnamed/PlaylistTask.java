/*
 * Loads one playlist by id and language from playlist/get using the ApiClient singleton. It then
 * reports the raw JSON object, or a failure, to the listener. A null response is the only failure
 * case, and a null listener drops either result.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class PlaylistTask extends AsyncTask
{

    private PlaylistListener listener;

    private ApiClient apiClient = ApiClient.getInstance();

    private String playlistId;

    private String lang;

    @Override
    protected final Object doInBackground(final Object... params)
    {
        final List nvps = new ArrayList(2);
        nvps.add(new BasicNameValuePair("playlistId", playlistId));
        // Both pairs are added even when their values are null.
        nvps.add(new BasicNameValuePair("lang", lang));
        return (JSONObject) apiClient.request("playlist/get", nvps, null);
    }

    @Override
    protected final void onPostExecute(final Object oResponse) {

        final JSONObject playlist = (JSONObject) oResponse;
        // Any non-null object counts as loaded; its content is not checked here.
        if (playlist != null) {
            if (listener != null) {
                listener.onPlaylistLoaded(playlist);
            }
        }
        else {
            if (listener != null) {
                listener.onPlaylistFailed();
            }
        }

    }

    public PlaylistTask (PlaylistListener listener, String playlistId, String lang)
    {
        this.listener = listener;
        this.playlistId = playlistId;
        this.lang = lang;
    }

}
