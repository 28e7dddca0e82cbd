/*
 * Base class for helpers that take packets from a host and report capabilities back to it. A
 * CapabilityState object holds the enabled flag and the set of registered capability types, and it
 * is also the lock for both. Connection-state changes come in through onConnectionStateChanged,
 * which calls the protected hooks that subclasses override. When a capability type is registered,
 * the host is told later on the handler, not under the lock.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class BaseHelper implements Capability {

    public static final Logger LOG = new Logger("CharacteristicHelper");

    /** Processes a packet delivered to this helper. */
    public abstract void processPacket(final Packet packet);

    /** Marks this helper as enabled; logs only when it was not enabled before. */
    public final void enable() {
        boolean wasEnabled;
        // The read and the set happen under one lock, so when two threads call enable at once,
        // only one of them can see the old value as false.
        synchronized (state) {
            wasEnabled = state.enabled;
            state.enabled = true;
        } // sync(state)

        // Since enabled starts true, this log appears only after something has set the public
        // state.enabled to false.
        if (!wasEnabled) {
            LOG.debug("enable", getClass().getSimpleName());
        }
    } // enable()

    /**
     * Callbacks and queries that helpers make on their owner; onCapabilityRegistered is called
     * from the handler.
     */
    public interface Host {
        boolean isConnected();
        Capability getCapability(CapabilityType consumerType);
        ProductType getMode();
        void onCapabilityRegistered(final CapabilityType capability);
    }

    /** contract object used to manage local state */
    public final class CapabilityState {
        public boolean enabled = true;
        /**
         * Holds registered capability types rather than listener objects; being a set, it ignores
         * a repeated type.
         */
        final Set<CapabilityType> listeners = new HashSet<>();
    } // class CapabilityState

    public final CapabilityState state = new CapabilityState();
    protected final LogHandler handler = LogHandler.create("CharacteristicHelper");
    private final Host host;

    public BaseHelper(final Host host)
    {
        this.host = host;
    }

    /** clears all client listeners; does not remove the service itself, just listeners */
    protected abstract void clearListeners();

    public final Collection<CapabilityType> getCapabilities()
    {
        synchronized (state) {
            // Returns a copy, so callers can iterate it without holding the lock and do not see
            // later registrations.
            return new ArrayList<>(state.listeners);
        }
    } // getCapabilities()

    public final boolean isEnabled() {
        synchronized (state) {
            return state.enabled;
        }
    }

    protected void onDeviceConnected() {}
    protected void onDeviceNotConnected() {}

    protected void onConnecting() {}
    protected void onDisconnected() {}
    protected void onDisconnecting() {}

    protected Host getHost()
    {
        return this.host;
    }

    protected final void registerCapability(final CapabilityType type)
    {
        synchronized (state) {
            // A type that is already registered neither logs nor posts, so each type reaches the
            // host once per registration.
            if (!state.listeners.contains(type)) {
                state.listeners.add(type);
                LOG.debug("registerCapability", type.name());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getHost().onCapabilityRegistered(type);
                    }
                }); // post()
            }
        } // sync()
    } // registerCapability()

    public final void onConnectionStateChanged(final Connector.ConnectionState newState)
    {
        // CONNECTING, DISCONNECTED and DISCONNECTING each call onDeviceNotConnected first. Only
        // the two down states clear listeners. A value with no case does nothing.
        switch (newState) {
        case CONNECTED:
            onDeviceConnected();
            break;

        case CONNECTING:
            onDeviceNotConnected();
            onConnecting();
            break;

        case DISCONNECTED:
            onDeviceNotConnected();
            onDisconnected();
            clearListeners();
            break;

        case DISCONNECTING:
            onDeviceNotConnected();
            onDisconnecting();
            clearListeners();
            break;

        } // switch(state)
    } // onConnectionStateChanged()
} // class BaseHelper
