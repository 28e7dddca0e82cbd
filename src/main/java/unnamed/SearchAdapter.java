/*
 * Supplies search suggestions through a cursor adapter. Each filter query builds a SearchCursor,
 * whose constructor calls the "search/result" endpoint through ApiClient and turns each returned
 * item into a MediaItem. getView() draws every row itself, showing the small thumbnail
 * (downloading it on first use) and the item's summary. The cursor exposes an _id column holding
 * the row position and a result column holding the summary. A static context set by the latest
 * constructor is shared with the nested cursor, which has no outer instance.
 */
package unnamed;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAdapter extends SimpleCursorAdapter {

    /**
     * These arrays set the superclass to map the result column to text1. columnNames includes _id
     * because CursorAdapter requires that column.
     */
    private static final int[] viewIds = { android.R.id.text1 };
    private static final String[] columnNames = { "_id", "result" };
    private static final String[] resultColumns = { "result" };

    private static final String TAG = SearchAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    /**
     * Static so that the static SearchCursor can build MediaItems with it; each new adapter
     * overwrites it.
     */
    private static Context appContext = null;

    public SearchAdapter(final Context context) {
        // Starts with no cursor; rows appear only after a filter query supplies one.
        super(context, android.R.layout.simple_list_item_1, null, SearchAdapter.resultColumns, SearchAdapter.viewIds, 0);

        inflater = LayoutInflater.from(context);
        SearchAdapter.appContext = context;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
        return new SearchCursor(constraint);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder2 holder;

        // A new row gets a holder and the font. A recycled row reuses the holder stored in its
        // view tag, so the font is applied once per row view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.video_search_row, null);
            holder = new ViewHolder2();
            holder.image = (ImageView) convertView.findViewById(R.id.thumbnail);
            holder.label = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);

            final List<View> views = new ArrayList<View>();

            views.add(holder.label);

            FontUtils.applyFont(SearchAdapter.appContext, views, "fonts/NexaBold.ttf");
        } else {
            holder = (ViewHolder2) convertView.getTag();
        }

        // CursorAdapter.getItem moves the cursor to position and returns it, so getVideo() reads
        // the item at that position.
        final MediaItem video = ((SearchCursor) getItem(position)).getVideo();

        final MediaItem.Size size = MediaItem.Size.TYPE_SMALL;

        // Only the small size is used; when it is absent, the image view is left untouched.
        if (video.downloads.containsKey(size)) {
            final MediaItem.ItemDownload dl = video.downloads.get(size);

            if (dl.downloaded) {
                // reload & animate if changed
                boolean animate = true;
                // The image tag holds the file name last shown. Rebinding the same file, for
                // example when scrolling back to an unchanged row, redraws it without the fade-in;
                // a different file or an untagged view fades in.
                final Object tag = holder.image.getTag();
                if (tag != null && tag.equals(dl.fileName)) {
                    animate = false;
                }

                final File filePath = MediaItem.getContext(dl.item).getFileStreamPath(dl.fileName);
                holder.image.setImageBitmap(BitmapFactory.decodeFile(filePath.getPath()));
                holder.image.setTag(dl.fileName);
                if (animate) {
                    final Animation anim = AnimationUtils.loadAnimation(MediaItem.getContext(dl.item), ResourceIds.AnimIds.fadein);
                    holder.image.startAnimation(anim);
                }
            } else {
                // downloading is set before the task starts, so later binds of this row while the
                // file is being fetched do not start a second download.
                if (!dl.downloading) {
                    dl.downloading = true;
                    holder.image.setImageResource(ResourceIds.DrawableIds.video_list_default_thumbnail);
                    // DownloadTask is an inner class of the download entry and receives the holder
                    // to fill in.
                    dl.new DownloadTask(holder.position, holder).execute();
                }
            }
        } else {
            new StringBuilder().append(size).append(" is not set in the current Video object");
        }

        holder.label.setText(video.summary);

        return convertView;
    }

    public static final class SearchCursor extends AbstractCursor {
        private ApiClient api;
        private ArrayList<MediaItem> videos;

        public SearchCursor(final CharSequence constraint) {
            api = ApiClient.getInstance();
            videos = new ArrayList<MediaItem>(5);

            // A null query, or one shorter than three characters, sends no request and gives an
            // empty cursor. "ab" yields 0 rows; "abc" sends a request for at most 5 results.
            if (!TextUtils.isEmpty(constraint) && constraint.length() > 2) {
                final List<NameValuePair> reqParams = new ArrayList<NameValuePair>(2);

                reqParams.add(new BasicNameValuePair("category", "video"));
                reqParams.add(new BasicNameValuePair("query", constraint.toString()));
                reqParams.add(new BasicNameValuePair("limit", "5"));
                reqParams.add(new BasicNameValuePair("sectionEdited", "1"));

                // The response is read as a JSONArray of items, each carrying its fields under
                // data.
                final JSONArray json = (JSONArray)api.request("search/result", reqParams, null);

                // Each item is parsed in its own try block, so an item missing a required field is
                // logged and skipped while the rest are kept.
                for (int i = 0; i < json.length(); ++i)
                    try {
                        final JSONObject data = json.getJSONObject(i).getJSONObject("data");
                        final JSONObject stats = data.getJSONObject("stats");
                        final JSONObject sportData = data.getJSONObject("sportData");
                        final boolean sectionEdited = sportData.getString("sectionEdited").equals("1") ? true : false;
                        final boolean level = data.getJSONObject("bestQuality").getString("name").equals("hd");

                        final JSONObject bestPerformance = !data.isNull("bestPerformance") ? data.getJSONObject("bestPerformance") : null;

                        // Without a price object, the item counts as subscription with price 0 and
                        // no preview URL.
                        String priceMode = "subscription";
                        float priceValue = 0;
                        String previewUrl = null;
                        if (!data.isNull("price")) {
                            final JSONObject price = data.getJSONObject("price");
                            //  premium
                            priceMode = price.getString("mode");
                            // The amount is read only in premium mode and falls back to 0 when
                            // absent. previewUrl is required whenever price is present; otherwise
                            // the item is dropped.
                            if (priceMode.equals("premium"))
                                priceValue = (float)(!price.isNull("amount") ? price.getDouble("amount") : 0);
                            //  preview
                            previewUrl = price.getString("previewUrl");
                        }

                        // Some builder calls return a builder and are reassigned; the other calls
                        // set fields directly.
                        MediaItem.Builder builder = new MediaItem.Builder();
                        builder.data = data;
                        builder.context = SearchAdapter.appContext;
                        builder = builder.withSport(data.getJSONObject("sportData").getJSONObject("activity"));
                        builder.polyline = Uri.decode(data.getJSONObject("polyline").getString("low"));
                        builder = builder.setRouteInfo(data.getInt("duration"), data.getString("id"), data.getString("title"));
                        builder.country = data.getString("country");
                        builder.userName = data.getString("userName");
                        builder = builder.setPage(stats.getInt("dislikes"), stats.getInt("likes"), stats.getInt("viewCount"));
                        builder.length = data.getInt("length");
                        builder = builder.setPrice(priceValue, priceMode, previewUrl);
                        builder.climbCategory = !data.isNull("climbCategory") ? data.getInt("climbCategory") : 0;
                        // Coordinates are set only when workoutLoad, workoutLoadBonus and avgPower
                        // are all present; the slope and speed values default to 0.
                        if (!sportData.isNull("workoutLoad") && !sportData.isNull("workoutLoadBonus")
                                && !sportData.isNull("avgPower")) {
                            builder.setCoordinates(!sportData.isNull("averagePositiveSlope") ? sportData.getDouble("averagePositiveSlope") : 0,
                                    !sportData.isNull("positiveSlope") ? sportData.getDouble("positiveSlope") : 0,
                                    !sportData.isNull("averageSpeed") ? sportData.getDouble("averageSpeed") : 0,
                                    sectionEdited,
                                    sportData.getDouble("workoutLoad"), sportData.getDouble("workoutLoadBonus"),
                                    sportData.getDouble("avgPower"));
                        }
                        // bestPerformance is optional, and its two values default to 0 when
                        // missing.
                        if (bestPerformance != null) {
                            final double workoutLoad = !bestPerformance.isNull("workoutLoad") ? bestPerformance.getDouble("workoutLoad") : 0;
                            final double avgPower = !bestPerformance.isNull("avgPower") ? bestPerformance.getDouble("avgPower") : 0;
                            builder.setPosition(workoutLoad, avgPower);
                        }
                        builder.hd = level;
                        builder.videoRatio = (float)data.getDouble("videoRatio");
                        // isMain and isStrava count as true only when present and equal to 1. A
                        // missing stravaSegmentId becomes -1, and a missing segment count becomes
                        // 0.
                        builder.setFlag(!data.isNull("isMain") && data.getInt("isMain") == 1, !data.isNull("mainVideoId") ? data.getString("mainVideoId") : null);
                        builder.setHidden(!data.isNull("isStrava") && data.getInt("isStrava") == 1, !data.isNull("stravaSegmentId") ? data.getInt("stravaSegmentId") : -1);
                        builder.stravaSegmentsCount = !data.isNull("stravaSegmentsCount") ? data.getInt("stravaSegmentsCount") : 0;
                        final MediaItem video = builder.build();

                        // The small and medium entries of thumbnailUrl are stored by size; both
                        // are required.
                        video.setTitle(MediaItem.Size.TYPE_SMALL, data.getJSONObject("thumbnailUrl").getString("small"));
                        video.setTitle(MediaItem.Size.TYPE_MEDIUM, data.getJSONObject("thumbnailUrl").getString("medium"));

                        // userAvatars is optional, but when present both its small and big entries
                        // are required.
                        if (!data.isNull("userAvatars")) {
                            video.setDescription(MediaItem.Size.TYPE_SMALL, data.getJSONObject("userAvatars").getString("small"));
                            video.setDescription(MediaItem.Size.TYPE_BIG, data.getJSONObject("userAvatars").getString("big"));
                        }

                        videos.add(video);
                    } catch (JSONException exc) { exc.printStackTrace(); }
            }
        }

        @Override
        public final int getCount() {
            return videos.size();
        }

        @Override
        public final String[] getColumnNames() {
            return SearchAdapter.columnNames;
        }

        public final MediaItem getVideo() {
            return videos.get(mPos);
        }

        @Override
        public final long getLong(final int column) {
            // Ids are row positions, so _id runs from 0 to getCount() - 1.
            if (column == 0)
                return mPos;
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public final String getString(final int column) {
            // Only the summary column can be read as text; any other column or type throws
            // UnsupportedOperationException.
            if (column == 1)
                return videos.get(mPos).summary;
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public final short getShort(final int column) {
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public final int getInt(final int column) {
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public final float getFloat(final int column) {
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public final double getDouble(final int column) {
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public final boolean isNull(final int column) {
            // Every cell reports non-null, including unsupported columns.
            return false;
        }
    }
}
