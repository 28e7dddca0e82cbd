/*
 * Immutable wrapper of one int. fromCode builds a new instance on every call, so compare code
 * values, not references.
 */
package unnamed;

/**
 * Close reason byte of an activity-ended event, kept as the device sent it.
 */
public final class ActivityType {
	public final int code;

	private ActivityType(int code) {
		this.code = code;
	}

	public static ActivityType fromCode(int code) {
		return new ActivityType(code);
	}

	@Override
	public String toString() {
		return "ActivityType [code=" + code + "]";
	}
}
