/*
 * Exercises the app's Bluetooth engine against BlePeripheral under Robolectric. It covers LE and
 * classic scanning, BtleGattStateMachine traffic and link recovery, trainers and sensors that
 * decode what their GATT clients forward, scan-record parsing, connector discovery and the
 * discovery screen. Before each test, setUp declares LE support and enables the default adapter.
 * Each test powers on one or more peripherals, starts a component with onStart, startScan or a
 * CONNECT event, and then polls with waitFor. waitFor advances the main looper, which carries the
 * peripheral's timing, and sleeps so the app's threads can act. Recovery tests drop or withhold
 * links and wait for the component to reach a connected state again on its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.jalrilia.trainingapps.helper.profile.configurator.ProfileConfiguratorDiscoveryActivity;

import unnamed.BleCharacteristic.CharacteristicType;

import peripheral.BlePeripheral;

/**
 * The Bluetooth engine against the peripheral stand-in: scans, connections, GATT traffic and
 * recovery, each through the classes the app joins them with.
 */
@RunWith(RobolectricTestRunner.class)
public class BleEngineTest {
    /**
     * Several tests build their peripheral at this same address, and the second scanner test adds
     * one more at a different address.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * Set fresh in setUp for every test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Scanning and GATT both need LE support and an enabled adapter, so these are set before
        // any peripheral or scanner is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The screen that hosts a scanner: it hears each device found and the start and end of a search. */
    public static class ScanScreen extends Activity implements SensorConfigListener, DeviceSearchListener {
        /**
         * Holds every sensor config reported to the screen, in arrival order; the tests check both
         * the count and the fields.
         */
        final List<SensorConfig> found = new CopyOnWriteArrayList<>();
        /**
         * The tests read this list as the protocols being searched. startScan adds BTLE through
         * onDeviceFound, and onStop removes it through onDeviceLost, leaving the list empty.
         */
        final List<Trainer.ProtocolType> searching = new CopyOnWriteArrayList<>();

        public void onSensorConfigured(SensorConfig config) { found.add(config); }
        public void onDeviceFound(Trainer.ProtocolType type) { searching.add(type); }
        public void onDeviceLost(Trainer.ProtocolType type) { searching.remove(type); }
        public void onSearchStarted() { }
        public void onDependencyMissing(String name, String storeUrl) { }
    }

