/*
 * Carries one backend video from a Builder into the lists and the player, and across Parcel
 * boundaries. The Builder's setters fill private fields, and build copies them into the public
 * fields, choosing among fallbacks. setTitle then adds thumbnail URLs per size, each paired with
 * an ItemDownload that names the local file. A DownloadTask of that download fetches the file off
 * the main thread and shows it in a row's image view if the row has not been reused. writeToParcel
 * and CREATOR must write and read the same arrays in the same order, and CREATOR sets title before
 * calling setTitle so file names use the restored id.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * One video of the backend, as the lists, the search box and the player read it. title holds the
 * video id and summary the title shown; premium is the uploader's name, pageSize the length in
 * meters and duration the length in seconds. startLat and startLng are the estimated kinos and its
 * bonus, endLat the estimated average power, endLng and lng the user's best kinos and average
 * power, category and subcategory the best performance's training mode and status ("NONE" when
 * there is none), segmentCount its progress. rank counts the Strava segments, thumbnail marks a
 * Strava segment whose id is position and whose full video is owner. rating is the climb
 * category, listId the route polyline.
 */
public final class MediaItem implements Parcelable {

    /**
     * Keys of the per-size URL maps; their declared order is the order in which they are written
     * to and read from a Parcel.
     */
    public enum Size { TYPE_SMALL, TYPE_MEDIUM, TYPE_BIG }

    /**
     * itemId of an item that stands for a video the backend no longer has.
     */
    public static final class Layout {
        public static final int CARD = 1;
    }

    /**
     * Left 0 by build; CREATOR restores it, and other callers assign it directly.
     */
    public int itemId;
    public String title;
    public String summary;
    public String premium;
    public String listId;
    public int duration;
    public int pageSize;
    public int difficulty;
    public int rating;
    public Sports.SportType sport;
    public double startLat;
    public double startLng;
    public double endLat;
    public double endLng;
    public double lng;
    public String category;
    public String subcategory;
    public int segmentCount;
    public int rank;
    public boolean thumbnail;
    public int position;
    public String owner;
    /**
     * Thumbnail URL per size; EnumMap keeps the sizes in declared order.
     */
    private Map<Size, String> thumbnails = new EnumMap<Size, String>(Size.class);
    /**
     * Avatar URL per size, set through setDescription; may hold null values after unparcelling.
     */
    private Map<Size, String> avatars = new EnumMap<Size, String>(Size.class);
    /**
     * One download per size that has a thumbnail; setTitle replaces the entry, so a new URL starts
     * with downloaded and downloading false.
     */
    public Map<Size, ItemDownload> downloads = new HashMap<Size, ItemDownload>();
    /**
     * Null until the first DownloadTask supplies an application context, unless the Builder passed
     * one.
     */
    private Context context;

    /**
     * Static accessor to the private context; returns null before any context is known.
     */
    public static Context getContext(MediaItem item) {
        return item.context;
    }

    MediaItem(Builder builder) {
        context = builder.context;
        title = builder.id;
        summary = builder.title;
        duration = builder.duration;
        // First non-null of userName, tag and author; e.g. a null userName and tag "x" give "x",
        // and all null gives null.
        premium = builder.userName != null ? builder.userName : builder.tag != null ? builder.tag : builder.author;
        // The polyline if present, else thumbnailUrl.
        listId = builder.polyline != null ? builder.polyline : builder.thumbnailUrl;
        // Largest of length, watched and year, e.g. 12000, 0 and 0 give 12000; unset values are 0,
        // so a negative input loses to any unset one.
        pageSize = Math.max(builder.length, Math.max(builder.watched, builder.year));
        difficulty = builder.difficulty;
        // Larger of climbCategory and level, both 0 when unset.
        rating = Math.max(builder.climbCategory, builder.level);
        sport = builder.sport;
        startLat = builder.workoutLoad;
        startLng = builder.workoutLoadBonus;
        endLat = builder.avgPower;
        endLng = builder.bestWorkoutLoad;
        lng = builder.bestAvgPower;
        category = builder.bestTrainingMode;
        subcategory = builder.status;
        segmentCount = builder.progress;
        // Larger of the two Strava counts.
        rank = Math.max(builder.stravaSegmentsCount, builder.stravaInfoCount);
        thumbnail = builder.isStrava;
        position = builder.stravaSegmentId;
        owner = builder.mainVideoId;
    }

