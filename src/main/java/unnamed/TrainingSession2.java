/*
 * Keeps one lazily created session object that turns the current profile's stored equipment into
 * running Trainer drivers and relays their events into LiveMetrics and a SensorListener. context
 * must be set before initialize, because profile and equipment lookups read default
 * SharedPreferences and the database through it. connectEquipment builds one primary driver from
 * the stored type plus optional additional and auxiliary sensors, runs Bluetooth and permission
 * gates, then starts them. stopEquipment shuts them down and clears the loaded flag so the next
 * connect rebuilds. Each driver gets a ConnectionListener that filters samples through the
 * LiveMetrics lock flags and forwards state changes.
 */
package unnamed;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.jalrilia.trainingapps.helper.preference.FragmentPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that manages the equipment of the current training session.
 */
public class TrainingSession2 {

    private static final String TAG = TrainingSession2.class.getSimpleName();
    private static TrainingSession2 instance;

    /**
     * Must be assigned before initialize or any profile or database call, since every
     * DatabaseManager and preference lookup here uses it.
     */
    public Context context;
    /**
     * May stay null; the connect path and checkPermissions then treat every permission as granted.
     */
    public PermissionRequester permissions;
    public BluetoothAdapter adapter;

    // Equipment
    private boolean equipmentsLoaded = false;
    /**
     * Primary equipment driver.
     */
    public Trainer primary = null;
    /**
     * Additional equipment driver.
     */
    public Trainer additional = null;
    public Trainer secondary = null;
    public Trainer auxiliary = null;
    /**
     * Callbacks read this field each time they fire, so replacing it through setProfileListener
     * redirects events from drivers already attached; while null, events are dropped.
     */
    public SensorListener listener = null;
    /**
     * Set true when the primary driver reports an automatic stop.
     */
    private boolean paused = false;
    /**
     * -1 means no profile; restoreCurrentProfile overwrites it from the currentProfileId
     * preference.
     */
    public long profileId = -1;
    /**
     * Primary equipment.
     */
    public Equipment equipment = null;
    /**
     * Record behind the additional driver built for types 2 or 25, which also set speedLocked;
     * listed by getActiveEquipment.
     */
    private Equipment speedEquipment = null;
    /**
     * Record behind the additional driver built for types 1, 3, 12 or 13, which also set
     * cadenceLocked.
     */
    private Equipment cadenceEquipment = null;
    /**
     * Record behind the auxiliary driver built for types 14 or 15, which also set powerLocked.
     */
    public Equipment auxEquipment = null;
    /**
     * Detector started for a type-6 primary record; its equipmentCallback later installs the
     * trainer it creates as primary.
     */
    private EquipmentDetector routeSession = null;
    /**
     * Shared configuration: pendingUpdate picks driver variants in connectEquipment, and
     * metricUnits gates slope forwarding.
     */
    private AppConfig settings = AppConfig.getInstance();
    private boolean dirty = false;
    /**
     * Frontal area from preferences, -1 until loadProfileSettings runs.
     */
    public float prefOffset = -1;
    /**
     * Weight preference, added to profileOffset in getTotalOffset.
     */
    private int prefBaseOffset = -1;
    private Units.MeasureSystem preferenceSet = null;
    /**
     * Takes the profile's bikeWeight; stays -1 until a profile is found.
     */
    private int profileOffset = -1;
    /**
     * Bike type of the profile. applyPreferences reads its resistance values, so it must be set by
     * loadProfileSettings first.
     */
    public Trainer.BikeType profileSettings = null;
    /**
     * Takes the profile's wheelCircumference and is passed as the third argument to setLimits.
     */
    private float profileWeight = -1;

    /**
     * Replaced by the profile's simulation-engine flag when a profile loads.
     */
    public boolean simulation = true;

    private float slope = 0;
    public int selectedMode = -1;

    /**
     * Get the TrainingSession singleton instance
     * @return The singleton instance
     */
    public static TrainingSession2 getInstance() {
        // Created on the first call and reused afterwards. The constructor sets nothing, so
        // callers assign context to the returned object.
        if (instance == null) {
            instance = new TrainingSession2();
        }
        return instance;
    }

    private TrainingSession2() {
    }

