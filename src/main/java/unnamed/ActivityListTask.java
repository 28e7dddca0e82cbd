/*
 * Requests activity/list for one user with trainingMode 1|2 and publicOnly 1, and turns each JSON
 * entry into an Item. When the entry has video data, a MediaItem built from that data is attached.
 * The listener is called only for a non-empty array, so a null or empty response produces no
 * callback. Entries without an id are skipped, and missing optional fields leave the Item's
 * defaults in place.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityListTask extends AsyncTask
{

    private ActivityListListener listener;

    /**
     * ApiClient singleton, obtained when the task is created.
     */
    private final ApiClient apiClient = ApiClient.getInstance();

    private String userId;

    @Override
    protected final Object doInBackground(final Object... params)
    {

        final List nvps = new ArrayList(2);
        nvps.add(new BasicNameValuePair("userId", userId));
        nvps.add(new BasicNameValuePair("trainingMode", "1|2"));
        nvps.add(new BasicNameValuePair("publicOnly", "1"));

        return (JSONArray) apiClient.request("activity/list", nvps, null);
    }

    @Override
    protected final void onPostExecute(final Object oResponse) {

        final JSONArray oActivities = (JSONArray) oResponse;
        // Both a null response and an empty array fall to the else branch, so the listener is not
        // called in either case.
        if (oActivities != null && oActivities.length() > 0) {
            final List<Item> results = new ArrayList<>();
            try {
                for (int i = 0; i < oActivities.length(); i++) {
                    final JSONObject oActivity = oActivities.getJSONObject(i);

                    Item item = new Item();
                    // Only entries with a non-null id produce an Item; others are dropped without
                    // a placeholder, so result positions need not match array indices.
                    if (! oActivity.isNull("id")) {

                        item.name = oActivity.getString("id");
                        if (! oActivity.isNull("trainingMode")) {
                            item.url = oActivity.getString("trainingMode");
                        }
                        if (! oActivity.isNull("status")) {
                            item.description = oActivity.getString("status");
                        }

                        if (! oActivity.isNull("video")) {

                            JSONObject oData = oActivity.getJSONObject("video");
                            String videoId = null;
                            String videoName = null;
                            // -1 and null stand for video fields absent from the response, and are
                            // what the builder receives in that case.
                            int slope = -1;
                            int duration = -1;
                            int year = -1;
                            String author = null;
                            if (! oData.isNull("id")) {
                                videoId = oData.getString("id");
                            }
                            if (! oData.isNull("title")) {
                                videoName = oData.getString("title");
                            }
                            if (! oData.isNull("duration")) {
                                duration = oData.getInt("duration");
                            }
                            if (! oData.isNull("length")) {
                                // The response's length field feeds the year slot, and
                                // positiveSlope feeds difficulty below.
                                year = oData.getInt("length");
                            }
                            if (! oData.isNull("positiveSlope")) {
                                slope = oData.getInt("positiveSlope");
                            }
                            if (! oData.isNull("user")) {
                                JSONObject oUserData = oData.getJSONObject("user");
                                // A user object without userName throws JSONException, which ends
                                // parsing of this entry and all later ones.
                                author = oUserData.getString("userName");
                            }

                            MediaItem.Builder builder = new MediaItem.Builder();
                            builder.context = null;
                            // setRouteInfo returns the builder whose year, difficulty and author
                            // are set next, and build() is called on that returned builder.
                            MediaItem.Builder routeBuilder = builder.setRouteInfo(duration, videoId, videoName);
                            routeBuilder.year = year;
                            routeBuilder.difficulty = slope;
                            routeBuilder.author = author;
                            MediaItem mediaItem = routeBuilder.build();
                            // Thumbnail URLs go through setTitle and avatar URLs through
                            // setDescription, each keyed by size; only the small and big avatar
                            // sizes are read.
                            if (! oData.isNull("thumbnailUrl")) {
                                JSONObject oThumbs = oData.getJSONObject("thumbnailUrl");
                                if (! oThumbs.isNull("small")) {
                                    mediaItem.setTitle(MediaItem.Size.TYPE_SMALL, oThumbs.getString("small"));
                                }
                                if (! oThumbs.isNull("medium")) {
                                    mediaItem.setTitle(MediaItem.Size.TYPE_MEDIUM, oThumbs.getString("medium"));
                                }
                                if (! oThumbs.isNull("big")) {
                                    mediaItem.setTitle(MediaItem.Size.TYPE_BIG, oThumbs.getString("big"));
                                }
                            }
                            // The user object is read a second time because avatars can only be
                            // attached after build() has produced the MediaItem.
                            if (! oData.isNull("user")) {
                                JSONObject oUserData = oData.getJSONObject("user");
                                if (! oUserData.isNull("userAvatars")) {
                                    JSONObject oAvatars = oUserData.getJSONObject("userAvatars");
                                    if (! oAvatars.isNull("small")) {
                                        mediaItem.setDescription(MediaItem.Size.TYPE_SMALL, oAvatars.getString("small"));
                                    }
                                    if (! oAvatars.isNull("big")) {
                                        mediaItem.setDescription(MediaItem.Size.TYPE_BIG, oAvatars.getString("big"));
                                    }
                                }
                            }

                            item.payload = mediaItem;
                        }

                        oActivity.isNull("intervalProgram");
                        if (! oActivity.isNull("workoutLoad")) {
                            item.count = oActivity.getInt("workoutLoad");
                        }
                        if (! oActivity.isNull("workoutLoadBonus")) {
                            // When both are present, workoutLoadBonus overwrites workoutLoad,
                            // since it is assigned second.
                            item.count = oActivity.getInt("workoutLoadBonus");
                        }
                        if (! oActivity.isNull("complete")) {
                            // Any value other than 1 sets enabled to false.
                            item.enabled = oActivity.getInt("complete") == 1 ? true : false;
                        }
                        results.add(item);
                    }
                }
            }
            catch (final JSONException e) {
            }

            // Reached also after a JSONException: items parsed before the bad entry are delivered,
            // and the entries after it are lost.
            listener.onActivitiesLoaded(results);

        }
        else {
            new StringBuilder().append(apiClient.lastError).append(" ").append(apiClient.lastErrorDetail);
        }

    }

    public ActivityListTask (ActivityListListener listener, String userId)
    {
        this.listener = listener;
        this.userId = userId;
    }

}
