package unnamed;

/**
 * Battery state of a device.
 */
public interface BatteryStates {

	enum BatteryState {
		GOOD,
		LOW,
		CRITICAL,
	}

	/** One battery reading. */
	interface Data {
	}
}
