/*
 * Keeps the last connection state with a monotonic timestamp and tells listeners when the state
 * changes. The base class's onConnectionStateChanged calls the four overridden hooks, and each
 * hook calls updateState with its own state. Listeners are called on the base handler. On
 * DISCONNECTED and DISCONNECTING the base class clears listeners right after the hook has run.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;

public class ConnectionHelper extends BaseHelper implements ConnectionCapability {
	public static final Logger log = new Logger("Conn_Helper");

	public interface ConnectionHost extends BaseHelper.Host {
	}

	/** Locally tracked state. */
	public static final class ConnectionStateHolder {
		/**
		 * Starts as CONNECTING, so a first CONNECTING event refreshes the timestamp but sends no
		 * notification.
		 */
		Connector.ConnectionState state = Connector.ConnectionState.CONNECTING;
		/**
		 * Monotonic time, so a change to the wall clock does not affect it.
		 */
		long timestamp = Duration.monotonicMillis();
		public int count = 0;
	}

	/**
	 * Adding the same listener twice keeps one copy, and iterating gives a snapshot that tolerates
	 * concurrent add or clear.
	 */
	public final CopyOnWriteArraySet<ConnectionStateListener> listeners = new CopyOnWriteArraySet<>();
	public final ConnectionStateHolder stateHolder = new ConnectionStateHolder();

	public ConnectionHelper(final ConnectionHost host) {
		super(host);
	} /* ConnectionHelper() */

	/**
	 * transitions the tracked connection state to CONNECTED
	 */
	@Override
	public final void onDeviceConnected() {
		super.onDeviceConnected();
		updateState(Connector.ConnectionState.CONNECTED);
	}

	@Override
	public final void onConnecting() {
		super.onConnecting();
		updateState(Connector.ConnectionState.CONNECTING);
	}

	@Override
	public final void onDisconnected() {
		super.onDisconnected();
		updateState(Connector.ConnectionState.DISCONNECTED);
	}

	@Override
	public final void onDisconnecting() {
		super.onDisconnecting();
		updateState(Connector.ConnectionState.DISCONNECTING);
	}

	@Override
	public final void processPacket(final Packet packet) {
	} /* processPacket() */

	/**
	 * The state and timestamp are stored on every call, but listeners hear only about real
	 * changes; for example CONNECTED after CONNECTED just moves the timestamp.
	 */
	private void updateState(final Connector.ConnectionState newState) {
		synchronized (stateHolder) {
			final Connector.ConnectionState oldState = stateHolder.state;
			stateHolder.state = newState;
			stateHolder.timestamp = Duration.monotonicMillis();
			if (newState != oldState) {
				log.debug("notifyStateChanged", newState, oldState);
				if (!listeners.isEmpty()) {
					// Posted under the lock but run later on handler, so listeners never run while
					// stateHolder is held.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The listeners set is read when the runnable runs, not when it is
							// posted. A clearListeners call that happens in between leaves it
							// nothing to call.
							for (ConnectionStateListener listener : listeners) {
								listener.onStateChanged(newState, oldState);
							} // for()
						} // run()
					}); // post()
				} // if()
			}
		} // sync()
	}

	@Override
	public final void addListener(final ConnectionStateListener listener) {
		listeners.add(listener);
	}

	@Override
	public final void clearListeners() {
		// Clears only client listeners; stateHolder keeps the last state.
		this.listeners.clear();
	}

	/**
	 * Registering Connection again does nothing, because the base class removes duplicates.
	 */
	public final void registerConnection() {
		registerCapability(CapabilityType.Connection);
	}
} // class ConnectionHelper