    /** Runs the main looper (the peripheral's clock) while the app's own threads work. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Allows up to 1500 rounds, which is 150 s of looper time. This is well above the other
        // file's 300 because recovery tests include reconnect delays.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void pollingDeviceConnectsAndReconnectsAfterTheLinkDrops() throws Exception {
        BlePeripheral trainer = new BlePeripheral(app, ADDRESS, "Trainer", BluetoothDevice.DEVICE_TYPE_LE,
                BlePeripheral.HEART_RATE);
        trainer.powerOn();
        PollingBleDevice device = new PollingBleDevice(app, ADDRESS);
        device.onStart();
        // The test reads connectionLost being true as connected and false as the link being down,
        // which is why the waits below flip between the two.
        waitFor("connected", () -> device.connectionLost);

        // dropLinks breaks the current connections but leaves the peripheral powered on, so the
        // device can connect again without help from the test.
        trainer.dropLinks();
        waitFor("link lost", () -> !device.connectionLost);
        waitFor("connected again", () -> device.connectionLost);
        device.resume();
    }

    @Test
    public void gattMachineConnectsNotifiesReadsAndRecovers() throws Exception {
        BlePeripheral meter = new BlePeripheral(app, ADDRESS, "Power", BluetoothDevice.DEVICE_TYPE_LE,
                BlePeripheral.HEART_RATE, BlePeripheral.CYCLING_POWER);
        meter.powerOn();
        // The GATT machine's reads, writes and notification requests go through this queue, so it
        // must be running before CONNECT.
        BleCommandQueue.start();
        List<Connector.ConnectionState> states = new CopyOnWriteArrayList<>();
        List<byte[]> heartRates = new CopyOnWriteArrayList<>();
        List<byte[]> reads = new CopyOnWriteArrayList<>();
        // The listener records every state, every heart rate notification and every read result,
        // including failed reads.
        BtleGattStateMachine gatt = new BtleGattStateMachine(app, meter.device, "Power", new BtleGattStateMachine.Listener() {
            public void onPoll(long pollCount) { }
            public void onRssi(int rssi) { }
            public void onError(Connector.ConnectionEvent event) { }
            public void onStateChanged(Connector.ConnectionState state) { states.add(state); }
            public void onCharacteristicRead(CharacteristicType type, boolean success, byte[] bytes) { reads.add(bytes); }
            public void onCharacteristicChanged(CharacteristicType type, byte[] bytes) {
                if (type == CharacteristicType.HEARTRATE_MEASUREMENT) heartRates.add(bytes);
            }
            public void onCharacteristicsDiscovered(Set<CharacteristicType> types) { }
        });
        gatt.handleEvent(BtleGattStateMachine.Event.CONNECT);
        waitFor("connected", () -> gatt.getState() == Connector.ConnectionState.CONNECTED);
        // Once connected, the discovered characteristics include the power measurement offered by
        // the CYCLING_POWER service.
        assertTrue(gatt.getCharacteristics().contains(CharacteristicType.CYC_POWER_METER_MEASUREMENT));

        // The notification request and the read are queued back to back, and the queue carries
        // them out one after the other.
        gatt.queueSetNotification(CharacteristicType.HEARTRATE_MEASUREMENT, NotifMode.NOTIF);
        gatt.queueRead(CharacteristicType.CYC_POWER_METER_FEATURE);
        meter.heartRate = 133;
        // Byte 0 of a heart rate measurement is its flags byte and byte 1 the 8-bit value. Taking
        // the last notification skips any sent before 133 was set.
        waitFor("heart rate notified", () -> !heartRates.isEmpty() && heartRates.get(heartRates.size() - 1)[1] == (byte) 133);
        // Exactly one read must complete, which shows the queued read ran once and was not
        // repeated.
        waitFor("feature read", () -> reads.size() == 1 && reads.get(0)[0] == 0x0C);
        // The write carries a packet type and a final argument of 0. Delivery is confirmed by the
        // peripheral's recorded grade, which must be within 0.001 of 0.05.
        gatt.queueWrite(CharacteristicType.CYC_POWER_METER_WAHOO_CONTROL_POINT, new byte[]{0x46, 0x66, (byte) 0x86},
                Packet.PacketType.CPMCPW_SetGradePacket, 0); // a 5 % grade
        waitFor("grade written", () -> Math.abs(meter.controlPoints.grade - 0.05) < 0.001);

        // No new CONNECT event is sent after the links drop, so both waits show the machine moving
        // to CONNECTING and back to CONNECTED by itself.
        meter.dropLinks();
        waitFor("recovering", () -> gatt.getState() == Connector.ConnectionState.CONNECTING);
        waitFor("connected again", () -> gatt.getState() == Connector.ConnectionState.CONNECTED);
        gatt.disconnect();
        // Unlike the connect, the disconnect is checked through the listener's recorded states
        // rather than through getState.
        waitFor("disconnected", () -> states.contains(Connector.ConnectionState.DISCONNECTED));
    }

    @Test
    public void bleScanControllerReportsEachAdvertisingDeviceOnce() throws Exception {
        // The peripheral is not kept, because it only needs to advertise.
        new BlePeripheral(app, ADDRESS, "HRM", BluetoothDevice.DEVICE_TYPE_LE, BlePeripheral.HEART_RATE).powerOn();
        // The scanner is run with the GPS provider enabled.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ScanScreen screen = Robolectric.setupActivity(ScanScreen.class);
        BleScanController scanner = new BleScanController(screen);
        // The mode set here comes back as the reported config's deviceNumber, 7.
        scanner.setMode(7);
        scanner.onStart();
        scanner.startScan();
        // searching is filled by startScan itself, before any looper time passes.
        assertEquals(Trainer.ProtocolType.BTLE, screen.searching.get(0));
        waitFor("found", () -> !screen.found.isEmpty());
        // After the first find, another 2 s of looper time and 200 ms of real time pass, so
        // repeated advertisements would have arrived. The next assertion shows they produced no
        // second config.
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(200);
        assertEquals(1, screen.found.size());
        SensorConfig config = screen.found.get(0);
        assertEquals(ADDRESS, config.address);
        assertEquals("HRM", config.deviceName);
        assertEquals(7, config.deviceNumber);
        scanner.onStop();
        assertTrue(screen.searching.isEmpty());
    }

    @Test
    public void classicScanReportsTheDevicesAndroidFinds() throws Exception {
        // A classic-type peripheral with no LE services, found through the adapter's discovery
        // rather than an LE scan.
        new BlePeripheral(app, ADDRESS, "Bike", BluetoothDevice.DEVICE_TYPE_CLASSIC).powerOn();
        ScanScreen screen = Robolectric.setupActivity(ScanScreen.class);
        ClassicScanController scanner = new ClassicScanController(screen);
        scanner.onStart();
        scanner.startScan();
        waitFor("found", () -> !screen.found.isEmpty());
        assertEquals(Trainer.ProtocolType.BT, screen.found.get(0).sensorInfo);
        assertEquals("Bike", screen.found.get(0).deviceName);
        scanner.stopScan();
        // stopScan leaves the adapter no longer discovering.
        assertTrue(!BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void bleTrainerReceivesTheTrainersMeasurements() throws Exception {
        BlePeripheral bike = new BlePeripheral(app, ADDRESS, "Trainer", BluetoothDevice.DEVICE_TYPE_LE,
                BlePeripheral.TRAINER_CONTROL, BlePeripheral.HEART_RATE);
        bike.power = 212;
        bike.heartRate = 141;
        bike.powerOn();
        BleTrainer trainer = new BleTrainer(app, ADDRESS);
        trainer.onStart();
        // The test waits for both values together, because power and heart rate may arrive in
        // separate messages.
        waitFor("power and heart rate", () -> trainer.measuredPower == 212 && trainer.measuredHeartRate == 141);
        // Cadence 85 and speed 30 are not set in this test, so they come from the peripheral's own
        // values.
        assertEquals(85, trainer.measuredCadence);
        assertEquals(30, trainer.measuredSpeed);
        trainer.resume();
    }

    /** A trainer with no heart rate service still hands on its measurements. */
    @Test
    public void bleTrainerWithoutHeartRateServiceReceivesItsMeasurements() throws Exception {
        BlePeripheral bike = new BlePeripheral(app, ADDRESS, "Trainer", BluetoothDevice.DEVICE_TYPE_LE, BlePeripheral.TRAINER_CONTROL);
        bike.power = 212;
        bike.powerOn();
        BleTrainer trainer = new BleTrainer(app, ADDRESS);
        trainer.onStart();
        // With no heart rate service, the test waits on power and speed only; measuredHeartRate is
        // never checked.
        waitFor("power and speed", () -> trainer.measuredPower == 212 && trainer.measuredSpeed == 30);
        trainer.resume();
    }

