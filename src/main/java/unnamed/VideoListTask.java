/*
 * Fetches a list of video records from the API on a background thread, turns each JSON object into
 * an ApiResult on the UI thread, and hands the total count and the list to a VideoListCallback.
 * The constructor stores the context, path, callback and extra parameters. doInBackground sends
 * them with a language parameter and the user's access token, and onPostExecute parses the JSON
 * array that comes back. A null response shows a toast instead of calling back.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A generic video api fetch that takes a path and a parameter list as arguments
 */
public final  class VideoListTask extends AsyncTask {
    private ApiClient api = ApiClient.getInstance();
    private List<ApiResult> videos = new ArrayList<>();
    private Context context;
    private String url;
    private VideoListCallback callback;
    private List<NameValuePair> params;

    @Override
    protected Object doInBackground(Object[] params) {
        // The caller's parameters are copied into a new list, so the caller's list is left
        // unchanged; with params [page=2] the request carries [page=2, lang=...].
        List<NameValuePair> validatedParams = new ArrayList<>(2);
        // Add params if there are any
        if(this.params != null) {
            validatedParams.addAll(this.params);
        }
        UserManager userSession = UserManager.getInstance();
        HashMap<String, String> headers = new HashMap<>();
        // The token is read from the UserManager singleton when the task runs, not when it is
        // constructed.
        headers.put("Authorization", "User " + userSession.accessToken);
        validatedParams.add(new BasicNameValuePair("lang", context.getString(R.string.swarm_lang)));
        // The cast assumes the request yields a JSONArray or null; onPostExecute treats null as a
        // failed fetch.
        return (JSONArray) api.request(url, validatedParams, headers);
    }

    @Override
    protected void onPostExecute(Object object){
        JSONArray result = (JSONArray)object;
        if (result != null) {
            // totalRows is read from the shared ApiClient singleton after the request, so it holds
            // whatever the last request stored there.
            int count = api.totalRows;

            if (result.length() > 0) {
                JSONObject videoObj;
                // A JSONException on any record, such as a missing image or name key, stops the
                // loop; records parsed before it stay in the list, and the callback still fires
                // with them.
                try {
                    for (int i = 0; i <  result.length(); i++) {
                        videoObj = result.getJSONObject(i);
                        ApiResult.ApiResultBuilder builder = new ApiResult.ApiResultBuilder();
                        builder.payload = videoObj;
                        builder.context = context;
                        ApiResult.ApiResultBuilder infoBuilder = builder.setStatusDetails(videoObj.getInt("videoCount"),
                                videoObj.getString("id"),
                                videoObj.getString("name"),
                                videoObj.getString("userName"));
                        infoBuilder.reason = videoObj.getString("description");
                        infoBuilder.title = videoObj.getString("type");
                        ApiResult video = infoBuilder.build();
                        video.title = videoObj.getJSONObject("image").getString("512x512");
                        video.subtitle = videoObj.getJSONObject("image").getString("1024x256");

                        // isNull is also true for an absent key, so userAvatars and progress are
                        // optional and these fields keep their defaults when missing.
                        if(!videoObj.isNull("userAvatars"))
                        video.message = videoObj.getJSONObject("userAvatars").getString("big");

                        if(!videoObj.isNull("progress"))
                        video.httpCode = videoObj.getInt("progress");

                        this.videos.add(video);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The total count is delivered before the list; with no callback the parsed results
            // are dropped.
            if(callback != null){
                callback.onTotalCount(count);
                callback.onVideosLoaded(videos);
            }

        } else {
            Toast.makeText(context, context.getString(R.string.unable_load_video_list), Toast.LENGTH_LONG).show();
        }
    }

    public VideoListTask(Context context, String url, VideoListCallback callback, List<NameValuePair> params){
        this.context = context;
        this.url = url;
        this.callback = callback;
        this.params = params;
    }
}
