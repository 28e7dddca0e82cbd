/*
 * Groups the enums the connection code shares: the link's lifecycle states with predicates over
 * them, the Bluetooth LE failure events, and whether the hardware is ready, disabled or
 * unsupported.
 */
package unnamed;

/**
 * States, events and hardware status that the connections and stacks report.
 */
public final class Connector {

    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING;

        /**
         * Only CONNECTED counts; CONNECTING and DISCONNECTING both return false.
         */
        public boolean isConnected() {
            return this == CONNECTED;
        }

        /**
         * In use: a connect request is not taken, and queued commands are kept.
         */
        public boolean isBusy() {
            // Same test as isConnected, so a CONNECTING or DISCONNECTING connection reports not
            // busy.
            return this == CONNECTED;
        }

        /**
         * A disconnected connection reports no more states.
         */
        public boolean isTerminal() {
            return this == DISCONNECTED;
        }
    }

    public enum ConnectionEvent {
        BTLE_DISABLED,
        BTLE_CONNECT_GATT_TIMEOUT,
        BTLE_CONNECT_GATT_FAILURE,
        BTLE_DISCOVER_SERVICES_FAILURE,
        BTLE_DISCOVER_SERVICES_TIMEOUT,
        BTLE_CONNECTION_LOST,
        BTLE_INTERUPTED
    }

    public enum HardwareStatus {
        HARDWARE_READY,
        HARDWARE_NOT_ENABLED,
        HARDWARE_NOT_SUPPORTED
    }
}
