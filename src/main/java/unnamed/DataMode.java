/*
 * Maps activity types to the byte codes 0 to 7 the protocols carry; fromCode is the reverse
 * lookup.
 */
package unnamed;

/**
 * Activity type byte of the motion analysis and activity control protocols.
 */
public enum DataMode {
	NONE(0),
	RUNNING(1),
	RUNNING_FILTERED(2),
	CYCLING(3),
	INDOOR_CYCLING(4),
	X_COUNTING(5),
	ELLIPTICAL(6),
	SWIMMING(7),
	;

	final byte code;

	private DataMode(int code) {
		this.code = (byte) code;
	}

	/**
	 * Returns null for a code not in the table.
	 */
	public static DataMode fromCode(int code) {
		for (DataMode mode : values()) {
			// The byte field is widened to int before comparing, so a code of 3 matches CYCLING.
			if (mode.code == code) {
				return mode;
			}
		}
		return null;
	}
}
