/*
 * Robolectric tests for the video ride screen and its helpers. They cover loading training data,
 * the elevation chart, the dashboard, the simulation engine, camera-read equipment, and full rides
 * driven through PlayActivity. setUp starts and authenticates the backend; tearDown stops it and
 * clears the static EquipmentConnection state. Rider readings go into the LiveMetrics singleton
 * through riding(), and the Trainer built by bike() records what the ride sends in sent and
 * machineStopped. Ride helpers chain as startRide, ride, open, then play. waitFor polls a
 * condition while advancing the main looper, because rides progress on their own threads and on
 * posted messages.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;

import com.jalrilia.api.helper.JalriliaApplication;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.jalrilia.trainingapps.helper.activity.play.PlayActivity;
import com.jalrilia.trainingapps.helper.profile.configurator.ProfileConfiguratorTypeActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import backend.BackendServer;

/**
 * Registering RatedMediaPlayer as the MediaPlayer shadow for every test lets the playback-speed
 * assertions read the params the ride set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayRecordTest.RatedMediaPlayer.class)
public class PlayRecordTest {

    /** Robolectric's player keeps no playback params; a device's starts at normal speed. */
    @Implements(MediaPlayer.class)
    public static class RatedMediaPlayer extends ShadowMediaPlayer {
        /**
         * Starting at speed 1f means the check that speed is not 1 passes only after the ride has
         * called setPlaybackParams.
         */
        private android.media.PlaybackParams params = new android.media.PlaybackParams().setSpeed(1f);

        @Implementation
        protected void setPlaybackParams(android.media.PlaybackParams params) {
            // The same instance is kept and handed back by getPlaybackParams, so later changes a
            // caller makes to that object show up in reads.
            this.params = params;
        }

        @Implementation
        protected android.media.PlaybackParams getPlaybackParams() {
            return params;
        }
    }

    private JalriliaApplication app;
    private Activity activity;
    /**
     * The listener appends in call order: indexes 0 to 2 come from the first task's success and
     * index 3 from the second task's failure.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The server started here is stopped in tearDown; the application it returns is the
        // context for databases, permissions and intents.
        app = TestBackend.start();
        TestBackend recorder = new TestBackend();
        recorder.client(app).authenticate();
        // Setup fails before any test body runs unless the recorder's first reported event is
        // "ready".
        assertEquals("ready", recorder.next());
        // A bare Activity hosts the fragments and serves as the chart's context in the tests that
        // need no ride screen.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        BackendServer.stop();
        // The classic-machine ride test fills these statics, and resetting them keeps its machine
        // and readings out of later tests.
        EquipmentConnection.machines.clear();
        EquipmentConnection.cadence = 0;
        EquipmentConnection.power = 0;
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
        // execute().get() blocks until each task's background work is done, so the two tasks
        // finish in order and their results land in that order.
        new TrainingDataTask(listener, ApiClient.getInstance(), "v00001", 10000000, 0, 1000).execute().get();
        // The unknown id must end in onTrainingDataFailed, which adds "failed" after the first
        // task's three entries.
        new TrainingDataTask(listener, ApiClient.getInstance(), "v99999", 10000000, 0, 1000).execute().get();
        // Idling runs anything the tasks posted to the main looper before results is read.
        shadowOf(Looper.getMainLooper()).idle();

        DistanceData[] coordinates = (DistanceData[]) results.get(0);
        DataPoint[] sections = (DataPoint[]) results.get(1);
        @SuppressWarnings("unchecked")
        HashMap<Long, Integer> byDistance = (HashMap<Long, Integer>) results.get(2);
        // One coordinate a second of video between the five route points, then the last point;
        // four sections between the points, the first climbing from 700 m to 760 m.
        int last = coordinates.length - 1;
        assertEquals(4, sections.length);
        assertEquals(700f, coordinates[0].elevation, 0.01f);
        assertTrue(coordinates[1].elevation > 700f && coordinates[1].elevation < 760f);
        assertEquals(930f, coordinates[last].elevation, 0.01f);
        // Positions count seconds: coordinate n sits at position n, so the second-to-last one is
        // at last - 1.
        assertEquals(last - 1, coordinates[last - 1].position, 0.001f);
        assertTrue(sections[0].slope > 0);
        // Each whole second of video maps to its own coordinate.
        assertEquals(Integer.valueOf(1), byDistance.get(1000L));
        // Keys are milliseconds of video, so (last - 1) * 1000 maps back to index last - 1, just
        // as 1000 maps to 1.
        assertEquals(Integer.valueOf(last - 1), byDistance.get((last - 1) * 1000L));
        // The failing task adds exactly one entry.
        assertEquals("failed", results.get(3));
    }

    @Test
    public void elevationChartFillsSlopeBandsAndMovesItsCursor() {
        ChartManager chart = new ChartManager();
        chart.context = activity;
        // The three points sit at 0, 1000 and 2000 m with elevations 100, 110 and 80.
        DistanceData[] points = {new DistanceData(0, 100, 45f, 6f, 0, 20), new DistanceData(1000, 110, 45.01f, 6f, 180, 20),
                new DistanceData(2000, 80, 45.02f, 6f, 360, 20)};
        // The first section climbs at slope 1 from 0 m and the second descends at -3 from 1000 m;
        // these slopes choose bands 1 and 0.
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
        // commitNow attaches the fragment synchronously, so its view exists and onChartLayoutReady
        // has given the container to the chart before the next line.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        LinearLayout container = (LinearLayout) fragment.view.findViewById(R.id.chart);
        GraphicalView view = (GraphicalView) container.getChildAt(0);
        ChartDataset dataset = view.getChart().dataset;
        // Five slope bands and the cursor: the flat start in band 1, the descent in band 0.
        assertEquals(6, dataset.getSeriesCount());
        // Band 1 drops to the baseline (padded minimum 78) just after the change; band 0 rises from it.
        assertEquals(3, dataset.series.get(1).points.size());
        assertEquals(78, dataset.series.get(1).points.get(2).y, 0.01);
        // Band 0 starts at 999.999, a hair before the second section's 1000 m start, so the two
        // bands never share an x value.
        assertEquals(999.999, dataset.series.get(0).points.get(0).x, 0.0001);
        assertEquals(78, dataset.series.get(0).points.get(0).y, 0.01);

        // At 1500 m, between the points at 1000 and 2000 m, the cursor becomes a two-point
        // vertical line at x 1500 whose top is at y 112.
        chart.setCursorTime(1500);
        List<ChartPoint> cursor = dataset.series.get(5).points;
        assertEquals(2, cursor.size());
        assertEquals(1500, cursor.get(0).x, 0.01);
        assertEquals(112, cursor.get(1).y, 0.01);
        // 5000 m lies past the last point at 2000 m, so the cursor series is emptied and no cursor
        // is drawn.
        chart.setCursorTime(5000);
        assertEquals(0, dataset.series.get(5).points.size());
    }

    @Test
    public void dashboardShowsVideoDistanceAndSlope() {
        DashboardFragment dashboard = new DashboardFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, dashboard).commitNow();

        // Building the fragment's runnables directly and calling run() applies each update on the
        // test thread, with no looper step. Here 12345 m is formatted as "12.3 km" and the
        // sample's 25 as "25km/h".
        new DashboardFragment$1(dashboard, new DistanceData(12345, 0, 0, 0, 0, 25)).run();
        // The mode is set before the slope update runs; the asserted "4.5%" is for this mode.
        dashboard.displayMode = TrainingController.TrainingMode.SHOWCASE;
        new DashboardFragment$2(dashboard, 4.5f).run();

        assertEquals("12.3 km", dashboard.videoLength.getText().toString());
        assertEquals("25km/h", dashboard.videoSpeed.getText().toString());
        assertEquals("4.5%", dashboard.userSlope.getText().toString());
    }

    /** What the ride sends to the bike, by feature. */
    private final java.util.Map<Trainer.Feature, Float> sent = new java.util.concurrent.ConcurrentHashMap<>();

    /** Whether the ride told the bike to stop. */
    private volatile boolean machineStopped;

    /** A bike that the test drives: LiveMetrics holds what it reports, sent what it is told. */
    private Trainer bike() {
        // Sensor and device calls do nothing; only setFeatureValue and onReset leave a trace, in
        // sent and machineStopped.
        Trainer bike = new Trainer() {
            @Override public void readSensors() { }
            @Override public void startDevice() { }
            @Override public void stopDevice() { }
            @Override public void setFeatureValue(Feature name, float value) { sent.put(name, value); }
            @Override public void onReset() { machineStopped = true; }
        };
        bike.equipmentType = Trainer.EquipmentType.TYPE_BIKE;
        // The flags are set before the bike is handed to the session, so every ride starts from a
        // paused, active bike.
        bike.paused = true;
        bike.active = true;
        return bike;
    }

    /** The bike reports its distance (m), speed (km/h) and power (W). */
    private static void riding(int distance, float speed, short power) {
        // The three arguments go into the singleton's cadence, slope and gear fields, with heart
        // rate fixed at 85 and power at 130. The ride reads all of them on its next tick.
        LiveMetrics metrics = LiveMetrics.getInstance();
        metrics.cadence = distance;
        metrics.slope = speed;
        metrics.gear = power;
        metrics.heartRate = 85;
        metrics.power = 130;
    }

    private PlayActivity ride(long resumeId) throws Exception {
        // Waiting lets the details, stream URLs and training data load and the player prepare;
        // waitFor gives up after about ten seconds.
        PlayActivity play = open(resumeId, bike());
        // The video details, then its stream URLs and training data, then the player getting ready.
        waitFor(() -> status(play).equals(resumeId > 0 ? "READY_TO_START" : "READY_TO_START"));
        return play;
    }

    /** The ride screen opened the way the home card opens it, with the profile's equipment. */
    private PlayActivity open(long resumeId, Trainer primary) throws Exception {
        // The profile and its linked equipment are written to the app database before the activity
        // is built, so the screen finds them for session.profileId.
        DatabaseManager db = new DatabaseManager(app);
        db.open();
        Profile profile = new ProfileDao(db.database).addProfileWithEquipment(1, "Maker", 2, "Bike", EquipmentLoader.SensorKind.POWER);
        EquipmentDao equipment = new EquipmentDao(db.database);
        equipment.linkProfileEquipment(profile, equipment.addEquipment("Bike", "", 16, "bike1"), true);
        // The session singleton is set before play() because setup() runs the activity's whole
        // start-up at once.
        TrainingSession2 session = TrainingSession2.getInstance();
        session.context = app;
        session.profileId = profile.id;
        session.simulation = false;
        session.primary = primary;
        return play(resumeId);
    }

    /** The ride screen of the first video, as a home card opens it for the current profile. */
    private PlayActivity play(long resumeId) {
        String media = BackendServer.baseUrl() + "/files/videos/v00001";
        // Both stream URLs are registered as 600000 ms media with no preparation delay, because
        // the shadow player rejects any data source it has no info for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media + ".mp4"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media + "_720.mp4"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        MediaItem video = new MediaItem.Builder().setRouteInfo(300, "v00001", "Col du Lac").build();
        Intent intent = new Intent(app, PlayActivity.class).putExtra("com.jalrilia.trainingapps.api.Video", video);
        // The resume extra is added only for a positive id, so ride(-1) always opens a fresh ride.
        if (resumeId > 0) {
            intent.putExtra("com.jalrilia.trainingapps.api.Video.ActivityResume", resumeId);
        }
        return Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
    }

    private static String status(PlayActivity play) {
        return ((android.widget.TextView) play.findViewById(R.id.tvTrainingStatus)).getText().toString();
    }

    /**
     * Each pass sleeps 50 ms of real time for background threads, then advances the main looper 50
     * ms. At most 200 passes run, and the final assertTrue fails the test if the condition never
     * held.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The video plays on while the test waits.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertTrue(condition.call());
    }

    /** A ride started from the screen's button, with the rider past the second route point. */
    private PlayActivity startRide() throws Exception {
        // The rider stands still until the ride is ready, so it starts from zero.
        riding(0, 0, (short) 0);
        PlayActivity play = ride(-1);
        play.findViewById(R.id.btStartPause).performClick();
        assertEquals("STARTED", status(play));
        ActivityMode training = play.training;
        // The rider is put 10 m past the second route point, at 20 and 300 in the speed and power
        // arguments; that distance makes the video jump.
        riding(training.trainingState.samples[1].distance + 10, 20, (short) 300);
        long sessionId = training.activityDatabase.activitySessionObject.id;
        // At least 1 kJ and two stored samples prove that ticks have run with the new readings
        // before any test asserts on them.
        waitFor(() -> training.getKilojoules() >= 1 && training.activityDatabase.sensorDataSource.findBySessionId(sessionId).size() >= 2);
        return play;
    }

    @Test
    public void aRideFollowsTheRiderRecordsEachSecondAndFinishesAtTheEnd() throws Exception {
        PlayActivity play = startRide();
        ActivityMode training = play.training;
        int distance = training.trainingState.samples[1].distance + 10;
        // pageSize is read as the route length in metres; later checks and the finishing distance
        // use it.
        int length = training.videoInfo.pageSize;
        // The video jumped to where the rider is and plays at another rate; the bike is told how
        // far along the ride is.
        assertTrue(training.player.nativePlayer.getCurrentPosition() > 0);
        assertTrue(training.player.nativePlayer.getPlaybackParams().getSpeed() != 1f);
        // The percentage uses integer division before the float comparison; for example 1010 m on
        // a 5000 m route gives 101000 / 5000 = 20.
        assertEquals(distance * 100 / length, sent.get(Trainer.Feature.FEATURE_PERCENTAGE_COMPLETE), 0.01);
        long sessionId = training.activityDatabase.activitySessionObject.id;
        // The sample at index 1 is checked for the rider's distance.
        assertEquals(distance, training.activityDatabase.sensorDataSource.findBySessionId(sessionId).get(1).distance);
        assertEquals(TrainingController.TrainingMode.DEFAULT, training.activityDatabase.equipmentDataSource.getTraining(training.activityDatabase.activityObject.id).mode);
        assertEquals(distance + " m", training.dashboardFragment.userLength.getText().toString());

        // At the end of the route the ride finishes and its session is closed.
        riding(length, 20, (short) 300);
        // A distance of pageSize ends the route, which sets the status to FINISH and closes the
        // activity with a result.
        waitFor(() -> status(play).equals("FINISH"));
        assertEquals(PlayActivity.RESULT_TRAINING_LOG, shadowOf(play).getResultCode());
        DatabaseManager db = new DatabaseManager(app);
        db.open();
        // The session is read from a new database connection, so the check sees what was committed
        // rather than what is held in memory.
        assertTrue(new ActivitySessionTable(db.database).findById(sessionId).realTrainingTime >= 1000);
    }

    @Test
    public void aFinishedRideStopsTheMachine() throws Exception {
        PlayActivity play = startRide();
        // Nothing resets the bike while the ride is still running.
        assertTrue(!machineStopped);
        riding(play.training.videoInfo.pageSize, 20, (short) 300);
        waitFor(() -> status(play).equals("FINISH"));
        // Finishing calls the primary trainer's onReset, which is the only place machineStopped is
        // set.
        assertTrue(machineStopped);
    }

    @Test
    public void theRouteMapShowsTheRouteTheRiderAndTheChosenMapType() throws Exception {
        riding(0, 0, (short) 0);
        // Clearing the handed map first means the map read below can only come from this test's
        // screen.
        AppHost.PlayServicesMap.handed = null;
        PlayActivity play = ride(-1);
        // The map the host's Play services handed to the screen's map fragment.
        GoogleMapStandIn map = AppHost.PlayServicesMap.handed;
        assertNotNull(play.training.activityStats.map);
        // The route with its start and end flags, the camera on its bounds.
        assertEquals(5, ((com.google.android.gms.maps.model.PolylineOptions) map.polylines.get(0).options).getPoints().size());
        assertEquals(2, map.markers.size());
        // The first camera update is a bounds move that frames the whole route.
        assertEquals("newLatLngBounds", map.camera()[0]);

        play.findViewById(R.id.btStartPause).performClick();
        // The rider is put 1 m past the point at index 20, so the avatar is expected at that
        // point's coordinates.
        DistanceData passed = play.training.trainingState.markers[20];
        riding(passed.distance + 1, 20, (short) 300);
        // The rider's avatar moves to the route point the rider passed.
        waitFor(() -> map.markers.stream().anyMatch(m -> passed.toLatLng().equals(m.state.get("setPosition"))));
        // Pausing before the menu keeps the ride from moving the map while the map type is chosen.
        play.findViewById(R.id.btStartPause).performClick();

        // A map type chosen from the menu is shown and kept.
        shadowOf(play).clickMenuItem(R.id.menuMapType);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.mapTypeSatellite).performClick();
        // The choice is applied to the map as type 2 and stored in the default preferences; the
        // read's default of 1 would show up if nothing had been saved.
        assertEquals(2, map.state.get("setMapType"));
        assertEquals(2, android.preference.PreferenceManager.getDefaultSharedPreferences(app).getInt("preference_map_type", 1));
    }

    @Test
    public void theElevationChartIsBuiltOnceTheRouteIsLoadedAndFollowsTheRider() throws Exception {
        PlayActivity play = startRide();
        GraphicalView chart = play.training.summary.chartView;
        // The stats fragment's chart container holds the very GraphicalView the summary built.
        assertSame(chart, ((ViewGroup) play.training.statsFragment.view.findViewById(R.id.chart)).getChildAt(0));
        // The cursor stands where the rider is.
        int distance = Math.round(play.training.trainingState.distance);
        // The cursor has two points only once the rider's distance lies on the route, so the test
        // waits for that before reading x.
        waitFor(() -> chart.getChart().dataset.series.get(5).points.size() == 2);
        // The cursor's x is the rider's distance rounded to whole metres.
        assertEquals(distance, chart.getChart().dataset.series.get(5).points.get(0).x, 0.01);
    }

    @Test
    public void theStartButtonResumesAPausedRide() throws Exception {
        PlayActivity play = startRide();
        // The same button toggles between pause and start, and each toggle changes the status at
        // once.
        play.findViewById(R.id.btStartPause).performClick();
        assertEquals("PAUSED_BY_USER", status(play));
        // Resuming also restarts the native player, not just the status text.
        play.findViewById(R.id.btStartPause).performClick();
        assertEquals("STARTED", status(play));
        assertTrue(play.training.player.nativePlayer.isPlaying());
    }

    @Test
    public void theSimulationEngineGivesTheSpeedOfThePowerOnTheSlope() {
        DatabaseManager db = new DatabaseManager(app);
        db.open();
        TrainingSession2 session = TrainingSession2.getInstance();
        session.context = app;
        session.profileId = new ProfileDao(db.database).addProfileWithEquipment(1, "Maker", 2, "Bike", EquipmentLoader.SensorKind.POWER).id;
        session.loadProfileSettings();
        session.primary = bike();
        // Only the ride's tracker is used; the ActivityMode is built with a null argument and no
        // screen.
        WorkoutTracker ride = new ActivityMode(null).trainingState;
        // 380 W on 7.2 %, second by second as the ride's ticks go: a steady 20 km/h or so.
        ride.normalSpeed = 7.2f;
        // 380 goes into the gear field and the zeros into cadence and slope; the engine writes its
        // speed into slope.
        riding(0, 0, (short) 380);
        // Sixty one-second ticks with both time arguments in milliseconds let the simulated speed
        // settle.
        for (int second = 0; second < 60; second++) {
            ride.update(LiveMetrics.getInstance(), second * 1000, second * 1000, TrainingController.TrainingMode.DEFAULT);
        }
        // About 20 km/h is expected, within 2.
        assertEquals(20, LiveMetrics.getInstance().slope, 2);
    }

    @Test
    public void aCameraMachineRideTakesItsReadingsFromTheFrontCamera() throws Exception {
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front-facing camera at id 0 and the CAMERA grant let the screen's camera host open
        // that camera.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        List<Float> readings = new ArrayList<>();
        SampledEquipment bike = new SampledEquipment() {
            @Override public void onCadence(float c) { readings.add(c); }
        };
        // This trainer model makes the ride screen add the camera host fragment to
        // cameraContainer.
        bike.setTrainerType(Trainer.EquipmentModel.BITGYM_BIKE.id);
        PlayActivity play = open(-1, bike);
        shadowOf(Looper.getMainLooper()).idle();

        BitGymCardioHostFragment host = (BitGymCardioHostFragment) play.getFragmentManager().findFragmentById(R.id.cameraContainer);
        // The host's camera is a private field, so it is read through reflection.
        android.hardware.Camera camera = org.robolectric.util.ReflectionHelpers.getField(host, "camera");
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        // Frames match the camera's preview size so the host can take them as preview data.
        FrontCameraStandIn rider = new FrontCameraStandIn(size.width, size.height, 1.5f, 0.1f);
        // A frame every 33 ms for 3 s gives 91 frames. The looper advances with each frame so the
        // readings derived from it reach onCadence, and the last reading must be within 0.3 of
        // 1.5.
        for (long t = 0; t < 3000; t += 33) {
            shadowOf(camera).invokePreviewCallback(rider.frame(t));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(33));
        }
        // The rider's swings, 1.5 a second, reach the session's primary.
        assertEquals(1.5f, readings.get(readings.size() - 1), 0.3f);
    }

    @Test
    public void aClimbStepBooksItsKinosBonusAndPopsItUp() throws Exception {
        PlayActivity play = startRide();
        List<Integer> shown = new ArrayList<>();
        ((ViewGroup) play.findViewById(R.id.playRoot)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            // Every view added to the root records its id, so the bonus popup is seen the moment
            // it appears.
            @Override public void onChildViewAdded(android.view.View parent, android.view.View child) { shown.add(child.getId()); }
            @Override public void onChildViewRemoved(android.view.View parent, android.view.View child) { }
        });
        // No bonus is booked before the climb step is passed.
        assertEquals(0, play.training.totalBonus);
        // Past the first step, a climb, its bonus rate applies to the energy so far.
        riding(play.training.videoInfo.pageSize * 30 / 100, 20, (short) 300);
        // 30 % of the route, for example 1500 m of 5000 m, is past the first step, so the bonus
        // popup is added to the root.
        waitFor(() -> shown.contains(R.id.rlKinoBonusLayout));
        play.findViewById(R.id.btStartPause).performClick();
        // Pausing books the bonus, which then must be positive.
        assertTrue(play.training.totalBonus > 0);
    }

    /**
     * In the BH flavour: Profiles > add > the type > the brand row > the model row > the machine
     * in reach that classic discovery finds. The profile is connected as the home screen does and
     * a video is ridden: the start button starts it, the machine's data reaches the dashboard, and
     * the samples are stored and, on pause, uploaded. Returns the dashboard's speed, cadence and power.
     */
    private String ridesAVideo(int typeButton, int brandRow, int modelRow, peripheral.BlePeripheral machine) throws Exception {
        // A fresh process state makes each configurator ride start without earlier singletons.
        AppHost.freshProcess();
        // This value selects the configurator flavour the rows below refer to.
        AppConfig.getInstance().tilesUrl = "bhByJalrilia";
        // The location grant and an enabled adapter are needed before classic discovery can find
        // the machine.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The machine is powered before the configurator runs, so discovery finds it in reach.
        machine.powerOn();
        ProfileConfiguratorTypeActivity type = Robolectric.buildActivity(ProfileConfiguratorTypeActivity.class).setup().get();
        type.findViewById(typeButton).performClick();
        Profile profile = ProfileScreensTest.configure(type, brandRow, modelRow);
        // The details screen the configurator ends on makes it the current profile.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("currentProfileId", profile.id).commit();
        TrainingSession2.getInstance().context = app;
        // Equipment is connected before the ride screen opens, so the ride's primary is the
        // discovered machine.
        TrainingSession2.getInstance().connectEquipment();
        PlayActivity play = play(-1);
        waitFor(() -> status(play).equals("READY_TO_START"));
        play.findViewById(R.id.btStartPause).performClick();
        assertEquals("STARTED", status(play));
        ActivityTracker tracker = play.training.activityDatabase;
        long sessionId = tracker.activitySessionObject.id;
        DashboardFragment dashboard = play.training.dashboardFragment;
        // Two stored samples and a speed not starting with "0.0" show that machine data has
        // reached both storage and the dashboard.
        waitFor(() -> tracker.sensorDataSource.findBySessionId(sessionId).size() >= 2 && !dashboard.userSpeed.getText().toString().startsWith("0.0"));
        // The dashboard text is captured while riding, before the pause can change it.
        String shown = dashboard.userSpeed.getText() + " " + dashboard.userCadence.getText() + " " + dashboard.userPower.getText();
        play.findViewById(R.id.btStartPause).performClick();
        // A positive endDate shows the pause has closed and saved the session.
        waitFor(() -> tracker.sessionDataSource.findById(sessionId).endDate > 0);
        // Stopping the equipment ends the machine link before the next test starts a fresh
        // process.
        TrainingSession2.getInstance().stopEquipment();
        return shown;
    }

    /** A BH bike's profile rides: the machine reports itself idle, then running, so the ride starts and gets its data. */
    @Test
    public void aConfiguratorMadeBhBikeRidesAVideo() throws Exception {
        // The address maps to a bike, and the two statics are the readings the machine reports;
        // tearDown clears all three.
        EquipmentConnection.machines.put("00:11:22:33:44:99", Trainer.EquipmentType.TYPE_BIKE);
        EquipmentConnection.cadence = 80;
        EquipmentConnection.power = 200;
        String shown = ridesAVideo(R.id.llWideButtonExerciseBike, 1, 0,
                new peripheral.BlePeripheral(app, "00:11:22:33:44:99", "BH BIKE", android.bluetooth.BluetoothDevice.DEVICE_TYPE_CLASSIC));
        // The shown string is the failure message, so a wrong suffix prints the whole dashboard
        // text.
        assertTrue(shown, shown.endsWith(" 80 rpm 200 w"));
    }

    /** An iConsole bike's profile rides: its console answers on the serial port, and the ride keeps the link it starts on. */
    @Test
    public void aConfiguratorMadeIconsoleBikeRidesAVideo() throws Exception {
        peripheral.BlePeripheral bike = new peripheral.BlePeripheral(app, "00:11:22:33:44:98", "ICONSOLE BIKE",
                android.bluetooth.BluetoothDevice.DEVICE_TYPE_CLASSIC, peripheral.BlePeripheral.UART);
        // Only power is set; the suffix " 160 w" checks that the serial console's power reached
        // the dashboard.
        bike.power = 160;
        String shown = ridesAVideo(R.id.llWideButtonExerciseBike, 3, 0, bike);
        assertTrue(shown, shown.endsWith(" 160 w"));
    }

    /** An iConsole treadmill's profile rides: its console gives the id that it asks for, and starts its program when told. */
    @Test
    public void aConfiguratorMadeIconsoleTreadmillRidesAVideo() throws Exception {
        peripheral.BlePeripheral treadmill = new peripheral.BlePeripheral(app, "00:11:22:33:44:97", "ICONSOLE TREADMILL",
                android.bluetooth.BluetoothDevice.DEVICE_TYPE_CLASSIC, peripheral.BlePeripheral.UART);
        treadmill.machine.type = 2;
        // 10 km/h must show as the "10.0km/h" prefix of the dashboard text.
        treadmill.speedKmh = 10;
        String shown = ridesAVideo(R.id.llWideButtonTreadmill, 2, 0, treadmill);
        assertTrue(shown, shown.startsWith("10.0km/h"));
    }

    @Test
    public void anUnfinishedRideResumesFromItsSavedPosition() throws Exception {
        riding(0, 0, (short) 0);
        PlayActivity first = ride(-1);
        first.findViewById(R.id.btStartPause).performClick();
        // The rider is put 10 m past the marker at index 1; that distance is what the resumed ride
        // must restore.
        int distance = first.training.trainingState.markers[1].distance + 10;
        riding(distance, 20, (short) 300);
        ActivityTracker tracker = first.training.activityDatabase;
        long sessionId = tracker.activitySessionObject.id;
        waitFor(() -> tracker.sensorDataSource.findBySessionId(sessionId).size() >= 2);
        // Pausing stores the ride time and the video position.
        first.findViewById(R.id.btStartPause).performClick();
        assertEquals("PAUSED_BY_USER", status(first));
        // The session is read back after the pause to get the stored video position.
        ActivitySession saved = tracker.sessionDataSource.findById(sessionId);
        assertTrue(saved.videoResumeTime > 0);

        // Zeroing the live readings means the resumed distance can only come from what was saved.
        riding(0, 0, (short) 0);
        // Opening by the activity's id adds the resume extra, so the second screen loads the saved
        // ride.
        PlayActivity second = ride(tracker.activityObject.id);
        assertEquals(distance, second.training.savedDistance);
        // The resumed player position must be within 1000 ms of the saved one.
        assertEquals(saved.videoResumeTime, second.training.player.nativePlayer.getCurrentPosition(), 1000);
    }
}
