/*
 * Response to a vibrate request; it carries only the response code.
 */
package unnamed;

public final class VibratePacket extends ResponsePacket {

	public VibratePacket(ResponseCode rspCode) {
		super(PacketType.TXCPR_VibratePacket, rspCode);
	}

	@Override
	public final String toString() {
		return "TXCPR_VibratePacket [getRspCode()=" + rspCode + "]";
	}
}
