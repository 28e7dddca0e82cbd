/*
 * Simulates discovery. When the SIM key is configured, it starts a delayed task that reports eight
 * fixed simulated sensors; any configuration without SIM stops that task. The hardware status is
 * fixed at HARDWARE_READY.
 */
package unnamed;

import android.content.Context;

import java.util.Map;
import java.util.Set;

import unnamed.AntSensors.DeviceKey;
import unnamed.ResultHolder.Result;
import unnamed.Connector.HardwareStatus;

public final class SimStack extends AntChannelPccBase {
    private static final Logger log = new Logger("SIMStack");
    /**
     * The task body reads sensor fields declared below it. That works because the body runs only
     * after construction, once all field initializers have completed.
     */
    private final DelayedTask discoverTask = DelayedTask.create(1000, "SIMStack.Discover", new Runnable() {
        @Override
        public final void run() {
            // Reported in this fixed order on each run. The two BIKE_SPEED_CADENCE entries differ
            // in product type, and the two BIKE_POWER entries differ only in name.
            callbacks.onDeviceDiscovered(heartRateSensor);
            callbacks.onDeviceDiscovered(rflktSensor);
            callbacks.onDeviceDiscovered(footpodSensor);
            callbacks.onDeviceDiscovered(cadenceRpmSensor);
            callbacks.onDeviceDiscovered(blueSpeedCadenceSensor);
            callbacks.onDeviceDiscovered(bikePowerSensor);
            callbacks.onDeviceDiscovered(bikePowerSpeedCadenceSensor);
            callbacks.onDeviceDiscovered(gearShifterSensor);
        }
    });
    /**
     * Each simulated sensor is built once per stack, so repeated discoveries report the same
     * instances.
     */
    private final ConnectionParams heartRateSensor = new SimConnectionParams(AntSensors.BleDeviceKind.HEARTRATE, ProductType.GENERIC_HEARTRATE, "HRM-1");
    private final ConnectionParams rflktSensor = new SimConnectionParams(AntSensors.BleDeviceKind.DISPLAY, ProductType.WAHOO_RFLKT_PLUS, "RFLKT-PLUS-1");
    private final ConnectionParams bikePowerSensor = new SimConnectionParams(AntSensors.BleDeviceKind.BIKE_POWER, ProductType.GENERIC_BIKE_POWER, "PWR-1");
    private final ConnectionParams footpodSensor = new SimConnectionParams(AntSensors.BleDeviceKind.FOOTPOD, ProductType.GENERIC_FOOTPOD, "FOOTPOD-1");
    private final ConnectionParams cadenceRpmSensor = new SimConnectionParams(AntSensors.BleDeviceKind.BIKE_SPEED_CADENCE, ProductType.WAHOO_RPM, "RPM-1");
    private final ConnectionParams blueSpeedCadenceSensor = new SimConnectionParams(AntSensors.BleDeviceKind.BIKE_SPEED_CADENCE, ProductType.WAHOO_BLUESC, "BLUE-SC-1");
    private final ConnectionParams bikePowerSpeedCadenceSensor = new SimConnectionParams(AntSensors.BleDeviceKind.BIKE_POWER, ProductType.GENERIC_BIKE_POWER, "PWR-SPD-CAD-1");
    private final ConnectionParams gearShifterSensor = new SimConnectionParams(AntSensors.BleDeviceKind.GEAR_SELECTION, ProductType.SHIMANO_DI2, "Di2");


    public SimStack(Context context, ChannelCallbacks callbacks) {
        super(context, callbacks);
    }

    @Override
    public final DeviceKey getChannelType() {
        return DeviceKey.SIM;
    }

    @Override
    public final HardwareStatus getDeviceType() {
        return HardwareStatus.HARDWARE_READY;
    }

    @Override
    public final Logger getLogger() {
        return log;
    }

    @Override
    public final void configureChannels(Set<DeviceKey> keys, Map<DeviceKey, Result> responses) {
        if (keys.contains(DeviceKey.SIM)) {
            Result result;
            // While the task is running, a repeat start is refused with
            // DISCOVERY_ALREADY_IN_PROGRESS instead of restarting it.
            if (!discoverTask.isRunning()) {
                discoverTask.start();
                result = Result.SUCCESS;
            } else {
                result = Result.DISCOVERY_ALREADY_IN_PROGRESS;
            }
            responses.put(DeviceKey.SIM, result);
        } else {
            // Stopping records no response entry.
            discoverTask.stop();
        }
    }
}
