/*
 * Wraps a DeviceBase built by DeviceFactory and routes its callbacks to the owning manager and to
 * the observers. State reports are deduplicated under the stateHolder lock. Only real changes are
 * posted to observers through the handler and reported to the manager, and a terminal state drops
 * all observers. Errors and new capabilities are posted to observers. Messages, commands and
 * firmware requests go to the manager directly. The constructor creates and initialises the device
 * last, after the callback and fields it uses are in place.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArraySet;

public final class SensorConnectionImpl implements SensorConnection {
    final DeviceBase connection;
    final Context context;
    final Logger log;
    final LogHandler handler;
    final SensorConnectionManager manager;
    final ConnectionStateHolder stateHolder;
    /**
     * Copy-on-write, so posted Runnables iterate safely from concurrent modification while
     * observers are added or cleared.
     */
    final CopyOnWriteArraySet<SensorConnectionObserver> observers;
    private final DeviceBase.DeviceCallback callback;

    static final class ConnectionStateHolder {
        Connector.ConnectionState state;
        private ConnectionStateHolder() {
            // Starting at DISCONNECTED means an initial DISCONNECTED report counts as no change
            // and is not passed on.
            state = Connector.ConnectionState.DISCONNECTED;
        }
    }

    public SensorConnectionImpl(Context context, ConnectionParams connectionParams, SensorConnectionManager sensorConnectionManager, SensorConnectionObserver observer) {
        handler = LogHandler.create("SensorConnectionImplem");
        observers = new CopyOnWriteArraySet<>();
        stateHolder = new ConnectionStateHolder();
        // The callback is built before log and manager are assigned; the device receives it only
        // when DeviceFactory.create runs, after both are set.
        callback = new DeviceBase.DeviceCallback() {
            @Override
            public final void onMessage(BleScanCallback message) {
                manager.sendMessage(message);
            }

            @Override
            public final void onStateChanged(Connector.ConnectionState state) {
                if (updateState(state)) {
                    // A CopyOnWriteArraySet iterator reflects the set as it is now, so observers
                    // removed by the terminal-state clear below still receive this change when the
                    // Runnable runs later.
                    final EntryDeque<SensorConnectionObserver> snapshot = new EntryDeque<>(observers.iterator());
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            for (SensorConnectionObserver observer : snapshot) {
                                observer.onConnectionStateChanged(SensorConnectionImpl.this, state);
                            }
                        }
                    });
                    // The manager is told at once, on the calling thread, while observers are told
                    // later through the handler.
                    manager.onConnectionStateChanged(SensorConnectionImpl.this, state);
                }
                // Runs even when the state did not change, so a repeated terminal report still
                // empties the set.
                if (state.isTerminal()) {
                    observers.clear();
                }
            }

            @Override
            public final void onCommand(Connector.ConnectionEvent event) {
                log.warn("<< onDeviceError", event);
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Iterates the live set when the Runnable runs, so observers removed by an
                        // earlier terminal state don't receive the error.
                        for (SensorConnectionObserver observer : observers) {
                            observer.onDeviceError(event);
                        }
                    }
                });
                // Every device error is also sent to Analytics, tagged with the connection's
                // device type.
                Analytics.sendDeviceError(context, connection.connectionParams.getDeviceType(), event);
            }

            @Override
            public final void onLog(String serialNumber, String firmwareVersion) {
                log.info("<< onFirmwareUpdateRequired", serialNumber, firmwareVersion);
                manager.onFirmwareUpdateRequired(SensorConnectionImpl.this, serialNumber, firmwareVersion);
            }

            @Override
            public final void onCapability(Capability.CapabilityType capabilityType) {
                log.info("<< onNewCapabilityDetected", capabilityType);
                ConnectionParams device = connection.connectionParams;
                // A capability missing from the device's supported list is recorded through
                // CapabilityStore before observers are told about it.
                if (!device.getSupportedCapabilities(context).contains(capabilityType)) {
                    log.debug("onNewCapabilityDetected adding dynamic CapabilityType", capabilityType);
                    CapabilityStore.setCapability(context, device, capabilityType);
                }
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        for (SensorConnectionObserver observer : observers) {
                            observer.onCapabilityDetected(SensorConnectionImpl.this, capabilityType);
                        }
                    }
                });
            }

            @Override
            public final ResultHolder createHelper(BleScanCallback command, AntSensors.DeviceKey... keys) {
                return manager.sendCommand(command, keys);
            }

            // Returns true only on a real transition under the lock: for example, DISCONNECTED to
            // CONNECTING gives true, and a second CONNECTING gives false.
            private boolean updateState(Connector.ConnectionState state) {
                synchronized (stateHolder) {
                    if (stateHolder.state != state) {
                        Connector.ConnectionState from = stateHolder.state;
                        log.info("setConnectionState from", from, "to", state);
                        stateHolder.state = state;
                        return true;
                    }
                    return false;
                }
            }
        };
        log = new Logger("SensorConnectionImplem " + connectionParams.getName());
        this.context = context;
        manager = sensorConnectionManager;
        // A null observer is allowed; the connection then starts with no observers.
        if (observer != null) {
            observers.add(observer);
        }
        log.verbose("<<Construct>> Creating device", connectionParams);
        connection = DeviceFactory.create(context, connectionParams, callback);
        // The device is initialised only after the connection field is assigned.
        connection.init();
    }

    @Override
    public final ConnectionParams getDevice() {
        return connection.connectionParams;
    }

    @Override
    public final DeviceBase getConnection() {
        return connection;
    }

    @Override
    public final void disconnect() {
        log.debug("disconnect");
        // The device is asked to disconnect first; the manager is then told, so the owning set can
        // drop this connection.
        connection.disconnect();
        manager.onDisconnectRequested(this);
    }

    @Override
    public final boolean isConnected() {
        // Reads the device's own state, not the state kept in stateHolder.
        return connection.getState() == Connector.ConnectionState.CONNECTED;
    }

    @Override
    public final String toString() {
        return "SensorConnection [name=" + connection.connectionParams.getName() + "]";
    }

    @Override
    public final Capability getCapability(Capability.CapabilityType capability) {
        return connection.getCapability(capability);
    }
}