    /** An AES-gated trainer whose challenge goes unanswered takes no level from the app. */
    @Test
    public void trainerRefusesControlUntilItsChallengeIsAnswered() throws Exception {
        BlePeripheral bike = new BlePeripheral(app, ADDRESS, "Trainer", BluetoothDevice.DEVICE_TYPE_LE,
                BlePeripheral.TRAINER_CONTROL, BlePeripheral.HEART_RATE);
        bike.power = 150;
        bike.powerOn();
        BikeTrainer trainer = new BikeTrainer(app, ADDRESS);
        trainer.onStart();
        waitFor("measured", () -> trainer.measuredPower == 150);
        // This asks the trainer for a new level while the peripheral's challenge stays unanswered.
        trainer.onPowerChanged(16);
        // This loop advances only the looper, without real sleeps, for 2 s of looper time, and the
        // peripheral's level then still reads 1.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(1, bike.level);
        assertEquals(150, trainer.measuredPower);
        trainer.resume();
    }

    @Test
    public void footpodSensorDecodesTheMeasurementsItsGattClientForwards() throws Exception {
        BlePeripheral pod = new BlePeripheral(app, ADDRESS, "Pod", BluetoothDevice.DEVICE_TYPE_LE, BlePeripheral.RUNNING_SPEED);
        pod.speedKmh = 10.8;
        pod.cadence = 90;
        pod.powerOn();
        BleSensorBase sensor = new BleSensorBase(app, ADDRESS);
        sensor.onStart();
        // distance above zero means at least one measurement has been decoded into data.
        waitFor("measured", () -> sensor.data != null && sensor.data.distance > 0);
        assertEquals(90, sensor.data.cadence);
        // Speed is compared within 0.05 km/h.
        assertEquals(10.8, sensor.data.speed, 0.05);
        sensor.resume();
    }

