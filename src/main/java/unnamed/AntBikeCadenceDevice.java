/*
 * Cadence-only bike sensor: the base receives speed disabled and cadence enabled, and logging uses
 * a tag that includes the device number.
 */
package unnamed;

import android.content.Context;

final class AntBikeCadenceDevice extends AntBikeSpeedCadenceDevice {
    private final Logger logger;

    public AntBikeCadenceDevice(final Context context, final SensorConnectionParams params, DeviceBase.DeviceCallback callbacks) {
        super(context, params, callbacks, false, true);
        logger = new Logger("ANTDeviceCadence:" + params.deviceNumber);
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }
}
