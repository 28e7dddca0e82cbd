/*
 * Exercises the app's vendor equipment classes against simulated machines under Robolectric: BLE
 * treadmills and trainers over shadow GATT links, a serial machine over a shadow socket, a
 * camera-driven treadmill fed with synthetic frames, and the BLE finder fragments fed with scan
 * results. Work from the SDKs arrives on other threads, so the tests poll with waitFor instead of
 * asserting at once. The setup turns on BLE support and the Bluetooth adapter before every test,
 * and vendor services are built by hand from the intents the app starts.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.elrotor.sdk.SWBLEService;
import com.elrotor.sdk.SWNativeBridge;
import com.obsavel.sdk.KineticSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VendorSdkTest {
    /**
     * The one address every simulated machine uses, and the address the code under test is given.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // Every test starts with BLE reported as present and the shadow adapter switched on.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, then asserts once more, so a condition
     * that turns true during the last sleep still passes; what is the failure message.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void treadmillRunsAndTakesItsInclineOverBle() throws Exception {
        SunwayTreadmill treadmill = new SunwayTreadmill(app, ADDRESS);
        // The system creates the service that the SDK asked for.
        ServiceController<SWBLEService> service = Robolectric.buildService(SWBLEService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Started only after SWBLEService exists, since the service was built from the start
        // request queued by the constructor.
        treadmill.onStart();
        // The GATT list fills when the SDK tries to connect, which can happen on another thread.
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts();
        waitFor("connect attempt", () -> !gatts.isEmpty());
        ShadowBluetoothGatt gatt = shadowOf(gatts.get(0));
        // SunwayTreadmillStandIn is given the callback the SDK registered and is set in its place,
        // so GATT events reach the SDK through it.
        SunwayTreadmillStandIn machine = new SunwayTreadmillStandIn(gatt.getGattCallback());
        gatt.setGattCallback(machine);
        // The service, the notifying receive characteristic and the connection are set up only
        // after the callback swap, so discovery and notifications run through the machine.
        gatt.addDiscoverableService(machine.service);
        gatt.allowCharacteristicNotification(machine.receive);
        gatt.notifyConnection(ADDRESS);

        machine.pressStart(12f);
        // The belt speed the machine starts at, 12, must come back as the treadmill's lastPower.
        waitFor("belt speed reported", () -> treadmill.lastPower == 12f);
        treadmill.setFeatureValue(Trainer.Feature.FEATURE_SLOPE, 20f);
        // A requested slope of 20 reaches the machine as incline 15.
        assertEquals(15, machine.getIncline());
        treadmill.onReset();
        assertEquals(SWNativeBridge.STATE_READY, machine.getState());
        // The app stops the service while the machine is still connected: the link closes with it.
        treadmill.onUpdate();
        service.destroy();
        assertTrue(gatt.isClosed());
    }

    @Test
    public void frontCameraEffortDrivesTheTreadmill() throws Exception {
        // Camera 0 is registered as front-facing and the camera permission is granted, so the host
        // fragment can open it.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity activity = Robolectric.setupActivity(Activity.class);
        TreadmillEquipment2 treadmill = new TreadmillEquipment2();
        BitGymCardioHostFragment host = new BitGymCardioHostFragment();
        // Effort worked out from the frames is handed to this treadmill.
        host.sink = treadmill;
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        // Runs the fragment's posted setup so the camera is open before its field is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The camera sits in a private field of the fragment, so it is read by reflection.
        Camera camera = ReflectionHelpers.getField(host, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The rider swings 1.5 times a second by a tenth of the frame, the figures the speed check
        // below works from.
        FrontCameraStandIn rider = new FrontCameraStandIn(size.width, size.height, 1.5f, 0.1f);
        // Frames at 0, 33 ... 2970 ms, 91 in all, about 30 a second; idling the main looper 33 ms
        // after each keeps its clock in step with the frames.
        for (long t = 0; t < 3000; t += 33) {
            shadowOf(camera).invokePreviewCallback(rider.frame(t));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        }
        // The first sample, taken at once, turns the buffered effort into speed: a swing of a tenth
        // of the frame each way, 1.5 times a second, moves 0.6 frame heights a second, which the
        // default factor of 21 makes 12.6 km/h.
        treadmill.onStart();
        waitFor("speed sample", () -> treadmill.lastPower > 0);
        // One km/h either side of 12.6 is accepted.
        assertEquals(12.6f, treadmill.lastPower, 1f);
        treadmill.resume();
    }

    /**
     * Records only the id passed to onDistanceChanged; the other listener methods do nothing here.
     */
    public static class DetectionActivity extends Activity implements SensorDataListener {
        /**
         * Stays at -1 until the fragment reports a choice.
         */
        int selected = -1;

        public void onDistanceChanged(int id) {
            selected = id;
        }

        public void onCadenceChanged(int id) {
        }

        public void onActiveChanged(boolean active, EquipmentLoader.SensorKind sensorKind) {
        }

        public void onEnabledChanged(boolean enabled) {
        }

        public void onReset() {
        }
    }

    @Test
    public void cameraMachinePickerReportsTheChosenModel() {
        DetectionActivity activity = Robolectric.setupActivity(DetectionActivity.class);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, new BitGymEquipmentFragment()).commitNow();
        ListView list = activity.findViewById(R.id.equipment_type_list);
        // The third row of the list must report the BITGYM_TREADMILL model id.
        shadowOf(list).performItemClick(2);
        assertEquals(Trainer.EquipmentModel.BITGYM_TREADMILL.id, activity.selected);
    }

    /**
     * Keeps every SensorConfig a finder reports, in order, so repeated reports show up as extra
     * entries.
     */
    public static class FinderActivity extends Activity implements SensorConfigListener, DeviceSearchListener {
        final List<SensorConfig> found = new ArrayList<>();

        public void onSensorConfigured(SensorConfig config) {
            found.add(config);
        }

        public void onDeviceFound(Trainer.ProtocolType sensorInfo) {
        }

        public void onDeviceLost(Trainer.ProtocolType sensorInfo) {
        }

        public void onSearchStarted() {
        }

        public void onDependencyMissing(String name, String storeUrl) {
        }
    }

    @Test
    public void sunwaySearchReportsEachTreadmillOnce() {
        // Location is switched on before the finder fragment is added.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FinderActivity activity = Robolectric.setupActivity(FinderActivity.class);
        FindBleSunwayFragment finder = new FindBleSunwayFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, finder).commitNow();
        // The finder asks for SWBLEService; the test builds it from that queued start request.
        ServiceController<SWBLEService> service = Robolectric.buildService(SWBLEService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        finder.searchButton.performClick();
        // The search button registers the scan callback; the first one registered is used.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice treadmill = adapter.getRemoteDevice(ADDRESS);
        shadowOf(treadmill).setName("SW-T1");
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setName("Trainer");
        // The treadmill is seen twice at different signal strengths with another device in
        // between; only one config is expected, so the repeat is dropped and the device named
        // Trainer is not reported.
        scan.onScanResult(0, new ScanResult(treadmill, null, -50, 0));
        scan.onScanResult(0, new ScanResult(other, null, -50, 0));
        scan.onScanResult(0, new ScanResult(treadmill, null, -48, 0));

        assertEquals(1, activity.found.size());
        assertEquals(ADDRESS, activity.found.get(0).address);
        assertEquals(Trainer.EquipmentModel.BLE_SUNWAY_GENERIC.id, activity.found.get(0).deviceNumber);
        // The finder is removed before its service is destroyed.
        activity.getFragmentManager().beginTransaction().remove(finder).commitNow();
        service.destroy();
    }

    @Test
    public void smartControlReadsItsCalibrationButStopsAtTheRefusedApiKey() throws Exception {
        // The server's URL goes into the kinetic.server property before the SDK is initialised,
        // and the property is cleared at the end of the test.
        KineticServerStandIn keyServer = new KineticServerStandIn(0);
        System.setProperty("kinetic.server", keyServer.url());
        KineticSDK.initialize(null);
        SmartControlTrainer trainer = new SmartControlTrainer(app, ADDRESS);
        // Passes only after the server has received a request and initialising with this key
        // returns Rejected.
        waitFor("key refused", () -> keyServer.requests.get() > 0
                && KineticSDK.initialize("YOUR_KINETIC_API_KEY") == KineticSDK.APIStatus.Rejected);

        trainer.onStart();
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts();
        waitFor("connect attempt", () -> !gatts.isEmpty());
        // The newest GATT is used, in case the trainer opened more than one.
        BluetoothGatt link = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt gatt = shadowOf(link);
        KineticTrainerStandIn machine = new KineticTrainerStandIn(gatt.getGattCallback(), KineticTrainerStandIn.SMART_CONTROL);
        gatt.setGattCallback(machine);
        gatt.addDiscoverableService(machine.deviceInformation);
        gatt.addDiscoverableService(machine.power);
        gatt.notifyConnection(ADDRESS);
        waitFor("calibration read", () -> trainer.calibration != null);
        // The calibration the trainer keeps must equal the system id the machine serves.
        assertArrayEquals(machine.systemId, trainer.calibration);

        machine.pedal(link, 180, 30f, 85f);
        trainer.setFeatureValue(Trainer.Feature.FEATURE_SLOPE, 4f);
        // Half a second lets any power work and any command to the machine happen before both are
        // checked to be absent.
        Thread.sleep(500);
        assertNull(trainer.smartPower);
        assertNull(machine.getLastCommand());
        trainer.resume();
        keyServer.stop();
        System.clearProperty("kinetic.server");
    }

    @Test
    public void kettlerRefusesTheHandshakeBuiltWithoutItsDigestAndReadsAnEmptyPowerRange() throws Exception {
        // Listener calls come from other threads, so the list is a CopyOnWriteArrayList.
        List<String> events = new CopyOnWriteArrayList<>();
        RawDataEquipment kettler = new RawDataEquipment(ADDRESS);
        // The proxy records the name of every ConnectionListener method called and returns null
        // from all of them.
        kettler.setListener((ConnectionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ConnectionListener.class}, (proxy, method, args) -> {
                    events.add(method.getName());
                    return null;
                }));
        kettler.onStart();
        // The connection keeps its socket in a private field, so the test polls it by reflection
        // until the link is open.
        waitFor("serial link", () -> ReflectionHelpers.getField(kettler.connection, "socket") != null);
        BluetoothSocket socket = ReflectionHelpers.getField(kettler.connection, "socket");
        // KettlerStandIn reads what the app writes to the socket and feeds its replies back into
        // the socket's input.
        KettlerStandIn machine = new KettlerStandIn(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());

        // The handshake's digest name is blank in the code, so the handshake goes out without its
        // hash and the machine refuses it.
        waitFor("handshake refused", () -> machine.authenticationRequests.get() == 1 && events.contains("onPause"));
        // A further half second gives any later events time to arrive before the check.
        Thread.sleep(500);
        // The HashSet drops repeats, so onPause may come more than once, but no other method may
        // be called.
        assertEquals(Collections.singletonList("onPause"), new ArrayList<>(new java.util.HashSet<>(events)));
        kettler.resume();
        kettler.onUpdate();

        // A power range answered without data is told as 0.
        List<Object> ranges = new CopyOnWriteArrayList<>();
        // This listener keeps only the first argument of each onPowerRange call.
        KettlerDevice device = new KettlerDevice(ADDRESS, (KettlerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{KettlerListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onPowerRange")) ranges.add(args[0]);
                    return null;
                }));
        // The frame is built as STX, the escaped body, ETX, then the CRC16 of the unescaped body
        // as two bytes.
        byte[] body = {0, 26, 3, 0, 0};
        java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
        frame.write(KettlerProtocol.STX.code);
        frame.write(KettlerProtocol.escape(body));
        frame.write(KettlerProtocol.ETX.code);
        frame.write(KettlerProtocol.toTwoBytes(Crc16.crc16(body)));
        device.receiveBytes(frame.toByteArray());
        // Exactly one power range is reported, and its value is 0.
        assertEquals(Collections.singletonList(0), ranges);
    }

    @Test
    public void kettlerSearchReportsEachBleMachineOnce() throws Exception {
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FinderActivity activity = Robolectric.setupActivity(FinderActivity.class);
        FindBleKettlerFragment finder = new FindBleKettlerFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, finder).commitNow();

        finder.discoveryButton.performClick();
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice machine = adapter.getRemoteDevice(ADDRESS);
        // The same machine is seen twice at different signal strengths.
        scan.onScanResult(0, new ScanResult(machine, null, -50, 0));
        scan.onScanResult(0, new ScanResult(machine, null, -47, 0));
        waitFor("machine reported", () -> !activity.found.isEmpty());
        // Waits a little after the first report so that a second report, if one came, would be
        // counted.
        Thread.sleep(200);

        assertEquals(1, activity.found.size());
        assertEquals(Trainer.EquipmentModel.BLE_KETTLER_GENERIC.id, activity.found.get(0).deviceNumber);
        assertEquals(ADDRESS, activity.found.get(0).address);
        activity.getFragmentManager().beginTransaction().remove(finder).commitNow();
    }
}
