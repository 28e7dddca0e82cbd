package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;

import com.jalrilia.api.helper.JalriliaApplication;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PlayRecordTest {

    private JalriliaApplication app;
    private Activity activity;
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

    @Test
    public void trainingDataOfAVideoIsLoadedAndIndexedByDistance() throws Exception {
        TrainingDataListener listener = new TrainingDataListener() {
            @Override
            public void onTrainingDataLoaded(DistanceData[] coordinates, DataPoint[] sections, ProgressSample[] steps,
                    HashMap<Integer, Long> distanceByIndex, HashMap<Long, Integer> coordinateIndexByDistance,
                    HashMap<Long, Integer> sectionIndexByDistance) {
                results.add(coordinates);
                results.add(sections);
                results.add(coordinateIndexByDistance);
            }

            @Override
            public void onTrainingDataFailed() {
                results.add("failed");
            }
        };
        new TrainingDataTask(listener, ApiClient.getInstance(), "v00001", 10000000, 0, 1000).execute().get();
        new TrainingDataTask(listener, ApiClient.getInstance(), "v99999", 10000000, 0, 1000).execute().get();
        shadowOf(Looper.getMainLooper()).idle();

        DistanceData[] coordinates = (DistanceData[]) results.get(0);
        DataPoint[] sections = (DataPoint[]) results.get(1);
        @SuppressWarnings("unchecked")
        HashMap<Long, Integer> byDistance = (HashMap<Long, Integer>) results.get(2);
        // Five route points, four sections between them; the second climbs 60 m.
        assertEquals(5, coordinates.length);
        assertEquals(4, sections.length);
        assertEquals(700f, coordinates[0].elevation, 0.01f);
        assertTrue(sections[0].slope > 0);
        // Each whole second of video up to the last point maps to the coordinate last passed.
        long lastKey = Math.round(coordinates[4].position) * 1000;
        assertEquals(Integer.valueOf(0), byDistance.get(1000L));
        assertEquals(Integer.valueOf(3), byDistance.get(lastKey - 1000));
        assertEquals("failed", results.get(3));
    }

    @Test
    public void elevationChartFillsSlopeBandsAndMovesItsCursor() {
        ChartManager chart = new ChartManager();
        chart.context = activity;
        DistanceData[] points = {new DistanceData(0, 100, 45f, 6f, 0, 20), new DistanceData(1000, 110, 45.01f, 6f, 180, 20),
                new DistanceData(2000, 80, 45.02f, 6f, 360, 20)};
        DataPoint[] sections = {new DataPoint(0, 100, 0, 1), new DataPoint(1000, 110, 180, -3)};
        chart.setData(points, sections);
        chart.setMode(TrainingController.TrainingMode.DEFAULT);
        ChartFragment fragment = new ChartFragment();
        fragment.listener = new ChartViewListener() {
            @Override
            public void onChartLayoutReady(LinearLayout chartView) {
                chart.setContainer(chartView);
            }
        };
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        LinearLayout container = (LinearLayout) fragment.view.findViewById(R.id.chart);
        GraphicalView view = (GraphicalView) container.getChildAt(0);
        ChartDataset dataset = view.getChart().dataset;
        // Five slope bands and the cursor: the flat start in band 1, the descent in band 0.
        assertEquals(6, dataset.getSeriesCount());
        // Band 1 drops to the baseline (padded minimum 78) just after the change; band 0 rises from it.
        assertEquals(3, dataset.series.get(1).points.size());
        assertEquals(78, dataset.series.get(1).points.get(2).y, 0.01);
        assertEquals(999.999, dataset.series.get(0).points.get(0).x, 0.0001);
        assertEquals(78, dataset.series.get(0).points.get(0).y, 0.01);

        chart.setCursorTime(1500);
        List<ChartPoint> cursor = dataset.series.get(5).points;
        assertEquals(2, cursor.size());
        assertEquals(1500, cursor.get(0).x, 0.01);
        assertEquals(112, cursor.get(1).y, 0.01);
        chart.setCursorTime(5000);
        assertEquals(0, dataset.series.get(5).points.size());
    }

    @Test
    public void dashboardShowsVideoDistanceAndSlope() {
        DashboardFragment dashboard = new DashboardFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, dashboard).commitNow();

        new DashboardFragment$1(dashboard, new DistanceData(12345, 0, 0, 0, 0, 25)).run();
        dashboard.displayMode = TrainingController.TrainingMode.SHOWCASE;
        new DashboardFragment$2(dashboard, 4.5f).run();

        assertEquals("12.3 km", dashboard.videoLength.getText().toString());
        assertEquals("25km/h", dashboard.userSpeed.getText().toString());
        assertEquals("4.5%", dashboard.userSlope.getText().toString());
    }
}
