/*
 * Payload-free response that decode2 builds for the TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF
 * opcode, holding only the response code.
 */
package unnamed;

public final class SetRollingResistancePacket extends TrainerResponsePacket {
	
	public SetRollingResistancePacket(ResponseCode2 responseCode) {
		super(PacketType.CPMCPWR_SetRollingResistancePacket, responseCode);
	}

	@Override
	public final String toString() {
		return "CPMCPWR_SetRollingResistancePacket [" + responseCode + "]";
	}

}
