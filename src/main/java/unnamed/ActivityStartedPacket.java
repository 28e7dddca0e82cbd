/*
 * Decodes the event sent when an activity starts: a format byte, then a session summary whose
 * layout SessionSummary picks from that format.
 */
package unnamed;

public final class ActivityStartedPacket extends TxcpePacket {
	private final int format;
	public final SessionSummary summary;

	public ActivityStartedPacket(ByteReader in) {
		super(PacketType.TXCPE_ActivityStartedPacket);
		format = in.readUint8();
		summary = SessionSummary.decodeCurrent(format, in);
	}

	@Override public final String toString() {
		return "TXCPE_ActivityStartedPacket [format=" + format + ", summary=" + summary + "]";
	}
}