    /** The footpod hands on its cadence in the cadence slot, and no work rate made from its distance. */
    @Test
    public void footpodHandsOnCadenceAndNoWorkRate() throws Exception {
        BlePeripheral pod = new BlePeripheral(app, ADDRESS, "Pod", BluetoothDevice.DEVICE_TYPE_LE, BlePeripheral.RUNNING_SPEED);
        pod.speedKmh = 10.8;
        pod.cadence = 88;
        pod.powerOn();
        StrideSensor sensor = new StrideSensor(app, ADDRESS);
        EquipmentDriversTest.Recorder recorder = new EquipmentDriversTest.Recorder();
        sensor.setListener(recorder);
        sensor.onStart();
        // The test waits for two samples, so the one it checks is not the first.
        waitFor("two samples", () -> recorder.samples.size() >= 2);
        DeviceMessage sample = recorder.last();
        // The footpod's cadence arrives in the sample's heartRate field and its speed in slope.
        assertEquals(88, sample.heartRate);
        assertEquals(10.8f, sample.slope, 0.05f);
        // gear reads -1.
        assertEquals(-1, sample.gear);
        sensor.resume();
    }

    @Test
    public void advertisedServicesDecideTheKindInTheirOrder() {
        ParcelUuid hr = ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb");
        ParcelUuid power = ParcelUuid.fromString("00001818-0000-1000-8000-00805f9b34fb");
        ParcelUuid csc = ParcelUuid.fromString("00001816-0000-1000-8000-00805f9b34fb");
        ParcelUuid rsc = ParcelUuid.fromString("00001814-0000-1000-8000-00805f9b34fb");
        ParcelUuid other = ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        // Power listed first still loses to heart rate, and to speed and cadence on the next line.
        // The result therefore follows a ranking of services rather than their position in the
        // list.
        assertEquals(AntSensors.BleDeviceKind.HEARTRATE, BtleScanRecordParser.detectFromUuids(Arrays.asList(power, hr)));
        assertEquals(AntSensors.BleDeviceKind.BIKE_SPEED_CADENCE, BtleScanRecordParser.detectFromUuids(Arrays.asList(power, csc)));
        assertEquals(AntSensors.BleDeviceKind.BIKE_POWER, BtleScanRecordParser.detectFromUuids(Arrays.asList(other, power)));
        assertEquals(AntSensors.BleDeviceKind.FOOTPOD, BtleScanRecordParser.detectFromUuids(Arrays.asList(rsc)));
        // A lone UUID that none of the checks match gives null.
        assertEquals(null, BtleScanRecordParser.detectFromUuids(Arrays.asList(other)));
        // a raw record: flags, then a complete list of 16-bit services holding cycling power
        assertEquals(AntSensors.BleDeviceKind.BIKE_POWER,
                BtleScanRecordParser.detectFromScanRecord(new byte[]{2, 1, 6, 3, 3, 0x18, 0x18}));
    }

