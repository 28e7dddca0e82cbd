/*
 * Battery state values GOOD, LOW and CRITICAL, with level readings sent to registered listeners.
 */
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

	/** Told of each new battery level. */
	interface BatteryLevelListener {
		void onBatteryLevelData(Data data);
	}

	void addListener(BatteryLevelListener listener);
}
