/*
 * Payload-free response that decode2 builds for the TRAINER_SET_C opcode, holding only the
 * response code.
 */
package unnamed;

public final class SetWindResistancePacket extends TrainerResponsePacket {
	
	public SetWindResistancePacket(ResponseCode2 responseCode) {
		super(PacketType.CPMCPWR_SetWindResistancePacket, responseCode);
	}

	@Override
	public final String toString() {
		return "CPMCPWR_SetWindResistancePacket [" + responseCode + "]";
	}

}
