/*
 * Holds only nested interfaces; a summary exposes its activity's start time.
 */
package unnamed;

/**
 * Activity records that the device keeps.
 */
public interface ActivityModel {
	interface ActivitySummary {
		Timestamp2 getStartTime();
	}

	/** One downloaded activity: its summary and its samples. */
	interface Activity2 {
	}
}
