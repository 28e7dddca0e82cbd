/*
 * Drives BLE sensor data from a BlePeripheral, through GATT, decoding and helpers, out to
 * listeners, under Robolectric. Each test powers on a peripheral with chosen services through
 * peripheral(), which also starts the shared BleCommandQueue. It then connects either with a
 * hand-built BtleGattStateMachine wired to CharacteristicDecoder and a DeviceBase, or through
 * BleDevice. It records the capabilities that get registered, attaches listeners to them and polls
 * with waitFor until the expected values appear. The main looper carries the peripheral's timing
 * while the app's own threads run in real time, so every wait alternates between the two. The last
 * test feeds decoded packets straight into CpmmDevice with no radio involved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import unnamed.BleCharacteristic.CharacteristicType;
import unnamed.Capability.CapabilityType;

import peripheral.BlePeripheral;

/**
 * The data services of a BLE sensor: the peripheral stand-in's heart rate notifications and
 * battery reading go through the GATT engine, the characteristic decoder and the helpers the
 * decoder registers, the way BleDevice joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class BleDataServicesTest {

    /** The command queue's worker outlives a test; the next test starts a new one on its own clock. */
    @After
    public void stopCommandQueue() {
        // JUnit runs this even after a failed assertion, so a test that times out in waitFor still
        // does not leave its worker running into the next test.
        BleCommandQueue.stop();
    }

    /**
     * Gives up after 300 rounds, which is 30 s of looper time and at least 6 s of real time. The
     * condition is checked before each round, so a condition that already holds returns at once.
     * The final assertion carries what as its failure message.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            // Runs every main-looper task that falls due within the next 100 ms of simulated time.
            // This is how the peripheral's advertisements, notifications and replies get
            // delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real pause lets the command queue worker and other app threads act on what the
            // looper just delivered before the condition is checked again.
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void heartRateAndBatteryReachTheHelpers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each test uses its own address. This peripheral offers heart rate, battery and
        // speed/cadence, so one connection exercises three helpers.
        BlePeripheral hrm = peripheral("C0:FF:EE:00:00:06", BlePeripheral.HEART_RATE, BlePeripheral.BATTERY, BlePeripheral.SPEED_CADENCE);
        // A zero reading must not reach the listener. The 40 idle rounds further down give the
        // peripheral time to send such readings before the test asserts that none arrived.
        hrm.heartRate = 0; // out of range: dropped

        // Callbacks arrive on app threads while the test thread reads the list, so copy-on-write
        // lists are used for every recording list here.
        List<CapabilityType> capabilities = new CopyOnWriteArrayList<>();
        // A minimal host: it is always connected, has no capabilities to look up and reports a
        // heart-rate product. Its only job is to record each capability a helper registers.
        BaseHelper.Host host = new BaseHelper.Host() {
            public boolean isConnected() { return true; }
            public Capability getCapability(CapabilityType type) { return null; }
            public ProductType getMode() { return ProductType.GENERIC_HEARTRATE; }
            public void onCapabilityRegistered(CapabilityType type) { capabilities.add(type); }
        };
        // The connection methods are no-ops because the GATT machine below is driven directly. The
        // DeviceBase only holds the helpers the decoder registers and takes the decoded packets
        // through onEvent.
        DeviceBase device = new DeviceBase(app,
                new BtleConnectionParams("HRM", hrm.device, AntSensors.BleDeviceKind.HEARTRATE), null) {
            public Logger getLogger() { return BaseHelper.LOG; }
            public void connect() { }
            public Connector.ConnectionState getState() { return null; }
            public void disconnect() { }
        };
        List<Object> battery = new CopyOnWriteArrayList<>();
        // A one-element array lets the listener, which is built inside the constructor call, reach
        // its own machine. gatt[0] is set before CONNECT is handled, so the discovery callback
        // always sees it.
        BtleGattStateMachine[] gatt = new BtleGattStateMachine[1];
        gatt[0] = new BtleGattStateMachine(app, hrm.device, "HRM", new BtleGattStateMachine.Listener() {
            public void onPoll(long pollCount) { }
            public void onRssi(int rssi) { }
            public void onError(Connector.ConnectionEvent event) { }
            public void onStateChanged(Connector.ConnectionState state) { }
            // A successful read takes the same decode path as a notification. A failed read is
            // dropped.
            public void onCharacteristicRead(CharacteristicType type, boolean success, byte[] bytes) {
                if (success) onCharacteristicChanged(type, bytes);
            }
            public void onCharacteristicChanged(CharacteristicType type, byte[] bytes) {
                // decode can return null, for example for bytes it does not turn into a packet.
                // Those are skipped rather than passed to onEvent.
                Packet packet = CharacteristicDecoder.decode(type, bytes);
                if (packet != null) device.onEvent(packet);
            }
            public void onCharacteristicsDiscovered(Set<CharacteristicType> types) {
                // Helpers are registered first, then the battery listener is attached to the
                // helper just created, and only then are notifications requested. Reversing this
                // would let measurements arrive before any helper exists to take them.
                CharacteristicDecoder.registerHelpers(device, host, gatt[0], types);
                ((BatteryStates) device.getHelper(BatteryHelper.class)).addListener(battery::add);
                // Notifications are requested for exactly the two measurement characteristics this
                // test checks.
                gatt[0].queueSetNotification(CharacteristicType.HEARTRATE_MEASUREMENT, NotifMode.NOTIF);
                gatt[0].queueSetNotification(CharacteristicType.CYC_SPEED_CADENCE_MEASUREMENT, NotifMode.NOTIF);
            }
        });
        // Everything after CONNECT happens asynchronously on the machine's own schedule:
        // connection, discovery, helper registration and notifications. The waits below drive it
        // forward.
        gatt[0].handleEvent(BtleGattStateMachine.Event.CONNECT);
        waitFor("battery read", () -> capabilities.contains(CapabilityType.Battery));
        // The battery listener's objects are matched by their string form. The text contains
        // =GOOD} once a level has been told.
        waitFor("battery level told", () -> battery.toString().contains("=GOOD}"));

        HeartrateHelper heartrate = (HeartrateHelper) device.getHelper(HeartrateHelper.class);
        List<Double> bpm = new CopyOnWriteArrayList<>();
        // The listener takes no arguments, so it pulls the latest reading from the helper itself
        // and records its per-minute value.
        heartrate.addListener(() -> bpm.add(heartrate.getLatest().getBpm().getPerMinute()));
        // 40 rounds is 4 s of looper time plus about 0.8 s of real time. This gives readings of 0
        // a chance to arrive, so the next assertion shows they are dropped rather than never sent.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("a reading of 0 is dropped", bpm.isEmpty());
        hrm.heartRate = 133;
        waitFor("heart rate", () -> !bpm.isEmpty());
        // Only the last reading is compared, within 0.01, since earlier notifications may still
        // carry an older value.
        assertEquals(133.0, bpm.get(bpm.size() - 1), 0.01);
        assertTrue(capabilities.contains(CapabilityType.Heartrate));

        // Speed and cadence: revolutions accumulate from the wheel and crank counters.
        CpmmDevice revs = (CpmmDevice) device.getHelper(CpmmDevice.class);
        // The test waits for at least 3 crank revolutions, not just the two capabilities, so the
        // cadence below is computed across several events.
        waitFor("crank and wheel revolutions", () -> capabilities.contains(CapabilityType.CrankRevs)
                && capabilities.contains(CapabilityType.WheelRevs) && revs.getCrankData().getRevs() >= 3);
        double rpm = revs.getCrankData().getSpeed().rpm;
        // Cadence is checked against a range, 60 to 120 rpm, because its exact value depends on
        // how looper time and real time interleave.
        assertTrue("cadence " + rpm, rpm >= 60 && rpm <= 120);
        assertTrue(revs.getWheelData().getRevs() > revs.getCrankData().getRevs());
        // No BleDevice wraps this machine, so the test disconnects it directly.
        gatt[0].disconnect();
    }

    /** Cycling power reaches the listener that PowerBikeSensor and KickrTrainerSensor add to the power capability. */
    @Test
    public void cyclingPowerReachesThePowerListener() throws Exception {
        BlePeripheral meter = peripheral("C0:FF:EE:00:00:07", BlePeripheral.CYCLING_POWER);
        meter.power = 215;
        List<CapabilityType> capabilities = new CopyOnWriteArrayList<>();
        // The connect() helper records every capability reported to the callback.
        BleDevice device = connect(meter, AntSensors.BleDeviceKind.BIKE_POWER, capabilities);
        waitFor("power capability", () -> capabilities.contains(CapabilityType.BikePower));
        List<Integer> watts = new CopyOnWriteArrayList<>();
        ((PowerCapability) device.getCapability(CapabilityType.BikePower)).addCrankListener(data -> watts.add(data.getPower()));
        // The test waits until the crank listener has been called at least once, then compares the
        // most recent power against the 215 W that was set.
        waitFor("power listener", () -> !watts.isEmpty());
        assertEquals(215, (int) watts.get(watts.size() - 1));
        device.disconnect();
    }

    @Test
    public void sessionPowerMeterCadenceFollowsTheCrank() throws Exception {
        BlePeripheral meter = peripheral("C0:FF:EE:00:00:0A", BlePeripheral.CYCLING_POWER);
        meter.power = 215;
        meter.cadence = 92;
        // The parameters are serialized as a stored sensor would be and handed to the session
        // together with the number 14, exactly as EquipmentDriversTest.connectProfile takes them.
        String params = new BtleConnectionParams("SENSOR", meter.device, AntSensors.BleDeviceKind.BIKE_POWER).serialize();
        TrainingSession2 session = EquipmentDriversTest.connectProfile(RuntimeEnvironment.getApplication(), 14, params,
                new EquipmentDriversTest.AppListener());
        // The cadence sits in the heart-rate slot of the ride's values (see TrainingSession2.onSample).
        waitFor("cadence 92", () -> Math.abs(LiveMetrics.getInstance().heartRate - 92) <= 1);
        // The cadence changes while the session is running, and the shared value must follow it to
        // 101.
        meter.cadence = 101;
        waitFor("cadence 101", () -> Math.abs(LiveMetrics.getInstance().heartRate - 101) <= 1);
        // Stops the session's equipment so that nothing keeps polling the peripheral after the
        // test.
        session.stopEquipment();
    }

    /** The device information service's strings reach the DeviceInfo capability that BleDevice registers. */
    @Test
    public void deviceInformationReachesTheStore() throws Exception {
        // All five strings are set before connecting, so they are in place when the device
        // information service is read.
        BlePeripheral sensor = peripheral("C0:FF:EE:00:00:08", BlePeripheral.HEART_RATE, BlePeripheral.DEVICE_INFO);
        sensor.manufacturer = "Maker";
        sensor.model = "M-7";
        sensor.serial = "S123";
        sensor.firmware = "4.5";
        sensor.hardware = "B2";
        List<CapabilityType> capabilities = new CopyOnWriteArrayList<>();
        BleDevice device = connect(sensor, AntSensors.BleDeviceKind.HEARTRATE, capabilities);
        waitFor("device info capability", () -> capabilities.contains(CapabilityType.DeviceInfo));
        DeviceInfoStore info = (DeviceInfoStore) device.getCapability(CapabilityType.DeviceInfo);
        List<String> told = new CopyOnWriteArrayList<>();
        // The listener is attached only after the capability appears, so some strings may already
        // be stored by then. The wait on the last line shows the manufacturer still reaches it.
        info.addListener((field, value) -> told.add(field + "=" + value));
        // The test waits until every one of the five fields is non-null before comparing any of
        // them, so a partly read service does not fail the assertions.
        waitFor("all five strings", () -> java.util.Arrays.stream(new DeviceInfoStore.Field[]{DeviceInfoStore.Field.MANUFACTURER_NAME,
                DeviceInfoStore.Field.MODEL_NUMBER, DeviceInfoStore.Field.SERIAL_NUMBER, DeviceInfoStore.Field.FIRMWARE_REVISION,
                DeviceInfoStore.Field.HARDWARE_REVISION}).allMatch(f -> info.getDeviceInfo(f) != null));
        assertEquals("Maker", info.getDeviceInfo(DeviceInfoStore.Field.MANUFACTURER_NAME));
        assertEquals("M-7", info.getDeviceInfo(DeviceInfoStore.Field.MODEL_NUMBER));
        assertEquals("S123", info.getDeviceInfo(DeviceInfoStore.Field.SERIAL_NUMBER));
        assertEquals("4.5", info.getDeviceInfo(DeviceInfoStore.Field.FIRMWARE_REVISION));
        assertEquals("B2", info.getDeviceInfo(DeviceInfoStore.Field.HARDWARE_REVISION));
        waitFor("listener told " + told, () -> told.contains("MANUFACTURER_NAME=Maker"));
        device.disconnect();
    }


    /** A peripheral stand-in with the given services, switched on. */
    private static BlePeripheral peripheral(String address, java.util.UUID... services) {
        // The feature flag and the adapter state are set before the peripheral exists, so the app
        // sees LE support and an enabled adapter from the start.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BlePeripheral peripheral = new BlePeripheral(app, address, "SENSOR", BluetoothDevice.DEVICE_TYPE_LE, services);
        peripheral.powerOn();
        // Every test that builds its peripheral here gets a running command queue, which the
        // @After method stops.
        BleCommandQueue.start();
        return peripheral;
    }

    /** Connects the peripheral as BleDevice does, recording the capabilities its helpers register. */
    private static BleDevice connect(BlePeripheral peripheral, AntSensors.BleDeviceKind kind, List<CapabilityType> capabilities) {
        // Only onCapability records anything. The other callbacks are ignored and createHelper
        // returns null.
        BleDevice device = new BleDevice(RuntimeEnvironment.getApplication(),
                new BtleConnectionParams("SENSOR", peripheral.device, kind), new DeviceBase.DeviceCallback() {
            public void onCommand(Connector.ConnectionEvent event) { }
            public void onMessage(BleScanCallback bleDevice) { }
            public void onCapability(CapabilityType capability) { capabilities.add(capability); }
            public void onStateChanged(Connector.ConnectionState state) { }
            public ResultHolder createHelper(BleScanCallback request, AntSensors.DeviceKey... networkType) { return null; }
            public void onLog(String tag, String msg) { }
        });
        // connect() returns before the link is up, so callers must wait on the recorded
        // capabilities.
        device.connect();
        return device;
    }

    /** The machine's measurements (reported while it is paused), state, state name, type and program name reach their listeners. */
    @Test
    public void fitnessEquipmentDataAndStateReachTheirListeners() throws Exception {
        BlePeripheral machine = peripheral("C0:FF:EE:00:00:09", BlePeripheral.FITNESS_EQUIPMENT);
        // According to the assertions below, state code 2 is told as Paused, both as a state name
        // and as a state code.
        machine.equipment.state = 2;
        machine.equipment.program = "Hills";
        List<CapabilityType> capabilities = new CopyOnWriteArrayList<>();
        BleDevice device = connect(machine, AntSensors.BleDeviceKind.FITNESS_EQUIP, capabilities);
        // Six capabilities must appear, but listeners are attached to only five; FESensorInput is
        // only waited for.
        waitFor("fitness equipment capabilities", () -> capabilities.containsAll(java.util.Arrays.asList(CapabilityType.FEMeasurement,
                CapabilityType.FEState, CapabilityType.FEStateName, CapabilityType.FEType, CapabilityType.FEProgramName,
                CapabilityType.FESensorInput)));
        List<Object> told = new CopyOnWriteArrayList<>();
        ((MetricCapability) device.getCapability(CapabilityType.FEMeasurement)).addListener(told::add);
        ((WorkoutStateCapability) device.getCapability(CapabilityType.FEState)).addListener(told::add);
        ((FanCapability) device.getCapability(CapabilityType.FEStateName)).addListener(told::add);
        ((EquipmentCapability) device.getCapability(CapabilityType.FEType)).addListener(told::add);
        ((ResistanceCapability) device.getCapability(CapabilityType.FEProgramName)).addListener(told::add);
        // Heart rate is set only after the listeners are attached, so a measurement carrying 141
        // must be a fresh one and cannot be an old one.
        machine.heartRate = 141;
        // The measurement is matched by type and value, while the state, state name, type and
        // program name are matched by their string forms.
        waitFor("all five", () -> told.stream().anyMatch(o -> o instanceof GcMeasurementPacket
                && Integer.valueOf(141).equals(((GcMeasurementPacket) o).getMeasurement(MetricCapability.Metric.HEARTRATE_BPM)))
                && told.toString().contains("FEStateNameData [Paused]") && told.toString().contains("FETypeData [feModelCode=BIKE]")
                && told.toString().contains("FEProgramNameData [Hills]") && told.toString().contains("FEStateCodeData [PAUSED"));
        // According to the next wait, code 10 is told as INUSE START, which shows that a state
        // change reaches the state listener.
        machine.equipment.state = 10;
        waitFor("state change", () -> told.toString().contains("FEStateCodeData [INUSE START]"));
        device.disconnect();
    }

    /** The machine's power, speed, cadence and grade reach the generic helpers' listeners. */
    @Test
    public void genericPowerSpeedCadenceAndGradeReachTheirListeners() throws Exception {
        BlePeripheral machine = peripheral("C0:FF:EE:00:00:0A", BlePeripheral.FITNESS_EQUIPMENT);
        machine.power = 180;
        machine.cadence = 90;
        // 36 km/h is 10 m/s, which is the 10.00 mps checked below.
        machine.speedKmh = 36;
        // 35 tenths is a 3.5 % grade. The listener's text shows it as 2.00 deg, the angle whose
        // tangent is 0.035.
        machine.equipment.gradeTenths = 35;
        List<CapabilityType> capabilities = new CopyOnWriteArrayList<>();
        BleDevice device = connect(machine, AntSensors.BleDeviceKind.FITNESS_EQUIP, capabilities);
        waitFor("generic capabilities", () -> capabilities.containsAll(java.util.Arrays.asList(CapabilityType.GenericPower,
                CapabilityType.GenericSpeed, CapabilityType.GenericCadence, CapabilityType.GenericGrade)));
        List<Object> told = new CopyOnWriteArrayList<>();
        ((GenericPowerCapability) device.getCapability(CapabilityType.GenericPower)).addListener(told::add);
        ((GenericSpeedCapability) device.getCapability(CapabilityType.GenericSpeed)).addListener(told::add);
        ((CadenceSource) device.getCapability(CapabilityType.GenericCadence)).addListener(told::add);
        ((GradeListener) device.getCapability(CapabilityType.GenericGrade)).addListener(told::add);
        // Eight objects means two from each of the four listeners, provided they report evenly.
        waitFor("two readings each", () -> told.size() >= 8);
        String text = told.toString();
        // Text is matched with two decimals, so 180 W shows as 180.00 watts and 90 rpm as
        // 90.00/min.
        assertTrue(text, text.contains("180.00 watts") && text.contains("90.00/min") && text.contains("2.00 deg"));
        // Distance and time add up from the machine's counters: 10 m each second at 36 km/h.
        assertTrue(text, text.matches(".*SpeedGenericData \\[\\d+ 10.00 mps (\\d+)0.00 meters \\1000\\].*"));
        device.disconnect();
    }


    /** A display's temperature and air pressure reach the environment, elevation, temperature and pressure listeners. */
    @Test
    public void temperatureAndPressureReachTheirListeners() throws Exception {
        BlePeripheral display = peripheral("C0:FF:EE:00:00:0B", BlePeripheral.ENVIRONMENT);
        List<CapabilityType> capabilities = new CopyOnWriteArrayList<>();
        BleDevice device = connect(display, AntSensors.BleDeviceKind.DISPLAY, capabilities);
        waitFor("environment capabilities", () -> capabilities.containsAll(java.util.Arrays.asList(CapabilityType.Environment,
                CapabilityType.Elevation, CapabilityType.TemperatureCapability, CapabilityType.PressureCapability)));
        List<Object> told = new CopyOnWriteArrayList<>();
        ((ElevationCapability) device.getCapability(CapabilityType.Elevation)).addListener(told::add);
        ((TemperatureCapability) device.getCapability(CapabilityType.TemperatureCapability)).addListener(told::add);
        ((PressureCapability) device.getCapability(CapabilityType.PressureCapability)).addListener(told::add);
        // A negative, fractional temperature checks that sign and two decimals survive the trip to
        // the listener.
        display.temperatureC = -4.25;
        display.pressurePa = 89950;
        // A temperature counts five seconds (of the wall clock) after the one before; elevation is
        // told with no environment listener.
        waitFor("temperature", () -> told.toString().contains("TemperatureCapabilityData [Temperature [degC=-4.25]"));
        String text = told.toString();
        // Both the standard elevation inside the pressure data and the elevation data are checked
        // by their decimal prefixes only.
        assertTrue(text, text.contains("pressure=89950.00 N/m2, stdElev=993.2") && text.contains("ElevationData [1033.2"));
        ((EnvironmentCapability) device.getCapability(CapabilityType.Environment)).addListener(told::add);
        waitFor("environment", () -> told.toString().contains("EnvironmentData [tempe=Temperature [degC=-4.25]"));
        device.disconnect();
    }

    /** Wheel (32-bit) and crank (16-bit) counters and their 16-bit event times wrap around. */
    @Test
    public void speedAndCadenceCountersRollOver() {
        // Built directly around a stub host, with no peripheral, GATT machine or command queue
        // involved.
        CpmmDevice revs = new CpmmDevice(new BaseHelper.Host() {
            public boolean isConnected() { return true; }
            public Capability getCapability(CapabilityType type) { return null; }
            public ProductType getMode() { return ProductType.GENERIC_BIKE_CADENCE; }
            public void onCapabilityRegistered(CapabilityType type) { }
        });
        // The first packet only sets the starting counters and times. Nothing is asserted until
        // the second packet has been processed.
        revs.processPacket(CharacteristicDecoder.decode(CharacteristicType.CYC_SPEED_CADENCE_MEASUREMENT,
                new byte[]{3, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0xFF, (byte) 0xFE, (byte) 0xFF, 0x00, (byte) 0xFC}));
        revs.processPacket(CharacteristicDecoder.decode(CharacteristicType.CYC_SPEED_CADENCE_MEASUREMENT,
                new byte[]{3, 2, 0, 0, 0, 0x00, 0x03, 0, 0, 0, 0}));
        // 2 crank revolutions at 120 rpm and 4 wheel revolutions at 240 rpm both mean one second
        // between the events. This holds only if the counter and time differences are taken across
        // the wrap.
        assertEquals(2, revs.getCrankData().getRevs());
        assertEquals(120.0, revs.getCrankData().getSpeed().rpm, 0.01);
        assertEquals(4, revs.getWheelData().getRevs());
        assertEquals(240.0, revs.getWheelData().getWheelSpeed().rpm, 0.01);
    }
}
