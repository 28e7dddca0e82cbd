/*
 * Decodes the reply to a dump request: on success an unsigned 32-bit dump size held in a long so
 * values above 2^31 fit, and -1 on failure.
 */
package unnamed;

public final class GetDumpPacket extends ResponsePacket {
	private final long dumpSizeBytes;

	public GetDumpPacket(ResponseCode responseCode, ByteReader in) {
		super(PacketType.TXCPR_GetDumpPacket, responseCode);
		if (rspCode.isSuccess()) dumpSizeBytes = in.readUint32();
		else dumpSizeBytes = -1;
	}

	@Override public final String toString() {
		return "TXCPR_DumpAllStoragePacket [dumpSizeBytes=" + dumpSizeBytes + ", getRspCode()=" + this.rspCode + "]";
	}
}
