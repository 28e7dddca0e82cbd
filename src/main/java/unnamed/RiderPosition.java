/*
 * Maps a rider position code to its constant by scanning values() for an equal code, so code 2
 * gives STANDING.
 */
package unnamed;

/**
 * Rider position byte of a cycling MAM record.
 */
public enum RiderPosition {
	NOT_AVAILABLE(0),
	SITTING(1),
	STANDING(2),
	;

	private final int code;

	private RiderPosition(int code) {
		this.code = code;
	}

	/**
	 * Unknown codes map to NOT_AVAILABLE.
	 */
	public static RiderPosition fromCode(int code) {
		for (RiderPosition position : values()) {
			if (position.code == code) {
				return position;
			}
		}
		return NOT_AVAILABLE;
	}
}
