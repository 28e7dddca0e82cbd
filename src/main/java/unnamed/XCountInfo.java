/*
 * Decodes counting-activity data after a flag byte. Its low four bits mark which of three two-byte
 * time totals and a one-byte orientation code are present, and these are read in bit order.
 */
package unnamed;

public final class XCountInfo extends ActivityInfo {
	/** In 1024ths of a second. */
	public final int accumMovingTime1024s;
	/** In 1024ths of a second. */
	public final int accumCorrectPosTime1024s;
	/** In 1024ths of a second. */
	public final int accumIncorrectPosTime1024s;

	public final OrientationCapability.Orientation deviceOrientation;

	protected XCountInfo(DataMode activityType, ByteReader in) {
		super(activityType);
		final int flags = in.readUint8();
		final boolean present0 = BitUtils.hasFlag(flags, 0x1);
		final boolean present1 = BitUtils.hasFlag(flags, 0x2);
		final boolean present2 = BitUtils.hasFlag(flags, 0x4);
		final boolean present3 = BitUtils.hasFlag(flags, 0x8);

		// Absent times are -1. Present ones range from 0 to 65535 1024ths of a second, so 2048
		// means 2 seconds and the maximum is just under 64 seconds.
		if (present0) accumMovingTime1024s = in.readUint16();
		else accumMovingTime1024s = -1;

		if (present1) accumCorrectPosTime1024s = in.readUint16();
		else accumCorrectPosTime1024s = -1;

		if (present2) accumIncorrectPosTime1024s = in.readUint16();
		else accumIncorrectPosTime1024s = -1;

		// An absent orientation is null rather than a -1 sentinel like the times.
		if (present3) deviceOrientation = OrientationCapability.Orientation.fromCode(in.readUint8());
		else deviceOrientation = null;
	}

	@Override public final String toString() {
		return "MAM_XCountInfo [accumMovingTime_1024s=" + accumMovingTime1024s
				+ ", accumCorrectPosTime_1024s=" + accumCorrectPosTime1024s
				+ ", accumIncorrectPosTime_1024s=" + accumIncorrectPosTime1024s
				+ ", deviceOrientation=" + deviceOrientation + "]";
	}
}