    public String getTitle(Size size) {
        return thumbnails.get(size);
    }

    /**
     * Sets the thumbnail URL of one size; the search box downloads it as a file of the app.
     */
    public void setTitle(Size size, String url) {
        thumbnails.put(size, url);
        // The file name joins the video id and the lower-case size name, e.g. id abc and TYPE_BIG
        // give abc_type_big.jpg; Locale.US keeps the i a plain i whatever the device locale, so
        // the name stays stable. title must be set before this call or the name starts with null.
        downloads.put(size, new ItemDownload(url, title + "_" + size.name().toLowerCase(Locale.US) + ".jpg"));
    }

    public String getDescription(Size size) {
        return avatars.get(size);
    }

    public void setDescription(Size size, String url) {
        avatars.put(size, url);
    }

    /**
     * A thumbnail saved under the app's files by DownloadTask.
     */
    public final class ItemDownload {
        public boolean downloaded;
        public boolean downloading;
        public String fileName;
        public MediaItem item = MediaItem.this;
        String url;

        ItemDownload(String url, String fileName) {
            this.url = url;
            this.fileName = fileName;
        }

        /**
         * Shows the file in the row once saved, if the row still shows the same position.
         */
        public final class DownloadTask extends AsyncTask<Void, Void, Boolean> {
            private int position;
            private ViewHolder2 holder;

