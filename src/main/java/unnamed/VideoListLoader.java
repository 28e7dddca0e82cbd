/*
 * Loads one page of videos from the server in the background and turns the JSON answer into
 * MediaItem objects on the UI thread. doInBackground builds the request parameters and an optional
 * authorization header and hands them to the shared ApiClient. onPostExecute parses each array
 * element through a MediaItem.Builder chain, collects the items in this loader's list and passes
 * the total count and the list to the listener. A null answer shows a toast instead of calling the
 * listener, and since an AsyncTask instance runs once, the list holds the items of a single
 * request.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.jalrilia.trainingapps.helper.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoListLoader extends AsyncTask {
    /**
     * Used when the context is not a MainActivity or its equipment filter is empty.
     */
    private static String DEFAULT_SPORT;
    private List<MediaItem> videos;
    private String listType;
    private VideoListListener listener;
    /**
     * The singleton also carries totalRows, which onPostExecute reads as the total count.
     */
    private ApiClient api = ApiClient.getInstance();
    private String url;
    private Context context;
    /**
     * Appended after the fixed parameters; may be null.
     */
    private List<NameValuePair> extraParams;

    @Override
    protected final Object doInBackground(Object[] args) {
        List params = new ArrayList(2);
        params.add(new BasicNameValuePair("type", this.listType));
        String sport = DEFAULT_SPORT;
        // Only a MainActivity supplies an equipment filter; its entries are joined with | into one
        // sport value, e.g. a and b become a|b.
        if (this.context instanceof MainActivity) {
            String[] sports = ((MainActivity)this.context).getEquipmentFilter();
            if (sports.length > 0) {
                sport = "";
                int i = 0;
                while (i < sports.length) {
                    // Keeps the separator off the front of the first entry.
                    if (!sport.equals("")) {
                        sport = sport + "|";
                    }
                    sport = sport + sports[i];
                    ++i;
                }
            }
        }
        params.add(new BasicNameValuePair("sport", sport));
        // Always the first page, at most 20 items.
        params.add(new BasicNameValuePair("start", "0"));
        params.add(new BasicNameValuePair("limit", "20"));
        if (this.extraParams != null) {
            params.addAll(this.extraParams);
        }
        HashMap headers = null;
        UserManager userSession = UserManager.getInstance();
        if (userSession.isLoggedIn()) {
            // For the forUser list type the logged-in user name is sent as the value parameter.
            if (this.listType.equals("forUser")) {
                params.add(new BasicNameValuePair("value", userSession.userName));
            }
            headers = new HashMap();
            // Without a login headers stay null and the request carries no Authorization header.
            headers.put("Authorization", "User " + userSession.accessToken);
        }
        return (JSONArray)this.api.request(this.url, params, headers);
    }

    @Override
    protected final void onPostExecute(Object result) {
        JSONArray videoArray = (JSONArray)result;
        if (videoArray != null) {
            // The total is taken from the shared client rather than counted from this array.
            int totalCount = this.api.totalRows;
            // An empty array still reaches the listener with the count and an empty list.
            if (videoArray.length() > 0) {
                try {
                    int i = 0;
                    while (i < videoArray.length()) {
                        JSONObject video = videoArray.getJSONObject(i);
                        JSONObject stats = video.getJSONObject("stats");
                        JSONObject sportData = video.getJSONObject("sportData");
                        boolean sectionEdited = false;
                        // The flag is compared as text, so both the number 1 and the boolean true
                        // mark the section as edited.
                        if (sportData.get("sectionEdited").toString().equals("1") || sportData.get("sectionEdited").toString().equals("true")) {
                            sectionEdited = true;
                        }
                        boolean hd = video.getJSONObject("bestQuality").getString("name").equals("hd");
                        // isNull is true for a missing key as well as a JSON null, and either
                        // skips the performance fields below.
                        JSONObject bestPerformance = video.isNull("bestPerformance") ? null : video.getJSONObject("bestPerformance");
                        // Without a price object the item is subscription with amount 0 and no
                        // preview URL; an amount is read only for premium, and a null amount stays
                        // 0.
                        String mode = "subscription";
                        double amount = 0.0;
                        String previewUrl = null;
                        if (!video.isNull("price")) {
                            JSONObject price = video.getJSONObject("price");
                            mode = price.getString("mode");
                            if (mode.equals("premium")) {
                                amount = price.isNull("amount") ? 0.0 : price.getDouble("amount");
                            }
                            previewUrl = price.getString("previewUrl");
                        }
                        MediaItem.Builder builder = new MediaItem.Builder();
                        builder.data = video;
                        builder.context = this.context;
                        MediaItem.Builder sportBuilder = builder.withSport(video.getJSONObject("sportData").getJSONObject("activity"));
                        // The low-detail polyline is URL-decoded before it is stored.
                        sportBuilder.polyline = Uri.decode(video.getJSONObject("polyline").getString("low"));
                        MediaItem.Builder routeBuilder = sportBuilder.setRouteInfo(video.getInt("duration"), video.getString("id"), video.getString("title"));
                        routeBuilder.country = video.getString("country");
                        routeBuilder.userName = video.getString("userName");
                        MediaItem.Builder statsBuilder = routeBuilder.setPage(stats.getInt("dislikes"), stats.getInt("likes"), stats.getInt("viewCount"));
                        statsBuilder.length = video.getInt("length");
                        MediaItem.Builder itemBuilder = statsBuilder.setPrice((float)amount, mode, previewUrl);
                        // Optional numeric fields fall back to 0 when absent or null.
                        itemBuilder.climbCategory = !video.isNull("climbCategory") ? video.getInt("climbCategory") : 0;
                        itemBuilder.setCoordinates(!sportData.isNull("averagePositiveSlope") ? sportData.getDouble("averagePositiveSlope") : 0.0, !sportData.isNull("positiveSlope") ? sportData.getDouble("positiveSlope") : 0.0, !sportData.isNull("averageSpeed") ? sportData.getDouble("averageSpeed") : 0.0, sectionEdited, !sportData.isNull("workoutLoad") ? sportData.getDouble("workoutLoad") : 0.0, !sportData.isNull("workoutLoadBonus") ? sportData.getDouble("workoutLoadBonus") : 0.0, !sportData.isNull("avgPower") ? sportData.getDouble("avgPower") : 0.0);
                        if (bestPerformance != null) {
                            double workoutLoad = 0.0;
                            if (!bestPerformance.isNull("workoutLoad")) {
                                workoutLoad = bestPerformance.getDouble("workoutLoad");
                            }
                            double avgPower = 0.0;
                            if (!bestPerformance.isNull("avgPower")) {
                                avgPower = bestPerformance.getDouble("avgPower");
                            }
                            // The overload taking a training mode is used only when
                            // bestPerformance has one.
                            if (!bestPerformance.isNull("trainingMode")) {
                                itemBuilder.setPosition(workoutLoad, avgPower, bestPerformance.getString("trainingMode"));
                            } else {
                                itemBuilder.setPosition(workoutLoad, avgPower);
                            }
                            // Status and progress are set only when both are present.
                            if (!bestPerformance.isNull("status") && !bestPerformance.isNull("progress")) {
                                itemBuilder.setSubcategory(bestPerformance.getString("status"), bestPerformance.getInt("progress"));
                            }
                        }
                        itemBuilder.hd = hd;
                        itemBuilder.videoRatio = (float)video.getDouble("videoRatio");
                        // isMain counts only when it equals 1; a missing mainVideoId passes null.
                        itemBuilder.setMainClip(!video.isNull("isMain") && video.getInt("isMain") == 1, !video.isNull("mainVideoId") ? video.getString("mainVideoId") : null);
                        // A missing Strava segment id becomes -1.
                        itemBuilder.setStrava(!video.isNull("isStrava") && video.getInt("isStrava") == 1, !video.isNull("stravaSegmentId") ? video.getInt("stravaSegmentId") : -1);
                        itemBuilder.stravaSegmentsCount = !video.isNull("stravaSegmentsCount") ? video.getInt("stravaSegmentsCount") : 0;
                        MediaItem mediaItem = itemBuilder.create();
                        // The medium thumbnail URL goes to setTitle with TYPE_MEDIUM; the avatar
                        // URLs are added only when userAvatars is present.
                        mediaItem.setTitle(MediaItem.Size.TYPE_MEDIUM, video.getJSONObject("thumbnailUrl").getString("medium"));
                        if (!video.isNull("userAvatars")) {
                            mediaItem.setDescription(MediaItem.Size.TYPE_SMALL, video.getJSONObject("userAvatars").getString("small"));
                            mediaItem.setDescription(MediaItem.Size.TYPE_BIG, video.getJSONObject("userAvatars").getString("big"));
                        }
                        this.videos.add(mediaItem);
                        ++i;
                    }
                }
                catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
            if (this.listener != null) {
                this.listener.onCountLoaded(totalCount);
                this.listener.onVideosLoaded(this.videos);
            }
            return;
        }
        // A null answer shows a long toast, 1 being Toast.LENGTH_LONG, and the listener is not
        // called.
        Toast.makeText(this.context, this.context.getString(R.string.unable_load_video_list), 1).show();
    }

    public VideoListLoader(Context context, String url, String listType, VideoListListener listener, List<NameValuePair> extraParams) {
        // Each loader starts with its own empty list, which onPostExecute fills.
        this.videos = new ArrayList<MediaItem>();
        this.context = context;
        this.url = url;
        this.listType = listType;
        this.listener = listener;
        this.extraParams = extraParams;
    }

    static {
        DEFAULT_SPORT = "cycling";
    }
}
