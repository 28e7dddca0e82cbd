/*
 * Turns DWE packets that carry a temperature into throttled temperature events. A reading is
 * stored and pushed to every listener only when none is stored yet or the stored one is at least 5
 * seconds old. The stored reading sits in a small state object whose monitor serialises updates.
 * Listeners run synchronously inside that lock on the thread delivering the packet.
 */
package unnamed;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.Capability.CapabilityType;

public class TemperatureHelper extends BaseHelper implements TemperatureCapability {

	public TemperatureHelper(Host host) {
		super(host);
	}

	@Override
	public final void processPacket(Packet packet) {
		switch (packet.type) {
		case DWE_Packet:
			final EnvironmentPacket dwePacket = (EnvironmentPacket) packet;
			final Double celsius = dwePacket.temperature;
			// Receipt time in nanoseconds, kept in the event next to the wall-clock timestamp;
			// packets without a temperature are skipped.
			final long nanos = System.nanoTime();
			if (celsius != null) {
				onTemperatureReading(celsius.doubleValue(), nanos);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final void addListener(final TemperatureListener listener) {
		listeners.add(listener);
	}

	@Override
	protected final void clearListeners() {
		listeners.clear();
	}

	/**
	 * update
	 * <li>eventData
	 * <li>listeners
	 * </p>
	 * <li> only updates when the previous reading is at least 5 seconds old
	 * 
	 * @param degrees
	 *            temperature in CELSIUS
	 * @param nanos
	 *            system time in nanos
	 */
	public final void onTemperatureReading(final double degrees, final long nanos) {
		synchronized (temperatureState) {
			final TemperatureData oldData = temperatureState.data;

			boolean check = false;

			// The first reading is always accepted.
			if (oldData == null) {
				check = true;
			} else {
				final long dataAge = oldData.getTimestamp().elapsedMillis();
				final double durationSeconds = Duration.fromMillis(dataAge).getSeconds();
				// A reading 4.9 s after the stored one is dropped, while one at 5.0 s replaces it.
				// Dropped readings leave the stored timestamp as it was, so the window runs from
				// the last accepted reading.
				if (durationSeconds >= 5.0d) {
					check = true;
				}
			}
			if (check) {
				temperatureState.data = new TemperatureCapabilityData(Timestamp2.now(), Temperature.fromCelsius(degrees), nanos);
				// Registered again on each accepted reading, not only on the first.
				registerCapability(CapabilityType.TemperatureCapability);

				final TemperatureData eventData = temperatureState.data;
				logger.verbose("notifyTemperatureData", eventData);

				// Listeners are called while the lock is held; the copy-on-write set iterates a
				// snapshot, so adding a listener meanwhile cannot break the loop.
				for (final TemperatureListener x : listeners) {
					x.onTemperatureData(eventData);
				}
			}
		}
	}

	final Set<TemperatureListener> listeners = new CopyOnWriteArraySet<TemperatureListener>();
	private final TemperatureState temperatureState = new TemperatureState();

	private static final Logger logger = new Logger("TempHelper");

	/**
	 * Holds the Celsius reading and receipt nanos; toString shows only the temperature.
	 */
	static final class TemperatureCapabilityData extends BaseEventData implements TemperatureData {
		public TemperatureCapabilityData(Timestamp2 timestamp, Temperature temperature, long time) {
			super(timestamp);
			this.temperature = temperature;
			this.time = time;
		}

		@Override
		public final String toString() {
			return "TemperatureCapabilityData [" + temperature + "]";
		}

		private final Temperature temperature;
		private final long time;
	}

	static final class TemperatureState {
		private TemperatureState() {
		}

		TemperatureData data;
	}
}
