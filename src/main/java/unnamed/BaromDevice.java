/*
 * Reads the default pressure sensor and, for each event, writes the reading to a DataLogger series
 * and then publishes it to a BarometerHelper. connect registers the helper with the base class
 * before looking up the sensor, then registers the listener at the configured sample period.
 * disconnect removes the listener and then unregisters the series that was registered when the
 * object was built. State is always reported as connected.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class BaromDevice extends DeviceBase implements BaseHelper.Host {
    private final static Logger log = new Logger("BaromDevice");
    private final BarometerHelper pressureFilter = new BarometerHelper(this);
    /**
     * Registered at construction with columns time and hPa; disconnect is the only place that
     * unregisters it.
     */
    private final DataLogger dataSeries = DataLogger.register("BaromDevice", "time", "hPa");
    private final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // For a TYPE_PRESSURE sensor, values[0] is the pressure in hPa.
            final float pressure = event.values[0];
            // Logged before publishing, and both use the sensor's event timestamp rather than
            // wall-clock time.
            dataSeries.write(event.timestamp, pressure);
            pressureFilter.publishPressure(pressure, event.timestamp);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    public BaromDevice(Context context, BarometerConnectionParams connectionParams, DeviceBase.DeviceCallback callback) {
        super(context, connectionParams, callback);
    }

    @Override
    public void connect() {
        final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null)
            throw new AssertionError();
        // The helper is registered before the barometer lookup, so a device without a barometer
        // throws after the helper is already registered.
        registerHelper(pressureFilter);
        final Sensor barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (barometer == null)
            throw new AssertionError();
        sensorManager.registerListener(listener,
                barometer,
                ((BarometerConnectionParams) connectionParams).samplePeriod);
    }

    @Override
    public void disconnect() {
        log.debug("disconnect");
        final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(listener);
        // Runs after unregisterListener, so the listener stops feeding the series before the
        // series is unregistered.
        DataLogger.unregister(dataSeries);
    }

    @Override
    public Logger getLogger() {
        return BaromDevice.log;
    }

    @Override
    public Connector.ConnectionState getState() {
        return Connector.ConnectionState.CONNECTED;
    }

    @Override
    public boolean isConnected() {
        return getState().isConnected();
    }

    @Override
    public void onCapabilityRegistered(Capability.CapabilityType capability) {
        this.callback.onCapability(capability);
    }
}
