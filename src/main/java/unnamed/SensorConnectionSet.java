/*
 * Keeps the live sensor connections for one named device and hands out one shared SensorConnection
 * per ConnectionParams. requestSensorConnection returns an existing connection whose params are
 * equal to the request, or else creates a SensorConnectionImpl wired to this set's manager. That
 * manager removes connections on DISCONNECTING, on DISCONNECTED or on an explicit disconnect, and
 * forwards messages, commands and firmware requests to the host. Reads and writes of the HashSet
 * in this class happen while holding the holder's monitor.
 */
package unnamed;

import android.content.Context;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SensorConnectionSet {
    private final Context context;
    public final Logger log;
    private final SensorConnectionSetListener host;
    public final SensorConnectionSetHolder connections;

    public SensorConnectionSet(Context context, String deviceName, SensorConnectionSetListener host) {
        connections = new SensorConnectionSetHolder();
        // Built before context and host are assigned; it reaches host only when a connection calls
        // it, and connections are created only later, in requestSensorConnection.
        connectionListener = new SensorConnection.SensorConnectionManager() {
            @Override
            public final void sendMessage(BleScanCallback message) {
                SensorConnectionSet.this.host.sendMessage(message);
            }

            @Override
            public final void onConnectionStateChanged(SensorConnection connection, Connector.ConnectionState state) {
                log.info("<< onSensorConnectionStateChanged", connection, state);
                // Only the two disconnect states remove the connection, and other states are just
                // logged. A connection that reports DISCONNECTING and then DISCONNECTED is removed
                // by the first, so the second logs "already removed".
                switch (state) {
                    case DISCONNECTING:
                    case DISCONNECTED:
                        log.info("removeSensorConnection", connection);
                        synchronized (connections) {
                            // remove returns false when the connection is absent, which happens
                            // when a disconnect request or an earlier state change has already
                            // removed it.
                            if (connections.connections.remove(connection)) {
                                log.info(Integer.toString(connections.connections.size()));
                            } else {
                                log.debug("removeSensorConnection SensorConnection already removed", connection);
                            }
                        }
                        break;
                }
            }

            @Override
            public final void onDisconnectRequested(SensorConnection connection) {
                log.info("<< onDeviceDisconnectRequested", connection);
                log.info("removeSensorConnection", connection);
                synchronized (connections) {
                    if (connections.connections.remove(connection)) {
                        log.info(Integer.toString(connections.connections.size()));
                    } else {
                        log.debug("removeSensorConnection SensorConnection already removed", connection);
                    }
                }
            }

            @Override
            public final void onFirmwareUpdateRequired(SensorConnection sensorConnection, String firmwareUrl, String serialNumber) {
                log.info("<< onFirmwareUpdateRequired", firmwareUrl, serialNumber);
                SensorConnectionSet.this.host.onFirmwareUpdateRequired(sensorConnection, firmwareUrl, serialNumber);
            }

            @Override
            public final ResultHolder sendCommand(BleScanCallback command, AntSensors.DeviceKey... keys) {
                return SensorConnectionSet.this.host.sendCommand(command, keys);
            }
        };
        this.context = context;
        this.host = host;
        log = new Logger(deviceName + "-SensorConnectionSet");
    }

    public static final class SensorConnectionSetHolder {

        public final Set<SensorConnection> connections;

        private SensorConnectionSetHolder() {
            // Plain HashSet, so callers are expected to synchronize on the holder around it, as
            // every method here does.
            connections = new HashSet<>();
        }
    }

    private final SensorConnection.SensorConnectionManager connectionListener;

    public interface SensorConnectionSetListener {
        void sendMessage(BleScanCallback message);

        void onFirmwareUpdateRequired(SensorConnection connection, String firmwareUrl, String serialNumber);

        ResultHolder sendCommand(BleScanCallback command, AntSensors.DeviceKey... keys);
    }

    /**
     * Returns a copy, so callers can iterate without the lock, and later additions or removals
     * don't show in it.
     */
    public final Collection<SensorConnection> getConnections() {
        synchronized (connections) {
            return new HashSet<>(connections.connections);
        }
    }

    /**
     * Matching uses ConnectionParams.equals; for AntConnectionInfo this requires the same class
     * and connection type. The observer is used only when a new connection is created and is not
     * added to an existing one.
     */
    public final SensorConnection requestSensorConnection(ConnectionParams connectionParams, SensorConnection.SensorConnectionObserver observer) {
        log.debug("requestSensorConnection", connectionParams);
        SensorConnection connection = null;
        // Lookup and creation share one lock, so two concurrent requests for equal params can't
        // both create a connection.
        synchronized (connections) {
            Iterator<SensorConnection> iterator = getConnections().iterator();
            while (iterator.hasNext()) {
                SensorConnection sensorConnection = iterator.next();
                if (sensorConnection.getDevice().equals(connectionParams)) {
                    connection = sensorConnection;
                    break;
                }
            }
            if (connection == null) {
                log.debug("requestSensorConnection not found, creating");
                connection = new SensorConnectionImpl(context, connectionParams, connectionListener, observer);
                connections.connections.add(connection);
                log.info("" + connections.connections.size());
            } else {
                log.debug("requestSensorConnection already exists", connection);
            }
        }
        return connection;
    }
}
