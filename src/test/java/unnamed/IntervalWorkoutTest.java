/*
 * Covers interval workouts under Robolectric: program and phase loading from the backend, the
 * chart's target arithmetic, how workouts are recorded or discarded, and the workout screen's
 * countdown, adaptive target, finish dialog and training log entry. It also covers pushing phase
 * targets to a trainer, including a simulated BLE power trainer in ERG. Each test starts from a
 * cleared SessionManager singleton and an authenticated client. TrainingSession2 and LiveMetrics
 * are singletons that outlive a test, so tests set their fields directly and tearDown puts back
 * the ones they change. Screens are built with Robolectric controllers and driven by clicks, and
 * idleUntil lets background work and the main looper catch up before each assertion.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.jalrilia.api.helper.JalriliaApplication;
import com.jalrilia.trainingapps.helper.activity.play.ProfileTrainingActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class IntervalWorkoutTest {

    /**
     * The application TestBackend.start returns for this test; helpers use it as context and for
     * preferences.
     */
    private JalriliaApplication app;

    /**
     * Writing null into SessionManager's private static instance makes the next use build a new
     * one bound to this test's client; otherwise the one from an earlier test in the same JVM
     * would stay. The field is cleared before TestBackend.start so the new client is the one that
     * gets picked up.
     */
    @Before
    public void setUp() throws Exception {
        // A fresh recorder, bound to this test's client, as in a new app process.
        java.lang.reflect.Field instance = SessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = TestBackend.start();
        TestBackend recorder = new TestBackend();
        recorder.client(app).authenticate();
        assertEquals("ready", recorder.next());
    }

    /**
     * -1 is written back because both singletons outlive the test. A gear left at 200, for
     * example, would feed the next test's power readings.
     */
    @After
    public void tearDown() {
        TrainingSession2.getInstance().profileId = -1;
        LiveMetrics.getInstance().gear = -1;
        BackendServer.stop();
    }

    /** A current profile whose primary equipment is a bike, as the profile screens leave it. */
    /** Opens interval program 1 as the app does and starts it in the mode dialog's standard mode. */
    private org.robolectric.android.controller.ActivityController<ProfileTrainingActivity> openProgramOne() {
        // Program id 1 travels as a Record in the TrainingMode extra, and setup() creates, starts
        // and resumes the screen.
        Record.Builder program = new Record.Builder();
        program.id = 1;
        Intent intent = new Intent(app, ProfileTrainingActivity.class).putExtra("com.jalrilia.trainingapps.api.TrainingMode", new Record(program));
        org.robolectric.android.controller.ActivityController<ProfileTrainingActivity> screen =
                Robolectric.buildActivity(ProfileTrainingActivity.class, intent).setup();
        // Idling delivers the posted work that shows the mode dialog, so getLatestAlertDialog
        // finds it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog modes = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Standard mode is chosen in the dialog before its start button is clicked.
        modes.findViewById(R.id.llIntervalModeStandard).performClick();
        modes.findViewById(R.id.btIntervalStart).performClick();
        return screen;
    }

    /**
     * Adds a profile whose primary equipment is a power-sensor bike with equipment id 16, and
     * writes its id as currentProfileId. commit() writes synchronously, so restoreCurrentProfile,
     * called last and after the database helper is closed, reads the new value and rows.
     */
    private void selectProfileWithABike() {
        DatabaseManager db = new DatabaseManager(app);
        db.open();
        Profile profile = new ProfileDao(db.database).addProfileWithEquipment(1, "Maker", 2, "Bike", EquipmentLoader.SensorKind.POWER);
        EquipmentDao equipment = new EquipmentDao(db.database);
        equipment.linkProfileEquipment(profile, equipment.addEquipment("Bike", "", 16, "bike1"), true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("currentProfileId", profile.id).commit();
        TrainingSession2.getInstance().context = app;
        db.dbHelper.close();
        TrainingSession2.getInstance().restoreCurrentProfile();
    }

    /**
     * Makes up to 100 rounds of a 50 ms real sleep plus an idle of the main looper, so about 5 s.
     * It never asserts; callers check their condition afterwards so a timeout fails there with a
     * clear message. Unlike idleFor, idle() does not move the virtual clock forward.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void programsAndTheChosenProgramsPhasesLoad() throws Exception {
        // The first registered INTERVAL endpoint lists the programs; the one at index 1 is
        // expected to be "Threshold".
        String endpoint = new EndpointRegistry().getEndpoints(EndpointRegistry.EndpointType.INTERVAL)[0];
        JSONArray programs = (JSONArray) ApiClient.getInstance().request(endpoint, new ArrayList<NameValuePair>(), null);
        assertEquals("Threshold", programs.getJSONObject(1).getString("name"));

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The program id is read from the listed program rather than fixed, so the phase request
        // follows whatever id the backend gives it.
        params.add(new BasicNameValuePair("programId", String.valueOf(programs.getJSONObject(1).getInt("id"))));
        params.add(new BasicNameValuePair("lang", "en"));
        final List<JSONObject> replies = new ArrayList<JSONObject>();
        // get() waits for the task to finish; its reply is then delivered through the main looper,
        // so replies is read only after idle().
        new IntervalProgramTask(replies::add, params).execute().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The reply's data array holds one object per phase; the second one is phase 2 at 220 W.
        JSONArray phases = replies.get(0).getJSONArray("data");
        assertEquals(5, phases.length());
        assertEquals(2, phases.getJSONObject(1).getInt("phase"));
        assertEquals(220, phases.getJSONObject(1).getInt("watts"));
    }

    @Test
    public void theTargetFollowsTheCurrentBarAndTheOffsetWithinItsLimits() {
        IntervalChart chart = new IntervalChart(Arrays.asList(50), Arrays.asList(70, 90), Arrays.asList(50), 0, -1);
        // Offsets may lower the hardest bar to the floor of 5 and raise the easiest to 100.
        assertEquals(-85, chart.minOffset);
        // Worked: the hardest bar, 90, plus -85 gives the floor of 5, and the easiest, 50, plus 50
        // gives 100.
        assertEquals(50, chart.maxOffset);
        // One minute in, the second bar (70) plus 10 maps into 100..300 W.
        chart.lastIndex = chart.totalDuration - 60;
        chart.offset = 10;
        // 70 + 10 = 80 %, and 80 % of the way from 100 to 300 is 100 + 0.8 × 200 = 260.
        assertEquals(260, chart.computeLevel(100, 300));
        chart.offset = 50;
        // 70 + 50 = 120 % would give 340 W, so the result is held at the upper bound of 300.
        assertEquals(300, chart.computeLevel(100, 300));
        chart.lastIndex = 0;
        // lastIndex counts down from totalDuration (totalDuration - 60 is one minute in), so 0 is
        // the chart's end, where there is no bar and -1 comes back.
        assertEquals(-1, chart.computeLevel(100, 300));
        // A position a minute or more before the chart's start has no bar either.
        chart.lastIndex = chart.totalDuration + 60;
        assertEquals(-1, chart.computeLevel(100, 300));
    }

    @Test
    public void aStartedWorkoutIsRecordedAndAnEmptyOneIsDiscardedAtTheFinish() {
        selectProfileWithABike();
        Record.Builder program = new Record.Builder();
        program.id = 2;

        WorkoutController recorder = new WorkoutController(app);
        recorder.workout = new Record(program);
        // startWorkout uses the profile set up above, so the recorded session carries its bike's
        // equipment id 16 and the training carries program id 2 in interval mode.
        recorder.startWorkout();
        Activity activity = recorder.sessionStore.getTraining(recorder.currentWorkout.id);
        assertEquals(2, activity.intervalTrainingId);
        assertEquals(TrainingController.TrainingMode.INTERVAL_TRAINING, activity.mode);
        assertEquals(16, recorder.workoutStore.findById(recorder.savedSession.id).jalriliaEquipmentId);

        // With 0 passed, the session counts as empty and is deleted. savedSession still holds its
        // id, so the lookup shows that it is gone.
        recorder.finishWorkout(0);
        assertNull(recorder.workoutStore.findById(recorder.savedSession.id));
        // With no session left the training itself is saved.
        assertNotNull(recorder.sessionStore.getTraining(recorder.currentWorkout.id));
    }

    @Test
    public void withNoProfileStartStaysOffAndBackLeavesTheScreen() {
        // Only the context is set and no profile is restored, so the screen opens with no current
        // profile.
        TrainingSession2.getInstance().context = app;
        Record.Builder program = new Record.Builder();
        program.id = 1;
        Intent intent = new Intent(app, ProfileTrainingActivity.class).putExtra("com.jalrilia.trainingapps.api.TrainingMode", new Record(program));
        org.robolectric.android.controller.ActivityController<ProfileTrainingActivity> controller =
                Robolectric.buildActivity(ProfileTrainingActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // With no profile, Start stays disabled while the mode dialog is up.
        assertTrue(!controller.get().findViewById(R.id.btStart).isEnabled());
        AlertDialog modes = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Back in the mode dialog finishes the activity rather than starting a workout.
        modes.findViewById(R.id.btIntervalBack).performClick();
        assertTrue(controller.get().isFinishing());
        // The lifecycle is run to destroy, and afterwards the session must still have no primary
        // equipment.
        controller.pause().stop().destroy();
        assertNull(TrainingSession2.getInstance().primary);
    }

    @Test
    public void anIntervalWorkoutCountsDownDrivesTheTargetAndFinishes() throws Exception {
        selectProfileWithABike();
        ProfileTrainingActivity screen = openProgramOne().get();
        AlertDialog modes = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        TextView time = (TextView) screen.findViewById(R.id.tvTrainingTime);
        // The chart view is built asynchronously after the mode is picked, so the test waits for
        // it before reading the time and bars.
        idleUntil(() -> screen.chartView != null);

        // Five one-minute bars: 50-70-90-70-50 %, or 100-140-180-140-100 W.
        assertEquals("5:00", time.getText().toString());
        ChartDataset bars = ((ChartView) screen.chartView.getChart()).dataset;
        // The chart's series at index 1 holds three items for program 1.
        assertEquals(3, bars.getSeriesAt(1).getItemCount());

        // The trainer reports 200 W each second.
        LiveMetrics.getInstance().gear = 200;
        screen.findViewById(R.id.btStart).performClick();
        TextView target = (TextView) screen.findViewById(R.id.resistanceIndicator);
        // Two seconds of countdown show that the workout is running before the target is read.
        idleUntil(() -> "4:58".equals(time.getText().toString()));
        // This flavour forces adaptive mode: the first bar's 100 W is the target; plus adds 5 W.
        assertEquals("100", target.getText().toString());
        // The plus button raises the adaptive target by 5 W, from 100 to 105.
        screen.findViewById(R.id.btTrainingTimePlus).performClick();
        idleUntil(() -> "105".equals(target.getText().toString()));
        assertEquals("105", target.getText().toString());

        // presenter is a private field, so reflection reaches the running TrainingSession.
        java.lang.reflect.Field presenter = ProfileTrainingActivity.class.getDeclaredField("presenter");
        presenter.setAccessible(true);
        TrainingSession session = (TrainingSession) presenter.get(screen);
        // Setting the remaining time to 1 s ends the workout on the next tick. The loop waits for
        // a dialog other than the mode dialog, which is the finish dialog.
        session.timeSeconds = 1;
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != modes);
        View end = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvDialogTrainingCompleteTitle);
        assertEquals(View.VISIBLE, end.getVisibility());
        TextView averagePower = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvSummaryAvgWatts);
        // Every sample was taken at 200 W, so the average is 200.
        assertEquals("200", averagePower.getText().toString());

        // Recorded with its samples, and created on the backend.
        DatabaseManager db = new DatabaseManager(app);
        db.open();
        // It is the only activity in a fresh database, and it carries program id 1.
        Activity recorded = new ActivityDao(db.database).getAll().get(0);
        assertEquals(1, recorded.intervalTrainingId);
        ActivitySessionTable sessions = new ActivitySessionTable(db.database);
        long sessionId = sessions.findFirstByActivityId(recorded.id).id;
        // Samples were written for the seconds ridden; at least two must be stored.
        assertTrue(new ActivitySessionDataTable(db.database).findBySessionId(sessionId).size() >= 2);
        // The sync id appears only after the backend answers the create request, so the test waits
        // for it.
        idleUntil(() -> sessions.findById(sessionId).jalriliaSyncId != null);
        assertNotNull(sessions.findById(sessionId).jalriliaSyncId);
        db.dbHelper.close();
    }

    /** A workout left half-way (its screen paused) keeps its duration, which the training log shows. */
    @Test
    public void aWorkoutLeftHalfWayShowsItsDurationInTheLog() throws Exception {
        selectProfileWithABike();
        org.robolectric.android.controller.ActivityController<ProfileTrainingActivity> controller = openProgramOne();
        ProfileTrainingActivity screen = controller.get();
        TextView time = (TextView) screen.findViewById(R.id.tvTrainingTime);
        idleUntil(() -> screen.chartView != null);
        LiveMetrics.getInstance().gear = 200;
        screen.findViewById(R.id.btStart).performClick();
        // Three seconds ridden (5:00 down to 4:57) is the duration the log should show as 0:03.
        idleUntil(() -> "4:57".equals(time.getText().toString()));
        // Pausing the screen leaves the workout half-way, with its duration kept.
        controller.pause();

        // Resetting the dialog shadow keeps the workout screen's dialogs from being taken as the
        // new screen's.
        ShadowAlertDialog.reset();
        com.jalrilia.trainingapps.helper.MainActivity main = new AppHost().start();
        main.findViewById(R.id.training_log).performClick();
        // The log loads in the background, so the wait covers both the list appearing and the 0:03
        // row.
        AppHost.runUntil(() -> main.findViewById(android.R.id.list) != null
                && AppHost.visibleTexts(main.findViewById(android.R.id.list)).contains("0:03"));
        assertTrue(AppHost.visibleTexts(main.findViewById(android.R.id.list)).toString(),
                AppHost.visibleTexts(main.findViewById(android.R.id.list)).contains("0:03"));
    }

    @Test
    public void theConnectedTrainerGetsThePhaseTargetAndTheZoneColourFollowsIt() throws Exception {
        selectProfileWithABike();
        ProfileTrainingActivity screen = openProgramOne().get();
        idleUntil(() -> screen.chartView != null);
        // A connected trainer that keeps the targets the session sends it.
        final List<Float> targets = new java.util.concurrent.CopyOnWriteArrayList<Float>();
        // The trainer is set after the screen opens but before Start, so the session sends the
        // phase targets to it; targets records each value onSlopeChanged receives.
        TrainingSession2.getInstance().primary = new Trainer() {
            @Override public void readSensors() { }
            @Override public void startDevice() { }
            @Override public void stopDevice() { }
            @Override public void onSlopeChanged(float slope) { targets.add(slope); }
        };
        LiveMetrics.getInstance().gear = 200;
        screen.findViewById(R.id.btStart).performClick();
        TextView power = (TextView) screen.findViewById(R.id.tvPower);
        idleUntil(() -> targets.contains(100f));
        // The first bar's 100 W goes to the trainer; 200 W is above its band, so amber.
        assertTrue(targets.contains(100f));
        // The power text colour for 200 W, above the first bar's band.
        assertEquals(0xffeb9909, power.getCurrentTextColor());
        // Riding at the target turns the zone green.
        LiveMetrics.getInstance().gear = 100;
        idleUntil(() -> power.getCurrentTextColor() == 0xff00ff00);
        assertEquals(0xff00ff00, power.getCurrentTextColor());
        // The fake trainer is removed so later tests that read primary do not find it.
        TrainingSession2.getInstance().primary = null;
    }

    @Test
    public void aKickrRidesTheAdaptiveTargetInErg() throws Exception {
        // The equipment an earlier screen connected is let go, so the KICKR's profile connects.
        TrainingSession2.getInstance().stopEquipment();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A simulated BLE cycling-power peripheral, powered on below so that the session can
        // connect to it.
        peripheral.BlePeripheral kickr = new peripheral.BlePeripheral(app, "C0:FF:EE:00:06:B6", "KICKR SNAP 06B6",
                android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE, peripheral.BlePeripheral.CYCLING_POWER);
        kickr.powerOn();
        DatabaseManager db = new DatabaseManager(app);
        db.open();
        Profile profile = new ProfileDao(db.database).addProfileWithEquipment(1, "Maker", 2, "Bike", EquipmentLoader.SensorKind.POWER);
        EquipmentDao equipment = new EquipmentDao(db.database);
        // The equipment's connection string is the serialized BLE parameters of that peripheral,
        // so restoring the profile makes the session connect to it.
        String connection = new BtleConnectionParams("KICKR SNAP 06B6", kickr.device, AntSensors.BleDeviceKind.BIKE_POWER).serialize();
        equipment.linkProfileEquipment(profile, equipment.addEquipment("KICKR", connection, 0, "kickr1"), true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("currentProfileId", profile.id).commit();
        TrainingSession2.getInstance().context = app;
        db.dbHelper.close();
        TrainingSession2.getInstance().restoreCurrentProfile();

        ProfileTrainingActivity screen = openProgramOne().get();
        idleUntil(() -> screen.chartView != null);
        screen.findViewById(R.id.btStart).performClick();
        // Adaptive mode: the first bar's 100 W goes to the KICKR, once connected, as its ERG target.
        for (int i = 0; i < 200 && kickr.controlPoints.ergWatts != 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(100, kickr.controlPoints.ergWatts);
        // Equipment is stopped again so the BLE connection does not outlast the test.
        TrainingSession2.getInstance().stopEquipment();
    }
}
