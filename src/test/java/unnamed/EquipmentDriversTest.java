package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dsi.ant.sim.AntRadio;
import com.dsi.ant.sim.FitnessEquipmentSensor;

import peripheral.BlePeripheral;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EquipmentDriversTest {

    private Context context;

    /** What a driver reports, in the order it reports it. */
    static final class Recorder implements ConnectionListener {
        final List<String> events = new ArrayList<>();
        final List<DeviceMessage> samples = new ArrayList<>();

        @Override public void onPause() { events.add("pause"); }
        @Override public void onUnpause() { events.add("unpause"); }
        @Override public void onHalt() { events.add("halt"); }
        @Override public void onStatus() { }
        @Override public void onSample(DeviceMessage message) { samples.add(message); }
        @Override public void onAutoStop() { }
        @Override public void onAutoResume() { }
        @Override public void onNewWorkout() { }
        @Override public void onAutoStart() { events.add("autoStart"); }
        @Override public void onFeatureValue(Trainer.Feature feature, float value) { }
        @Override public void onAdapterNotDetected() { events.add("noAdapter"); }
        @Override public void onDependencyMissing(String name, String packageName) { events.add("missing"); }

        DeviceMessage last() {
            return samples.get(samples.size() - 1);
        }
    }

    @Before
    public void setUp() {
        context = AntStackTest.withAntServices();
    }

    /** Runs the main looper, where drivers deliver their callbacks, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void socketBikeSpeaksItsTcpProtocol() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            SocketBikeDevice bike = new SocketBikeDevice("127.0.0.1", server.getLocalPort());
            Recorder recorder = new Recorder();
            bike.setListener(recorder);
            bike.onStart();
            Socket console = server.accept();
            waitFor(() -> recorder.events.contains("unpause"));

            console.getOutputStream().write("version=1.0\nkph=36.0 watts=210 hr=130 cad=65535\n".getBytes(StandardCharsets.US_ASCII));
            waitFor(() -> recorder.samples.size() == 1);
            // emitSample hands on (-, distance, slope, heart rate, cadence, speed, power) in the
            // DeviceMessage's slots; an absurd cadence of 65535 leaves the cadence unknown.
            DeviceMessage sample = recorder.last();
            assertEquals(36.0f, sample.slope, 0.001f);
            assertEquals(210, sample.gear);
            assertEquals(130, sample.power);
            assertEquals(-1, sample.heartRate);

            bike.setFeatureValue(Trainer.Feature.FEATURE_SLOPE, 3.5f);
            byte[] command = new byte[5];
            console.setSoTimeout(5000);
            InputStream in = console.getInputStream();
            new DataInputStream(in).readFully(command);
            assertEquals("g=3.5", new String(command, StandardCharsets.US_ASCII));

            bike.resume();
            assertTrue(recorder.events.contains("halt"));
            assertEquals(-1, in.read());
            console.close();
        }
    }

    @Test
    public void fecTrainerReportsDataAndTakesTheSlopeAsTargetPower() throws Exception {
        FitnessEquipmentSensor sim = new FitnessEquipmentSensor(2345);
        AntRadio.add(sim);
        FecTrainerDevice trainer = new FecTrainerDevice(context, 2345);
        Recorder recorder = new Recorder();
        trainer.setListener(recorder);
        trainer.onStart();
        waitFor(() -> recorder.events.contains("unpause") && !recorder.samples.isEmpty());

        // Before the capabilities arrive the slope goes out as a target power: 4 % gives 200 W.
        trainer.setFeatureValue(Trainer.Feature.FEATURE_SLOPE, 4f);
        waitFor(() -> sim.mode == FitnessEquipmentSensor.Mode.TARGET_POWER);
        assertEquals(200.0, sim.targetPower, 0.001);
        waitFor(() -> recorder.last().gear == 200);
        assertTrue(recorder.last().slope > 0);

        trainer.resume();
        assertTrue(recorder.events.contains("halt"));
    }

    /** A driver handed a slope, or a workout's target power, before it is connected keeps it for later. */
    @Test
    public void driversTakeASlopeBeforeTheyAreConnected() {
        new FecTrainerDevice(context, 2345).onSlopeChanged(150f);
        for (Trainer machine : new Trainer[]{new BikeEquipment4(context, "C0:FF:EE:00:41:01"), new EllipticalEquipment5(context, "C0:FF:EE:00:40:01")}) {
            machine.setFeatureValue(Trainer.Feature.FEATURE_SLOPE, 3f);
            assertEquals(3f, machine.slope, 0f);
        }
    }

    @Test
    public void fecTrainerWithoutAdapterSaysSo() throws Exception {
        AntRadio.attachAdapter(false);
        FecTrainerDevice trainer = new FecTrainerDevice(context, 2345);
        Recorder recorder = new Recorder();
        trainer.setListener(recorder);
        trainer.onStart();
        waitFor(() -> recorder.events.contains("noAdapter"));
    }

    /** A console frame: the bytes given, then their sum as the checksum. */
    private static byte[] frame(int... values) {
        byte[] frame = new byte[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
            frame[values.length] += (byte) values[i];
        }
        return frame;
    }

    /** Waits until the bytes the driver sent hold the frame. */
    private static void assertSent(InputStream sent, ByteArrayOutputStream seen, byte[] expected) throws Exception {
        for (int i = 0; i < 250 && !new String(seen.toByteArray(), StandardCharsets.ISO_8859_1)
                .contains(new String(expected, StandardCharsets.ISO_8859_1)); i++) {
            Thread.sleep(20);
            while (sent.available() > 0) {
                seen.write(sent.read());
            }
        }
        assertTrue(new String(seen.toByteArray(), StandardCharsets.ISO_8859_1)
                .contains(new String(expected, StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void treadmillConsoleTakesTheSlopeAsItsLevelAndReportsItsSpeed() throws Exception {
        TreadmillSlopeDriver treadmill = new TreadmillSlopeDriver("00:11:22:33:44:55");
        Recorder recorder = new Recorder();
        treadmill.setListener(recorder);
        treadmill.onStart();
        waitFor(() -> ReflectionHelpers.getField(treadmill.commandSender, "socket") != null);
        ShadowBluetoothSocket socket = shadowOf((BluetoothSocket) ReflectionHelpers.getField(treadmill.commandSender, "socket"));
        InputStream sent = socket.getOutputStreamSink();
        OutputStream console = socket.getInputStreamFeeder();
        ByteArrayOutputStream seen = new ByteArrayOutputStream();

        // The console gives its machine id, then accepts the connect that carries it.
        assertSent(sent, seen, frame(0xF0, 0xD0, 0, 0));
        console.write(frame(0xF0, 0xB0, 0x12, 0x34));
        assertSent(sent, seen, frame(0xF0, 0xA0, 0x12, 0x34));
        console.write(frame(0xF0, 0xB0, 0x12, 0x34));
        assertSent(sent, seen, frame(0xF0, 0xA1, 0x12, 0x34));
        console.write(frame(0xF0, 0xB1, 0x12, 0x34, 16, 1, 1));
        waitFor(() -> treadmill.maxLoad == 15);

        // Max load 15 and slope 4 give resistance 9 (sent as 11) and slope level 4 (sent as 5).
        treadmill.setFeatureValue(Trainer.Feature.FEATURE_SLOPE, 4f);
        assertSent(sent, seen, frame(0xF0, 0xA4, 0x12, 0x34, 11, 1, 1, 1, 1, 1, 1, 2, 2, 5, 1));

        // Every value goes +1 on the wire: speed 1|5 is 10.5 km/h.
        console.write(frame(0xF0, 0xB2, 0x12, 0x34, 1, 1, 1, 1, 1, 1, 1, 1, 2, 6, 1, 1, 1, 1));
        waitFor(() -> !recorder.samples.isEmpty());
        assertEquals(10.5f, recorder.last().slope, 0.001f);
        assertTrue(recorder.events.contains("autoStart"));
        treadmill.stopDevice();
    }

    @Test
    public void cameraTreadmillCountsTheWholeDistanceItsSpeedCovers() {
        TreadmillEquipment2 treadmill = new TreadmillEquipment2();
        Recorder recorder = new Recorder();
        treadmill.setListener(recorder);
        // Effort 0.5 is 10.5 km/h, about 2.92 m a second: ten one-second samples are 29 m (whole
        // metres, in the cadence slot). The sampler's clock is the real one, so each sample is set
        // a second after the last; crossing a second boundary meanwhile adds up to 3 m.
        for (int second = 0; second < 10; second++) {
            treadmill.onEffort(0.5f);
            ReflectionHelpers.setField(treadmill, "lastSampleTime", (double) (System.nanoTime() / 1000000000L - 1));
            treadmill.sampleAndReport();
        }
        assertEquals(29f, recorder.last().cadence, 3f);
    }

    @Test
    public void ellipticalSendsItsSlopeAsALevelAndReportsItsSpeed() throws Exception {
        EquipmentConnection.machines.put("00:11:22:33:44:66", Trainer.EquipmentType.TYPE_ELLIPTICAL);
        EllipticalEquipment elliptical = new EllipticalEquipment("00:11:22:33:44:66");
        Recorder recorder = new Recorder();
        elliptical.setListener(recorder);
        elliptical.onStart();
        waitFor(() -> ReflectionHelpers.getField(elliptical, "ready").equals(true));
        EquipmentConnection link = ReflectionHelpers.getField(elliptical, "connection");
        // Slope 10 gives level 8 + 1.5 * 10 = 23.
        elliptical.setFeatureValue(Trainer.Feature.FEATURE_SLOPE, 10f);
        assertEquals(23, link.currentSlope);
        // The machine turns its rider's 64 rpm into 9.6 km/h.
        EquipmentConnection.cadence = 64;
        elliptical.readSensors();
        waitFor(() -> !recorder.samples.isEmpty());
        // Speed sits in the slope slot; cadence (heartRate slot) and power (gear) are not elliptical features.
        assertEquals(9.6f, recorder.last().slope, 0.001f);
        assertEquals(-1, recorder.last().heartRate);
        assertEquals(-1, recorder.last().gear);
        elliptical.resume();
        EquipmentConnection.machines.clear();
        EquipmentConnection.cadence = 0;
    }

    @Test
    public void rowingMachineReportsItsStrokeRateAndPower() throws Exception {
        EquipmentConnection.machines.put("00:11:22:33:44:77", Trainer.EquipmentType.TYPE_ROWING_MACHINE);
        EquipmentConnection.cadence = 28;
        EquipmentConnection.power = 160;
        RowingMachineEquipment rower = new RowingMachineEquipment("00:11:22:33:44:77");
        Recorder recorder = new Recorder();
        rower.setListener(recorder);
        rower.onStart();
        // The link comes up, then the quick start hands the rider to the machine, which begins.
        waitFor(() -> ReflectionHelpers.getField(rower, "ready").equals(true));
        rower.readSensors();
        waitFor(() -> !recorder.samples.isEmpty());
        assertEquals(28, recorder.last().heartRate);
        assertEquals(160, recorder.last().gear);
        assertEquals(0f, recorder.last().slope, 0.001f);
        rower.resume();
        EquipmentConnection.machines.clear();
        EquipmentConnection.cadence = 0;
        EquipmentConnection.power = 0;
    }

    /** What the session tells the app, by name. */
    static final class AppListener implements SensorListener {
        final List<String> events = new ArrayList<>();

        @Override public void onPrimaryConnected() { events.add("primaryConnected"); }
        @Override public void onPrimaryFailed() { events.add("primaryFailed"); }
        @Override public void onPrimaryDisconnected() { events.add("primaryDisconnected"); }
        @Override public void onPrimaryPaused() { }
        @Override public void onPrimaryStarted() { }
        @Override public void onPrimaryResumed() { }
        @Override public void onPrimaryStopped() { }
        @Override public void onAdditionalConnected(Equipment equipment) { }
        @Override public void onAdditionalDisconnected(Equipment equipment) { }
        @Override public void onAdditionalPaused(Equipment equipment) { }
        @Override public void onAdditionalStarted(Equipment equipment) { }
        @Override public void onAdditionalResumed(Equipment equipment) { }
        @Override public void onDataUpdated() { events.add("dataUpdated"); }
        @Override public void onStatusChanged() { }
        @Override public void onConnectionReady() { }
        @Override public void onTextReceived(String title, String message) { }
        @Override public void onFeatureValue(Trainer.Feature feature, float value) { }
    }

    /** Stores a profile whose primary equipment has this type and connection, as the configurator does, and connects it. */
    static TrainingSession2 connectProfile(Context context, int type, String connection, SensorListener app) throws Exception {
        AppHost.freshProcess();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DatabaseManager dm = new DatabaseManager(context);
        dm.open();
        Profile profile = new ProfileDao(dm.database).addProfileWithEquipment(17, "Maker", 5, "Model", EquipmentLoader.SensorKind.values()[0]);
        EquipmentDao dao = new EquipmentDao(dm.database);
        dao.linkProfileEquipment(profile, dao.addEquipment("Equipment", connection, type, "equipment"), true);
        dm.dbHelper.close();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("currentProfileId", profile.id).commit();
        TrainingSession2 session = TrainingSession2.getInstance();
        session.context = context;
        session.setProfileListener(app);
        session.connectEquipment();
        return session;
    }

    @Test
    public void sessionConnectsTheProfileEquipmentAndReportsIt() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            DatabaseManager dm = new DatabaseManager(context);
            dm.open();
            Profile profile = new ProfileDao(dm.database).addProfileWithEquipment(17, "Console", 5, "Bike", EquipmentLoader.SensorKind.values()[0]);
            EquipmentDao dao = new EquipmentDao(dm.database);
            dao.linkProfileEquipment(profile, dao.addEquipment("Bike", "127.0.0.1:" + server.getLocalPort(), 5, "bike"), true);
            dm.dbHelper.close();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("currentProfileId", profile.id).commit();

            TrainingSession2 session = TrainingSession2.getInstance();
            session.context = context;
            AppListener app = new AppListener();
            session.setProfileListener(app);
            session.connectEquipment();
            Socket console = server.accept();
            waitFor(() -> app.events.contains("primaryConnected"));

            console.getOutputStream().write("kph=30.0 watts=150 hr=120 cad=80\n".getBytes(StandardCharsets.US_ASCII));
            waitFor(() -> app.events.contains("dataUpdated"));
            // LiveMetrics keeps speed in slope and power in gear (see TrainingSession2.onSample).
            assertEquals(30.0f, LiveMetrics.getInstance().slope, 0.001f);
            assertEquals(150, LiveMetrics.getInstance().gear);

            session.stopEquipment();
            assertTrue(app.events.contains("primaryDisconnected"));
            console.close();
        }
    }

    @Test
    public void genericBhProfileDetectsItsMachineAndDrivesIt() throws Exception {
        EquipmentConnection.machines.put("00:11:22:33:44:88", Trainer.EquipmentType.TYPE_BIKE);
        AppListener app = new AppListener();
        TrainingSession2 session = connectProfile(context, 6, "00:11:22:33:44:88", app);
        waitFor(() -> session.primary instanceof BikeEquipment);
        session.stopEquipment();

        // Stopped before the machine answers, the detector stops too and installs nothing later.
        TrainingSession2 stopped = connectProfile(context, 6, "00:11:22:33:44:88", app);
        stopped.stopEquipment();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(stopped.primary);
        EquipmentConnection.machines.clear();
    }

    /** Connects, through the session, a profile whose primary equipment is the given type, reached through connection. */
    private void connectConsole(int type, BlePeripheral console, String connection) throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        console.powerOn();
        connectProfile(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get(), type, connection, new AppListener());
    }

    /** A treadmill console (type 36) is set up and started by the app; the runner's speed reaches the ride. */
    @Test
    public void treadmillConsoleStartsAndItsSpeedReachesTheRide() throws Exception {
        BlePeripheral treadmill = new BlePeripheral(context, "C0:FF:EE:00:24:01", "TREADMILL", android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE, BlePeripheral.MACHINE);
        treadmill.machine.type = 2;
        connectConsole(36, treadmill, treadmill.device.getAddress());
        waitFor(() -> treadmill.speedKmh == 0.1); // the app starts the belt at its lowest speed
        treadmill.speedKmh = 10.8;
        // LiveMetrics keeps speed in slope (see TrainingSession2.onSample).
        waitFor(() -> Math.abs(LiveMetrics.getInstance().slope - 10.8f) < 0.01f);
        TrainingSession2.getInstance().stopEquipment();
    }

    /** A rower console (type 38) reports a rowing machine, and its power reaches the ride once it is rowed. */
    @Test
    public void rowerConsoleIsARowingMachineAndItsPowerReachesTheRide() throws Exception {
        BlePeripheral rower = new BlePeripheral(context, "C0:FF:EE:00:26:01", "ROWER", android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE, BlePeripheral.MACHINE);
        rower.machine.type = 1;
        rower.power = 176;
        connectConsole(38, rower, rower.device.getAddress());
        assertEquals(Trainer.EquipmentType.TYPE_ROWING_MACHINE, TrainingSession2.getInstance().primary.getEquipmentType());
        // LiveMetrics keeps power in gear.
        waitFor(() -> LiveMetrics.getInstance().gear == 176);
        assertEquals(1, rower.level); // the app sets level 1 at the start
        TrainingSession2.getInstance().stopEquipment();
    }

    /** An elliptical on the UART service (type 55): its speed and cadence reach the ride. */
    @Test
    public void uartEllipticalSpeedAndCadenceReachTheRide() throws Exception {
        BlePeripheral elliptical = new BlePeripheral(context, "C0:FF:EE:00:55:01", "ELLIPTICAL", android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE, BlePeripheral.UART);
        elliptical.speedKmh = 12.3;
        elliptical.cadence = 64;
        connectConsole(55, elliptical, elliptical.device.getAddress());
        // LiveMetrics keeps speed in slope and this driver's cadence in heartRate.
        waitFor(() -> Math.abs(LiveMetrics.getInstance().slope - 12.3f) < 0.01f && LiveMetrics.getInstance().heartRate == 64);
        TrainingSession2.getInstance().stopEquipment();
    }

    /** A BLE fitness machine stored as discovery stores it (type 14): its measured power and cadence reach the ride. */
    @Test
    public void fitnessMachineAsPowerSensorHandsItsPowerToTheRide() throws Exception {
        BlePeripheral bike = new BlePeripheral(context, "C0:FF:EE:00:14:01", "GYM BIKE", android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE, BlePeripheral.FITNESS_EQUIPMENT);
        bike.power = 212;
        bike.cadence = 88;
        BleCommandQueue.start();
        connectConsole(14, bike, new BtleConnectionParams("GYM BIKE", bike.device, AntSensors.BleDeviceKind.FITNESS_EQUIP).serialize());
        // LiveMetrics keeps power in gear and this sensor's cadence in heartRate.
        waitFor(() -> LiveMetrics.getInstance().gear == 212 && LiveMetrics.getInstance().heartRate == 88);
        TrainingSession2.getInstance().stopEquipment();
    }

    /**
     * Each classic Bluetooth model opens the driver of its own kind of machine over its brand's
     * link: BH through EquipmentBase, iConsole through TrainerBase, Kettler through BaseEquipment.
     */
    @Test
    public void eachClassicModelOpensItsKindOfMachineOverItsBrandsLink() throws Exception {
        for (Trainer.EquipmentModel model : new Trainer.EquipmentModel[]{Trainer.EquipmentModel.BH_ELLIPTICAL, Trainer.EquipmentModel.BH_TREADMILL,
                Trainer.EquipmentModel.BH_ROWING_MACHINE, Trainer.EquipmentModel.ICONSOLE_PLUS_BIKING, Trainer.EquipmentModel.ICONSOLE_IRUNNING,
                Trainer.EquipmentModel.KETTLER_BIKE, Trainer.EquipmentModel.KETTLER_ROWING_MACHINE, Trainer.EquipmentModel.KETTLER_TREADMILL}) {
            connectProfile(context, model.id, "00:11:22:33:44:" + model.id, new AppListener());
            Trainer primary = TrainingSession2.getInstance().primary;
            assertEquals(model.key, model.equipmentType, primary.getEquipmentType());
            Class<?> link = model.brandCode == Trainer.BrandCode.BRAND_5 ? EquipmentBase.class
                    : model.brandCode == Trainer.BrandCode.BRAND_6 ? TrainerBase.class : BaseEquipment.class;
            assertTrue(model.key, link.isInstance(primary));
            TrainingSession2.getInstance().stopEquipment();
        }
    }
}
