/*
 * Decodes one part of the app configuration reply: a part number that is always read, then the
 * remaining bytes as data only when the response succeeded, and null otherwise.
 */
package unnamed;

import java.util.Arrays;

public final class GetAppConfigPacket extends ResponsePacket {
	private final int part;
	private final byte[] data;

	public GetAppConfigPacket(ResponseCode responseCode, ByteReader in) {
		super(PacketType.TXCPR_GetAppConfigPacket, responseCode);
		part = in.readUint8();
		if (rspCode.isSuccess()) data = in.readRemaining();
		else data = null;
	}

	@Override public final String toString() {
		return "TXCPR_GetAppConfigPacket [part=" + part + ", data=" + Arrays.toString(data) + ", getRspCode()=" + this.rspCode + "]";
	}
}
