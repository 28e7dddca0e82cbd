/*
 * Robolectric tests that drive the profile screens end to end: the configurator steps, the profile
 * list, the details editor, the device and sensor finders, the combined profile screen and
 * calibration. Each test runs against a backend that setUp starts and authenticates and tearDown
 * stops. Helpers open the app database directly to create fixtures and to reload what a screen
 * saved, and they close it every time. Screens are chained by taking the intent the previous
 * activity started and building the next activity from it, so each step relies on the click before
 * it having started exactly that screen. Lists filled off the main thread are polled with real
 * sleeps while the main looper is idled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.ListView;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.dsi.ant.sim.AntRadio;
import com.dsi.ant.sim.FitnessEquipmentSensor;
import com.jalrilia.trainingapps.helper.profile.EquipmentDetectionAdvanced;
import com.jalrilia.trainingapps.helper.profile.configurator.ProfileConfiguratorBrandActivity;
import com.jalrilia.trainingapps.helper.profile.configurator.ProfileConfiguratorDiscoveryActivity;
import com.jalrilia.trainingapps.helper.profile.configurator.ProfileConfiguratorModelActivity;
import com.jalrilia.trainingapps.helper.profile.configurator.ProfileConfiguratorTypeActivity;
import com.jalrilia.trainingapps.helper.profile.ProfileListActivity;
import com.jalrilia.trainingapps.helper.profile.ProfileDetailsActivity;
import com.jalrilia.trainingapps.helper.profile.ProfileFindDeviceActivity;
import com.jalrilia.trainingapps.helper.profile.ProfileActivity;
import com.jalrilia.trainingapps.helper.profile.ProfileDetailsFragment;
import com.jalrilia.trainingapps.helper.profile.ProfileListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    @Before
    public void setUp() throws Exception {
        // The recorder's client connects to a freshly started backend and authenticates. Waiting
        // for "ready" before any screen is built means the screens that load types, brands and
        // models from the backend find a session.
        TestBackend recorder = new TestBackend();
        recorder.client(TestBackend.start()).authenticate();
        assertEquals("ready", recorder.next());
    }

    @After
    public void tearDown() {
        // Stops the server that setUp started, so every test starts its own.
        BackendServer.stop();
    }

    /** A profile as the configurator saves it: the profile row and its primary equipment. */
    private static Profile createProfile(int modelId) {
        // Uses its own DatabaseManager and closes the helper afterwards, so the screens built
        // later read these rows through their own connection.
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.open();
        // The manufacturer "Elite" and the name "Trainer" are what the details and profile screens
        // are later expected to show.
        Profile profile = new ProfileDao(db.database).addProfileWithEquipment(2, "Elite", modelId, "Trainer", EquipmentLoader.SensorKind.SPEED_INTERACTIVE);
        EquipmentDao equipmentDao = new EquipmentDao(db.database);
        // The equipment is linked with the flag true; primaryOf and the screens then find it as
        // the profile's first equipment.
        equipmentDao.linkProfileEquipment(profile, equipmentDao.addEquipment("Trainer", "AA:BB", modelId, "AA:BB"), true);
        db.dbHelper.close();
        return profile;
    }

    private static Profile reload(Profile profile) {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.open();
        // Reads the row by id through a fresh connection; tests use a null result as proof that a
        // profile was deleted.
        Profile reloaded = new ProfileDao(db.database).getProfile(profile.id);
        db.dbHelper.close();
        return reloaded;
    }

    private static Intent profileIntent(Class<?> screen, Profile profile) {
        // The profile screens find their profile through the "ProfileId" long extra.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("ProfileId", profile.id);
    }

    private static <T extends Activity> T startNext(Activity from, Class<T> screen) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started screen
        // can be fetched only once and in the order the screens started them.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume, so the new screen is on screen before the caller
        // clicks in it.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Waits for a list that the screen fills from another thread, then lays it out. */
    private static RecyclerView filled(Activity screen, int listId) throws InterruptedException {
        RecyclerView list = screen.findViewById(listId);
        // Polls at most 200 times 25 ms, about five seconds, until the adapter exists and holds
        // items. The real sleep gives the filling thread time; idleFor runs the main-thread
        // updates it posted. If the list never fills, the loop just ends and the caller's view
        // holder lookup fails.
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
        }
        // A RecyclerView creates view holders only once it is measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null. The 2000 pixel height gives room for the
        // rows the tests click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * Walks the configurator on from its type screen: the given brand row, the first protocol of the
     * given model row, the first machine found. Returns the profile it saved.
     */
    static Profile configure(ProfileConfiguratorTypeActivity type, int brandRow, int modelRow) throws InterruptedException {
        // The type screen must already have started the brand screen: at setup when the flavour
        // has one type, or after a type button was clicked.
        Activity brands = startNext(type, ProfileConfiguratorBrandActivity.class);
        filled(brands, R.id.rvBrandsList).findViewHolderForAdapterPosition(brandRow).itemView.performClick();
        Activity models = startNext(brands, ProfileConfiguratorModelActivity.class);
        // The tapped model row carries its protocol choices inside llProtocols.
        LinearLayout protocols = filled(models, R.id.rvInteractiveModels).findViewHolderForAdapterPosition(modelRow).itemView.findViewById(R.id.llProtocols);
        // Clicking child 1 of that layout opens the discovery screen.
        protocols.getChildAt(1).performClick();
        Activity discovery = startNext(models, ProfileConfiguratorDiscoveryActivity.class);
        // Clicking the first found machine saves the profile and starts the next screen with its
        // id.
        filled(discovery, R.id.rvDiscoveredEquipments).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent details = shadowOf(discovery).getNextStartedActivity();
        // Only the id comes from the intent; reload fetches the stored row, so a missing extra
        // gives -1 and a null profile.
        return reload(profileOf(details.getLongExtra("ProfileId", -1)));
    }

    private static Equipment primaryOf(Profile profile) {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.open();
        // The first equipment of the profile's list is taken as its primary one; an empty list
        // throws here.
        Equipment primary = new EquipmentDao(db.database).getEquipmentForProfile(profile.id).get(0);
        db.dbHelper.close();
        return primary;
    }

    /** An ANT+ radio, with its plug-in installed, that hears the given sensor. */
    private static void antRadioWith(com.dsi.ant.sim.SimSensor sensor) {
        // The ANT services are installed before the simulated sensor joins the radio.
        AntStackTest.withAntServices();
        AntRadio.add(sensor);
    }

    /** Creating a profile: type, brand and model from the backend, then the found ANT+ trainer is saved. */
    @Test
    public void configuratorCreatesTheProfileOfTheFoundTrainer() throws Exception {
        // The sensor number 4242 is what the saved equipment must carry as its uniqueId.
        antRadioWith(new FitnessEquipmentSensor(4242));
        // This flavour has the home trainer only, so the type step opens the brand step at once.
        Profile created = configure(Robolectric.buildActivity(ProfileConfiguratorTypeActivity.class).setup().get(), 0, 1);
        assertEquals("Elite", created.manufacturerName);
        assertEquals("FE-C trainer", created.modelName);
        Equipment trainer = primaryOf(created);
        assertEquals(Trainer.EquipmentModel.FEC_BIKE.id, trainer.jalriliaEquipmentId);
        assertEquals("4242", trainer.uniqueId);
    }

    /** In the BH flavour the configurator offers the rower: BH's rower, found by classic discovery, becomes the profile's machine. */
    @Test
    public void bhFlavourConfiguratorCreatesARowerProfile() throws Exception {
        // Setting tilesUrl to "bhByJalrilia" selects the BH flavour, whose type screen offers the
        // rowing machine.
        AppConfig.getInstance().tilesUrl = "bhByJalrilia";
        // Location permission and an enabled adapter are set before the classic device is powered
        // on and discovered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The address given here must come back as the rower's connection string.
        new peripheral.BlePeripheral(RuntimeEnvironment.getApplication(), "00:11:22:33:44:30", "BH ROWER", android.bluetooth.BluetoothDevice.DEVICE_TYPE_CLASSIC).powerOn();
        ProfileConfiguratorTypeActivity type = Robolectric.buildActivity(ProfileConfiguratorTypeActivity.class).setup().get();
        // Picking the rowing machine starts the brand screen that configure goes on from.
        type.findViewById(R.id.llWideButtonRowingMachine).performClick();
        Profile created = configure(type, 0, 0);
        assertEquals("BH", created.manufacturerName);
        assertEquals("Rower", created.modelName);
        Equipment rower = primaryOf(created);
        assertEquals(Trainer.EquipmentModel.BH_ROWING_MACHINE.id, rower.jalriliaEquipmentId);
        assertEquals("00:11:22:33:44:30", rower.connectionString);
    }

    /** The model screen offers the brand's speed and cadence sensor by the ANT+ protocols the app asks for. */
    @Test
    public void modelScreenOffersTheBrandsSpeedAndCadenceSensor() throws Exception {
        ProfileConfiguratorTypeActivity type = Robolectric.buildActivity(ProfileConfiguratorTypeActivity.class).setup().get();
        Activity brands = startNext(type, ProfileConfiguratorBrandActivity.class);
        filled(brands, R.id.rvBrandsList).findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity models = startNext(brands, ProfileConfiguratorModelActivity.class);
        // Row 0 of the list of models with sensors; its name text ends with the count "(2)".
        View row = filled(models, R.id.rvWithSensorModels).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Speed and cadence sensor (2)", ((TextView) row.findViewById(R.id.tvModelName)).getText().toString());
    }

    private static Profile profileOf(long id) {
        // A bare Profile holding only its id, enough for reload and profileIntent, which read
        // nothing else from it.
        Profile profile = new Profile();
        profile.id = id;
        return profile;
    }

    /** The profile list: a tapped profile becomes the current one; deleting it moves that to the one left. */
    @Test
    public void listPicksAndDeletesProfiles() {
        Profile first = createProfile(Trainer.EquipmentModel.FEC_BIKE.id);
        Profile second = createProfile(Trainer.EquipmentModel.FEC_BIKE.id);
        ProfileListActivity list = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        ListView rows = list.getListView();
        // measure(0, 0) passes unspecified specs; measure and layout make the ListView create the
        // row views that getChildAt returns.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        assertEquals(2, rows.getCount());
        // Row order is not fixed by the test, so the check below accepts either profile as the one
        // picked.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(list);
        long picked = prefs.getLong("currentProfileId", -1);
        assertEquals(true, picked == first.id || picked == second.id);

        // The delete icon of the same row is tapped, the dialog is confirmed, and idling lets the
        // deletion and the list refresh run.
        rows.getChildAt(1).findViewById(R.id.ivDeleteProfile).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getAdapter().getCount());
        // After deleting the current profile, the other one must become current.
        long left = picked == first.id ? second.id : first.id;
        assertEquals(left, prefs.getLong("currentProfileId", -1));
        assertEquals(null, reload(picked == first.id ? first : second));
    }

    /** A Bluetooth profile with Bluetooth off: the list asks to enable it and, once enabled, picks the profile and closes. */
    @Test
    public void listClosesWithTheProfilePickedOnceBluetoothIsEnabled() {
        // Bluetooth is off and the profile uses BLE_GENERIC, so opening the list for it asks to
        // turn Bluetooth on.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Profile profile = createProfile(Trainer.EquipmentModel.BLE_GENERIC.id);
        ProfileListActivity list = Robolectric.buildActivity(ProfileListActivity.class, profileIntent(ProfileListActivity.class, profile)).setup().get();
        org.robolectric.shadows.ShadowActivity.IntentForResult enable = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Answering the enable request with RESULT_OK makes the list store the profile as current
        // and finish.
        shadowOf(list).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertEquals(true, list.isFinishing());
        assertEquals(profile.id, PreferenceManager.getDefaultSharedPreferences(list).getLong("currentProfileId", -1));
    }

    /** Editing a profile: the name and the wheel circumference (kept within 80..2500) are saved on leaving. */
    @Test
    public void editedProfileIsSavedWhenTheScreenIsLeft() {
        Profile profile = createProfile(Trainer.EquipmentModel.FEC_BIKE.id);
        ActivityController<ProfileDetailsActivity> details = Robolectric.buildActivity(ProfileDetailsActivity.class,
                profileIntent(ProfileDetailsActivity.class, profile)).setup();
        EditText name = details.get().findViewById(R.id.profileName);
        assertEquals("Elite", ((TextView) details.get().findViewById(R.id.primaryEquipmentManufacturer)).getText().toString());
        name.setText("Evening rides");
        ((TextView) details.get().findViewById(R.id.wheelCircumference)).setText("3000");
        // Pausing the screen is what writes the edits; reload then reads them through a separate
        // connection.
        details.pause();
        Profile saved = reload(profile);
        assertEquals("Evening rides", saved.name);
        assertEquals(2500f, saved.wheelCircumference, 0f);
    }

    /** Adding a sensor to a profile: the ANT+ heart rate belt found is linked as an extra sensor. */
    @Test
    public void additionalSensorIsLinkedToTheProfile() throws Exception {
        // A belt numbered 5151 reporting 120; the number comes back as the linked equipment's
        // uniqueId.
        antRadioWith(new com.dsi.ant.sim.HeartRateSensor(5151, 120));
        Profile profile = createProfile(Trainer.EquipmentModel.FEC_BIKE.id);
        ProfileDetailsActivity details = Robolectric.buildActivity(ProfileDetailsActivity.class,
                profileIntent(ProfileDetailsActivity.class, profile)).setup().get();
        details.findViewById(R.id.additionalSensorAdd).performClick();
        Activity finder = startNext(details, com.jalrilia.trainingapps.helper.profile.ProfileFindAdditionalSensorActivity.class);
        ListView found = finder.findViewById(R.id.lvSensors);
        // Same polling as filled; a ListView's count is known without layout, so no measure is
        // needed.
        for (int i = 0; i < 200 && found.getCount() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
        }
        // A null view is passed, as the click is handled by position 0 alone.
        found.performItemClick(null, 0, 0);
        assertEquals(ProfileDetailsActivity.class.getName(), shadowOf(finder).getNextStartedActivity().getComponent().getClassName());

        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.open();
        // Reads back the profile's non-primary equipment, the belt just linked.
        Equipment belt = new EquipmentDao(db.database).getNonPrimaryEquipment(profile.id, 25);
        db.dbHelper.close();
        assertEquals("5151", belt.uniqueId);
    }

    /** Finding a device for a profile: the ANT+ trainer the search hears is picked and saved with the new profile. */
    @Test
    public void foundDeviceIsSavedWithANewProfile() throws Exception {
        antRadioWith(new FitnessEquipmentSensor(4343));
        ProfileFindDeviceActivity finder = Robolectric.buildActivity(ProfileFindDeviceActivity.class).setup().get();
        // The discovery button lives inside the ANT+ fragment, so it is found through that
        // fragment's view.
        finder.findViewById(R.id.fragment_ant_plus).findViewById(R.id.discovery_button).performClick();
        ListView found = finder.getListView();
        for (int i = 0; i < 200 && found.getCount() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
        }
        found.performItemClick(null, 0, 0);
        // Next saves the new profile with the picked trainer and starts the next screen with the
        // profile id.
        finder.findViewById(R.id.next).performClick();

        Intent next = shadowOf(finder).getNextStartedActivity();
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.open();
        Equipment trainer = new EquipmentDao(db.database).getEquipmentForProfile(next.getLongExtra("ProfileId", -1)).get(0);
        db.dbHelper.close();
        assertEquals("4343", trainer.uniqueId);
        // The EquipmentId extra must match the model id stored with the equipment.
        assertEquals(next.getIntExtra("EquipmentId", -1), trainer.jalriliaEquipmentId);
    }

    /** The profile screen: a picked profile's details show, and the menu makes it the default and deletes it. */
    @Test
    public void profileScreenShowsSetsAsDefaultAndDeletesTheSelectedProfile() {
        Profile first = createProfile(Trainer.EquipmentModel.FEC_BIKE.id);
        Profile second = createProfile(Trainer.EquipmentModel.BLE_GENERIC.id);
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.open();
        // Distinct names let the test tell the rows apart, since their order is not fixed.
        new ProfileDao(db.database).renameProfile(first, "Morning rides");
        new ProfileDao(db.database).renameProfile(second, "Evening rides");
        db.dbHelper.close();
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class, profileIntent(ProfileActivity.class, first)).setup().get();
        // The list fragment sits in fragment_container until a row is picked.
        ListView rows = ((ProfileListFragment) screen.getFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        assertEquals(2, rows.getCount());
        // The name is read before the click because it is not known which profile row 1 holds.
        String picked = ((TextView) rows.getChildAt(1).findViewById(R.id.profileName)).getText().toString();
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the list fragment in the container has been replaced by the details
        // fragment.
        assertEquals(ProfileDetailsFragment.class, screen.getFragmentManager().findFragmentById(R.id.fragment_container).getClass());
        assertEquals(picked, ((TextView) screen.findViewById(R.id.profileName)).getText().toString());
        assertEquals("Elite", ((TextView) screen.findViewById(R.id.primaryEquipmentManufacturer)).getText().toString());
        assertEquals("Trainer", ((TextView) screen.findViewById(R.id.profileEquipment)).getText().toString());

        // Set as default writes the shown profile's id to "currentProfileId".
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.profileSetAsDefault));
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        Profile chosen = reload(profileOf(prefs.getLong("currentProfileId", -1)));
        assertEquals(picked, chosen.name);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.profileRemove));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, reload(chosen));
        // Deleting the default profile removes the preference key rather than moving it to the
        // other profile.
        assertEquals(false, prefs.contains("currentProfileId"));
    }

    /** Creating from the profile screen: the finder opens, and the profile it returns, the only one, becomes the default. */
    @Test
    public void profileCreatedFromTheProfileScreenIsShownAndBecomesTheDefault() {
        // Id -1 opens the profile screen with no profile chosen.
        Profile none = profileOf(-1);
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class, profileIntent(ProfileActivity.class, none)).setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.profileCreate));
        Intent finder = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileFindDeviceActivity.class.getName(), finder.getComponent().getClassName());

        Profile created = createProfile(Trainer.EquipmentModel.FEC_BIKE.id);
        // Result code 1 with the new profile id is delivered against the intent the screen
        // started.
        shadowOf(screen).receiveResult(finder, 1, new Intent().putExtra("ProfileId", created.id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(created.id, PreferenceManager.getDefaultSharedPreferences(screen).getLong("currentProfileId", -1));
        assertEquals("Trainer", ((TextView) screen.findViewById(R.id.profileEquipment)).getText().toString());
    }

    /** A profile created while the screen is paused shows on return; deleting it keeps the other profile as the default. */
    @Test
    public void profileCreatedWhileThePausedScreenWaitsIsShownAndDeletingItKeepsTheDefault() {
        Profile standing = createProfile(Trainer.EquipmentModel.FEC_BIKE.id);
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the screen built next sees the standing default.
        prefs.edit().putLong("currentProfileId", standing.id).commit();
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, profileIntent(ProfileActivity.class, standing)).setup();
        ProfileActivity screen = controller.get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.profileCreate));
        Intent finder = shadowOf(screen).getNextStartedActivity();
        // The screen is paused and stopped as it would be while the finder is in front.
        controller.pause().stop();

        // The result comes back before the screen resumes, as Android delivers it.
        Profile created = createProfile(Trainer.EquipmentModel.BLE_GENERIC.id);
        shadowOf(screen).receiveResult(finder, 1, new Intent().putExtra("ProfileId", created.id));
        // The screen resumes only after the result arrived, and it must still show the created
        // profile's details.
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProfileDetailsFragment.class, screen.getFragmentManager().findFragmentById(R.id.fragment_container).getClass());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.profileRemove));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, reload(created));
        // The deleted profile was not the stored default, so "currentProfileId" keeps the standing
        // profile.
        assertEquals(standing.id, prefs.getLong("currentProfileId", -1));
    }

    /** Calibration of a generic equipment: the detection steps run and Next stores what a step found. */
    @Test
    public void calibrationStoresTheEquipmentTheDetectionFound() {
        Profile profile = createProfile(Trainer.EquipmentModel.BLE_GENERIC.id);
        ProfileDetailsActivity details = Robolectric.buildActivity(ProfileDetailsActivity.class,
                profileIntent(ProfileDetailsActivity.class, profile)).setup().get();
        // For a BLE_GENERIC profile the calibration menu item opens EquipmentDetectionAdvanced.
        details.onOptionsItemSelected(new RoboMenuItem(R.id.calibration));
        Intent calibration = shadowOf(details).getNextStartedActivity();
        assertEquals(EquipmentDetectionAdvanced.class.getName(), calibration.getComponent().getClassName());

        EquipmentDetectionAdvanced detection = Robolectric.buildActivity(EquipmentDetectionAdvanced.class, calibration).setup().get();
        // Idling lets the detection screen put its first step fragment in place.
        shadowOf(Looper.getMainLooper()).idle();
        BaseFragment step = (BaseFragment) detection.getFragmentManager().findFragmentById(R.id.connection_fragment);
        assertEquals(HeartRateFragment.class, step.getClass());
        // The step is told that it found the FE-C bike model, so Next has a result to store.
        step.stepController.setNextStep(Trainer.EquipmentModel.FEC_BIKE.id);
        detection.findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.open();
        List<Equipment> equipment = new EquipmentDao(db.database).getEquipmentForProfile(profile.id);
        db.dbHelper.close();
        // The profile's first equipment now carries the model id the step found, and the screen
        // finishes.
        assertEquals(Trainer.EquipmentModel.FEC_BIKE.id, equipment.get(0).jalriliaEquipmentId);
        assertEquals(true, detection.isFinishing());
    }
}
