/*
 * Connects a BleDevice to a simulated BLE peripheral under Robolectric and checks that each
 * control-point helper the device registers carries requests to the peripheral and reports the
 * answers back. Each test powers a peripheral on, connects through the command queue, fetches a
 * helper by its class, attaches a dynamic-proxy recorder to that helper's listener interface, then
 * polls the main looper until the peripheral's control-point fields or the recorded calls match.
 * The capabilities list gathers every capability announced during the test. The manual-zero test
 * differs: it builds its helper by hand on a simulated ANT radio with a small host object.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.sim.AntRadio;
import com.dsi.ant.sim.BikePowerSensor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import unnamed.Capability.CapabilityType;

import peripheral.BlePeripheral;

/**
 * The control points and device features of a BLE device: BleDevice connects to the peripheral
 * stand-in, registers the helpers of the characteristics it finds, and the helpers talk to the
 * device through its control points.
 */
@RunWith(RobolectricTestRunner.class)
public class BleControlTest {

    /**
     * Filled by the device callback's onCapability and by the ANT host's onCapabilityRegistered.
     * It is copy-on-write because reports arrive on other threads while the test thread calls
     * contains. JUnit makes a new test instance per method, so the list starts empty in each test.
     */
    private final List<CapabilityType> capabilities = new CopyOnWriteArrayList<>();

    /** The command queue's worker outlives a test; the next test starts a new one on its own clock. */
    @After
    public void stopCommandQueue() {
        BleCommandQueue.stop();
    }

    /**
     * Gives a condition at most 300 rounds: about 30 s of looper time and 15 s of real time. If
     * the condition still fails, the final assert fails with the given label. Each round does both
     * steps below, because the helpers' work can be due on the looper or running on other threads.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            // Robolectric's main looper does not run on its own: idleFor moves its clock forward
            // and runs the tasks that come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep lets threads outside the looper, such as the command queue's worker,
            // make progress.
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Powers the peripheral on and starts the queue, then builds a device whose callback only
     * records capabilities. It returns once the device reports CONNECTED. createHelper returns
     * null and the other callbacks ignore their events.
     */
    private BleDevice connect(BlePeripheral peripheral, String name, AntSensors.BleDeviceKind kind) throws Exception {
        peripheral.powerOn();
        // Started on every connect, since the @After of the previous test stopped it.
        BleCommandQueue.start();
        BleDevice device = new BleDevice(RuntimeEnvironment.getApplication(),
                new BtleConnectionParams(name, peripheral.device, kind), new DeviceBase.DeviceCallback() {
            public void onCommand(Connector.ConnectionEvent event) { }
            public void onMessage(BleScanCallback bleDevice) { }
            public void onCapability(CapabilityType capability) { capabilities.add(capability); }
            public void onStateChanged(Connector.ConnectionState state) { }
            public ResultHolder createHelper(BleScanCallback request, AntSensors.DeviceKey... networkType) { return null; }
            public void onLog(String tag, String msg) { }
        });
        device.connect();
        waitFor("connected", () -> device.getState() == Connector.ConnectionState.CONNECTED);
        return device;
    }

