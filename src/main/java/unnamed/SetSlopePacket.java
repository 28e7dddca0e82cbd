/*
 * Payload-free response built by decode2 for SET_SLOPE, holding only its response code.
 */
package unnamed;

public final class SetSlopePacket extends TrainerResponsePacket {
	
	public SetSlopePacket(ResponseCode2 responseCode) {
		super(PacketType.CPMCPWR_SetSlopePacket, responseCode);
	}

	@Override
	public final String toString() {
		return "CPMCPWR_SetSlopePacket [" + responseCode + "]";
	}

}
