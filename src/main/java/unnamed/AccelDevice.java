/*
 * Reads the default accelerometer through SensorManager and hands each sample to an
 * AccelerometerHelper as both a raw vector and a gravity-removed vector. connect must run first:
 * it registers the helper with the base class, then registers the listener at the sample period
 * taken from the connection params. disconnect removes the listener. The listener keeps a running
 * gravity estimate across events, so linear values only settle after a few samples. State is
 * always reported as connected, and capabilities registered by helpers are forwarded to the device
 * callback.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class AccelDevice extends DeviceBase implements BaseHelper.Host {
    private final static Logger log = new Logger("AccelDevice");
    private final SensorEventListener listener = new SensorEventListener() {
        // Low-pass gravity estimate that starts at zero on every axis and is updated once per
        // event; only the sensor callback reads or writes it.
        final float[] gravity = new float[3];

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Each event keeps 80% of the old estimate and takes 20% of the new reading; from 0
            // with a steady 9.8 on one axis, the estimate is 1.96 after one event and 3.53 after
            // two.
            final float alpha = 0.8f;
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

            final float[] rawAccel = new float[]{event.values[0], event.values[1], event.values[2]};
            // Subtracting the estimate leaves the fast-changing part; because the estimate starts
            // at zero, the first events still carry most of gravity.
            final float[] linearAccel = new float[]{
                    event.values[0] - gravity[0],
                    event.values[1] - gravity[1],
                    event.values[2] - gravity[2]};
            filter.publishAccelerometerData(rawAccel, linearAccel, event.timestamp);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
    /**
     * Declared after listener but read only when an event arrives, which can only happen after
     * connect registers the listener.
     */
    private final AccelerometerHelper filter = new AccelerometerHelper(this);

    @Override
    public final boolean isConnected() {
        return getState().isConnected();
    }

    @Override
    public final void onCapabilityRegistered(Capability.CapabilityType capability) {
        callback.onCapability(capability);
    }

    public AccelDevice(Context context, AccelerometerConnectionParams connectionParams, DeviceBase.DeviceCallback callback) {
        super(context, connectionParams, callback);
    }

    @Override
    public final void connect() {
        final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing sensor service or accelerometer fails hard with AssertionError rather than
        // leaving the device half connected.
        if (sensorManager == null)
            throw new AssertionError();
        final Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null)
            throw new AssertionError();
        // The helper is registered before the listener, so it is registered by the time the first
        // sample is published.
        registerHelper(filter);
        sensorManager.registerListener(listener, accelerometer, ((AccelerometerConnectionParams) connectionParams).samplePeriod);
    }

    @Override
    public final void disconnect() {
        log.debug("disconnect");
        final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // unregisterListener with only the listener removes it from every sensor it was registered
        // for.
        sensorManager.unregisterListener(listener);
    }

    @Override
    public final Connector.ConnectionState getState() {
        // Fixed value, so isConnected depends only on what this enum constant reports.
        return Connector.ConnectionState.CONNECTED;
    }

    @Override
    public final Logger getLogger() {
        return AccelDevice.log;
    }
}