    /**
     * Turns on the BLE system feature and the default adapter in the Robolectric shadows before
     * the peripheral is built. Each test passes its own address.
     */
    private static BlePeripheral peripheral(String address, String name, UUID... services) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return new BlePeripheral(app, address, name, BluetoothDevice.DEVICE_TYPE_LE, services);
    }

    /**
     * Trainer control: resistance, ERG, simulation with grade, wind and rolling resistance, wheel
     * size; the power comes back in the cycling power measurement.
     */
    @Test
    public void trainerFollowsTheModeTheAppSets() throws Exception {
        BlePeripheral kickr = peripheral("C0:FF:EE:00:06:B4", "KICKR SNAP 06B4", BlePeripheral.CYCLING_POWER);
        // 36 km/h is 10 m/s, the speed used in the simulated-power figure below.
        kickr.speedKmh = 36;
        BleDevice device = connect(kickr, "KICKR SNAP 06B4", AntSensors.BleDeviceKind.BIKE_POWER);
        WahooPowerTrainer trainer = (WahooPowerTrainer) device.getHelper(WahooPowerTrainer.class);
        CpmmHelper power = (CpmmHelper) device.getHelper(CpmmHelper.class);
        Map<String, Object[]> told = new ConcurrentHashMap<>();
        // The recorder keeps only the last call of each method, so later assertions see the final
        // mode response.
        trainer.addModeListener(recorder(KickrCapability.ModeListener.class, told));

        // In ERG mode the trainer holds 230 W, which the power helper reads from the cycling power
        // measurement. The null check covers the time before the first measurement arrives.
        assertTrue(trainer.sendSetErgMode(230));
        waitFor("ERG power", () -> power.getLatestPowerData() != null && power.getLatestPowerData().getPower() == 230);
        // Weight 80, rolling resistance 0.005 and wind 0.6 feed the formula below. The grade is
        // sent separately, and the formula adds it to the rolling term.
        assertTrue(trainer.sendSetSimMode(80, 0.005f, 0.6f));
        assertTrue(trainer.sendSetSimModeGrade(0.04f));
        // 10 m/s: 80 kg * 9.81 * (0.005 + 0.04) * 10 + 0.6 * 1000 = 953 W
        waitFor("simulated power", () -> Math.abs(power.getLatestPowerData().getPower() - 953) <= 3);
        assertTrue(capabilities.contains(CapabilityType.BikePower));
        assertTrue(trainer.sendSetResistanceMode(0.5f));
        // Resistance is a float, so it is compared within a small tolerance.
        waitFor("resistance", () -> Math.abs(kickr.controlPoints.resistance - 0.5) < 0.001);
        assertTrue(trainer.sendSetWheelCircumference(2105));
        waitFor("wheel circumference", () -> kickr.controlPoints.wheelCircumferenceMm == 2105
                && told.containsKey("onSetWheelCircumferenceResponse"));
        // The mode response names RESISTANCE because resistance mode was the last of the three
        // modes set, and the recorder keeps only the last call.
        assertArrayEquals(new Object[]{true, KickrCapability.Mode.RESISTANCE}, told.get("onSetBikeTrainerModeResponse"));
        assertArrayEquals(new Object[]{true}, told.get("onSetGradeResponse"));
        device.disconnect();
    }

    /** Spindown: brake-off and brake-on coasts give the brake strength factor the trainer stores. */
    @Test
    public void spindownSetsTheBrakeStrength() throws Exception {
        BlePeripheral kickr = peripheral("C0:FF:EE:00:06:B5", "KICKR SNAP 06B5", BlePeripheral.CYCLING_POWER);
        // The spin-down sequence is driven by changing the simulated speed. Reaching 36 km/h ends
        // each spin-up, and dropping to 0 ends each coast.
        kickr.speedKmh = 10;
        BleDevice device = connect(kickr, "KICKR SNAP 06B5", AntSensors.BleDeviceKind.BIKE_POWER);
        SpinDownAdvancedHelper spindown = (SpinDownAdvancedHelper) device.getHelper(SpinDownAdvancedHelper.class);
        // Spin-down starts only after wheel revolutions are being reported.
        waitFor("wheel data", () -> capabilities.contains(CapabilityType.WheelRevs));
        Map<String, Object[]> told = new ConcurrentHashMap<>();
        spindown.addListener(recorder(SpinDownAdvancedApi.Listener.class, told));
        ((WahooPowerTrainer) device.getHelper(WahooPowerTrainer.class)).addSpinDownListener(recorder(SpinDownControl.SpinDownListener.class, told));

        assertTrue(spindown.startSpinDown(false));
        waitFor("brake off spin-up", () -> spindown.getSpinDownState() == SpinDownAdvancedApi.SpinDownStateType.BRAKE_OFF_SPINUP);
        kickr.speedKmh = 36;
        waitFor("brake off coast", () -> spindown.getSpinDownState() == SpinDownAdvancedApi.SpinDownStateType.BRAKE_OFF_SPINDOWN);
        kickr.speedKmh = 0;
        waitFor("brake on spin-up", () -> spindown.getSpinDownState() == SpinDownAdvancedApi.SpinDownStateType.BRAKE_ON_SPINUP);
        kickr.speedKmh = 36;
        waitFor("brake on coast", () -> spindown.getSpinDownState() == SpinDownAdvancedApi.SpinDownStateType.BRAKE_ON_SPINDOWN);
        kickr.speedKmh = 0;
        // A brake strength factor other than 1 shows the trainer stored a newly computed value.
        // READY shows the sequence has ended.
        waitFor("finished", () -> spindown.getSpinDownState() == SpinDownAdvancedApi.SpinDownStateType.READY
                && kickr.controlPoints.brakeStrengthFactor != 1 && told.containsKey("onSpindownComplete"));
        // The trainer stores the factor in thousandths.
        assertEquals(kickr.controlPoints.brakeStrengthFactor, (int) (1000 * (Double) told.get("onDeterminedBrakeFactor")[0]));
        assertTrue(told.containsKey("onBrakeOffSpinDownResult") && told.containsKey("onBrakeOnSpinDownResult"));
        // Only the last state change is kept, and it must be the return to READY.
        assertArrayEquals(new Object[]{SpinDownAdvancedApi.SpinDownStateType.READY}, told.get("onSpinDownStateChanged"));
        device.disconnect();
    }

    /** Activity control: the sensor records the activity the app sets, and then reports cycling. */
    @Test
    public void activityControlSetsTheRecordedActivity() throws Exception {
        // This sensor offers the vendor service and the speed-cadence service.
        BlePeripheral tickr = peripheral("C0:FF:EE:00:06:B1", "TICKR X", BlePeripheral.VENDOR, BlePeripheral.SPEED_CADENCE);
        BleDevice device = connect(tickr, "TICKR X", AntSensors.BleDeviceKind.HEARTRATE);
        ActivityControlHelper control = (ActivityControlHelper) device.getHelper(ActivityControlHelper.class);
        Map<String, Object[]> told = new ConcurrentHashMap<>();
        control.addListener(recorder(ActivityControlCapability.ActivityControlListener.class, told));
        // The true return only means the request was accepted. The recorded mode on the peripheral
        // shows the request reached it.
        assertTrue(control.setActivityType(DataMode.CYCLING));
        waitFor("cycling recorded", () -> tickr.controlPoints.activityMode == DataMode.CYCLING.code);
        waitFor("answer told", () -> told.containsKey("onSetActivityType"));
        // The recorded arguments are a success flag followed by two activity values, both CYCLING.
        assertArrayEquals(new Object[]{true, DataMode.CYCLING, DataMode.CYCLING}, told.get("onSetActivityType"));
        device.disconnect();
    }

    /** Records each call of a listener interface: its arguments by method name, the last call kept. */
    private static <T> T recorder(Class<T> type, Map<String, Object[]> told) {
        // Proxy routes every method of the listener interface to this handler. A call with no
        // arguments passes null, which is stored as an empty array so lookups by index stay
        // uniform. Returning null suits void methods; a listener method returning a primitive
        // would throw when called.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            told.put(method.getName(), args == null ? new Object[0] : args);
            return null;
        }));
    }

    /** Activity download: the summaries of the recorded activities, one activity's samples, then erase. */
    @Test
    public void activityDownloadListsDownloadsAndErases() throws Exception {
        BlePeripheral tickr = peripheral("C0:FF:EE:00:06:B6", "TICKR X", BlePeripheral.VENDOR);
        BleDevice device = connect(tickr, "TICKR X", AntSensors.BleDeviceKind.HEARTRATE);
        ActivityDownloadHelper download = (ActivityDownloadHelper) device.getHelper(ActivityDownloadHelper.class);
        Map<String, Object[]> told = new ConcurrentHashMap<>();
        download.addListener(recorder(ActivityDownload.Listener.class, told));

        // SUCCESS here only means the request was sent. The summaries themselves arrive later
        // through onGetSummaries.
        assertEquals(ActivityDownload.Result.SUCCESS, download.getSummaries());
        waitFor("summaries", () -> told.containsKey("onGetSummaries"));
        // Unchecked cast: the recorder stores arguments as plain Objects.
        List<ActivityModel.ActivitySummary> summaries = (List<ActivityModel.ActivitySummary>) told.get("onGetSummaries")[0];
        assertEquals(2, summaries.size());

        // subList(1, 2) asks for the second activity only, which must be the one echoed back at
        // 350.
        assertEquals(ActivityDownload.Result.SUCCESS, download.getActivities(summaries.subList(1, 2)));
        waitFor("activity", () -> told.containsKey("onDownloadActivity"));
        assertEquals(summaries.get(1), told.get("onDownloadActivity")[0]);
        // The downloaded activity is checked only through its toString, which must end with a
        // count of 10 samples.
        assertTrue(told.get("onDownloadActivity")[1].toString().endsWith("datums=10]"));

        assertTrue(download.eraseActivities());
        waitFor("activities erased", () -> told.containsKey("onEraseActivities"));
        assertEquals(true, told.get("onEraseActivities")[0]);
        // Erasing also clears the peripheral's own record count, not just the listener answer.
        assertEquals(0, tickr.controlPoints.recordedActivities);
        device.disconnect();
    }

    /** Fitness equipment's user data: the user record takes effect on the equipment, and a workout uploads in chunks. */
    @Test
    public void equipmentTakesTheUserAndAWorkout() throws Exception {
        BlePeripheral bike = peripheral("C0:FF:EE:00:06:B7", "GYM BIKE", BlePeripheral.FITNESS_EQUIPMENT);
        BleDevice device = connect(bike, "GYM BIKE", AntSensors.BleDeviceKind.FITNESS_EQUIP);
        UserDataControlPointHelper userData = (UserDataControlPointHelper) device.getHelper(UserDataControlPointHelper.class);
        Map<String, Object[]> told = new ConcurrentHashMap<>();
        userData.addListener(recorder(UserDataControlPoint.Listener.class, told));

        // The weight of 72.5 and the device name are checked on the equipment below.
        assertEquals(UserDataControlPoint.Result.SUCCESS, userData.sendUserData(
                new UserDataControlPoint.UserData(35, 72.5f, 180), 7, GenderTypes.Gender.FEMALE, "Jalrilia"));
        waitFor("user in effect", () -> told.containsKey("onUserDataInEffect"));
        assertEquals(UserDataControlPoint.Result.SUCCESS, told.get("onSendUserDataResult")[0]);
        assertEquals(72.5, bike.controlPoints.userWeightKg, 1e-9);
        assertEquals("Jalrilia", bike.controlPoints.userDeviceName);

        // Each byte is i * 7 truncated to a byte, so byte 37 is 259, which becomes 3. The varying
        // pattern makes a lost or reordered chunk change the array compared at 382.
        byte[] workout = new byte[40];
        for (int i = 0; i < workout.length; i++) workout[i] = (byte) (i * 7);
        assertEquals(UserDataControlPoint.Result.SUCCESS, userData.sendUploadItem(
                new UserDataControlPoint.UploadItem(UserDataControlPoint.ItemType.WORKOUT, workout)));
        waitFor("workout uploaded", () -> told.containsKey("onSendUploadItemResult"));
        assertEquals(UserDataControlPoint.Result.SUCCESS, told.get("onSendUploadItemResult")[0]);
        assertArrayEquals(workout, bike.controlPoints.uploadedItems.get(0));
        device.disconnect();
    }

    /** Equipment that leaves a request unanswered times it out, and then takes the next one. */
    @Test
    public void unansweredUserDataRequestTimesOut() throws Exception {
        BlePeripheral bike = peripheral("C0:FF:EE:00:06:B8", "GYM BIKE", BlePeripheral.FITNESS_EQUIPMENT);
        // The equipment now leaves user-data requests unanswered, so the first request can only
        // end in a timeout.
        bike.controlPoints.userDataAnswers = false;
        BleDevice device = connect(bike, "GYM BIKE", AntSensors.BleDeviceKind.FITNESS_EQUIP);
        UserDataControlPointHelper userData = (UserDataControlPointHelper) device.getHelper(UserDataControlPointHelper.class);
        Map<String, Object[]> told = new ConcurrentHashMap<>();
        userData.addListener(recorder(UserDataControlPoint.Listener.class, told));

        assertEquals(UserDataControlPoint.Result.SUCCESS, userData.getSupportedWorkouts());
        // A second request while the first is still pending is refused with BUSY instead of being
        // queued.
        assertEquals(UserDataControlPoint.Result.BUSY, userData.getSupportedWorkouts());
        // The timeout arrives through the listener, with TIMEOUT as the first argument.
        waitFor("timeout", () -> told.containsKey("onGetSupportedWorkouts"));
        assertEquals(UserDataControlPoint.Result.TIMEOUT, told.get("onGetSupportedWorkouts")[0]);
        bike.controlPoints.userDataAnswers = true;
        // Once the equipment answers again, a new request is accepted, which shows the timeout
        // freed the control point.
        assertEquals(UserDataControlPoint.Result.SUCCESS, userData.getSupportedWorkouts());
        waitFor("formats", () -> told.get("onGetSupportedWorkouts")[0] == UserDataControlPoint.Result.SUCCESS);
        // The supported formats come back as a bit mask, with the WORKOUT bit set.
        assertEquals(1 << UserDataControlPoint.ItemType.WORKOUT.code, told.get("onGetSupportedWorkouts")[1]);
        device.disconnect();
    }

    /** Motion analysis: running motion and taps from the sensor's motion notifications, then repetitions once the app sets counting. */
    @Test
    public void motionAnalysisReportsRunningMotion() throws Exception {
        BlePeripheral tickr = peripheral("C0:FF:EE:00:06:B2", "TICKR X", BlePeripheral.VENDOR);
        // Three taps are counted before connect, and the count goes to 5 afterwards. The
        // difference of 2 is reported as a DOUBLE tap with accumulatedTaps=2.
        tickr.controlPoints.taps = 3;
        BleDevice device = connect(tickr, "TICKR X", AntSensors.BleDeviceKind.HEARTRATE);
        // The listeners are attached only after both capabilities are announced, because the
        // helpers exist from then on.
        waitFor("running motion", () -> capabilities.contains(CapabilityType.RunMotion)
                && capabilities.contains(CapabilityType.DeviceTap));
        Map<String, Object[]> told = new ConcurrentHashMap<>();
        ((MamHelper) device.getHelper(MamHelper.class)).addListener(recorder(MotionListener.RunMotionListener.class, told));
        ((DeviceTapHelper) device.getHelper(DeviceTapHelper.class)).addListener(recorder(DeviceTapCapability.DeviceTapListener.class, told));
        ((XMotionHelper) device.getHelper(XMotionHelper.class)).addListener(recorder(OrientationCapability.OrientationListener.class, told));
        tickr.controlPoints.taps = 5;
        waitFor("motion and taps told", () -> told.containsKey("onRunMotion") && told.containsKey("onDeviceTapData"));
        assertEquals("DeviceTapData [tapType=DOUBLE, accumulatedTaps=2]", told.get("onDeviceTapData")[0].toString());

        // Setting the counting activity makes the sensor send the repetition data that the
        // orientation listener receives.
        assertTrue(((ActivityControlHelper) device.getHelper(ActivityControlHelper.class)).setActivityType(DataMode.X_COUNTING));
        waitFor("repetitions told", () -> told.containsKey("onXMotionData"));
        assertTrue(told.get("onXMotionData")[0].toString().contains("deviceOrientation=TopUp"));
        device.disconnect();
    }

    /** The cycling display: a configuration is uploaded once, and a page shows its values. */
    @Test
    public void displayLoadsConfigurationAndShowsValues() throws Exception {
        BlePeripheral rflkt = peripheral("C0:FF:EE:00:06:B3", "RFLKT", BlePeripheral.VENDOR);
        BleDevice device = connect(rflkt, "RFLKT", AntSensors.BleDeviceKind.DISPLAY);
        RflktDisplayHelper display = (RflktDisplayHelper) device.getHelper(RflktDisplayHelper.class);
        Map<String, Object[]> told = new ConcurrentHashMap<>();
        display.addPageListener(recorder(DisplayHelper.PageListener.class, told));

        DisplayConfiguration configuration = new DisplayConfiguration();
        // Page 0 holds one value element with id 1. The peripheral keys the shown values as
        // "page/element", hence "0/1" at 450.
        Page page = new Page(0);
        ValueElement speed = new ValueElement(1, "speed");
        speed.setValue("31.5");
        page.getElements().add(speed);
        configuration.addPage(page);
        // The stored configuration must equal the configuration's own byte form, byte for byte.
        assertEquals(RflktLoader.LoadResult.SUCCESS, display.loadConfiguration(configuration));
        waitFor("configuration stored", () -> rflkt.controlPoints.configuration != null);
        assertTrue(java.util.Arrays.equals(configuration.getConfigBytes(1), rflkt.controlPoints.configuration));

        // The page index is set only after both load callbacks, once the upload has finished.
        waitFor("load finished", () -> told.containsKey("onLoadComplete") && told.containsKey("onLoadProgressChanged"));
        assertTrue(display.setPageIndex(0));
        waitFor("value shown", () -> "31.5".equals(rflkt.controlPoints.shownValues.get("0/1")));
        // The helper's local display state follows the page index the test set.
        assertEquals(0, display.displayState.pageIndex);
        waitFor("page told", () -> told.containsKey("onPageIndexReceived"));
        assertArrayEquals(new Object[]{0}, told.get("onPageIndexReceived"));
        device.disconnect();
    }

    /** Power-meter calibration: the crank power meter's manual zero reports its offset, and its crank length is read. */
    @Test
    public void powerMeterManualZeroReportsTheOffset() throws Exception {
        // Uses the simulated ANT radio instead of a BLE peripheral.
        Application app = (Application) AntStackTest.withAntServices();
        // The number 777 links the simulated meter, the helper and the requestAccess call.
        BikePowerSensor meter = new BikePowerSensor(777, 200, 90);
        // This offset must come back in the manual-zero result's text at 483.
        meter.calibrationOffset = 512;
        AntRadio.add(meter);
        // The host says it is always connected, has no capabilities and is a generic bike power
        // product. It records each capability it registers.
        CrankPowerMeterCalibrationHelper calibration = new CrankPowerMeterCalibrationHelper(777, new BaseHelper.Host() {
            public boolean isConnected() { return true; }
            public Capability getCapability(CapabilityType type) { return null; }
            public ProductType getMode() { return ProductType.GENERIC_BIKE_POWER; }
            public void onCapabilityRegistered(CapabilityType type) { capabilities.add(type); }
        });
        // The access callback stores the pcc under crankState's lock, then reports CONNECTED so
        // the helper registers its capabilities. The state-change callback ignores its events.
        AntPlusBikePowerPcc.requestAccess(app, 777, 0, (pcc, result, state) -> {
            synchronized (calibration.crankState) {
                calibration.crankState.pcc = pcc;
            }
            calibration.onConnectionStateChanged(Connector.ConnectionState.CONNECTED);
        }, state -> { });
        // The ManualZeroCalibration capability shows the connect path ran and the listeners can be
        // attached.
        waitFor("meter connected", () -> capabilities.contains(CapabilityType.ManualZeroCalibration));
        Map<String, Object[]> told = new ConcurrentHashMap<>();
        calibration.addManualZeroListener(recorder(CrankCalibration.ManualZeroListener.class, told));
        calibration.addCrankLengthListener(recorder(CrankPowerSensor.CrankLengthListener.class, told));
        assertTrue(calibration.sendManualZero());
        waitFor("zero offset", () -> told.containsKey("onManualZeroCalibrationResult"));
        assertEquals(true, told.get("onManualZeroCalibrationResult")[0]);
        assertEquals("MyManualZeroCalibrationResult [mCalibrationData=512]", told.get("onManualZeroCalibrationResult")[1].toString());
        assertTrue(calibration.sendGetCrankLength());
        waitFor("crank length", () -> told.containsKey("onGetCrankLengthResult") && told.containsKey("onSetCrankLengthSupport"));
        assertEquals(true, told.get("onGetCrankLengthResult")[0]);
        assertEquals(0.1725, ((Distance) told.get("onGetCrankLengthResult")[1]).meters, 1e-6);
        // Reporting DISCONNECTED lets the helper release the connection, since there is no
        // BleDevice here to disconnect.
        calibration.onConnectionStateChanged(Connector.ConnectionState.DISCONNECTED);
    }

    /**
     * The cycling power control point's helper: on connect it offers manual zero and crank length,
     * reads the features that allow setting the length, and takes the control point's replies.
     */
    @Test
    public void crankPowerMeterReadsItsFeaturesAndCrankLength() throws Exception {
        // The peripheral advertises these feature bits, and the helper reads them on connect. With
        // these bits, onSetCrankLengthSupport reports true at 507.
        BlePeripheral meter = peripheral("C0:FF:EE:00:06:A1", "POWER 06A1", BlePeripheral.CYCLING_POWER);
        meter.powerFeatures = 0x100C;
        BleDevice device = connect(meter, "POWER 06A1", AntSensors.BleDeviceKind.BIKE_POWER);
        CrankPowerMeterSensorHelper crank = (CrankPowerMeterSensorHelper) device.getHelper(CrankPowerMeterSensorHelper.class);
        Map<String, Object[]> told = new ConcurrentHashMap<>();
        crank.addCrankLengthListener(recorder(CrankPowerSensor.CrankLengthListener.class, told));
        crank.addManualZeroListener(recorder(CrankCalibration.ManualZeroListener.class, told));
        waitFor("capabilities", () -> capabilities.contains(CapabilityType.CrankLength)
                && capabilities.contains(CapabilityType.ManualZeroCalibration));
        waitFor("features read", () -> told.containsKey("onSetCrankLengthSupport"));
        assertArrayEquals(new Object[]{true}, told.get("onSetCrankLengthSupport"));

        // 0x20, request 0x05 (crank length), success, 345 half millimetres.
        crank.processPacket(CharacteristicDecoder.decode(BleCharacteristic.CharacteristicType.CYC_POWER_METER_CONTROL_POINT,
                new byte[]{0x20, 0x05, 0x01, 0x59, 0x01}));
        waitFor("crank length", () -> told.containsKey("onGetCrankLengthResult"));
        assertEquals(0.1725, ((Distance) told.get("onGetCrankLengthResult")[1]).meters, 1e-6);
        // A failed offset compensation reports no result.
        crank.processPacket(CharacteristicDecoder.decode(BleCharacteristic.CharacteristicType.CYC_POWER_METER_CONTROL_POINT,
                new byte[]{0x20, 0x0C, 0x04}));
        waitFor("offset failed", () -> told.containsKey("onManualZeroCalibrationResult"));
        // The failed compensation is reported as false with a null result, not as a missing
        // callback.
        assertArrayEquals(new Object[]{false, null}, told.get("onManualZeroCalibrationResult"));
        device.disconnect();
    }
}
