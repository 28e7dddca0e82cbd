/*
 * Decodes the event sent when an activity ends: a start time, a close-reason code and a save-state
 * code, read in that fixed order.
 */
package unnamed;

public final class ActivityEndedPacket extends TxcpePacket {
	public final Timestamp2 startTime;
	public final ActivityType activityCloseReason;
	public final ActivityEnd activitySaveState;

	public ActivityEndedPacket(ByteReader in) {
		super(PacketType.TXCPE_ActivityEndedPacket);
		// Unsigned 32-bit seconds, followed by the two one-byte codes, so the payload is six bytes
		// in all.
		startTime = Timestamp2.fromSeconds(in.readUint32());
		activityCloseReason = ActivityType.fromCode(in.readUint8());
		activitySaveState = ActivityEnd.fromCode(in.readUint8());
	}

	@Override public final String toString() {
		return "TXCPE_ActivityEndedPacket [startTime=" + startTime + ", activityCloseReason=" + activityCloseReason + ", activitySaveState=" + activitySaveState + "]";
	}
}
