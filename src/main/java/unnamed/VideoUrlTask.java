/*
 * Asks video/getUrl for one video's stream URLs on a background thread, sending the source flag as
 * "1" or "0". On the UI thread it reports the standard URL and the optional HD URL, or an error.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Resolves the stream URLs of one video (video/getUrl): the standard one and the HD one.
 */
public final class VideoUrlTask extends AsyncTask<Void, Void, JSONObject> {
    private MediaUrlListener listener;
    private ApiClient api;
    private String videoId;
    private boolean videoSource;

    public VideoUrlTask(MediaUrlListener listener, ApiClient api, String videoId, boolean videoSource) {
        this.listener = listener;
        this.api = api;
        this.videoId = videoId;
        this.videoSource = videoSource;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("videoId", videoId));
        nvps.add(new BasicNameValuePair("source", videoSource ? "1" : "0"));
        Object urls = api.request("video/getUrl", nvps, null);
        // Any reply that is not an object, a failed request's null included, becomes null and so
        // leads to onError.
        return urls instanceof JSONObject ? (JSONObject) urls : null;
    }

    @Override
    protected void onPostExecute(JSONObject urls) {
        // Without a url key the reply counts as an error even if hdUrl is present; a missing or
        // null hdUrl is passed on as null.
        if (urls != null && urls.has("url")) {
            listener.onUrls(urls.optString("url"), urls.isNull("hdUrl") ? null : urls.optString("hdUrl"));
        } else {
            listener.onError();
        }
    }
}
