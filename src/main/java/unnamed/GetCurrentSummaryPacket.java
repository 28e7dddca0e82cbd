/*
 * Decodes the reply that carries the current session summary, starting with its format byte.
 */
package unnamed;

public final class GetCurrentSummaryPacket extends ResponsePacket {
	private final int format;
	public final SessionSummary summary;

	public GetCurrentSummaryPacket(ResponseCode responseCode, ByteReader in) {
		super(PacketType.TXCPR_GetCurrentSummaryPacket, responseCode);
		if (rspCode.isSuccess()) {
			format = in.readUint8();
			// A success that has only the format byte and nothing after it leaves summary null. A
			// failure reads nothing and leaves format at -1 and summary null.
			if (in.remaining() > 0) summary = SessionSummary.decodeCurrent(format, in);
			else summary = null;
		} else {
			format = -1;
			summary = null;
		}
	}

	@Override public final String toString() {
		return "TXCPR_GetCurrentSummaryPacket [format=" + format + ", summary=" + summary + ", getRspCode()=" + this.rspCode + "]";
	}
}
