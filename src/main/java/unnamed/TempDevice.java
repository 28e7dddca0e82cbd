/*
 * Turns an Android device's own temperature sensor into a device feeding a TemperatureHelper, and
 * serves as that helper's host. connect looks up the SensorManager and the default sensor of the
 * configured type, registers the helper, then listens at the configured sample period. Each
 * reading's first value and timestamp are passed to the helper. disconnect unregisters the
 * listener, and getState always reports CONNECTED, so isConnected is always true.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Arrays;

import unnamed.Capability.CapabilityType;
import unnamed.Connector.ConnectionState;

public final class TempDevice extends DeviceBase implements BaseHelper.Host
{
    private final TemperatureHelper dataCollector;
    private static final Logger logger = new Logger("TempDevice");

    public TempDevice(final Context context, final TempConnectionParams tempConnectionParams,
             final DeviceCallback callback)
    {
        super(context, tempConnectionParams, callback);
        dataCollector = new TemperatureHelper(this);
    }

    @Override
    public final boolean isConnected()
    {
        return getState().isConnected();
    }

    @Override
    public final void onCapabilityRegistered(final CapabilityType capabilityType)
    {
        callback.onCapability(capabilityType);
    }

    private final SensorEventListener sensorListener = new SensorEventListener()
    {
        @Override
        public final void onSensorChanged(final SensorEvent event)
        {
            logger.verbose("onSensorChanged", Arrays.toString(event.values));
            // The first value is used as the temperature; the timestamp is the sensor event's
            // nanosecond timestamp.
            final double temperature = event.values[0];
            dataCollector.onTemperatureReading(temperature, event.timestamp);
        }

        @Override
        public final void onAccuracyChanged(final Sensor sensor, final int accuracy)
        {
        }
    };

    @Override
    public final void connect()
    {
        final SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

        // A missing sensor service or sensor throws before the helper or listener is registered,
        // so a failed connect leaves nothing attached.
        if (sensorManager == null) {
            throw new AssertionError();
        }

        final Sensor tempSensor = sensorManager.getDefaultSensor(((TempConnectionParams)connectionParams).tempSensorType);

        if (tempSensor == null) {
            throw new AssertionError();
        }

        // The helper is registered before the listener, so it is already in place when the first
        // reading arrives.
        registerHelper(dataCollector);
        sensorManager.registerListener(sensorListener, tempSensor, ((TempConnectionParams)connectionParams).samplePeriod);
    }

    @Override
    public final void disconnect()
    {
        logger.debug("disconnect");
        final SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        // Only the listener is removed; the helper registered in connect stays in place.
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    public final ConnectionState getState()
    {
        return ConnectionState.CONNECTED;
    }

    @Override
    public final Logger getLogger()
    {
        return logger;
    }
}
