package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AntRadio.reset();
        shadowOf(context.getPackageManager()).setSystemFeature("com.dsi.ant.antradio_library", true);
        install("com.dsi.ant.service.socket");
        install("com.dsi.ant.plugins.antplus");
    }

    @After
    public void tearDown() {
        AntServiceManager.unbind();
    }

    private void install(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = 40800;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.enabled = true;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static void run(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void bindsTheRadioService() {
        assertEquals(AntServiceChecker.AntSupportStatus.SUPPORTED, AntServiceChecker.checkStatus(context));
        AntServiceManager.bind(context);
        run(1);
        assertTrue(AntServiceManager.isBound());
        assertEquals(1, AntServiceManager.getAdapterInfo().size());
        AntRadio.add(new HeartRateSensor(4321, 120));
        assertNotNull(AntServiceManager.acquireChannel(context, NetworkType.ANT_PLUS, null));
    }

    @Test
    public void discoversSensors() {
        AntServiceManager.bind(context);
        run(1);
        AntRadio.add(new HeartRateSensor(4321, 120));
        final List<ConnectionParams> found = new ArrayList<>();
        AntDiscoveryManager discovery = new AntDiscoveryManager(context) {
            @Override
            protected void onChannelFound(ConnectionParams params) {
                found.add(params);
            }

            @Override
            protected void onChannelUpdated(ConnectionParams params, int rssi) {
            }

            @Override
            protected void onChannelLost(ConnectionParams params) {
            }
        };
        discovery.networks.add(NetworkType.ANT_PLUS);
        discovery.dispatchEvent(AntDiscoveryManager.DiscoveryEvent.networks_changed);
        run(3);
        assertEquals(1, found.size());
        assertEquals(4321, ((SensorConnectionParams) found.get(0)).deviceNumber);
        assertEquals(SensorType.ANTPLUS_HEART_RATE, ((SensorConnectionParams) found.get(0)).sensorType2);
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
    public void estimatesBikePowerFromSpeed() {
        BikeSpeedCadenceSensor bike = new BikeSpeedCadenceSensor(BikeSpeedCadenceSensor.COMBINED, 555, 30 / 3.6, 90);
        AntRadio.add(bike);
        AntBikeSensor sensor = new AntBikeSensor(context, 555, false, true);
        sensor.setPowerZones(Collections.singletonList(new PowerCurve(0.01f, 0.1f, 1f, 1, 100, 0, "L1")));
        Samples samples = new Samples();
        sensor.setListener(samples);
        sensor.onStart();
        run(5);
        DeviceMessage last = samples.last();
        // 0.01 * 30^3 + 0.1 * 30^2 + 30 = 390 W at 30 km/h
        assertEquals(30, last.slope, 0.5);
        assertEquals(390, last.gear, 10);
    }

    @Test
    public void reportsMissingAdapterAndPluginService() {
        AntRadio.add(new BikeSpeedCadenceSensor(BikeSpeedCadenceSensor.CADENCE, 556, 0, 80));
        AntBikeSensor sensor = new AntBikeSensor(context, 556, true, false);
        Samples samples = new Samples();
        sensor.setListener(samples);
        AntRadio.attachAdapter(false);
        sensor.onStart();
        run(1);
        assertTrue(samples.adapterMissing);

        AntRadio.attachAdapter(true);
        shadowOf(context.getPackageManager()).deletePackage("com.dsi.ant.plugins.antplus");
        sensor.onStart();
        run(1);
        assertEquals("com.dsi.ant.plugins.antplus", samples.missingPackage);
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
        AntRadio.add(new BikePowerSensor(888, 250, 85));
        BikePowerService service = new BikePowerService(context, 888);
        Samples samples = new Samples();
        service.setListener(samples);
        service.onStart();
        run(4);
        assertEquals(250, samples.last().gear);
        assertEquals(85, samples.last().heartRate);
        service.resume();
        int count = samples.samples.size();
        run(2);
        assertEquals(count, samples.samples.size());
    }

    @Test
    public void connectsStrideSensorAndReadsItsBattery() {
        AntServiceManager.bind(context);
        run(1);
        AntRadio.add(new FootpodSensor(999, 3.0, 85));
        SensorConnectionParams params = new SensorConnectionParams(999, 1, "stride:999",
                SensorType.ANTPLUS_STRIDE, AntSensors.BleDeviceKind.FOOTPOD);
        final List<Capability.CapabilityType> capabilities = new ArrayList<>();
        final AntDiscoveryManager[] discovery = new AntDiscoveryManager[1];
        // What the sensor connection and the ANT stack do for a device: discovery on request.
        DeviceBase.DeviceCallback callback = new DeviceBase.DeviceCallback() {
            @Override public void onCommand(Connector.ConnectionEvent event) { }
            @Override public void onMessage(BleScanCallback request) {
                discovery[0].networks.clear();
                discovery[0].dispatchEvent(AntDiscoveryManager.DiscoveryEvent.networks_changed);
            }
            @Override public void onCapability(Capability.CapabilityType capability) { capabilities.add(capability); }
            @Override public void onStateChanged(Connector.ConnectionState state) { }
            @Override public void onLog(String tag, String msg) { }
            @Override public ResultHolder createHelper(final BleScanCallback request, AntSensors.DeviceKey... keys) {
                discovery[0] = new AntDiscoveryManager(context) {
                    @Override protected void onChannelFound(ConnectionParams found) { request.onDeviceDiscovered(found); }
                    @Override protected void onChannelUpdated(ConnectionParams found, int rssi) { request.onRssiChanged(found, rssi); }
                    @Override protected void onChannelLost(ConnectionParams found) { request.onDeviceLost(found); }
                };
                discovery[0].networks.add(NetworkType.ANT_PLUS);
                discovery[0].dispatchEvent(AntDiscoveryManager.DiscoveryEvent.networks_changed);
                return new ResultHolder(Collections.singletonMap(AntSensors.DeviceKey.ANT, ResultHolder.Result.SUCCESS));
            }
        };
        StrideSdmConnection stride = new StrideSdmConnection(context, params, callback);
        stride.connect();
        run(20);
        assertEquals(Connector.ConnectionState.CONNECTED, stride.getState());
        assertTrue(capabilities.contains(Capability.CapabilityType.RunSpeed));
        assertTrue(capabilities.contains(Capability.CapabilityType.Battery));
        stride.disconnect();
        run(2);
        assertEquals(Connector.ConnectionState.DISCONNECTED, stride.getState());
    }
}