    @Test
    public void gattMachineGivesUpConnectingToASilentDeviceAndRecovers() throws Exception {
        // The peripheral is never powered on, so connection attempts go unanswered until powerOn
        // further down.
        BlePeripheral silent = new BlePeripheral(app, ADDRESS, "Off", BluetoothDevice.DEVICE_TYPE_LE, BlePeripheral.HEART_RATE);
        List<Connector.ConnectionEvent> errors = new CopyOnWriteArrayList<>();
        BtleGattStateMachine gatt = new BtleGattStateMachine(app, silent.device, "Off", new BtleGattStateMachine.Listener() {
            public void onPoll(long pollCount) { }
            public void onRssi(int rssi) { }
            public void onError(Connector.ConnectionEvent event) { errors.add(event); }
            public void onStateChanged(Connector.ConnectionState state) { }
            public void onCharacteristicRead(CharacteristicType type, boolean success, byte[] bytes) { }
            public void onCharacteristicChanged(CharacteristicType type, byte[] bytes) { }
            public void onCharacteristicsDiscovered(Set<CharacteristicType> types) { }
        });
        gatt.handleEvent(BtleGattStateMachine.Event.CONNECT);
        // This steps up to 70 s of looper time in 1 s steps, without sleeping, and stops at the
        // first error. Exactly one GATT connect timeout must have been reported by then.
        for (int second = 0; second < 70 && errors.isEmpty(); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(Arrays.asList(Connector.ConnectionEvent.BTLE_CONNECT_GATT_TIMEOUT), errors);
        silent.powerOn(); // the device wakes up: the next attempt after recovery gets through
        // No new CONNECT is sent; the machine's own recovery reaches the now powered-on
        // peripheral.
        waitFor("connected", () -> gatt.getState() == Connector.ConnectionState.CONNECTED);
        gatt.disconnect();
    }

    /**
     * Starts the app's hardware connector discovering, with location allowed as the scanner needs
     * and without the external display service, which this phone lacks.
     */
    private BleScanner2 discover(BleScanCallback callback) {
        // Binding to this component fails, as it does on a phone without the external display
        // service.
        shadowOf(app).declareComponentUnbindable(new android.content.ComponentName("com.timex.TimexConnected",
                "com.idevicesllc.bluetooth.smart.IDE_BTS_Service"));
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // An anonymous BleScanListener with an empty body compiles only if the interface leaves no
        // method abstract.
        BleScanner2 connector = new BleScanner2(app, new BleScanner2.BleScanListener() { });
        // The result holds one status for each key requested. Only BTLE is asked for, and it must
        // have started successfully.
        ResultHolder result = connector.startDiscovery(callback, AntSensors.DeviceKey.BTLE);
        assertEquals(ResultHolder.Result.SUCCESS, result.statuses.get(AntSensors.DeviceKey.BTLE));
        return connector;
    }

    /**
     * Records found and lost devices into the given lists and ignores RSSI changes.
     */
    private static BleScanCallback collect(List<ConnectionParams> found, List<ConnectionParams> lost) {
        return new BleScanCallback() {
            public void onDeviceDiscovered(ConnectionParams params) { found.add(params); }
            public void onDeviceLost(ConnectionParams params) { lost.add(params); }
            public void onRssiChanged(ConnectionParams params, int rssi) { }
        };
    }

    @Test
    public void connectorScanReportsTheKindLosesTheDeviceAndScansAgain() throws Exception {
        BlePeripheral hrm = new BlePeripheral(app, ADDRESS, "HRM", BluetoothDevice.DEVICE_TYPE_LE, BlePeripheral.HEART_RATE);
        hrm.powerOn();
        List<ConnectionParams> found = new CopyOnWriteArrayList<>(), lost = new CopyOnWriteArrayList<>();
        BleScanCallback callback = collect(found, lost);
        BleScanner2 connector = discover(callback);
        waitFor("found", () -> !found.isEmpty());
        // The kind is taken from the advertised heart rate service.
        assertEquals(AntSensors.BleDeviceKind.HEARTRATE, found.get(0).getSensorType());
        assertEquals("HRM", found.get(0).getName());

        hrm.powerOff();
        waitFor("lost", () -> !lost.isEmpty());
        hrm.powerOn(); // found again only because the scan was restarted on the poller
        // The same address is reported a second time, so a device found again after it was lost is
        // not filtered out as a duplicate.
        waitFor("found again", () -> found.size() == 2);
        connector.stopDiscovery(callback);
        assertTrue(!connector.isDiscovering());
    }

    @Test
    public void connectorConnectsAFoundSensorAndRecoversItsLink() throws Exception {
        BlePeripheral hrm = new BlePeripheral(app, ADDRESS, "HRM", BluetoothDevice.DEVICE_TYPE_LE, BlePeripheral.HEART_RATE);
        hrm.powerOn();
        List<ConnectionParams> found = new CopyOnWriteArrayList<>();
        BleScanCallback callback = collect(found, new CopyOnWriteArrayList<>());
        BleScanner2 connector = discover(callback);
        waitFor("found", () -> !found.isEmpty());
        connector.stopDiscovery(callback);

        List<Connector.ConnectionState> states = new CopyOnWriteArrayList<>();
        // The BTLE manager connects the first found sensor, and the observer records each
        // connection state it reports.
        SensorConnection connection = connector.managers.get(AntSensors.DeviceKey.BTLE).requestSensorConnection(found.get(0),
                new SensorConnection.SensorConnectionObserver() {
                    public void onCapabilityDetected(SensorConnection c, Capability.CapabilityType type) { }
                    public void onConnectionStateChanged(SensorConnection c, Connector.ConnectionState state) { states.add(state); }
                    public void onDeviceError(Connector.ConnectionEvent event) { }
                });
        waitFor("connected", connection::isConnected);
        List<String> told = new CopyOnWriteArrayList<>();
        ((ConnectionCapability) connection.getCapability(Capability.CapabilityType.Connection))
                .addListener((now, before) -> told.add(before + ">" + now));
        hrm.dropLinks();
        waitFor("link lost", () -> !connection.isConnected());
        waitFor("connected again", connection::isConnected);
        waitFor("link states told " + told, () -> told.contains("CONNECTING>CONNECTED"));
        connection.disconnect();
    }

    @Test
    public void bleScannerRenamesTms10SensorsAndDropsTmc10Ones() throws Exception {
        new BlePeripheral(app, ADDRESS, "TMS10-7", BluetoothDevice.DEVICE_TYPE_LE, BlePeripheral.SPEED_CADENCE).powerOn();
        // Both peripherals advertise speed and cadence, and the filter below is expected to tell
        // them apart by name alone.
        new BlePeripheral(app, "C0:FF:EE:00:00:02", "TMC10-2", BluetoothDevice.DEVICE_TYPE_LE, BlePeripheral.SPEED_CADENCE).powerOn();
        shadowOf(app).declareComponentUnbindable(new android.content.ComponentName("com.timex.TimexConnected",
                "com.idevicesllc.bluetooth.smart.IDE_BTS_Service"));
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ScanScreen screen = Robolectric.setupActivity(ScanScreen.class);
        BleScanner scanner = new BleScanner(screen);
        // Filtering is switched on before the scan starts.
        scanner.filterTmsDevices = true;
        scanner.onStart();
        scanner.startScan();
        waitFor("speed sensor", () -> screen.found.stream().anyMatch(c -> c.deviceName.startsWith("BTWIN SPD-")));
        // Another 3 s of looper time passes after the renamed sensor appears, to give the second
        // peripheral time to be reported.
        for (int i = 0; i < 30; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Only one config comes from these addresses, so the second peripheral is never reported.
        assertEquals(1, screen.found.stream().filter(c -> c.description.startsWith("C0:FF:EE")).count());
        // The renamed sensor keeps its address as its description, and its new name ends in the 7
        // from its advertised name.
        assertEquals("BTWIN SPD-7", screen.found.stream().filter(c -> c.description.equals(ADDRESS)).findFirst().get().deviceName);
        scanner.onStop();
    }

    @Test
    public void protocolSessionStartsTheScannerOfTheChosenBrand() {
        ((com.jalrilia.api.helper.JalriliaApplication) app).initConfig(); // as the splash screen does
        // Coarse location is granted so that the screen's scanner can start.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Brand, model and protocol are built the way the screen reads them from its extras.
        Workout.WorkoutBuilder brand = new Workout.WorkoutBuilder();
        brand.id = 3;
        brand.name = "BH";
        WorkoutStep.WorkoutStepBuilder model = new WorkoutStep.WorkoutStepBuilder();
        model.label = "Generic";
        Protocol.ProtocolBuilder protocol = new Protocol.ProtocolBuilder();
        protocol.protocol = "bhGeneric"; // a model of a brand reached over classic Bluetooth
        Intent intent = new Intent(app, ProfileConfiguratorDiscoveryActivity.class)
                .putExtra("argEquipmentTypeName", "Bike")
                .putExtra("argEquipmentType", TrainerBridge.TrainerType.EXERCISE_BIKE)
                .putExtra("argEquipmentBrand", new Workout(brand))
                .putExtra("argEquipmentModel", new WorkoutStep(model))
                .putExtra("argEquipmentProtocol", protocol.build())
                .putExtra("argEquipmentTechnoName", "Bluetooth");
        // setup() runs the activity's lifecycle, which starts the scanner chosen for this
        // protocol.
        Robolectric.buildActivity(ProfileConfiguratorDiscoveryActivity.class, intent).setup();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isDiscovering());
        // Classic discovery is running while no LE scan is active, so only the scanner for this
        // protocol was started.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }
}