    /**
     * Take the Bluetooth adapter (null on a device without one) and the stored profile.
     */
    public final void initialize() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Reads default SharedPreferences through context, so context must already be set.
        restoreCurrentProfile();
    }

    /**
     * Restore current user profile from Android Preferences
     */
    public final void restoreCurrentProfile() {
        SharedPreferences preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key leaves profileId unchanged. A stored -1 clears it to no profile without
        // reloading settings, so fields from an earlier profile remain.
        if (preferences.contains("currentProfileId")) {
            long newId = preferences.getLong("currentProfileId", -1);
            this.profileId = newId;
            if (newId != -1) {
                loadProfileSettings();
            }
        }
    }

    /**
     * Check if any user profile is selected.
     */
    public final boolean isProfileSelected() {
        return profileId != -1;
    }

    /**
     * Fetch primary equipment for current session
     */
    public final Equipment findPrimaryEquipment() {
        // Opens a fresh connection for each call and closes its helper as soon as the list is
        // read; the scan below works on the list in memory.
        DatabaseManager dm = new DatabaseManager(context);
        dm.open();
        EquipmentDao dao = new EquipmentDao(dm.database);
        List<Equipment> equipments = dao.getEquipmentForProfile(profileId);
        dm.dbHelper.close();
        Equipment result = null;
        // Returns the first record flagged primary, in the order the DAO returns them, or null
        // when none is flagged.
        for (int i = 0; i < equipments.size(); i++) {
            Equipment e = equipments.get(i);
            if (e.primary) {
                result = e;
                break;
            }
        }
        return result;
    }

    /**
     * Get selected profile instance
     * @return Profile object instance or null
     */
    public final Profile getProfile() {
        // Each call opens and closes its own connection, so calls from inside connectEquipment run
        // next to the outer connection.
        DatabaseManager dm = new DatabaseManager(context);
        dm.open();
        ProfileDao dao = new ProfileDao(dm.database);
        Profile profile = dao.getProfile(profileId);
        dm.dbHelper.close();
        return profile;
    }

    /**
     * Acquire and connect the equipment
     */
    public final void connectEquipment() {
        // Check if profile is still loaded
        restoreCurrentProfile();

        if (!equipmentsLoaded) {
            // Clears sensor slots and LiveMetrics lock flags left from an earlier session; the
            // branches below set a lock again for each additional or auxiliary sensor they build.
            additional = null;
            speedEquipment = null;
            secondary = null;
            cadenceEquipment = null;
            auxiliary = null;
            auxEquipment = null;
            LiveMetrics metrics = LiveMetrics.getInstance();
            metrics.speedLocked = false;
            metrics.cadenceLocked = false;
            metrics.powerLocked = false;
            // Set before any driver is built. An early return at a Bluetooth or permission gate
            // therefore leaves the session marked loaded, and later calls skip the build until
            // stopEquipment clears the flag.
            equipmentsLoaded = true;
            DatabaseManager dm = new DatabaseManager(context);
            dm.open();
            EquipmentDao dao = new EquipmentDao(dm.database);
            List<Equipment> equipments = dao.getEquipmentForProfile(profileId);
            StringBuilder sb = new StringBuilder();
            sb.append("FOUND ").append(equipments.size()).append(" equipments");
            // Records are handled in DAO order. Those flagged primary become the primary driver,
            // and others may fill the additional or auxiliary slot. A later record overwrites an
            // earlier one in the same slot.
            for (int i = 0; i < equipments.size(); i++) {
                Equipment g = equipments.get(i);
                sb = new StringBuilder();
                sb.append("equipment found ").append(g.id).append(":").append(g.name).append(" with id ").append(g.jalriliaEquipmentId);
                if (g.primary) {
                    // Stored before the switch because applyPreferences and the detector callback
                    // both read this field.
                    this.equipment = g;
                    final ProfileDao profileDao = new ProfileDao(dm.database);
                    final EquipmentLoader equipmentLoader = new EquipmentLoader(context);
                    // Reset so that an unlisted type, or type 6, leaves no driver and skips the
                    // start block below.
                    primary = null;
                    // The stored type number alone picks the driver class and how connectionString
                    // is read: as deserialized ConnectionParams, as an integer, as the raw string,
                    // through uniqueId, or not at all.
                    switch (g.jalriliaEquipmentId) {
                        case 0:
                            primary = new KickrTrainerSensor(context.getApplicationContext(), ConnectionParams.deserialize(g.connectionString));
                            break;
                        case 1:
                            // pendingUpdate picks the metric the calculated sensor reports:
                            // CADENCE when true, SPEED otherwise.
                            if (settings.pendingUpdate) {
                                primary = new CalculatedSpeedSensor(context.getApplicationContext(), ConnectionParams.deserialize(g.connectionString), Trainer.MetricType.CADENCE);
                            } else {
                                primary = new CalculatedSpeedSensor(context.getApplicationContext(), ConnectionParams.deserialize(g.connectionString), Trainer.MetricType.SPEED);
                            }
                            // Power zones come from the equipment levels for the selected
                            // profile's modelId, so the profile lookup must return a record here.
                            primary.setPowerZones(equipmentLoader.loadEquipmentLevels(profileDao.getProfile(profileId).modelId));
                            break;
                        case 2:
                            primary = new HeartRateSensor(context.getApplicationContext(), ConnectionParams.deserialize(g.connectionString));
                            break;
                        case 3:
                            primary = new CalculatedSpeedSensor(context.getApplicationContext(), ConnectionParams.deserialize(g.connectionString), Trainer.MetricType.CADENCE);
                            primary.setPowerZones(equipmentLoader.loadEquipmentLevels(profileDao.getProfile(profileId).modelId));
                            break;
                        case 5: {
                            // connection string is "host:port"
                            String[] parts = g.connectionString.split(":");
                            // A string with no colon throws ArrayIndexOutOfBoundsException, and a
                            // port that is not a number throws NumberFormatException; neither is
                            // caught in this method.
                            primary = new SocketBikeDevice(parts[0], Integer.parseInt(parts[1]));
                            break;
                        }
                        case 6:
                            // No primary driver is built here. The detector runs with
                            // equipmentCallback, and the listener attached now carries its events
                            // to the SensorListener until the callback swaps in the created
                            // trainer.
                            routeSession = new EquipmentDetector(g.connectionString);
                            routeSession.listener2 = equipmentCallback;
                            attachEquipmentListener(routeSession, g);
                            routeSession.onStart();
                            break;
                        case 7:
                            primary = new BikeEquipment(g.connectionString);
                            break;
                        case 8:
                            primary = new EllipticalEquipment(g.connectionString);
                            break;
                        case 9:
                            primary = new TreadmillEquipment(g.connectionString);
                            break;
                        case 11:
                            primary = new FecTrainerDevice(context, Integer.parseInt(g.connectionString));
                            break;
                        case 12:
                            primary = new AntBikeSensor(context, Integer.parseInt(g.connectionString), true, false);
                            primary.setPowerZones(equipmentLoader.loadEquipmentLevels(profileDao.getProfile(profileId).modelId));
                            break;
                        case 13:
                            // pendingUpdate changes only the third constructor flag; the fourth
                            // stays true.
                            if (settings.pendingUpdate) {
                                primary = new AntBikeSensor(context, Integer.parseInt(g.connectionString), true, true);
                            } else {
                                primary = new AntBikeSensor(context, Integer.parseInt(g.connectionString), false, true);
                            }
                            primary.setPowerZones(equipmentLoader.loadEquipmentLevels(profileDao.getProfile(profileId).modelId));
                            break;
                        case 14:
                            primary = new PowerBikeSensor(context.getApplicationContext(), ConnectionParams.deserialize(g.connectionString));
                            break;
                        case 15:
                            primary = new BikePowerService(context, Integer.parseInt(g.connectionString));
                            break;
                        case 18:
                        case 19:
                            primary = new BikeDriver(g.connectionString);
                            break;
                        case 21:
                            primary = new TreadmillSlopeDriver(g.connectionString);
                            break;
                        case 22:
                        case 23:
                            primary = new StrideSensor(context.getApplicationContext(), g.uniqueId);
                            break;
                        case 24:
                            primary = new BikeSensor(context.getApplicationContext(), g.uniqueId);
                            primary.setPowerZones(equipmentLoader.loadEquipmentLevels(profileDao.getProfile(profileId).modelId));
                            break;
                        case 26:
                            primary = new RawDataEquipment(g.connectionString);
                            break;
                        case 27:
                            primary = new BrakeBike(g.connectionString);
                            break;
                        case 28:
                            primary = new RowingMachine(g.connectionString);
                            break;
                        case 29:
                            primary = new TreadmillEquipment3(g.connectionString);
                            break;
                        case 30:
                            primary = new RowingMachineEquipment(g.connectionString);
                            break;
                        case 31:
                            primary = new BikeEquipment2();
                            primary.setPowerZones(equipmentLoader.loadEquipmentLevels(profileDao.getProfile(profileId).modelId));
                            break;
                        case 32:
                            primary = new EllipticalEquipment2();
                            primary.setPowerZones(equipmentLoader.loadEquipmentLevels(profileDao.getProfile(profileId).modelId));
                            break;
                        case 33:
                            primary = new TreadmillEquipment2();
                            ((TreadmillEquipment2)primary).setSpeedFactor(getProfile().strideEffortCoefficient);
                            break;
                        case 34:
                            primary = new RowingEquipment();
                            break;
                        case 35:
                            primary = new EllipticalEquipment4(g.connectionString);
                            break;
                        case 36:
                            primary = new TreadmillEquipment4(context, g.connectionString);
                            break;
                        case 37:
                            primary = new TreadmillEquipment4(context, g.connectionString);
                            break;
                        case 38:
                            primary = new RowingEquipment2(context, g.connectionString);
                            break;
                        case 39:
                            primary = new BikeEquipment3(context, g.connectionString);
                            break;
                        case 40:
                            primary = new EllipticalEquipment5(context, g.connectionString);
                            break;
                        case 41:
                            primary = new BikeEquipment4(context, g.connectionString);
                            break;
                        case 42:
                            primary = new GenericEquipment(context, g.connectionString);
                            break;
                        case 43:
                            primary = new BikeTrainer(context, g.connectionString);
                            break;
                        case 44:
                            primary = new DefaultTrainer(context, g.connectionString);
                            break;
                        case 45:
                            primary = new PollingBleDevice(context, g.connectionString);
                            break;
                        case 46:
                            primary = new TreadmillDevice(context, g.connectionString);
                            break;
                        case 48:
                            primary = new SunwayDevice(context.getApplicationContext(), g.connectionString);
                            break;
                        case 51:
                            primary = new SunwayTreadmill(context.getApplicationContext(), g.connectionString);
                            break;
                        case 53:
                            primary = new CalculatedSpeedSensor(context.getApplicationContext(), ConnectionParams.deserialize(g.connectionString), Trainer.MetricType.SPEED);
                            primary.setPowerZones(equipmentLoader.loadEquipmentLevels(profileDao.getProfile(profileId).modelId));
                            break;
                        case 54:
                            primary = new BikeCadenceSpeedService(context, Integer.parseInt(g.connectionString));
                            primary.setPowerZones(equipmentLoader.loadEquipmentLevels(profileDao.getProfile(profileId).modelId));
                            break;
                        case 55:
                            primary = new EllipticalDevice(context, g.connectionString);
                            break;
                        case 56:
                            primary = new EllipticalEquipment3(context, g.connectionString);
                            break;
                        case 57:
                            primary = new BikeDevice(context, g.connectionString);
                            break;
                        case 58:
                            primary = new InRideTrainer(context.getApplicationContext(), g.connectionString);
                            break;
                        case 59:
                            primary = new SmartControlTrainer(context.getApplicationContext(), g.connectionString);
                            break;
                        case 60:
                            primary = new SpeedCadenceBike(context.getApplicationContext(), g.connectionString);
                            break;
                        case 61:
                            primary = new IndoorBikeDevice(context.getApplicationContext(), g.connectionString);
                            break;
                        case 62:
                            primary = new EllipticalTrainer(context, g.connectionString);
                            break;
                        case 63:
                            primary = new TreadmillBasicDriver(g.connectionString);
                            break;
                        // For an unlisted type the record is still kept in equipment, but nothing
                        // is started.
                        default:
                            break;
                    }

                    // Setup order matters: applyPreferences reads both primary and equipment, so
                    // it runs after both are set and before the driver starts.
                    if (primary != null) {
                        sb = new StringBuilder();
                        sb.append("primary is ").append(primary);
                        primary.loadUserWeight(context.getApplicationContext());
                        primary.setTrainerType(g.jalriliaEquipmentId);
                        attachEquipmentListener(primary, g);
                        applyPreferences();
                        // If the adapter exists but is off, or the coarse-location permission is
                        // missing, the whole method returns. Remaining records go unprocessed and
                        // releaseRoute is skipped, although this driver already has its settings
                        // and listener. A null adapter passes this check.
                        if (Trainer.usesBluetooth(g.jalriliaEquipmentId)) {
                            BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
                            if (a != null && !a.isEnabled()) {
                                return;
                            } else if (permissions != null && !permissions.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                return;
                            }
                        }
                        // Types needing the camera also stop here when CAMERA is not granted; a
                        // null permissions object skips both gates.
                        if (Trainer.isBitgymType(g.jalriliaEquipmentId)) {
                            if (permissions != null && !permissions.isGranted(Manifest.permission.CAMERA)) {
                                return;
                            }
                        }

                        // Auto control is switched on before onStart; stopEquipment switches it
                        // off before shutting the driver down.
                        primary.setAutoControl(true);
                        primary.onStart();
                    }
                } else {
                    // c stays null for types with no additional or auxiliary role, which skips the
                    // start block.
                    Trainer c;
                    final ProfileDao profileDao = new ProfileDao(dm.database);
                    final EquipmentLoader equipmentLoader = new EquipmentLoader(context);
                    switch (g.jalriliaEquipmentId) {
                        // Both types build a CADENCE calculated sensor here, whatever
                        // pendingUpdate says.
                        case 1:
                        case 3:
                            cadenceEquipment = g;
                            c = new CalculatedSpeedSensor(context.getApplicationContext(), ConnectionParams.deserialize(g.connectionString), Trainer.MetricType.CADENCE);
                            c.setPowerZones(equipmentLoader.loadEquipmentLevels(profileDao.getProfile(profileId).modelId));
                            additional = c;
                            // In onSample, cadenceLocked stops primary samples from overwriting
                            // heartRate.
                            LiveMetrics.getInstance().cadenceLocked = true;
                            break;
                        case 2:
                            speedEquipment = g;
                            c = new HeartRateSensor(context.getApplicationContext(), ConnectionParams.deserialize(g.connectionString));
                            additional = c;
                            // In onSample, speedLocked stops primary samples from overwriting
                            // power.
                            LiveMetrics.getInstance().speedLocked = true;
                            break;
                        case 12:
                            cadenceEquipment = g;
                            c = new AntBikeSensor(context, Integer.parseInt(g.connectionString), true, false);
                            c.setPowerZones(equipmentLoader.loadEquipmentLevels(profileDao.getProfile(profileId).modelId));
                            additional = c;
                            LiveMetrics.getInstance().cadenceLocked = true;
                            break;
                        case 13:
                            cadenceEquipment = g;
                            c = new AntBikeSensor(context, Integer.parseInt(g.connectionString), true, true);
                            c.setPowerZones(equipmentLoader.loadEquipmentLevels(profileDao.getProfile(profileId).modelId));
                            additional = c;
                            LiveMetrics.getInstance().cadenceLocked = true;
                            break;
                        case 14:
                            auxEquipment = g;
                            c = new PowerBikeSensor(context.getApplicationContext(), ConnectionParams.deserialize(g.connectionString));
                            // The auxiliary slot is separate from additional, so a power sensor
                            // can run beside another sensor; pauseAll and tryStart inspect it on
                            // its own.
                            auxiliary = c;
                            // In onSample, powerLocked stops primary samples from overwriting
                            // slope and gear.
                            LiveMetrics.getInstance().powerLocked = true;
                            break;
                        case 15:
                            auxEquipment = g;
                            c = new BikePowerService(context, Integer.parseInt(g.connectionString));
                            auxiliary = c;
                            LiveMetrics.getInstance().powerLocked = true;
                            break;
                        case 25:
                            speedEquipment = g;
                            c = new HeartRateDevice(context, Integer.parseInt(g.connectionString));
                            additional = c;
                            LiveMetrics.getInstance().speedLocked = true;
                            break;
                        default:
                            c = null;
                            break;
                    }

                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("ADDITIONAL added ").append(g.name);
                    if (c != null) {
                        c.loadUserWeight(context.getApplicationContext());
                        c.setTrainerType(g.jalriliaEquipmentId);
                        attachEquipmentListener(c, g);
                        sb2 = new StringBuilder();
                        sb2.append("connecting ").append(g.name);
                        // Same Bluetooth and camera gates as the primary path; failing one here
                        // also returns from connectEquipment and leaves later records unprocessed.
                        if (Trainer.usesBluetooth(g.jalriliaEquipmentId)) {
                            BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
                            if (a != null && !a.isEnabled()) {
                                return;
                            } else if (permissions != null && !permissions.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                return;
                            }
                        }
                        if (Trainer.isBitgymType(g.jalriliaEquipmentId)) {
                            if (permissions != null && !permissions.isGranted(Manifest.permission.CAMERA)) {
                                return;
                            }
                        }
                        c.setAutoControl(true);
                        c.onStart();
                    }
                }
            }
            // Reached only when no gate returned early.
            dm.dbHelper.close();
        }
        // Runs on every call, including calls that skipped the build, and resets the primary's
        // timers when it is active.
        releaseRoute();
    }

    /**
     * Load selected profile settings
     */
    public final void loadProfileSettings() {

        DatabaseManager dm = new DatabaseManager(context);
        dm.open();
        ProfileDao dao = new ProfileDao(dm.database);
        Profile profile = dao.getProfile(profileId);
        dm.dbHelper.close();
        StringBuilder sb = new StringBuilder();
        sb.append("profileObject is ").append(profile);

        // A missing profile leaves profileSettings, profileWeight, profileOffset and simulation at
        // their earlier values.
        if (profile != null) {
            profileSettings = profile.getBikeType();
            // The stored names are kept: profileWeight takes wheelCircumference and profileOffset
            // takes bikeWeight, and applyPreferences and getTotalOffset read them under these
            // names.
            profileWeight = profile.wheelCircumference;
            profileOffset = profile.bikeWeight;
            simulation = profile.isSimulationEngineEnabled();
        }
        sb = new StringBuilder();
        sb.append("simulation is ").append(simulation);
        // Preference values are read even when no profile was found.
        final SharedPreferences sharedPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        preferenceSet = FragmentPreferences.getUnitSystem(sharedPrefs);
        prefBaseOffset = FragmentPreferences.getWeight(sharedPrefs);
        prefOffset = FragmentPreferences.getFrontalArea(sharedPrefs);
    }

    public final int getTotalOffset() {
        // Both parts start at -1, so before loadProfileSettings the sum is -2; with profileOffset
        // 9 and a weight preference of 70 it is 79.
        return profileOffset + prefBaseOffset;
    }

    /**
     * Apply saved Preferences to the primary equipment driver
     */
    private void applyPreferences() {
        SharedPreferences sharedPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // offset is the weight preference.
        int offset = FragmentPreferences.getWeight(sharedPrefs);
        boolean doApply = true;
        // Finds the model entry whose id equals the primary record's type; its primary flag
        // decides whether the profile's offset is added to the weight. With no matching entry,
        // doApply stays true.
        for (Trainer.EquipmentModel m : Trainer.EquipmentModel.values()) {
            if (equipment.jalriliaEquipmentId == m.id) {
                doApply = m.primary;
                break;
            }
        }
        // Example: offset 70 and profileOffset 9 give 79 when doApply is true and 70 when it is
        // false.
        int totalOffset = doApply ? offset + profileOffset : offset;
        primary.setUserProfile(
                FragmentPreferences.getUserAge(sharedPrefs),
                FragmentPreferences.getHeight(sharedPrefs),
                FragmentPreferences.isMale(sharedPrefs),
                totalOffset
        );
        // Reads profileSettings without a null check, so loadProfileSettings must have found a
        // profile first.
        primary.setLimits(profileSettings.airResistance, profileSettings.rollingResistance, profileWeight, profileOffset);
    }

    /**
     * An interface to check if Primary equipment is paused
     * @return Paused status of primary equipment
     */
    public final boolean isPrimaryActive() {
        // Returns the driver's own paused flag, or false when there is no primary.
        return primary != null ? primary.paused : false;
    }

    /**
     * This method will stop the equipment
     */
    public final void stopEquipment() {
        // Does nothing unless connectEquipment built the session. Clearing the flag lets the next
        // connectEquipment rebuild from the database.
        if (equipmentsLoaded) {
            // Timers are reset while primary is still assigned, before it is cleared below.
            releaseRoute();
            equipmentsLoaded = false;
            // The detector exists only while a type-6 record is waiting for its trainer. It gets
            // the same onUpdate and resume calls as the drivers, and its callback link is cleared
            // before the reference is dropped.
            if (routeSession != null) {
                routeSession.onUpdate();
                routeSession.clearListener2();
                routeSession.resume();
                routeSession = null;
            }
            // Each driver gets auto control switched off, then onUpdate, then resume. Every slot
            // and its Equipment record are nulled even when no driver was present.
            if (primary != null) {
                primary.setAutoControl(false);
                primary.onUpdate();
                primary.resume();
            }
            primary = null;
            equipment = null;
            if (additional != null) {
                additional.setAutoControl(false);
                additional.onUpdate();
                additional.resume();
            }
            additional = null;
            speedEquipment = null;
            if (secondary != null) {
                secondary.setAutoControl(false);
                secondary.onUpdate();
                secondary.resume();
            }
            secondary = null;
            cadenceEquipment = null;
            if (auxiliary != null) {
                auxiliary.setAutoControl(false);
                auxiliary.onUpdate();
                auxiliary.resume();
            }
            auxiliary = null;
            auxEquipment = null;
        }
    }

    /**
     * This method will resume all equipment
     */
    public final void startActive() {
        // Calls startDevice only on drivers whose paused flag is true; empty slots are skipped.
        if (primary != null && primary.paused) {
            primary.startDevice();
        }
        if (additional != null && additional.paused) {
            additional.startDevice();
        }
        if (secondary != null && secondary.paused) {
            secondary.startDevice();
        }
        if (auxiliary != null && auxiliary.paused) {
            auxiliary.startDevice();
        }
    }

    /**
     * Set SensorListener
     * @param sensorListener SensorListener interface object
     */
    public final void setProfileListener(SensorListener sensorListener) {
        StringBuilder sb = new StringBuilder();
        sb.append("profile listener set to ").append(sensorListener);
        listener = sensorListener;
    }

    /**
     * Check if primary equipment is connected and configuration is ready to use. If this method returns true
     * it means that the trainer can be used for session.
     *
     * @return Trainer ready status
     */
    public final boolean isPrimaryReady() {
        // onSample uses this to decide whether power-meter and cadence-sensor samples may fill
        // heartRate, slope and gear.
        return primary != null && primary.isActive() && primary.isStable();
    }

    /**
     * Get the list of currently active equipment for current session and current profile
     *
     * @return A list of active equipment for current profile
     */
    public final List<Equipment> getActiveEquipment() {
        List<Equipment> list = new ArrayList<Equipment>();
        if (speedEquipment != null) {
            list.add(speedEquipment);
        }
        if (cadenceEquipment != null) {
            list.add(cadenceEquipment);
        }
        if (auxEquipment != null) {
            list.add(auxEquipment);
        }
        // Returns null, not an empty list, when no additional or auxiliary record is set; entries
        // come in speed, cadence, auxiliary order.
        return list.size() > 0 ? list : null;
    }

    /**
     * Get the status of primary equipment for the session
     * @return An equipment status object if available or null
     */
    public final Trainer.EquipmentType getPrimaryStatus() {
        return primary != null ? primary.getEquipmentType() : null;
    }

    /**
     * Calls stopDevice on every trainer if the primary and auxiliary ones are paused
     */
    public final boolean tryStart() {
        // An empty primary or auxiliary slot counts as paused, so with neither present it still
        // returns true. additional and secondary are stopped whatever their own state.
        if ((primary == null || primary.paused) && (auxiliary == null || auxiliary.paused)) {
            if (primary != null) {
                primary.stopDevice();
            }
            if (additional != null) {
                additional.stopDevice();
            }
            if (secondary != null) {
                secondary.stopDevice();
            }
            if (auxiliary != null) {
                auxiliary.stopDevice();
            }
            return true;
        } else {
            return false;
        }
    }

    public final void pauseAll() {
        // primary is used without a null check, so a primary driver must exist; the auxiliary
        // driver is read only when present.
        primary.readSensors();
        if (auxiliary != null) {
            auxiliary.readSensors();
        }
    }

    public final void setSlope(float value) {
        // The value is stored even when it is not forwarded. Forwarding needs metricUnits, and
        // then primary must be non-null.
        slope = value;
        if (settings.metricUnits) {
            primary.setFeatureValue(Trainer.Feature.FEATURE_SLOPE, value);
        }
    }

    public final boolean hasSlopeFeature() {
        // Uses the same metricUnits gate as setSlope, so a true result means setSlope will forward
        // values.
        return primary != null && settings.metricUnits && primary.isFeatureEnabled(Trainer.Feature.FEATURE_SLOPE);
    }

    /**
     * Attach a trainer listener to the new trainer instance
     * @param trainer Active trainer object
     * @param item Equipment object instance
     */
    private void attachEquipmentListener(final Trainer trainer, final Equipment item) {
        final StringBuilder sb = new StringBuilder();
        sb.append("setting equipmentListener for ").append(item.name);
        // The anonymous listener captures trainer and item but reads the session's listener field
        // at each event. item.primary splits every event into a primary callback and an additional
        // callback.
        trainer.setListener(new ConnectionListener() {
            @Override
            public void onUnpause() {
                if (listener != null) {
                    if (item.primary) {
                        sb.setLength(0);
                        sb.append("Equipment ").append(item.name).append(" connected");
                        sb.setLength(0);
                        sb.append("Equipment ").append(item.name).append(" connected");
                        listener.onPrimaryConnected();
                    } else {
                        sb.setLength(0);
                        sb.append("Additional ").append(item.name).append(" connected");
                        listener.onAdditionalConnected(item);
                        LiveMetrics.getInstance();
                    }
                }
            }

            @Override
            public void onPause() {
                if (listener != null) {
                    if (item.primary) {
                        sb.setLength(0);
                        sb.append("Equipment ").append(item.name).append(" failed");
                        listener.onPrimaryFailed();
                    } else {
                        sb.setLength(0);
                        sb.append("Additional ").append(item.name).append(" failed");
                        SensorListener _l = listener;
                        LiveMetrics data = LiveMetrics.getInstance();
                        // For a smart-trainer record, power is set to -2 and the driver held in
                        // the session's additional slot, which may differ from this trainer, is
                        // started again. Other additional failures produce no listener call.
                        if (item.isSmartTrainer()) {
                            data.power = -2;
                            additional.onStart();
                        }
                    }
                }
            }

            @Override
            public void onHalt() {
                if (listener != null) {
                    LiveMetrics data = LiveMetrics.getInstance();
                    if (item.primary) {
                        sb.setLength(0);
                        sb.append("Equipment ").append(item.name).append(" disconnected");
                        sb.setLength(0);
                        sb.append("Equipment ").append(item.name).append(" disconnected");
                        // A primary disconnect resets every metric to the -1 unknown marker before
                        // notifying.
                        data.speedKmh = -1;
                        data.cadence = -1;
                        data.distance = -1;
                        data.power = -1;
                        data.heartRate = -1;
                        data.slope = -1;
                        data.gear = -1;
                        listener.onPrimaryDisconnected();
                    } else {
                        sb.setLength(0);
                        sb.append("Additional ").append(item.name).append(" disconnected");
                        // Only the metric this record fed is cleared: power for a smart trainer,
                        // otherwise heartRate for a power meter.
                        if (item.isSmartTrainer()) {
                            data.power = -1;
                        } else if (item.isPowerMeter()) {
                            data.heartRate = -1;
                        }
                        listener.onAdditionalDisconnected(item);
                    }
                }
            }

            @Override
            public void onAutoStop() {
                sb.setLength(0);
                sb.append("paused ").append(item.name);
                if (item.primary) {
                    // The session-level paused flag is set even when no listener is attached.
                    paused = true;
                    if (listener != null) {
                        listener.onPrimaryPaused();
                    }
                } else {
                    if (listener != null) {
                        listener.onAdditionalPaused(item);
                    }
                }
            }

            @Override
            public void onAutoStart() {
                if (listener != null) {
                    if (item.primary) {
                        listener.onPrimaryStarted();
                    } else {
                        listener.onAdditionalStarted(item);
                    }
                }
            }

            @Override
            public void onAutoResume() {
                if (listener != null) {
                    if (item.primary) {
                        listener.onPrimaryResumed();
                    } else {
                        SensorListener _l = listener;
                    }
                }
            }

            @Override
            public void onNewWorkout() {
                if (listener != null) {
                    if (item.primary) {
                        listener.onPrimaryStopped();
                    } else {
                        listener.onAdditionalResumed(item);
                    }
                }
            }

            @Override
            public void onSample(DeviceMessage message) {
                // Samples are applied only while a listener is set and this trainer's paused flag
                // is true.
                if (listener != null && trainer != null && trainer.paused) {
                    LiveMetrics data = LiveMetrics.getInstance();
                    if (item.primary) {
                        short speedKmh = message.speedKmh;
                        int cadence = message.cadence;
                        float distance = message.distance;
                        int power = message.power;
                        int heartRate = message.heartRate;
                        float slope = message.slope;
                        short gear = message.gear;
                        // Speed, cadence and distance always come from the primary; the remaining
                        // fields obey the locks that connectEquipment sets for additional sensors.
                        data.speedKmh = speedKmh;
                        data.cadence = cadence;
                        data.distance = distance;
                        // power is also skipped when the sample reports -1, so an unknown reading
                        // keeps the last value.
                        if (!data.speedLocked && power != -1) {
                            data.power = power;
                        }
                        if (!data.cadenceLocked) {
                            data.heartRate = heartRate;
                        }
                        if (!data.powerLocked) {
                            data.slope = slope;
                            data.gear = gear;
                        }
                        // Same trimming as addHistorySample, capping the list at six entries;
                        // slope is appended here even when powerLocked kept it out of the slope
                        // field.
                        if (data.history.size() > 5) {
                            data.history.remove(0);
                        }
                        data.history.add(slope);
                    } else {
                        // One record can match several roles below, and each matching role writes
                        // its own field.
                        if (item.isSmartTrainer()) {
                            data.power = message.power;
                        }
                        if (item.isPowerMeter()) {
                            // These values are used only while the primary is not ready, so a
                            // ready primary keeps priority for these fields.
                            if (!isPrimaryReady()) {
                                data.heartRate = message.heartRate;
                            }
                        }
                        if (item.isCadenceSensor() && !isPrimaryReady()) {
                            // addHistorySample also writes the slope field and trims the history.
                            data.addHistorySample(message.slope);
                            data.gear = message.gear;
                        }
                    }
                    // Called after every sample that is applied, whether from the primary or an
                    // additional record.
                    listener.onDataUpdated();
                }
            }

            @Override
            public void onStatus() {
                if (listener != null) {
                    listener.onStatusChanged();
                }
            }

            @Override
            public void onAdapterNotDetected() {
                // Adapter, dependency and feature events are forwarded only for the primary
                // record.
                if (listener != null && item.primary) {
                    listener.onConnectionReady();
                }
            }

            @Override
            public void onDependencyMissing(final String text, final String message) {
                if (listener != null && item.primary) {
                    listener.onTextReceived(text, message);
                }
            }

            @Override
            public void onFeatureValue(final Trainer.Feature feature, final float value)
            {
                if (listener != null && item.primary) {
                    listener.onFeatureValue(feature, value);
                }
            }
        });
    }

    /**
     * Equipment listener hook for routeSession
     */
    private EquipmentListener equipmentCallback = new EquipmentListener() {
        @Override
        public final void onEquipmentCreated(Trainer createdTrainer, int connectedId) {
            // Saves connectedId against the record held in equipment through
            // updateJalriliaEquipmentId, using its own connection.
            DatabaseManager dm = new DatabaseManager(context);
            dm.open();
            EquipmentDao dao = new EquipmentDao(dm.database);
            dao.updateJalriliaEquipmentId(equipment, connectedId);
            dm.dbHelper.close();

            String tag = TAG;
            // The created trainer replaces primary and gets the usual listener for the same
            // record; the cast requires it to be an EquipmentBase.
            primary = createdTrainer;
            attachEquipmentListener(primary, equipment);
            ((EquipmentBase) primary).quickStart();
            // After its trainer is installed, the detector is detached and dropped, so
            // stopEquipment only has the new primary to shut down.
            if (routeSession != null) {
                routeSession.onUpdate();
                routeSession.clearListener2();
                routeSession = null;
            }
        }
    };

    private void releaseRoute() {
        // Only an active primary gets its timers reset; otherwise nothing happens.
        if (primary != null && primary.isActive()) {
            primary.resetTimers();
        }
    }

    public final boolean checkPermissions() {
        int id = -1;
        if (primary != null) {
            // With no primary, id stays -1, which the negative-type test below treats as passing.
            id = primary.getTrainerType();
        }
        // Returns true with no checks when there is no primary, the SDK is below Lollipop, no
        // requester is set, or the type is negative. Otherwise && binds tighter than ||, so both
        // remaining terms must hold: location for Bluetooth types and camera for camera types.
        // Example: a Bluetooth type with location granted that needs no camera gives true.
        return primary == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || permissions == null || id < 0
                || (!Trainer.usesBluetooth(id) || permissions.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION))
                && (!Trainer.isBitgymType(id) || permissions.isGranted(Manifest.permission.CAMERA));
    }
}
