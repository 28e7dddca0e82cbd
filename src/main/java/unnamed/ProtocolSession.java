/*
 * Runs device discovery for one configured equipment protocol. The constructor finds the
 * Trainer.EquipmentModel whose key matches the Protocol, picks a scanner class by the model's
 * brand code, and collects the runtime permissions that scanner needs; if they are all granted it
 * starts the scan at once, otherwise it requests them and does not start. The SessionListener is
 * cast to ProfileConfiguratorDiscoveryActivity wherever a context is needed, so it must be that
 * activity. connectSensor opens a BleSensorBase to one address, recordSample saves the chosen
 * sensor as a profile linked to an equipment row, and stop halts the scanner and then the
 * connection.
 */
package unnamed;

import com.jalrilia.trainingapps.helper.profile.configurator.ProfileConfiguratorDiscoveryActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProtocolSession {

    private AppConfig settings = AppConfig.getInstance();
    public BleSensorBase connection;
    public SessionListener view;
    private WorkoutStep sensorSettings;
    private Workout sensorInfo;
    private Protocol protocolInfo;
    private int sensorId;
    private DeviceScannerBase protocolHandler;
    private List<String> requiredPermissions = new ArrayList<>();
    private PermissionRequester permissionManager;
    private int[] sensorTypes;

    public ProtocolSession(SessionListener view, Workout sensorInfo, WorkoutStep sensorSettings, Protocol protocolInfo) {

        this.view = view;
        this.sensorInfo = sensorInfo;
        this.sensorSettings = sensorSettings;
        this.protocolInfo = protocolInfo;

        new StringBuilder("protocol is ").append(this.protocolInfo.key);

        Trainer.EquipmentModel model = null;
        // This is the config's own array, not a copy, so sorting it reorders settings.routeColors
        // for every other reader too.
        this.sensorTypes = this.settings.routeColors;
        Arrays.sort(this.sensorTypes);

        // Takes the first model whose key equals the protocol key. With no match, sensorId,
        // scanner and permission manager all stay unset and nothing starts.
        for (Trainer.EquipmentModel each : Trainer.EquipmentModel.values()) {

            if (this.protocolInfo.key.equals(each.key)) {
                model = each;
                break;
            }
        }

        if(model != null) {
            this.sensorId = model.id;

            // Throws ClassCastException if the view is not this activity.
            ProfileConfiguratorDiscoveryActivity c = (ProfileConfiguratorDiscoveryActivity) view;
            this.permissionManager = new PermissionRequester(c);

            // pick the scanner matching the equipment brand
            if (model.brandCode == Trainer.BrandCode.BRAND_2) {
                // The ANT+ search adds no permission, so for BRAND_2 checkPermissions finds
                // nothing to request and returns true.
                this.protocolHandler = new AntPlusDeviceSearch(c);
            } else if (model.brandCode == Trainer.BrandCode.BRAND_9 || model.brandCode == Trainer.BrandCode.BRAND_16) {
                this.protocolHandler = new BleScanner(c);

                // A tilesUrl of "btwinTraining" turns on filterTmsDevices for this BLE scanner;
                // any other value leaves the scanner's default.
                if (this.settings.tilesUrl.equals("btwinTraining")) {
                    ((BleScanner) this.protocolHandler).filterTmsDevices = true;
                }

                this.requiredPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
            } else if (model.brandCode == Trainer.BrandCode.BRAND_5) {
                this.protocolHandler = new ClassicScanController(c);
                this.requiredPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
            } else if (model.brandCode == Trainer.BrandCode.BRAND_6) {
                this.protocolHandler = new BluetoothClassicScannerAlt(c);
                this.requiredPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
            } else if (model.brandCode == Trainer.BrandCode.BRAND_10) {
                this.protocolHandler = new LollipopScanController(c);
                this.requiredPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
            } else if (model.brandCode == Trainer.BrandCode.BRAND_14) {
                this.protocolHandler = new SunwayScanController(c);
                this.requiredPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
            } else if (model.brandCode == Trainer.BrandCode.BRAND_8) {
                this.protocolHandler = new BleScanLoggingController(c);
                this.requiredPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
            } else if (model.brandCode == Trainer.BrandCode.BRAND_11) {
                this.protocolHandler = new BluetoothDiscoverer(c);
                this.requiredPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
            } else if (model.brandCode == Trainer.BrandCode.BRAND_12) {
                this.protocolHandler = new BleScanController(c);
                this.requiredPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
            } else if (model.brandCode == Trainer.BrandCode.BRAND_7) {
                this.protocolHandler = new BluetoothClassicScanner(c);
                this.requiredPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
            } else if (model.brandCode == Trainer.BrandCode.BRAND_3) {
                // BRAND_3 is the only branch that asks for CAMERA rather than coarse location. A
                // brand that matches no branch leaves protocolHandler null, so startProtocol only
                // resets the view.
                this.protocolHandler = new FrontCameraPresenter(c);
                this.requiredPermissions.add("android.permission.CAMERA");
            } else if (model.brandCode == Trainer.BrandCode.BRAND_13 || model.brandCode == Trainer.BrandCode.BRAND_15) {
                this.protocolHandler = new BleScanController(c);
                this.requiredPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
            }

            // The scan starts here only when nothing is left to request.
            if (this.checkPermissions()) {
                this.startProtocol();
            }
        }
    }

    /**
     * Marks the view as not connected, then gives the scanner the sorted type list and the model
     * id before onStart and startScan, so both are set before scanning begins.
     */
    public final void startProtocol() {
        this.view.setConnected(false);

        if (this.protocolHandler != null) {

            this.protocolHandler.setColumns(this.sensorTypes);

            new StringBuilder("setKID ").append(this.sensorId);
            this.protocolHandler.setMode(this.sensorId);

            this.protocolHandler.onStart();
            this.protocolHandler.startScan();
        }
    }

    /**
     * Needs the permission manager that the constructor creates only when a model matched. Each
     * required permission not yet granted is queued; if any are pending, the view is set to
     * connected, the request is sent, and false tells the caller not to start yet.
     */
    public final boolean checkPermissions() {

        if (this.requiredPermissions.size() > 0) {

            for (String permission : this.requiredPermissions) {
                if (!this.permissionManager.isGranted(permission)) {
                    this.permissionManager.addPermission(permission);
                }
            }
        }

        if (this.permissionManager.pendingCount() > 0) { // not granted

            this.view.setConnected(true);
            this.permissionManager.requestPending();
            return false;

        } else {
            return true;
        }
    }

    /**
     * The scanner is stopped before the sensor connection is dropped.
     */
    public final void stop() {

        if (this.protocolHandler != null) {
            this.protocolHandler.onStop();
        }

        this.disconnect();
    }

    /**
     * Works from its arguments, not from the Workout and WorkoutStep given to the constructor. For
     * example, in FIRST mode with lastFetchId 42 the profile is stored under 42, and otherwise
     * under sensorInfo.id.
     */
    public final void recordSample(SensorConfig sensorConfig, Workout sensorInfo, WorkoutStep sensorSettings) {

        AppConfig config = AppConfig.getInstance();
        DatabaseManager db = new DatabaseManager((ProfileConfiguratorDiscoveryActivity) this.view);
        db.open();

        int week = sensorInfo.id;
        int order = sensorSettings.order;
        int SensorImei = sensorConfig.deviceNumber;
        // Uses lastFetchId in the partner login mode (LoginDialog.Mode.FIRST); otherwise the sensor's id.
        int programmeId = config.retryCount == LoginDialog.Mode.FIRST ? config.lastFetchId : week;

        // The profile is created first because linkProfileEquipment needs both it and the
        // equipment row; the link is made with the flag set to true.
        Profile newActivityProfile = new ProfileDao(db.database).addProfileWithEquipment(programmeId, sensorInfo.name, order,
                sensorSettings.label, sensorConfig.sensorKind);
        long profileId = newActivityProfile.id;

        EquipmentDao equipmentDao = new EquipmentDao(db.database);
        Equipment equipment = equipmentDao.addEquipment(sensorConfig.deviceName, sensorConfig.address, SensorImei, sensorConfig.description);
        equipmentDao.linkProfileEquipment(newActivityProfile, equipment, true);

        // Gives the view the new profile's id together with the sensor's device number.
        this.view.updateSample(profileId, SensorImei);
    }

    public final void connectSensor(String address) {
        this.connection = new BleSensorBase(((ProfileConfiguratorDiscoveryActivity) this.view).getApplicationContext(), address);
        // Only unpause (connected) and pause (disconnected) change the view; every other callback is
        // ignored.
        this.connection.setListener(new ConnectionListener() {
            @Override
            public final void onUnpause() {
                ProtocolSession.this.view.setSearching(true);
            }

            @Override
            public final void onPause() {
                ProtocolSession.this.view.setSearching(false);
            }

            @Override
            public final void onHalt() {

            }

            @Override
            public final void onStatus() {

            }

            @Override
            public final void onAutoResume() {

            }

            @Override
            public final void onAutoStart() {

            }

            @Override
            public final void onAutoStop() {

            }

            @Override
            public final void onNewWorkout() {

            }

            @Override
            public final void onAdapterNotDetected() {

            }

            @Override
            public final void onFeatureValue(Trainer.Feature feature, float value) {

            }

            @Override
            public final void onDependencyMissing(String name, String value) {

            }

            @Override
            public final void onSample(DeviceMessage message) {

            }
        });

        // The listener is attached before onStart connects, so the connection's callbacks reach it.
        this.connection.onStart();
    }

    /**
     * Does nothing when connectSensor was never called; otherwise it calls resume on the current
     * connection and keeps the reference.
     */
    public final void disconnect() {
        if (this.connection != null) {
            this.connection.resume();
        }
    }
}
