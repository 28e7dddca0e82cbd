/*
 * Thin ANT+ speed-and-cadence sensor: passes true for both boolean flags to
 * AntBikeSpeedCadenceDevice, inheriting all data handling, and adds a logger tagged with the
 * device number.
 */
package unnamed;

import android.content.Context;

import unnamed.DeviceBase.DeviceCallback;

final class SpeedCadenceDevice extends AntBikeSpeedCadenceDevice {
    private final Logger logger;

    public SpeedCadenceDevice(final Context context, final SensorConnectionParams sensorConnectionParams, final DeviceCallback deviceCallback) {
        super(context, sensorConnectionParams, deviceCallback, true, true);
        this.logger = new Logger("ANTDeviceSpeedCadence:" + sensorConnectionParams.deviceNumber);
    }

    @Override
    public final Logger getLogger() {
        return this.logger;
    }
}
