/*
 * Finds the device's built-in barometer, temperature, ambient-temperature and accelerometer
 * sensors through SensorManager and reports each as discovered connection parameters.
 * configureChannels acts as both start and stop: a key set containing INTERNAL starts discovery,
 * and any other set stops it and empties the sensor set. The hardware status is derived from that
 * set, so it reads HARDWARE_READY only after a discovery that found at least one sensor. Discovery
 * results reach the callbacks later, posted through the handler, not during configureChannels.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unnamed.AntSensors.DeviceKey;
import unnamed.ResultHolder.Result;
import unnamed.Connector.HardwareStatus;

public final class InternalStack extends AntChannelPccBase {
    private static final Logger log = new Logger("InternalStack");
    /**
     * Filled only by configureChannels. getDeviceType reads it, and so does the posted discovery
     * callback.
     */
    final Set<ConnectionParams> sensors = new HashSet<>();
    private final LogHandler handler = LogHandler.create("InternalStack");

    /**
     * True from a successful discovery start until a stop call. While it is true, a start request
     * leaves the sensor set as it is and reports DISCOVERY_ALREADY_IN_PROGRESS.
     */
    private boolean discovering;

    public InternalStack(Context context, ChannelCallbacks callbacks) {
        super(context, callbacks);
    }
    @Override
    public final HardwareStatus getDeviceType() {
        final HardwareStatus status;
        // Before any discovery, or after a stop clears the set, this reports
        // HARDWARE_NOT_SUPPORTED even on a device that has the sensors.
        if (sensors.isEmpty()) {
            status = HardwareStatus.HARDWARE_NOT_SUPPORTED;
        } else {
            status = HardwareStatus.HARDWARE_READY;
        }
        return status;
    }
    @Override
    public final DeviceKey getChannelType() {
        return DeviceKey.INTERNAL;
    }

    @SuppressLint("NewApi")
    private static String reportingModeName(Sensor sensor) {
        String reportingMode;
        if (Build.VERSION.SDK_INT >= 21) {
            switch (sensor.getReportingMode()) {
                case Sensor.REPORTING_MODE_CONTINUOUS:
                    reportingMode = "CONTINUOUS";
                    break;
                case Sensor.REPORTING_MODE_ON_CHANGE:
                    reportingMode = "ON_CHANGE";
                    break;
                case Sensor.REPORTING_MODE_ONE_SHOT:
                    reportingMode = "ONE_SHOT";
                    break;
                case Sensor.REPORTING_MODE_SPECIAL_TRIGGER:
                    reportingMode = "SPECIAL_TRIGGER";
                    break;
                default:
                    reportingMode = "UNKOWN_" + sensor.getReportingMode();
                    break;
            }
        } else {
            reportingMode = "Requires SDK 21+";
        }
        return reportingMode;
    }

    @Override
    public final Logger getLogger() {
        return log;
    }

    @Override
    public final void configureChannels(Set<DeviceKey> keys, Map<DeviceKey, Result> responses) {
        if (keys.contains(DeviceKey.INTERNAL)) {
            Result result;
            if (!discovering) {
                // Rebuilding from empty means each start reflects the sensors present now. The
                // probes below run in a fixed order, and each adds at most one entry.
                sensors.clear();
                SensorManager sensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    Sensor s;
                    s = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                    if (s != null) {
                        log.debug("startDiscovery BAROM name=", s.getName());
                        log.debug("startDiscovery BAROM vendor=", s.getVendor());
                        log.debug("startDiscovery BAROM version=", s.getVersion());
                        log.debug("startDiscovery BAROM reporting=", reportingModeName(s));
                        BarometerConnectionParams barometer = new BarometerConnectionParams();
                        sensors.add(barometer);
                    } else {
                        log.debug("startDiscovery BAROM not found");
                    }
                    s = sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
                    if (s != null) {
                        log.debug("startDiscovery TEMP name=", s.getName());
                        log.debug("startDiscovery TEMP vendor=", s.getVendor());
                        log.debug("startDiscovery TEMP version=", s.getVersion());
                        log.debug("startDiscovery TEMP reporting=", reportingModeName(s));
                        // One params type serves both temperature kinds; the sensor type constant
                        // passed in tells them apart.
                        TempConnectionParams temperature = new TempConnectionParams(Sensor.TYPE_TEMPERATURE);
                        sensors.add(temperature);
                    } else {
                        log.debug("startDiscovery TEMP not found");
                    }
                    s = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
                    if (s != null) {
                        log.debug("startDiscovery AMB-TEMP name=", s.getName());
                        log.debug("startDiscovery AMB-TEMP vendor=", s.getVendor());
                        log.debug("startDiscovery AMB-TEMP version=", s.getVersion());
                        log.debug("startDiscovery AMB-TEMP reporting=", reportingModeName(s));
                        TempConnectionParams ambientTemperature = new TempConnectionParams(Sensor.TYPE_AMBIENT_TEMPERATURE);
                        sensors.add(ambientTemperature);
                    } else {
                        log.debug("startDiscovery AMB-TEMP not found");
                    }
                    s = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    if (s != null) {
                        log.debug("startDiscovery ACCEL name=", s.getName());
                        log.debug("startDiscovery ACCEL vendor=", s.getVendor());
                        log.debug("startDiscovery ACCEL version=", s.getVersion());
                        log.debug("startDiscovery ACCEL reporting=", reportingModeName(s));
                        AccelerometerConnectionParams accel = new AccelerometerConnectionParams();
                        sensors.add(accel);
                    } else {
                        log.debug("startDiscovery ACCEL not found");
                    }
                } else {
                    log.warn("startDiscovery SENSOR_SERVICE not found");
                }
                // Finding nothing, or having no SensorManager at all, reports
                // HARDWARE_NOT_SUPPORTED and leaves discovering false, so a later start can try
                // again.
                if (sensors.isEmpty()) {
	                log.error("startDiscovery no sensors found");
                    result = Result.HARDWARE_NOT_SUPPORTED;
                } else {
                    // Posting defers the callbacks until after configureChannels has returned and
                    // recorded its result. The loop reads the sensor set when it runs, so it sees
                    // whatever the set holds at that moment.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            for (final ConnectionParams s : sensors) {
                                callbacks.onDeviceDiscovered(s);
                            }
                        }
                    });
                    discovering = true;
                    result = Result.SUCCESS;
                }
            } else {
                log.warn("startDiscovery DISCOVERY_ALREADY_IN_PROGRESS");
                result = Result.DISCOVERY_ALREADY_IN_PROGRESS;
            }
            responses.put(DeviceKey.INTERNAL, result);

        } else {
            // Unlike a start, a stop records no entry in responses.
            log.debug("stopDiscovery");
            discovering = false;
            sensors.clear();
        }
    }
}
