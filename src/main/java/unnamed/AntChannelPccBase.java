/*
 * Base for a sensor channel plugin that owns a SensorConnectionSet and relays its events to a
 * ChannelCallbacks object supplied by the caller. The constructor wires the set to an inner
 * listener that forwards command, firmware-update and channel-available events to those callbacks.
 * Subclasses supply the channel type, device type, channel configuration and logger. Callers
 * obtain connections through requestSensorConnection and end them all with shutdown.
 */
package unnamed;

import android.content.Context;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unnamed.AntSensors.DeviceKey;
import unnamed.Connector.HardwareStatus;
import unnamed.ResultHolder.Result;
import unnamed.SensorConnection.SensorConnectionObserver;
import unnamed.SensorConnectionSet.SensorConnectionSetListener;

public abstract class AntChannelPccBase
{
    public interface ChannelCallbacks extends BleScanCallback {

        ResultHolder sendCommand(BleScanCallback cb, DeviceKey... deviceKeys);

        /**
         * Called when this PCC is notified that a firmware update is needed
         */
        void onFirmwareUpdateRequired(SensorConnection connection, String advertisedFirmwareVersion,
                                      String existingFirmwareVersion);

        void onDeviceStateChange(AntChannelPccBase channel, HardwareStatus status);

        void onChannelAvailable(BleScanCallback cb);

    }

    protected final Context context;
    public final SensorConnectionSet connectionManager;
    protected final ChannelCallbacks callbacks;

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor passes it to the SensorConnectionSet.
     */
    private final SensorConnectionSetListener connectionListener =
            new SensorConnectionSetListener() {

                @Override
                public ResultHolder sendCommand(BleScanCallback cb, DeviceKey... deviceKeys) {
                    return AntChannelPccBase.this.callbacks.sendCommand(cb, deviceKeys);
                }

                @Override
                public void onFirmwareUpdateRequired(SensorConnection connection,
                                                     String advertisedFirmwareVersion, String existingFirmwareVersion) {
                    getLogger().info("<< onFirmwareUpdateRequired", existingFirmwareVersion);
                    callbacks
                            .onFirmwareUpdateRequired(connection, advertisedFirmwareVersion, existingFirmwareVersion);
                }

                // The set's sendMessage reaches the callbacks as onChannelAvailable, with the
                // callback object passed through unchanged.
                @Override
                public void sendMessage(BleScanCallback cb) {
                    callbacks.onChannelAvailable(cb);
                }

            };

    public AntChannelPccBase(Context context, ChannelCallbacks ccb) {
        this.context = context;
        callbacks = ccb;
        // getLogger is abstract and runs here during construction, before any subclass constructor
        // body, so an implementation must not rely on subclass instance fields that its
        // constructor sets.
        String tag = getLogger().getTag();
        connectionManager = new SensorConnectionSet(context, tag, connectionListener);
    }

    protected final Context getContext() {
        return context;
    }

    public abstract DeviceKey getChannelType();

    public abstract HardwareStatus getDeviceType();

    public SensorConnection requestSensorConnection(ConnectionParams connParams,
                                                    SensorConnectionObserver observer) {
        getLogger().debug("requestSensorConnection", connParams);
        return connectionManager.requestSensorConnection(connParams, observer);
    }

    public void shutdown() {
        getLogger().info("shutdown");
        SensorConnectionSet manager = connectionManager;
        manager.log.info("disconnectAll");
        // Copy and clear under the lock, then disconnect outside of it
        Collection<SensorConnection> connections;
        // Only connections present at this snapshot are disconnected; a connection requested after
        // the copy is taken stays connected.
        synchronized (manager.connections) {
            connections = new HashSet<>(manager.connections.connections);
            manager.connections.connections.clear();
        }
        for (SensorConnection connection : connections) {
            connection.disconnect();
        }
        manager.log.info("0");
    }

    public abstract void configureChannels(Set<DeviceKey> deviceNumber,
                                           Map<DeviceKey, Result> val);

    public abstract Logger getLogger();

}
