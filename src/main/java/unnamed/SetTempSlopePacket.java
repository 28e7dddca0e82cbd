/*
 * Payload-free response built by decode2 for SET_TEMP_SLOPE, holding only its response code.
 */
package unnamed;

public final class SetTempSlopePacket extends TrainerResponsePacket {

	public SetTempSlopePacket(ResponseCode2 responseCode) {
		super(PacketType.CPMCPWR_SetTempSlopePacket, responseCode);
	}

	@Override
	public final String toString() {
		return "CPMCPWR_SetTempSlopePacket [" + responseCode + "]";
	}
}
