/*
 * Declares a capability whose listeners receive every link-state transition as a pair: the new
 * Connector.ConnectionState and the previous one.
 */
package unnamed;

/**
 * A device that reports the state of its link (ConnectionHelper).
 */
public interface ConnectionCapability extends Capability {

    /** Told of each change of the link's state. */
    interface ConnectionStateListener {
        void onStateChanged(Connector.ConnectionState newState, Connector.ConnectionState oldState);
    }

    void addListener(ConnectionStateListener listener);
}
