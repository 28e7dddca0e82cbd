/*
 * Subclasses pass their activity type to the constructor; it never changes afterward.
 */
package unnamed;

/**
 * Type-specific record at the end of a MAM packet.
 */
public abstract class ActivityInfo {
	public final DataMode activityType;

	protected ActivityInfo(DataMode activityType) {
		this.activityType = activityType;
	}
}
