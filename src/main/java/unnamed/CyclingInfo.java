/*
 * Decodes cycling fields that follow a flag byte. Each set bit marks its field as present, and
 * present fields are read in bit order, so a cleared bit moves every later field forward.
 */
package unnamed;

public final class CyclingInfo extends ActivityInfo {
	private final Angle trunkAngle;
	private final RiderPosition riderPosition;
	private final Integer sittingTimeSec;
	private final Integer standingTimeSec;

	public CyclingInfo(DataMode activityType, ByteReader in) {
		super(activityType);

		// For example, flags 0x5 read a two-byte trunk angle and then a one-byte sitting time.
		// Rider position is left NOT_AVAILABLE and standing time null.
		int flags = in.readUint8();
		final boolean hasTrunkAngle = (flags & 0x1) > 0;
		final boolean hasRiderPosition = (flags & 0x2) > 0;
		final boolean hasSittingTime = (flags & 0x4) > 0;
		final boolean hasStandingTime = (flags & 0x8) > 0;

		if (hasTrunkAngle) trunkAngle = Angle.ofDegrees(in.readUint16());
		else trunkAngle = null;

		if (hasRiderPosition)
			riderPosition = RiderPosition.fromCode(in.readUint8());
		else riderPosition = RiderPosition.NOT_AVAILABLE;

		if (hasSittingTime) sittingTimeSec = in.readUint8();
		else sittingTimeSec = null;

		if (hasStandingTime) standingTimeSec = in.readUint8();
		else standingTimeSec = null;
	}

	@Override public final String toString() {
		return "MAM_CyclingInfo [instantTrunkAngle=" + trunkAngle + ", instantRiderPosition=" + riderPosition + ", accumSittingTimeSec=" + sittingTimeSec + ", accumStandingTimeSec=" + standingTimeSec + "]";
	}
}
