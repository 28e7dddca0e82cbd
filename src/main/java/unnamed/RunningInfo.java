package unnamed;

/**
 * Body of a running record: a flag byte, then jerk, ground contact and vertical oscillation, each
 * optional and in that order.
 */
public final class RunningInfo extends ActivityInfo {
	public final boolean hasJerk;
	public final boolean hasGroundContact;
	public final boolean hasVerticalOscillation;
	private final boolean isRunning;
	/**
	 * The jerk vector (the rate of change in acceleration per second) squared on the X-axis.
	 * -1 if there's no data (see {@link #hasJerk}).
	 */
	public final int accumSquaredJerkX;
	/**
	 * The jerk vector (the rate of change in acceleration per second) squared on the Y-axis.
	 * -1 if there's no data (see {@link #hasJerk}).
	 */
	public final int accumSquaredJerkY;
	/**
	 * The jerk vector (the rate of change in acceleration per second) squared on the Z-axis.
	 * -1 if there's no data (see {@link #hasJerk}).
	 */
	public final int accumSquaredJerkZ;
	/**
	 * The net ground contact time during the current session in millis, min 0, max 0xffff, -1 if there's no data (see {@link #hasGroundContact}).
	 */
	public final int accumGroundContactTimeMs;
	/**
	 * The net vertical oscillation during the current session in millimeters, min 0, max 0xffff, -1 if there's no data (see {@link #hasVerticalOscillation}).
	 */
	public final int accumVerticalOscillationMm;

	public RunningInfo(DataMode activityType, ByteReader in) {
		super(activityType);

		int flags = in.readUint8();
		this.hasJerk = (flags & 0x1) > 0;
		this.hasGroundContact = (flags & 0x2) > 0;
		this.hasVerticalOscillation = (flags & 0x4) > 0;
		// Bit 0x80 only reports the running state and consumes no bytes; bits 0x08 to 0x40 are
		// ignored.
		this.isRunning = (flags & 0x80) > 0;

		// The three jerk sums come as a group of 3-byte values, each 0..16777215, so 9 bytes in
		// total.
		if (hasJerk) {
			accumSquaredJerkX = in.readUint24();
			accumSquaredJerkY = in.readUint24();
			accumSquaredJerkZ = in.readUint24();
		} else {
			accumSquaredJerkX = -1;
			accumSquaredJerkY = -1;
			accumSquaredJerkZ = -1;
		}

		if (hasGroundContact) accumGroundContactTimeMs = in.readUint16();
		else accumGroundContactTimeMs = -1;

		if (hasVerticalOscillation) accumVerticalOscillationMm = in.readUint16();
		else accumVerticalOscillationMm = -1;
	}

	@Override public final String toString() {
		return "MAM_RunningInfo [isRunning=" + isRunning
				+ ", accumSquaredJerkX=" + accumSquaredJerkX
				+ ", accumSquaredJerkY=" + accumSquaredJerkY
				+ ", accumSquaredJerkZ=" + accumSquaredJerkZ
				+ ", accumGroundContactTimeMs=" + accumGroundContactTimeMs
				+ ", accumVerticalOscillationMm=" + accumVerticalOscillationMm + "]";
	}
}
