/*
 * Drives special ANT+ sensors through the app's ANT stack against simulated radios. It covers a
 * muscle-oxygen sensor and its commands, a gear-shift system's gears, battery and button presses,
 * a standard shifting sensor, the raw custom channel with acknowledged sends, and the pairing
 * screen's search. Each test adds simulated sensors to AntRadio, connects or searches, then calls
 * run to advance the simulation before asserting. Listener data is collected into lists and
 * matched through its toString, so the text form of the data classes is part of what these tests
 * check.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AntStackTest.run;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.sim.AntRadio;
import com.dsi.ant.sim.BikeSpeedCadenceSensor;
import com.dsi.ant.sim.HeartRateSensor;
import com.dsi.ant.sim.MuscleOxygenSensor;
import com.dsi.ant.sim.ShiftingSensor;
import com.dsi.ant.sim.ShimanoDi2Sensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AntSpecialDevicesTest {

    private Context context;
    private BleScanner2 connector;

    @Before
    public void setUp() {
        context = AntStackTest.withAntServices();
    }

    @After
    public void tearDown() {
        // Releases the ANT service binding after every test, including the direct bind in
        // customChannelReceivesBroadcastAndSendsAcknowledged.
        AntServiceManager.unbind();
    }

    /** Connects the sensor the way a training screen does: through the connector's ANT stack. */
    private SensorConnection connect(SensorConnectionParams params) {
        // An empty scan listener is enough, because scan results are not used here. Only the
        // managers that ensureStarted sets up matter, and they are looked up by
        // params.networkType.
        connector = new BleScanner2(context, new BleScanner2.BleScanListener() { });
        connector.ensureStarted();
        SensorConnection connection = connector.managers.get(params.networkType)
                .requestSensorConnection(params, new SensorConnection.SensorConnectionObserver() {
                    @Override public void onCapabilityDetected(SensorConnection c, Capability.CapabilityType t) { }
                    @Override public void onConnectionStateChanged(SensorConnection c, Connector.ConnectionState s) { }
                    @Override public void onDeviceError(Connector.ConnectionEvent event) { }
                });
        // A longer run than the one or two used after a single command, giving the connection room
        // to be made before it is returned.
        run(20);
        return connection;
    }

    @Test
    public void readsMuscleOxygenAndSendsItsCommands() throws Exception {
        // Sensor 3101 reports concentration 12.34 and saturation 65.5, and both numbers are looked
        // for in the collected data below.
        MuscleOxygenSensor sensor = new MuscleOxygenSensor(3101, 12.34, 65.5);
        sensor.sessionRunning = true;
        AntRadio.add(sensor);
        SensorConnection connection = connect(new SensorConnectionParams(3101, 1, "moxy:3101",
                SensorType.ANTPLUS_MUSCLE_OXYGEN, AntSensors.BleDeviceKind.MUSCLE_OXYGEN));
        assertTrue(connection.isConnected());
        List<Object> told = new ArrayList<>();
        ((HemoglobinConcentrationCapability) connection.getCapability(Capability.CapabilityType.HemoglobinConcentration)).addListener(told::add);
        ((SaturatedHemoglobinCapability) connection.getCapability(Capability.CapabilityType.SaturatedHemoglobin)).addListener(told::add);
        // the sensor asked for the time, and its session is stopped as none was started here
        assertTrue(sensor.timeSet);
        assertTrue(!sensor.sessionRunning);
        // The device behind the connection is reached through SensorConnectionImpl so that raw
        // commands can be sent to it.
        MuscleOxygenDevice device = (MuscleOxygenDevice) ((SensorConnectionImpl) connection).getConnection();
        device.sendCommand(MuscleOxygenCommandsPage.CommandId.START_SESSION);
        device.sendCommand(MuscleOxygenCommandsPage.CommandId.LAP);
        // run(2) delivers both commands, after which the sensor runs a session and has counted one
        // lap.
        run(2);
        assertTrue(sensor.sessionRunning);
        assertEquals(1, sensor.laps);
        // The list's text is the failure message, so a miss shows what did arrive.
        assertTrue(told.toString(), told.toString().contains("HemoglobinConcentration.Data [12.34]") && told.toString().contains("65.5"));
    }

    @Test
    public void readsGearsBatteryAndButtonsOfDi2() throws Exception {
        // Two front gears, 11 rear gears and 80% battery, as the expected text below shows.
        ShimanoDi2Sensor sensor = new ShimanoDi2Sensor(2201, 2, 11, 80);
        sensor.frontGear = 2;
        // The raw gears 2 and 5 are expected to appear as FRONT 1/2 and REAR 4/11.
        sensor.rearGear = 5;
        AntRadio.add(sensor);
        SensorConnection connection = connect(new SensorConnectionParams(2201, 1, "di2:2201",
                SensorType.SHIMANO_DI2, AntSensors.BleDeviceKind.GEAR_SELECTION));
        assertTrue(connection.isConnected());
        // each page is answered with the request for what the display still wants to hear
        assertNotNull(sensor.lastRequest);
        List<Object> told = new ArrayList<>();
        ((GearSelectionSource) connection.getCapability(Capability.CapabilityType.GearSelection)).addListener(told::add);
        ((BatteryPercentCapability) connection.getCapability(Capability.CapabilityType.BatteryPercent)).addListener(told::add);
        ((ButtonInputs) connection.getCapability(Capability.CapabilityType.ButtonInput)).addListener(told::add);
        sensor.click(1);
        run(2);
        // gears are numbered from 0; the counts come from the bike status page; the repeated switch page is one press
        assertTrue(told.toString(), told.toString().contains("GearSelectionData [front=FRONT 1/2, rear=REAR 4/11]")
                && told.toString().contains("BatteryPercentData [80]"));
        // Only button events are kept, so the gear and battery data in the same list don't affect
        // the match.
        assertEquals("[ButtonInputData [LEFT_1 PRESS]]", told.stream().filter(o -> o instanceof ButtonInputs.ButtonInputEvent)
                .collect(java.util.stream.Collectors.toList()).toString());
        // the switch's sequence counts in 4 bits: the 16th press wraps it to 0 and still counts
        for (int press = 2; press <= 16; press++) {
            sensor.click(1);
            run(1);
        }
        // One press above plus 15 in the loop gives 16 events, including the one whose sequence
        // wrapped.
        assertEquals(16, told.stream().filter(o -> o instanceof ButtonInputs.ButtonInputEvent).count());
    }

    @Test
    public void readsGearsOfAntPlusShifting() throws Exception {
        ShiftingSensor sensor = new ShiftingSensor(3401, 2, 11);
        sensor.rearGear = 7;
        // 31 & 7 evaluates to 7.
        sensor.frontGear = 31 & 7; // unknown front gear
        AntRadio.add(sensor);
        SensorConnection connection = connect(new SensorConnectionParams(3401, 1, "shift:3401",
                SensorType.ANTPLUS_SHIFTING, AntSensors.BleDeviceKind.GEAR_SELECTION));
        List<Object> told = new ArrayList<>();
        ((GearSelectionSource) connection.getCapability(Capability.CapabilityType.GearSelection)).addListener(told::add);
        run(2);
        // Unlike in the test above, rear gear 7 is shown unchanged as 7/11, while the front reads
        // null.
        assertTrue(told.toString(), told.toString().contains("GearSelectionData [front=null, rear=REAR 7/11]"));
    }

    @Test
    public void customChannelReceivesBroadcastAndSendsAcknowledged() {
        MuscleOxygenSensor sensor = new MuscleOxygenSensor(3102, 10, 50);
        // The test expects this status to reach the battery receiver as BatteryStatus.OK.
        sensor.batteryStatus = 3;
        AntRadio.add(sensor);
        // Binds the service directly, without BleScanner2, and run(1) lets the bind take effect
        // before the channel object is built.
        AntServiceManager.bind(context);
        run(1);
        final List<Object> received = new ArrayList<>();
        SensorConnectionParams params = new SensorConnectionParams(3102, 1, "moxy:3102",
                SensorType.ANTPLUS_MUSCLE_OXYGEN, AntSensors.BleDeviceKind.MUSCLE_OXYGEN);
        // The third argument collects state updates such as DeviceState.TRACKING, and the listener
        // adds ack results and the type of each page.
        MuscleOxygenPcc pcc = new MuscleOxygenPcc(context, params, received::add, new MuscleOxygenPcc.MuscleOxygenListener() {
            @Override public void onReadyToSend() { }
            @Override public void onAckResult(AntCustomDevice.AckResult result) { received.add(result); }
            @Override public void onPage(MuscleOxygenPage page) { received.add(page.getPageType()); }
        });
        pcc.subscribeBatteryStatusEvent(new AntPlusCommonPcc.IBatteryStatusReceiver() {
            @Override public void onNewBatteryStatus(long time, java.util.EnumSet<com.dsi.ant.plugins.antplus.pcc.defines.EventFlag> flags,
                    long seconds, java.math.BigDecimal volts, com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus status,
                    int resolution, int count, int id) {
                received.add(status);
            }
        });
        // run(20) lets the channel reach tracking and receive data and battery pages.
        pcc.start();
        run(20);
        assertTrue(received.contains(com.dsi.ant.plugins.antplus.pcc.defines.DeviceState.TRACKING));
        assertTrue(received.contains(MuscleOxygenPage.MuscleOxygenPageType.MUSCLE_OXYGEN_DATA));
        assertTrue(received.contains(com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus.OK));
        // A LAP command page sent as acknowledged: the sensor counts the lap and the result comes
        // back as SUCCESS.
        pcc.sendCommandPage(new MuscleOxygenCommandsPage(MuscleOxygenCommandsPage.CommandId.LAP, Timestamp2.now()));
        run(1);
        assertEquals(1, sensor.laps);
        assertTrue(received.contains(AntCustomDevice.AckResult.SUCCESS));
        // Frees the channel before tearDown unbinds the service.
        pcc.releaseAccess();
    }

    /** A screen that takes the sensors the pairing search finds. */
    public static final class PairingActivity extends Activity implements SensorConfigListener, DeviceSearchListener {
        /**
         * Every SensorConfig the search reports, in arrival order.
         */
        final List<SensorConfig> configs = new ArrayList<>();
        /**
         * Set by onDeviceFound and cleared by onDeviceLost, and read by the test as whether the
         * search is still going.
         */
        boolean searching;

        @Override public void onSensorConfigured(SensorConfig config) { configs.add(config); }
        @Override public void onDeviceFound(Trainer.ProtocolType protocol) { searching = true; }
        @Override public void onDeviceLost(Trainer.ProtocolType protocol) { searching = false; }
        @Override public void onSearchStarted() { }
        @Override public void onDependencyMissing(String name, String packageName) { }
    }

    @Test
    public void pairingScreenListsFoundAntPlusSensors() {
        // Three sensors broadcast, but only the heart-rate and cadence ones are expected among the
        // configs.
        AntRadio.add(new HeartRateSensor(4321, 120));
        AntRadio.add(new BikeSpeedCadenceSensor(BikeSpeedCadenceSensor.CADENCE, 556, 0, 80));
        AntRadio.add(new MuscleOxygenSensor(3103, 10, 50));
        PairingActivity activity = Robolectric.setupActivity(PairingActivity.class);
        FindAntPlusFragment fragment = new FindAntPlusFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        android.view.View button = fragment.getView().findViewById(R.id.discovery_button);
        // Clicking the discovery button starts the search, and run(2) lets the first sensors be
        // found.
        button.performClick();
        run(2);
        assertTrue(activity.searching);
        assertEquals(2, activity.configs.size());
        for (SensorConfig config : activity.configs) {
            if (config.address.equals("4321")) {
                // The heart-rate config is expected to carry device number 25, and the other
                // config is matched by address 556.
                assertEquals(25, config.deviceNumber);
                assertEquals(EquipmentLoader.SensorKind.HEARTRATE, config.sensorKind);
            } else {
                assertEquals("556", config.address);
                assertEquals(EquipmentLoader.SensorKind.CADENCE, config.sensorKind);
            }
        }
        // After 20 more steps the search has ended: the flag is cleared and the button is enabled
        // again.
        run(20);
        assertTrue(!activity.searching);
        assertTrue(button.isEnabled());
    }
}
