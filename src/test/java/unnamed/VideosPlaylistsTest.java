package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalrilia.api.helper.JalriliaApplication;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class VideosPlaylistsTest {

    private JalriliaApplication app;
    private Activity activity;
    /**
     * Callbacks from every listener in a test append here, so assertions index results by call
     * order.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = TestBackend.start();
        TestBackend recorder = new TestBackend();
        recorder.client(app).authenticate();
        assertEquals("ready", recorder.next());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    private void finish(android.os.AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until the background work ends. Idling the main looper then runs the task's
        // main-thread completion, where the listeners are called.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDurationFilterAsksForFiveMinutesEitherSide() {
        VideoFilter filter = new VideoFilter(activity, "filtersVideoFragment");
        // A duration of 10 minutes yields minDuration 300 and maxDuration 900 seconds, that is 5
        // to 15 minutes.
        filter.setDuration(10);
        String params = filter.toParams(new ArrayList<NameValuePair>()).toString();
        assertTrue(params, params.contains("minDuration=300") && params.contains("maxDuration=900"));
    }

    @Test
    public void theClimbFilterKeepsTheApprovedOnlyFlagSingle() {
        VideoFilter filter = new VideoFilter(activity, "filtersVideoFragment");
        // A climb of 800 meters is sent as a minimum of 750, and the equal first and last
        // positions mean sectionEdited appears no more than once.
        filter.slopeMeters = 800;
        String params = filter.toParams(new ArrayList<NameValuePair>()).toString();
        assertTrue(params, params.contains("minPositiveSlope=750") && params.indexOf("sectionEdited") == params.lastIndexOf("sectionEdited"));
    }

    @Test
    public void searchSuggestionsShowMatchingTitles() throws Exception {
        SearchAdapter adapter = new SearchAdapter(activity);
        // The query runs directly on the test thread, so the cursor is ready without any filter
        // thread.
        assertEquals(0, adapter.runQueryOnBackgroundThread("la").getCount());

        Cursor cursor = adapter.runQueryOnBackgroundThread("lac");
        adapter.changeCursor(cursor);
        // changeCursor must come before getView so the row is built from this cursor; position 1
        // is its second suggestion.
        View row = adapter.getView(1, null, new FrameLayout(activity));

        assertEquals(2, cursor.getCount());
        assertEquals("Col du Lac: final ramp", ((TextView) row.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void videoDetailsLoadAndAMissingVideoIsMarkedDeleted() throws Exception {
        VideoInfoListener listener = new VideoInfoListener() {
            @Override
            public void onVideoLoaded(MediaItem video) {
                results.add(video);
            }

            @Override
            public void onError() {
                results.add("error");
            }
        };
        // The two tasks run one after the other. A missing id still arrives through onVideoLoaded
        // as a MediaItem, which is why results.get(1) is cast rather than compared with "error".
        finish(new VideoInfoTask(listener, app, "v00005").execute());
        finish(new VideoInfoTask(listener, app, "v99999").execute());

        MediaItem segment = (MediaItem) results.get(0);
        // Write, rewind to position 0, then read back through CREATOR checks that the fields
        // survive a parcel round trip. Without the rewind, the read would start after the written
        // data.
        Parcel parcel = Parcel.obtain();
        segment.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MediaItem played = MediaItem.CREATOR.createFromParcel(parcel);
        assertEquals("Col du Lac: final ramp", played.summary);
        assertEquals("v00001", played.owner);
        assertTrue(played.thumbnail);
        assertEquals(12345, played.position);
        assertEquals("NONE", played.subcategory);
        assertEquals(Sports.SportType.CYCLING, played.sport);
        assertEquals(segment.getTitle(MediaItem.Size.TYPE_MEDIUM), played.getTitle(MediaItem.Size.TYPE_MEDIUM));
        assertEquals(MediaItem.Layout.CARD, ((MediaItem) results.get(1)).itemId);
    }

    @Test
    public void publicPlaylistsLoadInNameOrder() throws Exception {
        VideoListCallback callback = new VideoListCallback() {
            @Override
            public void onVideosLoaded(List<ApiResult> videos) {
                results.addAll(videos);
            }

            @Override
            public void onTotalCount(int count) {
                results.add(count);
            }
        };
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("forcePublic", "1"));
        params.add(new BasicNameValuePair("order", "name"));
        finish(new VideoListTask(activity, "playlist/list", callback, params).execute());

        // The count of 2 sits first, before the first playlist, so onTotalCount is called before
        // onVideosLoaded.
        assertEquals(2, results.get(0));
        ApiResult first = (ApiResult) results.get(1);
        assertEquals("Alpine climbs", first.text);
        assertEquals(2, first.status);
        assertEquals("free", first.source);
    }

    @Test
    public void playlistLoadsAndAnUnknownOneFails() throws Exception {
        PlaylistListener listener = new PlaylistListener() {
            @Override
            public void onPlaylistLoaded(JSONObject data) {
                results.add(data.optString("name"));
            }

            @Override
            public void onPlaylistFailed() {
                results.add("failed");
            }
        };
        finish(new PlaylistTask(listener, "p1", "en").execute());
        finish(new PlaylistTask(listener, "p9", "en").execute());

        assertEquals("Alpine climbs", results.get(0));
        assertEquals("failed", results.get(1));
    }

    @Test
    public void videoCardShowsTheVideoAndStartsTraining() throws Exception {
        MediaItem.Builder builder = new MediaItem.Builder().setRouteInfo(125, "v1", "Hill climb");
        builder.userName = "carol";
        builder.length = 1500;
        MediaItem video = builder.setCoordinates(4.5, 230, 20, true, 2.9, 3.9, 187.8).build();
        RecyclerView list = new RecyclerView(activity);
        activity.setContentView(list);
        VideoListController controller = new VideoListController(activity, list, new OnVideoActionListener() {
            public void onVideoExpanded(int videoIndex) { }
            public void onShowProfile(String premium) { }
            public void onShowSegments(String premium) { }
            public void onClick(MediaItem item) {
                results.add(item);
            }
        });
        controller.setVideos(Collections.singletonList(video));
        // A RecyclerView outside a real window needs an explicit measure and layout, here 800 by
        // 600, before it creates its first child view.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 600);

        View card = list.getChildAt(0);
        assertEquals("Hill climb", text(card, R.id.videoTitleField));
        // The length of 1500 is shown as 1.5 with the unit km.
        assertEquals("1.5 km", text(card, R.id.videoDistanceField) + " " + text(card, R.id.videoDistanceUnitField));
        assertEquals("2 min", text(card, R.id.videoDurationMinutesField) + " " + text(card, R.id.videoDurationMinutesUnitField));
        assertEquals("5", text(card, R.id.videoEstimatedKinosField));
        // The card is clicked first, then its start-training button, which passes the video to
        // onClick.
        card.performClick();
        card.findViewById(R.id.videoUserMenuStartTrainingButton).performClick();
        assertEquals(video, results.get(0));
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
