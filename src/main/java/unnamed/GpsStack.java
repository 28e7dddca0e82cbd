/*
 * Reports whether the platform location service offers an enabled GPS provider, and answers
 * channel configuration for the GPS key. The hardware check is static so it can run from a bare
 * Context; getDeviceType delegates to it.
 */
package unnamed;

import android.content.Context;
import android.location.LocationManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AntSensors.DeviceKey;
import unnamed.ResultHolder.Result;
import unnamed.Connector.HardwareStatus;

public final class GpsStack extends AntChannelPccBase {
    private static final Logger log = new Logger("GPSStack");
    private static final Set<ConnectionParams> devices = new HashSet<>();

    public GpsStack(Context context, ChannelCallbacks callbacks) {
        super(context, callbacks);
    }
    @Override
    public final HardwareStatus getDeviceType() {
        return readHardwareState(getContext());
    }
    @Override
    public final DeviceKey getChannelType() {
        return DeviceKey.GPS;
    }

    /**
     * There are three outcomes. A missing LocationManager or no GPS provider gives
     * HARDWARE_NOT_SUPPORTED, a GPS provider that is switched off gives HARDWARE_NOT_ENABLED, and
     * an enabled one gives HARDWARE_READY.
     */
    public static HardwareStatus readHardwareState(Context context) {
        HardwareStatus state;

        LocationManager gpsManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if (gpsManager != null) {
            List<String> providers = gpsManager.getAllProviders();
            if (providers != null && providers.contains(LocationManager.GPS_PROVIDER)) {
                if (gpsManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    state = HardwareStatus.HARDWARE_READY;
                } else {
                    state = HardwareStatus.HARDWARE_NOT_ENABLED;
                }

            } else {
                state = HardwareStatus.HARDWARE_NOT_SUPPORTED;
            }
        } else {
            state = HardwareStatus.HARDWARE_NOT_SUPPORTED;
        }

        return state;
    }

    @Override
    public final void configureChannels(Set<DeviceKey> keys, Map<DeviceKey, Result> responses) {
        // SUCCESS is recorded for GPS whatever keys were requested and whatever the hardware state
        // is.
        responses.put(DeviceKey.GPS, Result.SUCCESS);
    }

    @Override
    public final Logger getLogger() {
        return log;
    }
}
