/*
 * Runs the ANT side of the app against the simulated radio under Robolectric: binding the ANT
 * service, discovering sensors, connecting to them and turning their pages into samples.
 * withAntServices installs the ANT packages and clears the process-wide service binding, and every
 * test then adds simulated sensors to AntRadio and builds a connector, sensor or trainer driver.
 * run advances only the paused main looper, so callbacks fire only inside it. Tests whose code
 * works by the wall clock or on timer threads also sleep for real time. BleControlTest reuses
 * withAntServices, so changes to it reach that class too.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dsi.ant.sim.AntRadio;
import com.dsi.ant.sim.BikePowerSensor;
import com.dsi.ant.sim.BikeSpeedCadenceSensor;
import com.dsi.ant.sim.FitnessEquipmentSensor;
import com.dsi.ant.sim.FootpodSensor;
import com.dsi.ant.sim.HeartRateSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AntStackTest {

    /**
     * Set again before every test, so no test sees the context another test prepared.
     */
    private Context context;

    @Before
    public void setUp() {
        context = withAntServices();
    }

    /** The ANT radio and its service and plug-in packages, as a phone with ANT has them. */
    static Context withAntServices() {
        // The Robolectric application is the context the connector and sensors get, so its shadow
        // package manager is where the features and packages below must be registered.
        Context context = RuntimeEnvironment.getApplication();
        // The service binding is process-wide; drop one an earlier test class left behind.
        AntServiceManager.unbind();
        AntRadio.reset();
        // The system feature and the two enabled packages are what a phone with the ANT radio
        // reports. reportsMissingAdapterAndPluginService deletes the plug-in package again to take
        // one of them away.
        shadowOf(context.getPackageManager()).setSystemFeature("com.dsi.ant.antradio_library", true);
        install(context, "com.dsi.ant.service.socket");
        install(context, "com.dsi.ant.plugins.antplus");
        return context;
    }

    @After
    public void tearDown() {
        // Unbinding after every test as well means the next test starts unbound, which
        // answersNotEnabledWhileTheServiceIsUnbound expects because it never starts the connector.
        AntServiceManager.unbind();
    }

    /**
     * Registers the package in the shadow package manager with both package-name fields set and
     * the application enabled, so lookups by name find it installed and enabled.
     */
    private static void install(Context context, String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = 40800;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.enabled = true;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Advances the main looper's clock by the given seconds and runs every message due in that
     * time. It does not wait for other threads, so work done on the wall clock needs a real sleep
     * beside it.
     */
    static void run(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Keeps what a discovery client of the hardware connector hears. */
    static final class Found implements BleScanCallback {
        final List<SensorConnectionParams> sensors = new ArrayList<>();

        @Override public void onDeviceDiscovered(ConnectionParams params) {
            if (params instanceof SensorConnectionParams) sensors.add((SensorConnectionParams) params);
        }
        @Override public void onDeviceLost(ConnectionParams params) { }
        @Override public void onRssiChanged(ConnectionParams params, int rssi) { }
    }

    @Test
    public void bindsServiceAndDiscoversSensors() {
        AntRadio.add(new HeartRateSensor(4321, 120));
        BleScanner2 connector = new BleScanner2(context, new BleScanner2.BleScanListener() { });
        // Starting the connector and giving it a second binds the ANT service before discovery.
        // The unbound test leaves out these two steps and gets HARDWARE_NOT_ENABLED instead of
        // SUCCESS.
        connector.ensureStarted();
        run(1);
        Found found = new Found();
        ResultHolder result = connector.startDiscovery(found, AntSensors.DeviceKey.ANT);
        // Three looper seconds let the simulated strap's pages arrive and be reported to found.
        run(3);
        assertEquals(ResultHolder.Result.SUCCESS, result.statuses.get(AntSensors.DeviceKey.ANT));
        assertTrue(AntServiceManager.isBound());
        assertEquals(Connector.HardwareStatus.HARDWARE_READY,
                connector.managers.get(AntSensors.DeviceKey.ANT).getDeviceType());
        assertEquals(1, found.sensors.size());
        assertEquals(4321, found.sensors.get(0).deviceNumber);
        assertEquals(SensorType.ANTPLUS_HEART_RATE, found.sensors.get(0).sensorType2);
        // Stopped so the scan does not go on into tearDown and the next test.
        connector.stopDiscovery(found);
    }

    @Test
    public void answersNotEnabledWhileTheServiceIsUnbound() {
        AntRadio.add(new HeartRateSensor(4321, 120));
        BleScanner2 connector = new BleScanner2(context, new BleScanner2.BleScanListener() { });
        Found found = new Found();
        // Without ensureStarted the service is never bound, so discovery answers not enabled and
        // reports no sensor even though one is on the radio.
        ResultHolder result = connector.startDiscovery(found, AntSensors.DeviceKey.ANT);
        run(3);
        assertEquals(ResultHolder.Result.HARDWARE_NOT_ENABLED, result.statuses.get(AntSensors.DeviceKey.ANT));
        assertTrue(found.sensors.isEmpty());
        connector.stopDiscovery(found);
    }

    @Test
    public void reportsMissingAntHardware() {
        // The adapter is detached before the connector is built. The status is already in the
        // result when startDiscovery returns, so no looper time is run.
        AntRadio.attachAdapter(false);
        BleScanner2 connector = new BleScanner2(context, new BleScanner2.BleScanListener() { });
        ResultHolder result = connector.startDiscovery(new Found(), AntSensors.DeviceKey.ANT);
        assertEquals(ResultHolder.Result.HARDWARE_NOT_SUPPORTED, result.statuses.get(AntSensors.DeviceKey.ANT));
        assertEquals(Connector.HardwareStatus.HARDWARE_NOT_SUPPORTED,
                connector.managers.get(AntSensors.DeviceKey.ANT).getDeviceType());
    }

    @Test
    public void connectsStrideSensorAndReadsItsBattery() {
        BleScanner2 connector = new BleScanner2(context, new BleScanner2.BleScanListener() { });
        connector.ensureStarted();
        run(1);
        // The footpod is added after the connector is running and is reached directly through the
        // manager by its device number 999, with no discovery.
        AntRadio.add(new FootpodSensor(999, 3.0, 85));
        SensorConnectionParams params = new SensorConnectionParams(999, 1, "stride:999",
                SensorType.ANTPLUS_STRIDE, AntSensors.BleDeviceKind.FOOTPOD);
        final List<Capability.CapabilityType> capabilities = new ArrayList<>();
        final List<Connector.ConnectionState> states = new ArrayList<>();
        final List<Object> steps = new ArrayList<>();
        SensorConnection connection = connector.managers.get(params.networkType).requestSensorConnection(params, new SensorConnection.SensorConnectionObserver() {
            @Override public void onCapabilityDetected(SensorConnection c, Capability.CapabilityType capability) {
                capabilities.add(capability);
                // The steps listener can only be added once the RunSteps capability has been
                // detected, because the capability object is fetched from the connection in this
                // callback.
                if (capability == Capability.CapabilityType.RunSteps) ((StepsEvents) c.getCapability(capability)).addListener(steps::add);
            }
            @Override public void onConnectionStateChanged(SensorConnection c, Connector.ConnectionState state) { states.add(state); }
            @Override public void onDeviceError(Connector.ConnectionEvent event) { }
        });
        // Twenty looper seconds leave time for the connection and for the pages that announce
        // speed, steps and battery.
        run(20);
        assertTrue(connection.isConnected());
        assertTrue(capabilities.contains(Capability.CapabilityType.RunSpeed));
        assertTrue(capabilities.contains(Capability.CapabilityType.Battery));
        // The list's text is passed as the failure message, so a failure shows what was received.
        assertTrue(steps.toString(), steps.toString().contains("RunStepsData [accumSteps="));
        connection.disconnect();
        run(2);
        // Only the last state is checked, because the connection goes through other states on the
        // way in and out.
        assertEquals(Connector.ConnectionState.DISCONNECTED, states.get(states.size() - 1));
    }

    /** Keeps the samples a training sensor emits. */
    static final class Samples implements ConnectionListener {
        final List<DeviceMessage> samples = new ArrayList<>();
        String missingPackage;
        boolean adapterMissing;

        DeviceMessage last() {
            return samples.get(samples.size() - 1);
        }

        @Override public void onPause() { }
        @Override public void onUnpause() { }
        @Override public void onHalt() { }
        @Override public void onStatus() { }
        @Override public void onSample(DeviceMessage message) { samples.add(message); }
        @Override public void onAutoStop() { }
        @Override public void onAutoResume() { }
        @Override public void onNewWorkout() { }
        @Override public void onAutoStart() { }
        @Override public void onFeatureValue(Trainer.Feature feature, float value) { }
        @Override public void onAdapterNotDetected() { adapterMissing = true; }
        @Override public void onDependencyMissing(String name, String packageName) { missingPackage = packageName; }
    }

    @Test
    public void estimatesBikePowerFromSpeed() throws Exception {
        // 30 / 3.6 gives the wheel speed in m/s for 30 km/h, about 8.33 m/s.
        BikeSpeedCadenceSensor bike = new BikeSpeedCadenceSensor(BikeSpeedCadenceSensor.COMBINED, 555, 30 / 3.6, 90);
        // four wheel turns a second: each 250 ms page brings one, so the speed holds exactly
        bike.wheelCircumference = bike.speed / 4;
        AntRadio.add(bike);
        AntBikeSensor sensor = new AntBikeSensor(context, 555, false, true);
        // A single zone whose first three numbers are the coefficients of the 390 W check below.
        sensor.setPowerZones(Collections.singletonList(new PowerCurve(0.01f, 0.1f, 1f, 1, 100, 0, "L1")));
        Samples samples = new Samples();
        sensor.setListener(samples);
        sensor.onStart();
        run(5);
        DeviceMessage last = samples.last();
        // 0.01 * 30^3 + 0.1 * 30^2 + 30 = 390 W at 30 km/h
        assertEquals(30, last.slope, 0.5);
        assertEquals(390, last.gear, 10);
        // Holding that speed, the distance goes on counting (by the wall clock, about 8 m a second).
        for (int i = 0; i < 3; i++) {
            // The distance is counted by the wall clock, so the thread sleeps for real time and
            // looper time alone would not be enough. 1.5 s at about 8.3 m/s is about 12.5 m, which
            // leaves a margin above the 6 m checked.
            Thread.sleep(500);
            run(1);
        }
        assertTrue(String.valueOf(sensor.accumulatedDistance), sensor.accumulatedDistance >= 6);
    }

    @Test
    public void reportsMissingAdapterAndPluginService() {
        AntRadio.add(new BikeSpeedCadenceSensor(BikeSpeedCadenceSensor.CADENCE, 556, 0, 80));
        AntBikeSensor sensor = new AntBikeSensor(context, 556, true, false);
        Samples samples = new Samples();
        sensor.setListener(samples);
        // The adapter is detached after the listener is set, so onStart has a listener to report
        // the missing adapter to.
        AntRadio.attachAdapter(false);
        sensor.onStart();
        run(1);
        assertTrue(samples.adapterMissing);

        // Second start: the adapter is back but the plug-in package is gone, so this time the
        // missing dependency is reported, with its package name.
        AntRadio.attachAdapter(true);
        shadowOf(context.getPackageManager()).deletePackage("com.dsi.ant.plugins.antplus");
        sensor.onStart();
        run(1);
        assertEquals("com.dsi.ant.plugins.antplus", samples.missingPackage);
        // Neither failed start produces a sample.
        assertTrue(samples.samples.isEmpty());
    }

    @Test
    public void controlsFecTrainer() throws Exception {
        FitnessEquipmentSensor trainer = new FitnessEquipmentSensor(777);
        AntRadio.add(trainer);
        FecTrainerDevice device = new FecTrainerDevice(context, 777);
        Samples samples = new Samples();
        device.setListener(samples);
        device.onStart();
        run(1);
        // capabilities and user data go out 2 s after access, from a timer thread
        Thread.sleep(2500);
        run(1);
        // As the assertions show, onPowerChanged(0.5f) puts the trainer into simulation mode with
        // a 3.25 grade, and onSlopeChanged(200) then puts it into target-power mode, with the 200
        // coming back in the sample's gear field.
        device.onPowerChanged(0.5f);
        run(1);
        assertEquals(FitnessEquipmentSensor.Mode.SIMULATION, trainer.mode);
        assertEquals(3.25, trainer.grade, 0.01);
        device.onSlopeChanged(200);
        run(2);
        assertEquals(FitnessEquipmentSensor.Mode.TARGET_POWER, trainer.mode);
        assertEquals(200, samples.last().gear);
    }

    @Test
    public void readsBikePowerMeter() {
        // The meter's 250 and 85 come back in the sample's gear and heartRate fields.
        AntRadio.add(new BikePowerSensor(888, 250, 85));
        BikePowerService service = new BikePowerService(context, 888);
        Samples samples = new Samples();
        service.setListener(samples);
        service.onStart();
        run(4);
        assertEquals(250, samples.last().gear);
        assertEquals(85, samples.last().heartRate);
        // After resume, two looper seconds pass without a new sample, which the unchanged count
        // checks.
        service.resume();
        int count = samples.samples.size();
        run(2);
        assertEquals(count, samples.samples.size());
    }

    @Test
    public void sessionHeartRateStrapReachesTheRide() throws Exception {
        AntRadio.add(new HeartRateSensor(4322, 131));
        SensorConnectionParams params = new SensorConnectionParams(4322, 1, "hr:4322",
                SensorType.ANTPLUS_HEART_RATE, AntSensors.BleDeviceKind.HEARTRATE);
        EquipmentDriversTest.AppListener app = new EquipmentDriversTest.AppListener();
        // The serialized params are handed to the session as the device of profile slot 2, so the
        // strap is reached through the app's own session path rather than through a connector
        // built here.
        TrainingSession2 session = EquipmentDriversTest.connectProfile(context, 2, params.serialize(), app);
        // The strap's heart rate sits in the sample's power slot, as HeartRateDevice's does.
        EquipmentDriversTest.waitFor(() -> LiveMetrics.getInstance().power == 131);
        // Stops the session's equipment so it does not keep running into later tests.
        session.stopEquipment();
    }
}
