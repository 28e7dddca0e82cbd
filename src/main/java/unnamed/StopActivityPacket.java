/*
 * Response to stopping an activity; it reads a format byte and summary only when the response code
 * is Success.
 */
package unnamed;

public final class StopActivityPacket extends ResponsePacket {
	
	public final SessionSummary summary;
	private final int format;

	public StopActivityPacket(ResponseCode rspCode, ByteReader br)
	{
		super(PacketType.TXCPR_StopActivityPacket, rspCode);

		if (rspCode.isSuccess()) {
			format = br.readUint8();
			// A successful response can end right after the format byte, and then the summary is
			// null.
			if (br.remaining() > 0) {
				summary = SessionSummary.decodeSummary(format, br);
			}
			else {
				summary = null;
			}
		}
		else {
			format = -1;
			summary = null;
		}
	}

	@Override
	public final String toString() {
		return "TXCPR_StopActivityPacket [format=" + format + ", summary=" + summary + ", getRspCode()=" + rspCode + "]";
	}
}
