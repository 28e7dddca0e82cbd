/*
 * Builds the one-byte request for stored activity summaries and decodes its reply, which gives the
 * summary format and how many summaries follow.
 */
package unnamed;

public final class GetSummariesPacket extends ResponsePacket {
	public final int format;
	public final int summaryCount;

	public GetSummariesPacket(ResponseCode responseCode, ByteReader in) {
		super(PacketType.TXCPR_GetSummariesPacket, responseCode);

		if (rspCode.isSuccess()) {
			format = in.readUint8();
			// The count is unsigned 16-bit, from 0 to 65535. On failure nothing is read and both
			// format and count are -1.
			summaryCount = in.readUint16();
		} else {
			format = -1;
			summaryCount = -1;
		}
	}

	@Override public final String toString() {
		return "TXCPR_GetSummariesPacket [format=" + format + ", summaryCount=" + summaryCount + ", getRspCode()=" + this.rspCode + "]";
	}

	public static byte[] encodeRequest() {
		return new byte[] { TypedPacket.OpCode.GetSummaries.code };
	}
}
