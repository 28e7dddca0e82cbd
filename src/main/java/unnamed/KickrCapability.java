/*
 * Trainer control: a mode table, listener callbacks reporting each request's outcome, and send
 * methods for each setting.
 */
package unnamed;

/**
 * KICKR trainer control.
 */
public interface KickrCapability {

	/**
	 * Trainer modes, coded in the order of their set-mode opcodes (0x40 to 0x43).
	 */
	enum Mode {
		RESISTANCE(0),
		STANDARD(1),
		ERG(2),
		SIM(3);

		/**
		 * The code is the offset from the first set-mode opcode, e.g. SIM's 3 means 0x43.
		 */
		private final int code;

		private Mode(int code) {
			this.code = code;
		}

		/**
		 * Returns null for a code not in the table.
		 */
		public static Mode fromCode(int code) {
			// Linear scan of the four codes, e.g. 2 gives ERG and 4 gives null.
			for (Mode mode : values()) {
				if (mode.code == code) {
					return mode;
				}
			}
			return null;
		}
	}

	/** Told of the trainer's mode and of each setting's response, on the helper's handler. */
	interface ModeListener {
		void onReadModeResponse(boolean success, Mode mode);

		/** mode is null when the trainer rejected the change. */
		void onSetBikeTrainerModeResponse(boolean success, Mode mode);

		/**
		 * No value comes back for settings, only whether the trainer accepted them.
		 */
		void onSetGradeResponse(boolean success);

		void onSetRollingResistanceResponse(boolean success);

		void onSetWheelCircumferenceResponse(boolean success);

		void onSetWindSpeedResponse(boolean success);

		void onSetWindResistanceResponse(boolean success);
	}

	/**
	 * Registered listeners receive the responses to the send methods below.
	 */
	void addModeListener(ModeListener listener);

	/** Holds the trainer at a target power (ERG mode). */
	boolean sendSetErgMode(int watts);

	/** Sets a fixed resistance level. */
	boolean sendSetResistanceMode(float resistance);

	/** Simulation mode with rider and bike weight, rolling and wind resistance. */
	boolean sendSetSimMode(float weight, float crr, float windResistance);

	/** Sets the grade in simulation mode. */
	boolean sendSetSimModeGrade(float grade);

	/**
	 * Its outcome arrives later through onSetWheelCircumferenceResponse.
	 */
	boolean sendSetWheelCircumference(float circ);
}
