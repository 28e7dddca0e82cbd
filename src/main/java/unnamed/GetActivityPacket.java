/*
 * Decodes the reply to a request for a stored activity, and builds that request from a summary's
 * start time.
 */
package unnamed;

import unnamed.ActivityModel.ActivitySummary;

public final class GetActivityPacket extends ResponsePacket {
	public final Timestamp2 startTime;
	public final int format;
	public final long size;

	public GetActivityPacket(ResponseCode responseCode, ByteReader in) {
		super(PacketType.TXCPR_GetActivityPacket, responseCode);
		startTime = Timestamp2.fromSeconds(in.readUint32());
		// The start time is read whatever the response code is. Format and the unsigned 32-bit
		// size follow only on success; otherwise both are -1.
		if (rspCode.isSuccess()) {
			format = in.readUint8();
			size = in.readUint32();
		} else {
			format = -1;
			size = -1;
		}
	}

	@Override public final String toString() {
		return "TXCPR_GetActivityPacket [startTime=" + startTime + ", format=" + format + ", size=" + size + ", getRspCode()=" + this.rspCode + "]";
	}

	public static byte[] encodeRequest(ActivitySummary summary) {
		long startTime = (long) summary.getStartTime().getSeconds();
		// Writes the seconds little-endian after the opcode, so 0x01020304 becomes opcode, 0x04,
		// 0x03, 0x02, 0x01; bits above 32 are dropped.
		return new byte[]{
				TypedPacket.OpCode.GetActivity.code,
				(byte) (startTime),
				(byte) (startTime >> 8),
				(byte) (startTime >> 16),
				(byte) (startTime >> 24)
		};
	}
}
