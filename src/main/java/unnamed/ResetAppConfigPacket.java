/*
 * Response to resetting the app configuration; it carries no fields beyond the response code.
 */
package unnamed;

public final class ResetAppConfigPacket extends ResponsePacket {

	public ResetAppConfigPacket(ResponseCode rspCode) {
		super(PacketType.TXCPR_ResetAppConfigPacket, rspCode);
	}

	@Override
	public final String toString() {
		return "TXCPR_ResetAppConfigPacket [getRspCode()=" + rspCode + "]";
	}

}
