/*
 * Holds the enums for training mode, status, profile and power connection, plus the engine tick
 * periods, and maps a stored integer back to a TrainingMode.
 */
package unnamed;

/**
 * The training engine's modes and states, shared by the screens, the recorder and the database.
 */
public final class TrainingController {

	/**
	 * An unknown ordinal falls back to DEFAULT.
	 */
	public static TrainingMode modeFromOrdinal(int id) {
		TrainingMode mode = TrainingMode.DEFAULT;
		for (TrainingMode item : TrainingMode.values()) {
			// Ordinals are unique, so at most one item matches; for example, id 2 yields SHOWCASE,
			// while -1 or 4 leaves DEFAULT.
			if (id == item.ordinal()) {
				mode = item;
			}
		}
		return mode;
	}

	public static enum ProfileState {
		NO_PROFILE, PRIMARY_CONNECTED, PRIMARY_DISCONNECTED
	}

	public static enum PowerState {
		NO_ADDITIONAL_POWER, POWER_CONNECTED, POWER_DISCONNECTED
	}

	/**
	 * periodMillis is the tick timer period and is also passed to the training data task.
	 */
	public static enum EngineType {
		/**
		 * DEFAULT ticks every 100 ms, ten times a second, and SIMULATION_ENGINE ticks once a
		 * second.
		 */
		DEFAULT(100), SIMULATION_ENGINE(1000);

		public int periodMillis;

		private EngineType(int time) {
			periodMillis = time;
		}
	}

	/**
	 * Ordinals are persisted (act_training_mode, modeFromOrdinal). Add new modes at the end and
	 * never reorder.
	 */
	public static enum TrainingMode {
		AUTO_PLAY, DEFAULT, SHOWCASE, INTERVAL_TRAINING
	}

	public static enum TrainingStatus {
		LOADING_DATA, PAUSED_BY_USER, PAUSED_EQUIPMENT_DISCONNECTED, READY_TO_START, STARTED, STOP, FINISH, CANNOT_START, WAIT_FOR_RESUME, STARTING, PAUSED_DATA_STALE, WAITING_FOR_TRAINING_MODE
	}
}
