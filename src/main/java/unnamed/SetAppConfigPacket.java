/*
 * Response to setting the app configuration; after the response code it reads one byte, stored as
 * part.
 */
package unnamed;

public final class SetAppConfigPacket extends ResponsePacket {
	private final int part;

	public SetAppConfigPacket(ResponseCode rspCode, ByteReader br)
	{
		super(PacketType.TXCPR_SetAppConfigPacket, rspCode);
		this.part = br.readUint8();
	}

	@Override
	public final String toString() {
		return "TXCPR_SetAppConfigPacket [part=" + part + ", getRspCode()=" + rspCode + "]";
	}
}
