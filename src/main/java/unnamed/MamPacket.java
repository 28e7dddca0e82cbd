/*
 * Decodes a motion report: a flag byte, an activity type code, optional fields chosen by the
 * flags, then activity-specific data parsed by the ActivityInfo subclass that the type selects.
 * Optional fields come in a fixed order. Flagged fields this class does not keep are still read
 * and discarded, so the reader stays aligned when the activity data starts.
 */
package unnamed;

public final class MamPacket extends Packet {
	private static final Logger log = new Logger("MAM_Packet");
	public final boolean hasMotionCount;
	public final boolean hasTapDetect;
	public final DataMode activityType;
	/**
	 * Can be either uint8 or uint16, -1 if there's no data (see {@link #hasMotionCount}).
	 */
	public final int motionCount;
	/**
	 * The maximum value of {@link #motionCount}, differs depending on whether it's a uint8 (255) or a uint16 (65535).
	 * -1 if there's no data (see {@link #hasMotionCount}).
	 */
	public final int motionMaxValue;
	/**
	 * Time of the last motion event, -1 if there's no data (see {@link #hasMotionCount}).
	 */
	public final int lastMotionEventTime;
	public final int tapDetectEventCounter;

	public final ActivityInfo activityInfo;

	public MamPacket(ByteReader in) {
		super(PacketType.MAM_Packet);

		int flags = in.readUint8();
		final boolean hasAccOrTapEvents = (flags & 0x1) > 0;
		final boolean hasStepCount = (flags & 0x2) > 0;
		final boolean hasStepCount8 = (flags & 0x4) > 0;
		final boolean hasTapDetect = (flags & 0x8) > 0;
		final boolean hasAlerts = (flags & 0x10) > 0;
		final boolean hasLensInfo = (flags & 0x20) > 0;
		final boolean isShortReport = (flags & 0x40) > 0;
		final boolean isLongReport = (flags & 0x80) > 0;
		// The motion-count branch below tests this field, so it must be assigned before that
		// check.
		this.hasMotionCount = hasStepCount;
		this.hasTapDetect = hasTapDetect;

		activityType = DataMode.fromCode(in.readUint8());

		if (hasAccOrTapEvents) in.readUint8(); // skip

		if (hasMotionCount) {
			// Bit 0x4 picks the width: flags 0x06 read a one-byte count with a maximum of 255, and
			// flags 0x02 read a two-byte count with a maximum of 65535. The two-byte last event
			// time follows in both cases.
			if (hasStepCount8) {
				this.motionCount = in.readUint8();
				this.motionMaxValue = 0xff;
			} else {
				this.motionCount = in.readUint16();
				this.motionMaxValue = 0xffff;
			}

			this.lastMotionEventTime = in.readUint16();
		} else {
			motionCount = -1;
			lastMotionEventTime = -1;
			motionMaxValue = -1;
		}

		if (hasTapDetect)
			tapDetectEventCounter = in.readUint8();
		else tapDetectEventCounter = -1;

		// Alerts and lens info take one byte each and the short report takes two; each is read
		// only to be discarded.
		if (hasAlerts) in.readUint8(); // skip
		if (hasLensInfo) in.readUint8(); // skip
		if (isShortReport) in.readUint16(); // skip

		if (isLongReport) {
			in.readUint16(); // skip
		}

		// The reader now points at the activity data. Only cycling, indoor cycling, running,
		// counting and elliptical types decode it; the other types leave activityInfo null, some
		// after logging.
		switch (activityType) {
			case CYCLING:
			case INDOOR_CYCLING:
				activityInfo = new CyclingInfo(activityType, in);
				break;
			case RUNNING:
				activityInfo = new RunningInfo(activityType, in);
				break;
			case X_COUNTING:
				activityInfo = new XCountInfo(activityType, in);
				break;
			case ELLIPTICAL:
				activityInfo = new EllipticalInfo(activityType, in);
				break;
			case NONE:
				log.error("Unexpected activityType", activityType);
				activityInfo = null;
				break;
			case SWIMMING:
			case RUNNING_FILTERED:
				log.error("Unsupported activityType", activityType);
				activityInfo = null;
				break;
			default:
				activityInfo = null;
				break;
		}
	}

	@Override public final String toString() {
		return "MAM_Packet [activityInfo=" + activityInfo + ", lastMotionEventTime=" + lastMotionEventTime + ", motionCount=" + motionCount + ", tapDetectEventCounter=" + tapDetectEventCounter + "]";
	}
}
