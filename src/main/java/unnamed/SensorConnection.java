/*
 * Contract for one live sensor connection, plus two callback interfaces. SensorConnectionManager
 * is the interface through which a connection reports to its owner and asks the owner to send
 * messages and commands. SensorConnectionObserver receives state changes, newly detected
 * capabilities and device errors.
 */
package unnamed;

public interface SensorConnection {
    void disconnect();

    Capability getCapability(Capability.CapabilityType capability);

    ConnectionParams getDevice();

    DeviceBase getConnection();

    boolean isConnected();

    public interface SensorConnectionManager {
        void sendMessage(BleScanCallback message);

        /**
         * The owner sends the command for the given keys and returns its ResultHolder to the
         * connection.
         */
        ResultHolder sendCommand(BleScanCallback command, AntSensors.DeviceKey... keys);

        void onConnectionStateChanged(SensorConnection connection, Connector.ConnectionState state);

        void onDisconnectRequested(SensorConnection connection);

        /**
         * SensorConnectionImpl passes the two strings in the order it receives them from the
         * device: serial number, then firmware version.
         */
        void onFirmwareUpdateRequired(SensorConnection connection, String str, String str2);
    }

    public interface SensorConnectionObserver {
        void onCapabilityDetected(SensorConnection connection, Capability.CapabilityType capability);

        void onConnectionStateChanged(SensorConnection connection, Connector.ConnectionState state);

        void onDeviceError(Connector.ConnectionEvent event);
    }
}
