/*
 * Robolectric tests of the device and sensor models below the screens: a GPS device feeding its
 * data listener, an ANT+ strap driving a trainer listener, the detector building equipment from
 * the type a machine reports, the trainer's work arithmetic, phone sensors reached through the
 * internal stack, and a scan that leaves the simulated stack out. Recording callbacks and
 * listeners collect what the code under test reports in lists, in order, and the tests assert on
 * those lists afterwards. Reports arrive through the main looper, so each step idles it, sometimes
 * for a set time, before anything is checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dsi.ant.sim.AntRadio;
import com.dsi.ant.sim.HeartRateSensor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorModelTest {

    /** Records what a device reports to the connection that owns it. */
    static final class RecordingCallback implements DeviceBase.DeviceCallback {
        /**
         * Capabilities and states are kept in the order the device reports them; every other
         * callback is ignored, and createHelper returns null.
         */
        final List<Capability.CapabilityType> capabilities = new ArrayList<>();
        final List<Connector.ConnectionState> states = new ArrayList<>();

        @Override public void onCommand(Connector.ConnectionEvent event) { }
        @Override public void onMessage(BleScanCallback bleDevice) { }
        @Override public void onCapability(Capability.CapabilityType capability) { capabilities.add(capability); }
        @Override public void onStateChanged(Connector.ConnectionState state) { states.add(state); }
        @Override public ResultHolder createHelper(BleScanCallback request, AntSensors.DeviceKey... networkType) { return null; }
        @Override public void onLog(String tag, String msg) { }
    }

    /**
     * Accuracy 3 m passes the 10 m minimum set in the test's params. Wall time and
     * elapsed-realtime come from the same second count, so consecutive fixes lie exactly one
     * second apart on both clocks.
     */
    private static Location fix(double lat, double lon, long seconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(3f);
        location.setSpeed(5f);
        location.setTime(seconds * 1000L);
        location.setElapsedRealtimeNanos(seconds * 1000000000L);
        return location;
    }

    private static String distance(Object gpsData) {
        String text = gpsData.toString();
        // Cuts the text from "dst=" up to ", lat=" out of the sample's toString; it relies on that
        // field order, and substring throws if either marker is missing.
        return text.substring(text.indexOf("dst="), text.indexOf(", lat="));
    }

    @Test
    public void gpsFixesReachTheGpsListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permission and an enabled GPS provider are in place before init, which registers for
        // location updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        JSONObject json = new JSONObject()
                .put("networkType", "GPS").put("sensorType", "GPS").put("deviceName", "GPS")
                .put("minTimeMs", 1000).put("minDistanceMeters", 0).put("minAccuracyMeters", 10)
                .put("minNumberOfSatellites", -1);
        // The "GPS" network type is expected to deserialize into GpsConnectionParams; the cast
        // below depends on it.
        ConnectionParams params = ConnectionParams.deserialize(json.toString());
        RecordingCallback callback = new RecordingCallback();
        DeviceBase device = new GpsDevice(app, (GpsConnectionParams) params, callback);
        device.init();
        // Idling lets init's posted work run, after which the state and the Gps capability are
        // reported.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Connector.ConnectionState.CONNECTED, device.getState());
        assertTrue(callback.capabilities.contains(Capability.CapabilityType.Gps));

        final List<DataListener.DataCallback> samples = new ArrayList<>();
        DataListener gps = (DataListener) device.getCapability(Capability.CapabilityType.Gps);
        gps.addListener(new DataListener.Listener() {
            @Override public void onGpsData(DataListener.DataCallback data) { samples.add(data); }
            @Override public void onGpsAccuracyLost() { }
        });
        // A straight track, a fix a second about 11 m apart. The first fix only seeds the track;
        // distance counts once the motion detector has seen six moving samples on one heading.
        for (int i = 0; i < 8; i++) {
            // 0.0001 degrees of latitude is about 11.1 m, and the times are 100, 101, … 107 s, so
            // each fix is one second and about 11 m after the last.
            shadowOf(locationManager).simulateLocation(fix(45.0 + i * 0.0001, 6.0, 100 + i));
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Eight fixes give seven samples because the first only seeds the track.
        assertEquals(7, samples.size());
        assertTrue(samples.get(0).toString().contains("lat=45.0001,"));
        // Samples 0 and 4 carry the same distance, since counting has not begun, while sample 6
        // has counted some.
        assertEquals(distance(samples.get(0)), distance(samples.get(4)));
        assertTrue(!distance(samples.get(0)).equals(distance(samples.get(6))));
    }

    /** Records what a trainer tells the session that drives it. */
    static final class RecordingListener implements ConnectionListener {
        /**
         * Event names in call order; only the callbacks that add a name are recorded.
         */
        final List<String> events = new ArrayList<>();
        final List<DeviceMessage> samples = new ArrayList<>();

        @Override public void onPause() { events.add("pause"); }
        @Override public void onUnpause() { events.add("unpause"); }
        @Override public void onHalt() { events.add("halt"); }
        @Override public void onStatus() { events.add("status"); }
        @Override public void onSample(DeviceMessage message) { samples.add(message); }
        @Override public void onAutoStop() { }
        @Override public void onAutoResume() { }
        @Override public void onNewWorkout() { }
        @Override public void onAutoStart() { }
        @Override public void onFeatureValue(Trainer.Feature feature, float value) { }
        @Override public void onAdapterNotDetected() { events.add("noAdapter"); }
        @Override public void onDependencyMissing(String name, String packageName) { events.add("missing"); }
    }

    @Test
    public void antHeartRateStrapFeedsTheTrainerListener() {
        // The context withAntServices returns is used as the Application.
        Application app = (Application) AntStackTest.withAntServices();
        AntRadio.add(new HeartRateSensor(4321, 120));

        // Device number 4321 matches the simulated sensor, so the strap pairs with it.
        HeartRateDevice strap = new HeartRateDevice(app, 4321);
        RecordingListener listener = new RecordingListener();
        strap.setListener(listener);
        strap.onStart();
        // Five seconds of idling let the connection come up and several messages arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertTrue(listener.events.contains("unpause"));
        assertTrue(!listener.samples.isEmpty());
        // emitSample hands its fields on by position: the heart rate is the fourth one.
        DeviceMessage last = listener.samples.get(listener.samples.size() - 1);
        assertEquals(120, last.power);
        assertEquals(-1, last.heartRate);
        strap.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After resume, "halt" is the last event recorded.
        assertEquals("halt", listener.events.get(listener.events.size() - 1));
    }

    @Test
    public void detectorBuildsTheEquipmentTheMachineReports() {
        String address = "00:11:22:33:44:55";
        // The static machines map tells the connection what type the address reports; the finally
        // block removes it so later tests see no such entry.
        EquipmentConnection.machines.put(address, Trainer.EquipmentType.TYPE_TREADMILL);
        try {
            EquipmentDetector detector = new EquipmentDetector(address);
            final List<Trainer> created = new ArrayList<>();
            final List<Integer> codes = new ArrayList<>();
            // listener2 must be set before onStart, or the created equipment is reported to
            // nobody.
            detector.listener2 = new EquipmentListener() {
                @Override public void onEquipmentCreated(Trainer equipment, int code) {
                    created.add(equipment);
                    codes.add(code);
                }
            };
            detector.onStart();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(1, created.size());
            assertTrue(created.get(0) instanceof TreadmillEquipment);
            assertEquals(Trainer.EquipmentType.TYPE_TREADMILL, created.get(0).getEquipmentType());
            // The code reported with the equipment is asserted as 9.
            assertEquals(Integer.valueOf(9), codes.get(0));
        } finally {
            EquipmentConnection.machines.remove(address);
        }
    }

    @Test
    public void trainerTurnsDistanceGainIntoWorkRate() {
        Application app = RuntimeEnvironment.getApplication();
        Trainer trainer = new HeartRateDevice(app, 1);
        // loadUserWeight reads the user's weight from the app's storage; the calculation below
        // assumes 70 kg.
        trainer.loadUserWeight(app);
        RecordingListener listener = new RecordingListener();
        trainer.setListener(listener);

        // 70 kg over 10 m then 2 m more, uphill at 5 %: 0.25 * (2 * 70 * 4.18 + 0.05 * 686.7 * 2).
        trainer.updateFromSpeed((short) -1, 10f, 5f, 80, 9f);
        trainer.updateFromSpeed((short) -1, 12f, 5f, 80, 9f);
        // The work rate arrives in the sample's gear field.
        assertEquals(163, listener.samples.get(1).gear);
        // Going back gives no negative work.
        trainer.updateFromSpeed((short) -1, 11f, 0f, 80, 9f);
        // From 12 m back to 11 m the gain is negative, and the result is floored to 0.
        assertEquals(0, listener.samples.get(2).gear);
    }

    /** Connects each sensor that the connector's stack discovers, and records what its capabilities tell. */
    static final class SensorListeners implements SensorConnection.SensorConnectionObserver {
        final List<Object> readings = new ArrayList<>();
        final List<SensorConnection> connections = new ArrayList<>();

        /**
         * Discovers sensors on one stack, then connects each one found through that stack's
         * manager.
         */
        void connect(BleScanner2 connector, AntSensors.DeviceKey key) {
            final List<ConnectionParams> found = new ArrayList<>();
            connector.startDiscovery(new BleScanCallback() {
                @Override public void onDeviceDiscovered(ConnectionParams connectionParams) { found.add(connectionParams); }
                @Override public void onDeviceLost(ConnectionParams connectionParams) { }
                @Override public void onRssiChanged(ConnectionParams connectionParams, int rssi) { }
            }, key);
            // 1.1 seconds of idling let discovery report what it found before the connections are
            // requested.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            for (ConnectionParams params : found) {
                // The manager for the key must exist once discovery ran, or get returns null and
                // this call throws.
                connections.add(connector.managers.get(key).requestSensorConnection(params, this));
            }
        }

        // A capability shows with its first reading; its listener is added then, as HeartRateSensor does.
        @Override public void onCapabilityDetected(SensorConnection connection, Capability.CapabilityType type) {
            Capability capability = connection.getCapability(type);
            // Each known capability type is cast and given readings::add; any other type is left
            // without a listener.
            if (type == Capability.CapabilityType.PressureCapability) ((PressureCapability) capability).addListener(readings::add);
            if (type == Capability.CapabilityType.TemperatureCapability) ((TemperatureCapability) capability).addListener(readings::add);
            if (type == Capability.CapabilityType.Accelerometer) ((AccelerometerCapability) capability).addListener(readings::add);
            if (type == Capability.CapabilityType.Environment) ((EnvironmentCapability) capability).addListener(readings::add);
            if (type == Capability.CapabilityType.Elevation) ((ElevationCapability) capability).addListener(readings::add);
            if (type == Capability.CapabilityType.RunSpeed) ((SpeedEvents) capability).addListener(readings::add);
            if (type == Capability.CapabilityType.RunStepRate) ((RateEvents) capability).addListener(readings::add);
            if (type == Capability.CapabilityType.RunStride) ((StrideEvents) capability).addListener(readings::add);
            if (type == Capability.CapabilityType.RunDistance) ((DistanceEvents) capability).addListener(readings::add);
        }
        @Override public void onConnectionStateChanged(SensorConnection connection, Connector.ConnectionState state) { }
        @Override public void onDeviceError(Connector.ConnectionEvent event) { }

        String text() {
            // The list's text serves both as the assertion message and as the string searched.
            return readings.toString();
        }
    }

    @Test
    public void phoneSensorReadingsReachTheirListeners() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) app.getSystemService(SensorManager.class);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        Sensor temperature = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(pressure);
        shadowOf(sensorManager).addSensor(temperature);
        // Three phone sensors registered with the shadow manager give three discovered sensors and
        // three connections.
        shadowOf(sensorManager).addSensor(accelerometer);

        SensorListeners listeners = new SensorListeners();
        // The INTERNAL key selects the stack of the phone's own sensors.
        listeners.connect(new BleScanner2(app, new BleScanner2.BleScanListener() { }), AntSensors.DeviceKey.INTERNAL);
        assertEquals(3, listeners.connections.size());
        // The first readings register the capabilities; the next ones reach the listeners. A
        // temperature counts only five seconds (of the wall clock) after the one before.
        for (float value : new float[]{1013.25f, 899.5f}) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(pressure, new float[]{value}).setTimestamp(1).build(), pressure);
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(temperature, new float[]{value / 50}).setTimestamp(1).build(), temperature);
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, value / 100}).setTimestamp(1).build(), accelerometer);
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeps five real seconds only after the first round (value above 1000), so the
            // second temperature passes its five-second gap.
            Thread.sleep(value > 1000 ? 5000 : 0);
        }

        // Exactly three readings, one per sensor from the second round, since the first round only
        // registered the capabilities.
        assertEquals(listeners.text(), 3, listeners.readings.size());
        // 899.5 hPa lies about 993 m above the standard sea-level pressure.
        assertTrue(listeners.text(), listeners.text().contains("pressure=89950.00 N/m2, stdElev=993.2"));
        assertTrue(listeners.text(), listeners.text().contains("TemperatureCapabilityData [Temperature [degC=17.98"));
        assertTrue(listeners.text(), listeners.text().contains("[0.0, 0.0, 8.995]"));
        for (SensorConnection connection : listeners.connections) {
            connection.disconnect();
        }
        // Disconnecting every connection must unregister every listener from the sensor manager.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void scanListsNoSimulatedSensorWhileItsFeatureIsOff() {
        Application app = RuntimeEnvironment.getApplication();
        final List<ConnectionParams> found = new ArrayList<>();
        BleScanCallback discovery = new BleScanCallback() {
            @Override public void onDeviceDiscovered(ConnectionParams connectionParams) { found.add(connectionParams); }
            @Override public void onDeviceLost(ConnectionParams connectionParams) { }
            @Override public void onRssiChanged(ConnectionParams connectionParams, int rssi) { }
        };
        // A scan on every network, as BleScanner starts it: ENABLE_SIM_STACK is off, so no simulated stack.
        BleScanner2 connector = new BleScanner2(app, new BleScanner2.BleScanListener() { });
        // startDiscovery without a key scans on every network.
        connector.startDiscovery(discovery);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(found.toString(), found.isEmpty());
        // No SIM manager is created, so the simulated stack was never scanned.
        assertTrue(!connector.managers.containsKey(AntSensors.DeviceKey.SIM));
    }
}