            public DownloadTask(int position, ViewHolder2 holder) {
                this.position = position;
                this.holder = holder;
                // Stores the holder view's application context on the item the first time, so
                // later downloads and getContext have one without keeping an activity alive.
                if (context == null) {
                    context = holder.image.getContext().getApplicationContext();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // try-with-resources closes both streams on success or failure; the file is
                // private to the app and replaced if it already exists.
                try (InputStream in = new URL(url).openStream();
                     OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the loop; 0 cannot
                    // occur with a non-empty buffer.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                // Runs on the main thread and clears downloading whatever the outcome.
                downloading = false;
                downloaded = saved;
                // The row may have been recycled for another position while downloading; then the
                // file is kept but not shown there.
                if (saved && holder.position == position) {
                    holder.image.setImageBitmap(BitmapFactory.decodeFile(context.getFileStreamPath(fileName).getPath()));
                    // The tag records which file the image view shows.
                    holder.image.setTag(fileName);
                }
            }
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Strings go first, eight in fixed order; sport travels by its enum name, or as null.
        out.writeStringArray(new String[]{title, summary, premium, listId, category, subcategory, owner,
                sport == null ? null : sport.name()});
        // Nine ints, with the boolean thumbnail as 1 or 0; CREATOR reads the same indexes.
        out.writeIntArray(new int[]{itemId, duration, pageSize, difficulty, rating, segmentCount, rank, position, thumbnail ? 1 : 0});
        out.writeDoubleArray(new double[]{startLat, startLng, endLat, endLng, lng});
        // For each size in declared order, the thumbnail URL and then the avatar URL, either
        // possibly null; context and download states are not written.
        for (Size size : Size.values()) {
            out.writeString(thumbnails.get(size));
            out.writeString(avatars.get(size));
        }
    }

    public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            // Starts from an empty build with a null context; every parcelled field is then
            // overwritten.
            MediaItem item = new Builder().build();
            String[] strings = in.createStringArray();
            item.title = strings[0];
            item.summary = strings[1];
            item.premium = strings[2];
            item.listId = strings[3];
            item.category = strings[4];
            item.subcategory = strings[5];
            item.owner = strings[6];
            // valueOf throws IllegalArgumentException if the name matches no SportType.
            item.sport = strings[7] == null ? null : Sports.SportType.valueOf(strings[7]);
            int[] ints = in.createIntArray();
            item.itemId = ints[0];
            item.duration = ints[1];
            item.pageSize = ints[2];
            item.difficulty = ints[3];
            item.rating = ints[4];
            item.segmentCount = ints[5];
            item.rank = ints[6];
            item.position = ints[7];
            // Only 1 restores true, matching the 1 or 0 that was written.
            item.thumbnail = ints[8] == 1;
            double[] doubles = in.createDoubleArray();
            item.startLat = doubles[0];
            item.startLng = doubles[1];
            item.endLat = doubles[2];
            item.endLng = doubles[3];
            item.lng = doubles[4];
            for (Size size : Size.values()) {
                String thumbnailUrl = in.readString();
                // setTitle also rebuilds the download entry, so a restored item has downloads only
                // for sizes with a thumbnail, none of them yet downloaded.
                if (thumbnailUrl != null) {
                    item.setTitle(size, thumbnailUrl);
                }
                // Read after the thumbnail to match the write order; a null avatar is stored as a
                // null value.
                item.avatars.put(size, in.readString());
            }
            return item;
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    /**
     * Collects one video of a backend reply. The lists call it under several names: each group
     * of methods below sets the same values.
     */
    public static final class Builder {
        public JSONObject data;
        public JSONObject json;
        public Context context;
        public String polyline;
        public String thumbnailUrl;
        public String country;
        public String countryName;
        /**
         * userName, tag and author compete for premium, in that order.
         */
        public String userName;
        public String tag;
        public String author;
        /**
         * length, watched and year compete for pageSize; the largest wins.
         */
        public int length;
        public int watched;
        public int year;
        public int difficulty;
        public int climbCategory;
        public int level;
        public boolean hd;
        public boolean premium;
        public float videoRatio;
        public float rating;
        public int stravaSegmentsCount;
        public int stravaInfoCount;
        private Sports.SportType sport;
        private int duration;
        private String id;
        private String title;
        private int dislikes;
        private int likes;
        private int views;
        private float price;
        private String priceMode;
        private String previewUrl;
        private double averagePositiveSlope;
        private double averageSpeed;
        private boolean sectionEdited;
        private double workoutLoad;
        private double workoutLoadBonus;
        private double avgPower;
        private double bestWorkoutLoad;
        private double bestAvgPower;
        /**
         * These defaults reach category and subcategory when no performance was set.
         */
        private String bestTrainingMode = "NONE";
        private String status = "NONE";
        private int progress;
        private boolean isMain;
        private String mainVideoId;
        private boolean isStrava;
        private int stravaSegmentId;

        /**
         * activity holds the sport's "name": cycling, running or rowing.
         */
        public Builder withSport(JSONObject activity) {
            // A missing name gives an empty string, which matches no type and leaves sport as it
            // was.
            String name = activity.optString("name", "");
            for (Sports.SportType type : Sports.SportType.values()) {
                // Case-insensitive, so "Cycling" and "CYCLING" both match; if several matched, the
                // last in declared order would win.
                if (type.name().equalsIgnoreCase(name)) {
                    sport = type;
                }
            }
            return this;
        }

        public Builder setRouteInfo(int duration, String id, String title) {
            this.duration = duration;
            this.id = id;
            this.title = title;
            return this;
        }

        /**
         * Alias; all three names store duration, id and title.
         */
        public Builder withRouteInfo(int duration, String id, String title) {
            return setRouteInfo(duration, id, title);
        }

        public Builder setBasicInfo(int duration, String id, String title) {
            return setRouteInfo(duration, id, title);
        }

        public Builder setPage(int dislikes, int likes, int views) {
            this.dislikes = dislikes;
            this.likes = likes;
            this.views = views;
            return this;
        }

        public Builder withStats(int dislikes, int likes, int views) {
            return setPage(dislikes, likes, views);
        }

        public Builder setStats(int dislikes, int likes, int views) {
            return setPage(dislikes, likes, views);
        }

        public Builder setPrice(float price, String mode, String previewUrl) {
            this.price = price;
            this.priceMode = mode;
            this.previewUrl = previewUrl;
            return this;
        }

        public Builder withPrice(float price, String mode, String previewUrl) {
            return setPrice(price, mode, previewUrl);
        }

        public Builder setCoordinates(double averagePositiveSlope, double positiveSlope, double averageSpeed, boolean sectionEdited,
                                      double workoutLoad, double workoutLoadBonus, double avgPower) {
            this.averagePositiveSlope = averagePositiveSlope;
            // Truncated toward zero, e.g. 4.8 becomes difficulty 4 and -1.5 becomes -1.
            this.difficulty = (int) positiveSlope;
            this.averageSpeed = averageSpeed;
            this.sectionEdited = sectionEdited;
            this.workoutLoad = workoutLoad;
            this.workoutLoadBonus = workoutLoadBonus;
            this.avgPower = avgPower;
            return this;
        }

        public Builder withCoordinates(double averagePositiveSlope, double positiveSlope, double averageSpeed, boolean sectionEdited,
                                       double workoutLoad, double workoutLoadBonus, double avgPower) {
            return setCoordinates(averagePositiveSlope, positiveSlope, averageSpeed, sectionEdited, workoutLoad, workoutLoadBonus, avgPower);
        }

        public Builder setSportData(double averagePositiveSlope, double positiveSlope, double averageSpeed, boolean sectionEdited,
                                    double workoutLoad, double workoutLoadBonus, double avgPower) {
            return setCoordinates(averagePositiveSlope, positiveSlope, averageSpeed, sectionEdited, workoutLoad, workoutLoadBonus, avgPower);
        }

        public Builder setPosition(double workoutLoad, double avgPower, String trainingMode) {
            // Stores the mode first, then the two-argument form stores load and power.
            this.bestTrainingMode = trainingMode;
            return setPosition(workoutLoad, avgPower);
        }

        public Builder withPositionWithLabel(double workoutLoad, double avgPower, String trainingMode) {
            return setPosition(workoutLoad, avgPower, trainingMode);
        }

        public Builder setBestPerformanceWithMode(double workoutLoad, double avgPower, String trainingMode) {
            return setPosition(workoutLoad, avgPower, trainingMode);
        }

        public Builder setPosition(double workoutLoad, double avgPower) {
            this.bestWorkoutLoad = workoutLoad;
            this.bestAvgPower = avgPower;
            return this;
        }

        public Builder withPosition(double workoutLoad, double avgPower) {
            return setPosition(workoutLoad, avgPower);
        }

        public Builder setBestPerformance(double workoutLoad, double avgPower) {
            return setPosition(workoutLoad, avgPower);
        }

        /**
         * status replaces the "NONE" default, and progress becomes segmentCount.
         */
        public Builder setSubcategory(String status, int progress) {
            this.status = status;
            this.progress = progress;
            return this;
        }

        public Builder withSubcategory(String status, int progress) {
            return setSubcategory(status, progress);
        }

        public Builder setPerformanceStatus(String status, int progress) {
            return setSubcategory(status, progress);
        }

        public Builder setMainClip(boolean isMain, String mainVideoId) {
            this.isMain = isMain;
            this.mainVideoId = mainVideoId;
            return this;
        }

        public Builder setFlag(boolean isMain, String mainVideoId) {
            return setMainClip(isMain, mainVideoId);
        }

        public Builder withFlag(boolean isMain, String mainVideoId) {
            return setMainClip(isMain, mainVideoId);
        }

        public Builder setMainVideo(boolean isMain, String mainVideoId) {
            return setMainClip(isMain, mainVideoId);
        }

        public Builder setStrava(boolean isStrava, int stravaSegmentId) {
            this.isStrava = isStrava;
            // isStrava becomes thumbnail and stravaSegmentId becomes position in the item.
            this.stravaSegmentId = stravaSegmentId;
            return this;
        }

        public Builder setHidden(boolean isStrava, int stravaSegmentId) {
            return setStrava(isStrava, stravaSegmentId);
        }

        public Builder withHidden(boolean isStrava, int stravaSegmentId) {
            return setStrava(isStrava, stravaSegmentId);
        }

        public Builder setStravaSegment(boolean isStrava, int stravaSegmentId) {
            return setStrava(isStrava, stravaSegmentId);
        }

        /**
         * Each call makes a new item from the builder's current values, so one builder can produce
         * several items.
         */
        public MediaItem build() {
            return new MediaItem(this);
        }

        public MediaItem create() {
            return build();
        }
    }
}
