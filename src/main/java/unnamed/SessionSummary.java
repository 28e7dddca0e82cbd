/*
 * Decodes a session summary from a reader, in a fixed order: a uint32 start time in seconds, a
 * uint24 duration in seconds, a skipped uint16, and a uint8 activity type. Two formats then add a
 * uint8 average heart rate and a uint24 motion count. That makes 14 bytes for SESSION_SUMMARY_0
 * and CURRENT_SESSION_1, and 10 bytes for CURRENT_SESSION_0. The same numeric format 0 stands for
 * a different layout depending on which factory is called.
 */
package unnamed;

public final class SessionSummary implements ActivityModel.ActivitySummary
{
	enum SessionFormat
	{
		SESSION_SUMMARY_0,
		CURRENT_SESSION_0,
		CURRENT_SESSION_1,
	}

	
	/**
	 * Only stored-summary format 0 is accepted; any other format throws AssertionError.
	 */
	public static SessionSummary decodeSummary(int format, ByteReader br) {
		switch (format) {
		case 0x00:
			return new SessionSummary(SessionFormat.SESSION_SUMMARY_0, br);
		default:
			throw new AssertionError("Unexpected session summary format "+format);
		}
	}

	public static SessionSummary decodeCurrent(int format, ByteReader br) {
		switch (format) {
		case 0x00:
			return new SessionSummary(SessionFormat.CURRENT_SESSION_0, br);
		case 0x01:
			return new SessionSummary(SessionFormat.CURRENT_SESSION_1, br);
		default:
			throw new AssertionError("Unexpected session summary format "+format);
		}
	}

	private final DataMode activityType;
	/**
	 * This field is package-visible, so Activity3 can read the start seconds directly when it
	 * times samples.
	 */
	final Timestamp2 startTime;
	private final Duration duration;
	private final FlowRate avgHeartrate;
	private final int motionCount;
	
	private SessionSummary(SessionFormat summaryFormat, ByteReader br) {
		startTime = Timestamp2.fromSeconds(br.readUint32());
		final int durationS = br.readUint24();
		duration = Duration.fromSeconds(durationS);
		// 16-bit field that is skipped
		br.readUint16();
		final int activityTypeCode = br.readUint8();
		activityType = DataMode.fromCode(activityTypeCode);
		
		switch (summaryFormat) {
		case CURRENT_SESSION_0:
			
			avgHeartrate = null;
			// A value of -1 marks a motion count that this format does not carry.
			motionCount = -1;
			
			break;
		case SESSION_SUMMARY_0:
		case CURRENT_SESSION_1:
			
			final int avgHeartrateCode = br.readUint8();
			avgHeartrate = FlowRate.fromPerMinute(avgHeartrateCode);
			motionCount = br.readUint24();
			
			break;
		default:
			throw new AssertionError("Unexpected enum constant "+summaryFormat);
		}
	}
	
	@Override
	public final Timestamp2 getStartTime() {
		return startTime;
	}

	@Override
	public final String toString() {
		return "TXCP_Summary [activityType=" + activityType
				+ ", startTime=" + startTime
				+ ", duration=" + duration
				+ ", avgHeartrate=" + avgHeartrate
				+ ", motionCount=" + motionCount
				+ "]";
	}
}
