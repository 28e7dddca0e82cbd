/*
 * Passes button input events on to registered listeners and registers the ButtonInput capability
 * when asked; processPacket ignores every packet, so events reach listeners only through
 * notifyListeners. Listeners are kept in a copy-on-write set, so each notification walks a
 * snapshot taken when its loop starts.
 */
package unnamed;

import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArraySet;

/** Helper that registers the button input capability and logs incoming button input data. */
public final class ButtonInputHelper extends BaseHelper implements ButtonInputs {
	private static final Logger logger = new Logger("ButtonInputHelper");
	public final ButtonInputState buttonInputState = new ButtonInputState();

	/**
	 * A timestamped event that carries one button and the action taken on it; both are fixed at
	 * construction.
	 */
	public static final class ButtonInputData extends BaseEventData implements ButtonInputEvent {
		private final ButtonInputs.Button button;
		private final ButtonInputs.ButtonAction action;

		public ButtonInputData(Timestamp2 timestamp, Button button, ButtonAction action) {
			super(timestamp);
			this.button = button;
			this.action = action;
		}

		@Override
		public final String toString() {
			return "ButtonInputData [" + button + " " + action + "]";
		}
	}

	public static final class ButtonInputState {
		public EnumMap<Button, ButtonInputEvent> listeners;
		private ButtonInputState() {
			this.listeners = new EnumMap<>(Button.class);
		}
	}

	public ButtonInputHelper(BaseHelper.Host host) {
		super(host);
	}

	@Override
	public final void processPacket(Packet packet) {
	}

	@Override
	public final void addListener(final ButtonInputListener listener) {
		listeners.add(listener);
	}

	@Override
	protected final void clearListeners() {
		this.listeners.clear();
	}

	/**
	 * Because this is a set, a listener added twice is kept once and notified once per event;
	 * clearListeners empties it.
	 */
	private final CopyOnWriteArraySet<ButtonInputListener> listeners = new CopyOnWriteArraySet<>();

	/**
	 * Listeners run synchronously on the caller's thread; an exception thrown by one ends the loop
	 * before the remaining listeners are called.
	 */
	public final void notifyListeners(ButtonInputs.ButtonInputEvent data) {
		logger.debug("notifyButtonInputData", data);
		for (final ButtonInputListener anyListener : listeners) {
			anyListener.onButtonInputData(data);
		}
	}

	public final void notifyButtonInput() {
		registerCapability(Capability.CapabilityType.ButtonInput);
	}
}
