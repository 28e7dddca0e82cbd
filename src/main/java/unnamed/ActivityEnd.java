/*
 * Immutable wrapper of one int. fromCode builds a new instance on every call, so compare code
 * values, not references.
 */
package unnamed;

/**
 * Save state byte of an activity-ended event, kept as the device sent it.
 */
public final class ActivityEnd {
	public final int code;

	private ActivityEnd(int code) {
		this.code = code;
	}

	public static ActivityEnd fromCode(int code) {
		return new ActivityEnd(code);
	}

	@Override
	public String toString() {
		return "ActivityEnd [code=" + code + "]";
	}
}
