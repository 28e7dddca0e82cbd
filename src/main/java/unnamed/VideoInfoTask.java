/*
 * Requests one video by id from video/get on a background thread, and turns the reply into a
 * MediaItem on the UI thread. doInBackground returns either the reply or the client's last error,
 * and onPostExecute branches on that value. A JSON object is parsed by parse, the NOT_FOUND error
 * gives a bare placeholder item, and anything else, a failed parse included, ends in onError.
 * parse fills a builder with the sport data, route info, best performance, main-clip and segment
 * fields. It then sets thumbnails and avatars on the built item.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one video's details (video/get) into a MediaItem. A video the backend no longer has
 * (NOT_FOUND) comes back as an item whose itemId is Layout.CARD.
 */
public final class VideoInfoTask extends AsyncTask<Void, Void, Object> {
    private ApiClient api = ApiClient.getInstance();
    private VideoInfoListener listener;
    private Context context;
    private String videoId;

    public VideoInfoTask(VideoInfoListener listener, Context context, String videoId) {
        this.listener = listener;
        this.context = context;
        this.videoId = videoId;
    }

    /**
     * Returns the video object, or the error status when there is none.
     */
    @Override
    protected Object doInBackground(Void... params) {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("videoId", videoId));
        Object video = api.request("video/get", nvps, null);
        // A null reply falls back to api.lastError, which onPostExecute compares with NOT_FOUND.
        return video != null ? video : api.lastError;
    }

    @Override
    protected void onPostExecute(Object result) {
        MediaItem video = null;
        if (result instanceof JSONObject) {
            try {
                video = parse((JSONObject) result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("NOT_FOUND".equals(result)) {
            // Only the id is kept: duration 0 and no title.
            video = new MediaItem.Builder().setRouteInfo(0, videoId, null).build();
            video.itemId = MediaItem.Layout.CARD;
        }
        if (video != null) {
            listener.onVideoLoaded(video);
        } else {
            listener.onError();
        }
    }

    private MediaItem parse(JSONObject video) throws JSONException {
        // sportData, polyline, duration, id, title, userName, length and thumbnailUrl are
        // required; if any one is missing, get* throws and the whole parse aborts.
        JSONObject sportData = video.getJSONObject("sportData");
        MediaItem.Builder builder = new MediaItem.Builder();
        builder.data = video;
        builder.context = context;
        builder.withSport(sportData.getJSONObject("activity"));
        builder.polyline = Uri.decode(video.getJSONObject("polyline").getString("low"));
        builder.setRouteInfo(video.getInt("duration"), video.getString("id"), video.getString("title"));
        builder.userName = video.getString("userName");
        builder.length = video.getInt("length");
        builder.climbCategory = video.optInt("climbCategory");
        // sectionEdited counts as true when sent as the string "1" or as boolean true; absent
        // numbers become 0.
        builder.setCoordinates(sportData.optDouble("averagePositiveSlope", 0), sportData.optDouble("positiveSlope", 0),
                sportData.optDouble("averageSpeed", 0), "1".equals(sportData.optString("sectionEdited")) || sportData.optBoolean("sectionEdited"),
                sportData.optDouble("workoutLoad", 0), sportData.optDouble("workoutLoadBonus", 0), sportData.optDouble("avgPower", 0));
        JSONObject bestPerformance = video.optJSONObject("bestPerformance");
        if (bestPerformance != null) {
            double workoutLoad = bestPerformance.optDouble("workoutLoad", 0);
            double avgPower = bestPerformance.optDouble("avgPower", 0);
            // A null or missing trainingMode selects the two-argument setPosition.
            if (bestPerformance.isNull("trainingMode")) {
                builder.setPosition(workoutLoad, avgPower);
            } else {
                builder.setPosition(workoutLoad, avgPower, bestPerformance.getString("trainingMode"));
            }
            // Status and progress are applied only as a pair; if either is null or missing,
            // neither is set.
            if (!bestPerformance.isNull("status") && !bestPerformance.isNull("progress")) {
                builder.setSubcategory(bestPerformance.getString("status"), bestPerformance.getInt("progress"));
            }
        }
        // isMain counts only when it is exactly 1, and a null mainVideoId is passed on as null.
        builder.setMainClip(video.optInt("isMain") == 1, video.isNull("mainVideoId") ? null : video.getString("mainVideoId"));
        // A missing segment id becomes -1.
        builder.setStrava(video.optInt("isStrava") == 1, video.optInt("stravaSegmentId", -1));
        builder.stravaSegmentsCount = video.optInt("stravaSegmentsCount");
        // Thumbnails and avatars are set on the built item rather than the builder, so they must
        // come after build.
        MediaItem item = builder.build();
        item.setTitle(MediaItem.Size.TYPE_SMALL, video.getJSONObject("thumbnailUrl").getString("small"));
        item.setTitle(MediaItem.Size.TYPE_MEDIUM, video.getJSONObject("thumbnailUrl").getString("medium"));
        JSONObject avatars = video.optJSONObject("userAvatars");
        if (avatars != null) {
            // When userAvatars is present, both the small and the big entries are required.
            item.setDescription(MediaItem.Size.TYPE_SMALL, avatars.getString("small"));
            item.setDescription(MediaItem.Size.TYPE_BIG, avatars.getString("big"));
        }
        return item;
    }
}
