/*
 * Like the speed-and-cadence device but passes true then false to AntBikeSpeedCadenceDevice;
 * everything except the device-number-tagged logger is inherited.
 */
package unnamed;

import android.content.Context;

import unnamed.DeviceBase.DeviceCallback;

final class SpeedDevice extends AntBikeSpeedCadenceDevice {
    private final Logger logger;

    public SpeedDevice(final Context context, final SensorConnectionParams sensorConnectionParams, final DeviceCallback deviceCallback) {
        super(context, sensorConnectionParams, deviceCallback, true, false);
        this.logger = new Logger("ANTDeviceSpeed:" + sensorConnectionParams.deviceNumber);
    }

    @Override
    public final Logger getLogger() {
        return this.logger;
    }
}
