/*
 * Stands for whatever channel key it is given, with no hardware behind it: it reports
 * HARDWARE_NOT_SUPPORTED, offers no sensor connections and leaves configuration requests
 * unanswered.
 */
package unnamed;

import android.content.Context;

import java.util.Map;
import java.util.Set;

import unnamed.AntSensors.DeviceKey;
import unnamed.ResultHolder.Result;
import unnamed.Connector.HardwareStatus;
import unnamed.SensorConnection.SensorConnectionObserver;

public final class StubStack extends AntChannelPccBase {
    private static final Logger log = new Logger("StubStack");
    private final DeviceKey typeKey;

    public StubStack(Context context, final DeviceKey key, ChannelCallbacks callbacks) {
        super(context, callbacks);
        typeKey = key;
    }

    @Override
    public final SensorConnection requestSensorConnection(ConnectionParams params, SensorConnectionObserver observer) {
        // Every request gets null, so callers must handle a missing connection.
        return null;
    }

    @Override
    public final DeviceKey getChannelType() {
        return typeKey;
    }

    @Override
    public final HardwareStatus getDeviceType() {
        return HardwareStatus.HARDWARE_NOT_SUPPORTED;
    }

    @Override
    public final void configureChannels(Set<DeviceKey> keys, Map<DeviceKey, Result> responses) { }

    @Override
    public final Logger getLogger() {
        return log;
    }
}
